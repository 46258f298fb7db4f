/*
 * Drives the multi-radio main screen under Robolectric and checks playback through the
 * PlayerManager singleton. Each test launches the activity, waits for the top-chart list, taps a
 * radio by its visible name, then polls player state with waitUntil. Control arrives by several
 * routes: mini-player buttons, service actions sent by the activity, notification action
 * PendingIntents, media keys and the captured audio-focus listener. Every route is checked against
 * the same isPlaying, isPrepared and getCurrentRadio readings. Some tests install a
 * ShadowMediaPlayer info provider before launching, to record or shape which stream URLs are
 * loaded.
 */
package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import unnamed.PlayerManager;
import unnamed.R;

public class PlaybackTest extends ScreenTestBase {
    /**
     * Set by playFromTopChart or launch. press and miniTitle read it, so one of those must run
     * first.
     */
    private XMultiRadioMainActivity activity;

    /**
     * Looked up on each call rather than kept, because ScreenTestBase clears the singleton's
     * instance field before every test.
     */
    private PlayerManager player() {
        return PlayerManager.getInstance();
    }

    /**
     * Leaves activity set and returns only once the tapped radio is playing, so callers can press
     * controls at once.
     */
    private void playFromTopChart(String name) {
        activity = launch(XMultiRadioMainActivity.class);
        waitUntil("top chart", () -> shows(name));
        tap(name);
        waitUntil("playing", () -> player().isPlaying());
    }

    /**
     * The 300 settle after the click lets its effects run before the caller's next check or press.
     */
    private void press(int id) {
        activity.findViewById(id).performClick();
        Host.settle(300);
    }

    /**
     * Shows either the radio name or, once a stream ends or the network drops, the ended-stream
     * text.
     */
    private String miniTitle() {
        return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void tappedRadioPlaysWithTitleArtistAndCover() {
        playFromTopChart("Seventies Gold");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mini_player).getVisibility());
        assertEquals("Seventies Gold", miniTitle());
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.btn_small_play)).getDrawable()).getCreatedFromResId());
        waitUntil("stream info", () -> player().getStreamInfo() != null && player().getStreamInfo().imageUrl != null);
        TextView title = activity.findViewById(R.id.tv_title);
        waitUntil("song title in the player", () -> title.getText().toString().equals(player().getStreamInfo().title));
        assertTrue(player().getStreamInfo().imageUrl.startsWith("http://localhost:8765/"));
    }

    @Test
    public void miniPlayerControlsToggleSkipAndStop() {
        playFromTopChart("Seventies Gold");
        press(R.id.btn_small_play);
        waitUntil("paused", () -> !player().isPlaying());
        press(R.id.btn_small_play);
        waitUntil("playing again", () -> player().isPlaying());

        press(R.id.btn_small_next);
        waitUntil("next radio", () -> "Eighties Drive".equals(player().getCurrentRadio().getName()) && player().isPlaying());
        press(R.id.btn_small_prev);
        press(R.id.btn_small_prev);
        // Previous wraps from the first radio to the last one of the list.
        waitUntil("wrapped", () -> "Funk Station".equals(player().getCurrentRadio().getName()));

        activity.sendServiceAction(".action.ACTION_STOP");
        waitUntil("stopped", () -> !player().isPrepared());
        assertEquals(View.GONE, activity.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void nextOrStopWhileTheStreamLoadsActsOnThatLoad() {
        List<DataSource> loaded = new ArrayList<>();
        // Records every DataSource given to a media player. Each one gets an endless duration and
        // a 300 ms preparation delay, so a load stays pending long enough for the next or stop to
        // overlap it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loaded.add(source);
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300);
        });
        activity = launch(XMultiRadioMainActivity.class);
        waitUntil("top chart", () -> shows("Funk Station"));
        // Next before the tapped radio's stream URL is resolved: the next radio's own stream plays.
        Host.tap(activity, "Seventies Gold");
        activity.sendServiceAction(".action.ACTION_NEXT");
        waitUntil("next radio playing", () -> player().isPlaying());
        assertEquals("Eighties Drive", player().getCurrentRadio().getName());
        // Exactly one load, stream 2: the tapped radio's stream never reached a media player.
        assertEquals(List.of(DataSource.toDataSource("http://localhost:8765/stream/2")), loaded);
        // Stop while a stream URL is resolved: no stream starts after it.
        Host.tap(activity, "Funk Station");
        activity.sendServiceAction(".action.ACTION_STOP");
        Host.settle(1500);
        assertFalse(player().isPlaying());
        // Still one entry: the Funk Station tap, stopped at once, caused no load during the 1500
        // settle.
        assertEquals(1, loaded.size());
    }

    @Test
    public void notificationActionsAndMediaKeysReachTheService() throws Exception {
        // Notification actions by index: 0 pauses, 1 moves to the next radio (Eighties Drive to
        // Nineties Mix), 2 stops. A media play key resumes between them. The notification is read
        // again before actions 1 and 2 are used.
        playFromTopChart("Eighties Drive");
        Notification notification = shadowOf(Host.service()).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        notification.actions[0].actionIntent.send();
        waitUntil("paused from the notification", () -> !player().isPlaying());
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        waitUntil("playing from the media key", () -> player().isPlaying());
        notification = shadowOf(Host.service()).getLastForegroundNotification();
        notification.actions[1].actionIntent.send();
        waitUntil("next from the notification", () -> "Nineties Mix".equals(player().getCurrentRadio().getName()) && player().isPlaying());
        shadowOf(Host.service()).getLastForegroundNotification().actions[2].actionIntent.send();
        waitUntil("stopped from the notification", () -> !player().isPrepared());
    }

    @Test
    public void failingStreamShowsThePlayErrorAndAnEndedStreamItsText() {
        // The broken stream raises an IO error 1 ms in. The ending stream lasts 2000 ms. Stream 5
        // gets the broken info, stream 1 the ending one, and every other stream plays endlessly.
        // The test then expects the error for Classic Rock Road and the ended text for Seventies
        // Gold.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.MediaInfo ending = new ShadowMediaPlayer.MediaInfo(2000, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://localhost:8765/stream/5")) ? broken
                : source.equals(DataSource.toDataSource("http://localhost:8765/stream/1")) ? ending : new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        activity = launch(XMultiRadioMainActivity.class);
        waitUntil("top chart", () -> shows("Classic Rock Road"));
        tap("Classic Rock Road");
        waitUntil("error text", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(context.getString(R.string.info_play_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A failed stream leaves nothing prepared, yet a later tap must still start a radio.
        assertFalse(player().isPrepared());
        // The next radio plays in a new service, and the mini player pauses and resumes it.
        tap("Eighties Drive");
        waitUntil("next radio playing", () -> player().isPlaying());
        press(R.id.btn_small_play);
        waitUntil("paused", () -> !player().isPlaying());
        press(R.id.btn_small_play);
        waitUntil("playing again", () -> player().isPlaying());

        tap("Seventies Gold");
        // The 2000 ms stream finishing replaces the mini title with the ended text.
        waitUntil("ended", () -> context.getString(R.string.info_radio_ended_title).equals(miniTitle()));
        assertFalse(player().isPlaying());
    }

    @Test
    public void lostNetworkStopsAndItsReturnRestartsPlayback() {
        // Losing the network stops playback and shows the same ended text as a finished stream.
        // Restoring it restarts playback without another tap.
        playFromTopChart("Funk Station");
        setNetwork(false);
        waitUntil("stopped", () -> !player().isPlaying());
        assertEquals(context.getString(R.string.info_radio_ended_title), miniTitle());
        setNetwork(true);
        waitUntil("restarted", () -> player().isPlaying());
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() {
        playFromTopChart("Seventies Gold");
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        assertNotNull(focus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Host.settle(300);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitUntil("paused", () -> !player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil("resumed", () -> player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitUntil("paused for good", () -> !player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle(500);
        assertFalse(player().isPlaying());
    }
}
