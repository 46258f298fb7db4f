/*
 * Tests three player parts without a screen: PlayerManager's playlist rules, AudioFocusHelper's
 * mapping of focus changes onto listener calls, and StreamMetadata's ICY metadata parsing from a
 * local HTTP server. setUp resets the shared PlayerManager through onServiceStopped and
 * setPlayList(null) before each test. tearDown stops the server only when a test started one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() {
        PlayerManager.getInstance().onServiceStopped();
        PlayerManager.getInstance().setPlayList(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playListRules() {
        RadioModel a = radio(1);
        RadioModel b = radio(2);
        RadioModel c = radio(3);
        PlayerManager manager = PlayerManager.getInstance();
        manager.setPlayList(new ArrayList<>(Arrays.asList(a, b, c)));

        assertFalse(manager.play(radio(4)));
        assertFalse(manager.isPrepared());
        assertNull(manager.getCurrentRadio());

        assertTrue(manager.play(radio(3)));
        assertSame(c, manager.getCurrentRadio());
        assertSame(a, manager.nextRadio());
        assertSame(c, manager.previousRadio());
        assertSame(b, manager.previousRadio());

        // A new list that still holds the current radio keeps it current.
        manager.setPlayList(new ArrayList<>(Arrays.asList(c, b)));
        assertSame(b, manager.getCurrentRadio());
        assertSame(c, manager.nextRadio());

        manager.onPlayerReleased();
        assertTrue(manager.isPrepared());
        manager.onServiceStopped();
        assertFalse(manager.isPrepared());
    }

    @Test
    public void focusChangesReachListener() {
        List<String> events = new ArrayList<>();
        // Records each callback in order, so the test can check the exact mapping and sequence.
        AudioFocusHelper helper = new AudioFocusHelper(context, new AudioFocusListener() {
            @Override
            public void onFocusLossTransient(boolean canDuck) {
                events.add("transient " + canDuck);
            }

            @Override
            public void onFocusGained() {
                events.add("gained");
            }

            @Override
            public void onFocusLost() {
                events.add("lost");
            }
        });
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        assertTrue(helper.requestFocus());
        // The request must use STREAM_MUSIC with a full AUDIOFOCUS_GAIN. A plain transient loss
        // reports canDuck false, and the duckable one reports true.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Arrays.asList("transient false", "transient true", "gained", "lost"), events);

        helper.abandonFocus();
        // Abandoning must pass the same listener object that was registered.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());

        // A failed request response makes requestFocus return false.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocus());
    }

    @Test
    public void streamReportsPreparedAndIcyTitles() throws Exception {
        // 32 audio bytes match icy-metaint 32, so a metadata block follows each 32 bytes. The
        // server answers 400 unless the request carries Icy-MetaData: 1. Blocks in order: a titled
        // block, an empty one (the single 0 byte), the same title without StreamUrl, and Only
        // Title. Only two callbacks are expected, so the empty and the repeated title yield none.
        byte[] audio = new byte[32];
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/stream", exchange -> {
            boolean wantsMeta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-metaint", "32");
            exchange.sendResponseHeaders(wantsMeta ? 200 : 400, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.write(metaBlock("StreamTitle='Some Artist - Song - Live';StreamUrl='';"));
                out.write(audio);
                out.write(0);
                out.write(audio);
                out.write(metaBlock("StreamTitle='Some Artist - Song - Live';"));
                out.write(audio);
                out.write(metaBlock("StreamTitle='Only Title';"));
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        // Gives the shadow media player a 60000 ms duration and no preparation delay for this URL,
        // so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        List<StreamMetadata.Info> infos = new ArrayList<>();
        boolean[] prepared = new boolean[1];
        StreamMetadata player = new StreamMetadata(context, url);
        player.setCallback(new StreamMetadata.Callback() {
            @Override
            public void onPrepared() {
                prepared[0] = true;
            }

            @Override
            public void onMetadata(StreamMetadata.Info info) {
                infos.add(info);
            }

            @Override
            public void onBuffering(int percent) {
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError() {
            }
        });
        player.load(url);
        // Idles the main looper so work queued there runs, sleeping 20 ms per round, until two
        // infos arrive or 10 seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (infos.size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(prepared[0]);
        assertEquals(2, infos.size());
        // The text is split at its first " - ": the artist is Some Artist and the title keeps the
        // rest, Song - Live. A title with no separator leaves the artist null.
        assertEquals("Some Artist", infos.get(0).artist);
        assertEquals("Song - Live", infos.get(0).title);
        assertNull(infos.get(1).artist);
        assertEquals("Only Title", infos.get(1).title);
        assertNotSame(infos.get(0), infos.get(1));

        player.start();
        assertTrue(player.isPlaying());
        player.release();
        assertFalse(player.isPlaying());
    }

    /**
     * The length byte counts 16-byte blocks, rounded up, and the text is zero-padded to fill them.
     * For example, StreamTitle='Only Title'; is 25 bytes: (25 + 15) / 16 = 2 blocks, so 7 zero
     * bytes follow.
     */
    private static byte[] metaBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(blocks);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[blocks * 16 - bytes.length], 0, blocks * 16 - bytes.length);
        return out.toByteArray();
    }

    /**
     * Sets only the id, which is all the playlist matching uses.
     */
    private static RadioModel radio(long id) {
        RadioModel radio = new RadioModel();
        radio.setId(id);
        return radio;
    }
}
