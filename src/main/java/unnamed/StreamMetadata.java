package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays one radio stream with MediaPlayer and, next to it, reads the stream's ICY (Shoutcast /
 * Icecast) metadata on a background thread to report the song now playing.
 */
public class StreamMetadata {
    private static final String TAG = "StreamMetadata";
    private static final String TITLE_START = "StreamTitle='";

    public static class Info {
        public String title;
        public String artist;
        public String imageUrl;
    }

    public interface Callback {
        void onPrepared();

        void onBuffering(int percent);

        void onMetadata(Info info);

        void onCompleted();

        void onError();
    }

    private final Context context;
    private final String originalUrl;
    private Callback callback;
    private MediaPlayer mediaPlayer;
    private volatile boolean released;
    private boolean prepared;
    private volatile HttpURLConnection connection;

    public StreamMetadata(Context context, String originalUrl) {
        this.context = context.getApplicationContext();
        this.originalUrl = originalUrl;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts preparing the stream; onPrepared follows when it can play. When the resolved URL is
     * empty the original URL is used.
     */
    public void load(String url) throws IOException {
        String streamUrl = TextUtils.isEmpty(url) ? originalUrl : url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (!released && callback != null) {
                callback.onPrepared();
            }
        });
        // Only the buffering before the stream can play is reported.
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (!prepared && !released && callback != null) {
                callback.onBuffering(percent);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (!released && callback != null) {
                callback.onCompleted();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Logger.debug(TAG, "player error " + what + "/" + extra);
            if (!released && callback != null) {
                callback.onError();
            }
            return true;
        });
        mediaPlayer.setDataSource(context, Uri.parse(streamUrl));
        mediaPlayer.prepareAsync();
        ExecutorProvider.getInstance().io().execute(() -> readMetadata(streamUrl));
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        try {
            return !released && mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Stops the metadata reader and releases the player; no callbacks follow.
     */
    public void release() {
        released = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            // Closing the socket ends the reader's blocking read.
            ExecutorProvider.getInstance().io().execute(conn::disconnect);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Runs on the io thread until released. The server sends icy-metaint audio bytes, then one
     * length byte (x16), then that many bytes of text like StreamTitle='Artist - Title';
     */
    private void readMetadata(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            connection = conn;
            int metaInt = released ? 0 : conn.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                // No ICY metadata in this stream.
                return;
            }
            DataInputStream in = new DataInputStream(conn.getInputStream());
            byte[] audio = new byte[metaInt];
            String lastTitle = null;
            while (!released) {
                in.readFully(audio);
                int length = in.readUnsignedByte() * 16;
                if (length == 0) {
                    continue;
                }
                byte[] meta = new byte[length];
                in.readFully(meta);
                String title = parseTitle(new String(meta, StandardCharsets.UTF_8));
                if (title != null && !title.equals(lastTitle)) {
                    lastTitle = title;
                    Info info = toInfo(title);
                    ExecutorProvider.getInstance().main().execute(() -> {
                        if (!released && callback != null) {
                            callback.onMetadata(info);
                        }
                    });
                }
            }
        } catch (IOException e) {
            if (!released) {
                Logger.debug(TAG, "metadata read stopped: " + e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String parseTitle(String text) {
        int start = text.indexOf(TITLE_START);
        if (start < 0) {
            return null;
        }
        start += TITLE_START.length();
        int end = text.indexOf("';", start);
        if (end < 0) {
            end = text.lastIndexOf('\'');
        }
        return end >= start ? text.substring(start, end).trim() : null;
    }

    /**
     * "Artist - Title" is split at the first " - "; without it the whole text is the title.
     * An empty title gives null, which clears the shown song.
     */
    private static Info toInfo(String streamTitle) {
        if (streamTitle.isEmpty()) {
            return null;
        }
        Info info = new Info();
        int dash = streamTitle.indexOf(" - ");
        if (dash > 0) {
            info.artist = streamTitle.substring(0, dash).trim();
            info.title = streamTitle.substring(dash + 3).trim();
        } else {
            info.title = streamTitle;
        }
        return info;
    }
}
