package unnamed;

import com.fensator.musicadelos708090gratis.model.RadioModel;

import java.util.ArrayList;

/**
 * The play session shared by the screens and the stream service: the play list, the current
 * radio, the live player and the song info it reported.
 */
public final class PlayerManager {
    private static PlayerManager instance;

    private ArrayList<RadioModel> playList;
    private int currentIndex = -1;
    private StreamMetadata player;
    private StreamMetadata.Info streamInfo;
    private boolean loading;
    private boolean prepared;

    private PlayerManager() {
    }

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * Replaces the play list; the current radio stays current when the new list has it.
     */
    public synchronized void setPlayList(ArrayList<RadioModel> list) {
        RadioModel current = getCurrentRadio();
        playList = list;
        currentIndex = current != null && list != null ? list.indexOf(current) : -1;
    }

    public synchronized ArrayList<RadioModel> getPlayList() {
        return playList;
    }

    /**
     * Makes the radio current and starts the session; false when it is not in the play list.
     */
    public synchronized boolean play(RadioModel radio) {
        int index = playList != null && radio != null ? playList.indexOf(radio) : -1;
        if (index < 0) {
            return false;
        }
        currentIndex = index;
        prepared = true;
        return true;
    }

    public synchronized RadioModel getCurrentRadio() {
        if (playList == null || currentIndex < 0 || currentIndex >= playList.size()) {
            return null;
        }
        return playList.get(currentIndex);
    }

    public synchronized RadioModel nextRadio() {
        if (playList == null || playList.isEmpty()) {
            return null;
        }
        currentIndex = currentIndex + 1 >= playList.size() ? 0 : currentIndex + 1;
        return playList.get(currentIndex);
    }

    public synchronized RadioModel previousRadio() {
        if (playList == null || playList.isEmpty()) {
            return null;
        }
        currentIndex = currentIndex <= 0 ? playList.size() - 1 : currentIndex - 1;
        return playList.get(currentIndex);
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized StreamMetadata.Info getStreamInfo() {
        return streamInfo;
    }

    public synchronized void setStreamInfo(StreamMetadata.Info info) {
        streamInfo = info;
    }

    public synchronized void setPlayer(StreamMetadata player) {
        this.player = player;
    }

    /**
     * True from play() until the service stops, also while paused or between streams.
     */
    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * The service released its player; the session goes on.
     */
    public synchronized void onPlayerReleased() {
        player = null;
        streamInfo = null;
    }

    public synchronized void onServiceStopped() {
        onPlayerReleased();
        loading = false;
        prepared = false;
    }

    /**
     * Releases the player and ends the session.
     */
    public synchronized void stop() {
        if (player != null) {
            player.release();
        }
        onServiceStopped();
    }
}
