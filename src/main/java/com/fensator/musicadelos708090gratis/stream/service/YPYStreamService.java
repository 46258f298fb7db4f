/*
 * Runs radio playback as a started, foreground Android service, steered by package-prefixed intent
 * actions that onStartCommand routes to play, toggle, next, previous, stop, sleep-timer and
 * connection-lost handlers. Starting a stream goes beginPlayback → loadAndPlay, which resolves the
 * URL on the io executor and returns to the main executor, → startStream → createPlayer, whose
 * callbacks move the integer state field and broadcast events. Events go out as one
 * package-prefixed broadcast action, with the event name in an extra. Audio focus, the
 * headphone-unplug receiver and a Handler-driven sleep countdown share that state and can pause or
 * stop playback, and releaseService tears everything down.
 */
package com.fensator.musicadelos708090gratis.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.fensator.musicadelos708090gratis.XMultiRadioMainActivity;
import com.fensator.musicadelos708090gratis.XSingleRadioMainActivity;
import com.fensator.musicadelos708090gratis.model.RadioModel;

import java.util.Locale;

import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.AppPrefs;
import unnamed.ExecutorProvider;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.RadioRepository;
import unnamed.SleepTimer;
import unnamed.StreamMetadata;
import unnamed.VersionUtils;

/**
 * Holds one player and one current radio at a time; the int state field decides which branch each
 * command and callback takes.
 */
public class YPYStreamService extends Service {
    // params
    private AudioFocusHelper audioFocus;
    /**
     * Built fresh by createPlayer for every load and set to null by releaseResources; the null
     * checks throughout treat null as nothing loaded.
     */
    private StreamMetadata player;
    /**
     * Refreshed from PlayerManager by playOrResume, skipToNext and skipToPrevious; a null radio
     * sends those paths to the error stop.
     */
    private RadioModel model;
    private NotificationManager notificationManager;
    // 1 buffering, 2 playing, 3 paused (resumable), 4 reset, 5 error, 6 paused or completed, 7 connection lost
    private int state = 4;
    /**
     * Set when a transient focus loss paused playback, so onFocusGained resumes and pausePlayback
     * keeps focus instead of abandoning it.
     */
    private boolean focusPaused;
    /**
     * Keeps noisyReceiver from being registered twice or unregistered while not registered, which
     * registerReceiver and unregisterReceiver would otherwise face.
     */
    private boolean noisyRegistered;
    /**
     * Milliseconds left on the sleep timer, lowered by 1000 each tick; for example 30 minutes
     * gives 1,800,000.
     */
    private int sleepRemainingMs;
    private boolean pendingResume;
    /**
     * Built with no Looper argument, so it posts to the thread that created the service;
     * removeCallbacksAndMessages(null) on it cancels the sleep countdown.
     */
    private final Handler handler = new Handler();
    /**
     * Large icon for the notification, decoded lazily by getCoverBitmap and recycled by
     * recycleCover on every release.
     */
    private Bitmap coverBitmap;
    /**
     * True from beginPlayback until the resolved URL reaches startStream; stops clear it so a
     * pending load result is dropped.
     */
    private boolean loading;
    /**
     * The radio whose stream URL is being resolved.
     */
    private RadioModel loadingModel;
    /**
     * Static, so every registration of noisyReceiver reuses the same filter.
     */
    private final static IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // receivers

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        // Pauses only when the player is actually playing, so an unplug while paused or loading
        // does nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Phát ra khi headphone rút ra
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlayerActive()) {
                    pausePlayback();
                }
            }
        }
    };

    /**
     * No binding is offered; all control arrives through intents handled in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here and used by updateNotification to create the notification channel.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create util classes
        createFocusHelper();
    }

    /**
     * Compares the action against package-prefixed names in order. The first five handled actions
     * return at once, while sleep-mode and connection-lost fall through to the final return.
     * START_NOT_STICKY means the system does not recreate a killed service just to redeliver a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // For example, with this package the toggle action is
                // com.fensator.musicadelos708090gratis.action.ACTION_TOGGLE_PLAYBACK; toggle
                // through stop are matched ignoring case, and the last two exactly.
                String playerAction = getPackageName() + ".action.ACTION_TOGGLE_PLAYBACK";
                if (action.equalsIgnoreCase(playerAction)) {
                    //xử lý lỗi→ phát lại
                    if (state == 6 || state == 7) {
                        // After completion (6) or connection loss (7) the player was already
                        // released, so the toggle rebuilds playback from the current radio,
                        // restarting the sleep countdown first.
                        updateSleepTimer();
                        restartPlayback();
                    } else {
                        pendingResume = (state == 2);
                        // In any other state togglePlayback pauses a running stream, or starts or
                        // resumes from state 3 or 4.
                        togglePlayback();
                    }
                    return START_NOT_STICKY;
                }
                playerAction = getPackageName() + ".action.ACTION_PLAY";
                if (action.equalsIgnoreCase(playerAction)) {
                    // Posts the foreground notification before the restart, so the service is
                    // foreground while the new stream loads.
                    updateNotification();
                    updateSleepTimer();
                    restartPlayback();
                    return START_NOT_STICKY;
                }
                playerAction = getPackageName() + ".action.ACTION_NEXT";
                if (action.equalsIgnoreCase(playerAction)) {
                    updateNotification();
                    skipToNext();
                    return START_NOT_STICKY;
                }
                playerAction = getPackageName() + ".action.ACTION_PREVIOUS";
                if (action.equalsIgnoreCase(playerAction)) {
                    updateNotification();
                    skipToPrevious();
                    return START_NOT_STICKY;
                }
                playerAction = getPackageName() + ".action.ACTION_STOP";
                if (action.equalsIgnoreCase(playerAction)) {
                    updateNotification();
                    stopWithBroadcast();
                    return START_NOT_STICKY;
                }
                playerAction = getPackageName() + ".action.ACTION_UPDATE_SLEEP_MODE";
                if (action.equals(playerAction)) {
                    // Re-reads the configured minutes and restarts the countdown; there is no
                    // return, so the connection-lost check below also runs and simply fails to
                    // match.
                    updateSleepTimer();
                }
                playerAction = getPackageName() + ".action.ACTION_CONNECTION_LOST";
                if (action.equals(playerAction)) {
                    // State 7 is set before stopAndRefresh, whose non-resetting release keeps it,
                    // so the next toggle takes the restartPlayback branch.
                    state = 7;
                    stopAndRefresh();
                    broadcastAction(".action.ACTION_CONNECTION_LOST");
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseService cancels the sleep ticks, frees the player and focus and removes the
        // foreground notification.
        releaseService();
    }

    // private Method
    private boolean isPlayerActive() {
        return player != null && player.isPlaying();
    }

    /**
     * Used only to show the previous-arrow icon for the next action in right-to-left locales; any
     * exception yields false.
     */
    private boolean isRtlLayout() {
        boolean result = false;
        try {
            result = (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return result;
    }

    private void createFocusHelper() {
        // 1 restores full volume, and 0.2 ducks output to a fifth while another app briefly holds
        // focus.
        int VOLUME_NORMAL = 1;
        float VOLUME_LOW = 0.2f;
        audioFocus = new AudioFocusHelper(getApplicationContext(), new AudioFocusListener() {
            @Override
            public void onFocusLossTransient(boolean canDuckAudio) {
                // When ducking is allowed, playback continues at low volume instead of pausing.
                if (canDuckAudio) {
                    setPlayerVolume(VOLUME_LOW);
                } else if (isPlayerActive()) {
                    // Set before pausePlayback so focus is kept and onFocusGained can resume
                    // later.
                    focusPaused = true;
                    pausePlayback();
                }
            }

            @Override
            public void onFocusGained() {
                // Resumes only if a transient loss caused the pause and nothing has restarted
                // playback since; if already playing, only the volume is restored.
                if (focusPaused && !isPlayerActive()) {
                    resumeFromFocusGain();
                } else if (isPlayerActive()) {
                    setPlayerVolume(VOLUME_NORMAL);
                }
                // Cleared in every case, so one gain resumes at most once.
                focusPaused = false;
            }

            @Override
            public void onFocusLost() {
                // On a permanent loss, focusPaused is cleared first so pausePlayback abandons
                // focus and onFocusGained will not auto-resume. A released player (stream ended,
                // connection lost) has nothing to pause.
                focusPaused = false;
                if (player != null) {
                    pausePlayback();
                }
            }
        });
    }

    /**
     * Rebuilds the whole notification from the current radio and PlayerManager's playing flag and
     * calls startForeground with id 1000 each time, so repeated calls replace one notification.
     * Any exception is swallowed, leaving the previous notification shown.
     */
    private void updateNotification() {
        try {
            // The tap target is the single-radio activity when AppPrefs.isAppRunning reports true,
            // and the multi-radio activity otherwise.
            boolean isSingle = AppPrefs.isAppRunning(getApplicationContext());
            final String packageName = getPackageName();
            Intent intent = new Intent(getApplicationContext(), isSingle ? XSingleRadioMainActivity.class : XMultiRadioMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flagCompat = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 and later require every PendingIntent to state its mutability, so
            // FLAG_IMMUTABLE is added there.
            if (isAndroid12Plus()) {
                flagCompat = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1000, intent, flagCompat);
            String CHANNEL_ID = getPackageName() + ".N2";
            String CHANNEL_NAME = getPackageName() + "ASRadioChannel";

            // Runs on every refresh; creating a channel whose id already exists does not create a
            // second one.
            if (VersionUtils.hasNotificationChannels()) {
                try {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The broadcast actions below use flag 0 before Android 12.
            flagCompat = isAndroid12Plus() ? PendingIntent.FLAG_IMMUTABLE : 0;
            Intent stopIntent = new Intent(this, YPYIntentReceiver.class);
            stopIntent.setAction(packageName + ".action.ACTION_STOP");
            // Stop, toggle and next share request code 100 but carry different actions, so they
            // stay distinct PendingIntents.
            PendingIntent piStop = PendingIntent.getBroadcast(this, 100, stopIntent, flagCompat);
            Intent togglePlaybackIntent = new Intent(this, YPYIntentReceiver.class);
            togglePlaybackIntent.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent toggleIntent = PendingIntent.getBroadcast(this, 100, togglePlaybackIntent, flagCompat);
            // The play/pause icon follows PlayerManager's playing flag, not the local state field.
            boolean isPlaying = PlayerManager.getInstance().isPlaying();
            int playPauseIcon = isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
            NotificationCompat.Action playPauseAction = new NotificationCompat.Action(playPauseIcon, "Toggle", toggleIntent);
            NotificationCompat.Action stopAction = new NotificationCompat.Action(R.drawable.ic_close_white_36dp, "Stop", piStop);
            MediaStyle mediaStyle = new MediaStyle();
            if (isSingle) {
                // Compact-view indexes match the order actions are added below: single mode 0
                // toggle and 1 stop; multi mode 0 toggle, 1 next and 2 stop.
                mediaStyle.setShowActionsInCompactView(0, 1);
            } else {
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            }
            mediaStyle.setCancelButtonIntent(piStop);
            mediaStyle.setShowCancelButton(true);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mBuilder.setStyle(mediaStyle);
            mBuilder.setSmallIcon(R.drawable.ic_notification_24dp);
            mBuilder.setLargeIcon(getCoverBitmap());
            mBuilder.setColorized(true);
            mBuilder.setShowWhen(true);
            if (isSingle) {
                mBuilder.addAction(playPauseAction);
                mBuilder.addAction(stopAction);
            } else {
                Intent nextIntent = new Intent(this, YPYIntentReceiver.class);
                nextIntent.setAction(packageName + ".action.ACTION_NEXT");
                PendingIntent piNext = PendingIntent.getBroadcast(this, 100, nextIntent, flagCompat);
                boolean isRtl = isRtlLayout();
                int nextIcon = isRtl ? R.drawable.ic_skip_previous_white_36dp : R.drawable.ic_skip_next_white_36dp;
                NotificationCompat.Action nextAction = new NotificationCompat.Action(nextIcon, "Next", piNext);
                mBuilder.addAction(playPauseAction);
                mBuilder.addAction(nextAction);
                mBuilder.addAction(stopAction);
            }
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The notification is ongoing only while playing, and the delete intent routes a
            // dismissal to the stop action.
            mBuilder.setOngoing(isPlaying);
            mBuilder.setAutoCancel(false);
            mBuilder.setDeleteIntent(piStop);
            String title = model != null ? model.getName() : getString(R.string.app_name);
            String artist = model != null ? model.getArtist() : getString(R.string.title_unknown);
            // Shows song info once metadata has set a song title, otherwise the artist; with no
            // radio at all it shows the unknown-title string under the app name.
            String subTitle = (model != null && !TextUtils.isEmpty(model.getSongTitle())) ? model.getSongInfo() : artist;
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(subTitle);
            mBuilder.setColor(ContextCompat.getColor(this, R.color.color_noti_background));
            Notification notification = mBuilder.build();
            // Set on the built notification, so a tap opens the activity chosen above.
            notification.contentIntent = pendingIntent;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            if (VersionUtils.hasReceiverExportFlags()) {
                // Passes the media-playback foreground type explicitly where
                // VersionUtils.hasReceiverExportFlags reports support.
                startForeground(1000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1000, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks PlayerManager for the next radio; a null result ends the service with an ACTION_ERROR
     * broadcast, since state becomes 5.
     */
    private void skipToNext() {
        try {
            pendingResume = false;
            model = PlayerManager.getInstance().nextRadio();
            if (model != null) {
                beginPlayback();
            } else {
                state = 5;
                stopWithBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors skipToNext with PlayerManager's previous radio.
     */
    private void skipToPrevious() {
        try {
            pendingResume = false;
            model = PlayerManager.getInstance().previousRadio();
            if (model != null) {
                beginPlayback();
            } else {
                state = 5;
                stopWithBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restartPlayback() {
        pendingResume = false;
        // skip=true forces a fresh load of the current radio whatever the state.
        playOrResume(true);
    }

    /**
     * Recycling frees the bitmap's memory at once; the null assignment lets getCoverBitmap decode
     * a new copy next time.
     */
    private void recycleCover() {
        try {
            if (coverBitmap != null) {
                coverBitmap.recycle();
                coverBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any running countdown first so two never tick together. For example, 15 minutes gives
     * 900,000 ms with one tick per second. A setting of zero or less broadcasts 0 so listeners
     * clear their display.
     */
    private void updateSleepTimer() {
        try {
            int sleepMinutes = SleepTimer.getSleepMinutes(this);
            handler.removeCallbacksAndMessages(null);
            //kiểm tra mode xem có dùng không
            if (sleepMinutes > 0) {
                sleepRemainingMs = sleepMinutes * 60 * 1000;
                scheduleSleepTimer();
            } else {
                broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases with stopFocus=false, so focus is kept and state is not reset to 4. The caller's
     * state 6 or 7 survives, and the refreshed notification shows the play icon.
     */
    private void stopAndRefresh() {
        loading = false;
        try {
            if (player != null) {
                releaseResources(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the service and reports ACTION_ERROR when state is 5, or ACTION_STOP otherwise.
     */
    private void stopWithBroadcast() {
        loading = false;
        pendingResume = false;
        // Chosen before releaseService, which resets the state to 4.
        String action = (state == 5)
                ? ".action.ACTION_ERROR"
                : ".action.ACTION_STOP";
        releaseService();
        broadcastAction(action);
    }

    /**
     * Each tick reposts itself one second later, broadcasting the remaining time. For example,
     * 2000 ms left broadcasts 1000, then 0, and then stops the service.
     */
    private void scheduleSleepTimer() {
        try {
            if (sleepRemainingMs > 0) {
                handler.postDelayed(() -> {
                    sleepRemainingMs -= 1000; // Trừ 1 giây
                    broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", sleepRemainingMs);
                    if (sleepRemainingMs <= 0) {
                        stopWithBroadcast();
                    } else {
                        scheduleSleepTimer();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any state other than 3 or 4 goes to pausePlayer, which acts only when playing (2). For
     * example, a toggle while buffering (1) changes nothing.
     */
    private void togglePlayback() {
        try {
            if (state != 3 && state != 4) {
                pausePlayer();
            } else {
                playOrResume(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current radio from PlayerManager on each call. skip, reset (4) or playing (2)
     * start a fresh load and broadcast ACTION_NEXT; only state 3 resumes the existing player, and
     * only after focus is granted.
     */
    private void playOrResume(boolean skip) {
        model = PlayerManager.getInstance().getCurrentRadio();
        if (model == null) {
            state = 5;
            stopWithBroadcast();
            return;
        }
        if (skip || state == 4 || state == 2) {
            beginPlayback();
            broadcastAction(".action.ACTION_NEXT");
        } else {
            if (state == 3) {
                // If focus is refused nothing happens and state stays 3.
                if (audioFocus != null && audioFocus.requestFocus()) {
                    state = 2;
                    registerNoisyReceiver();
                    player.start();
                    updateNotification();
                    broadcastAction(".action.ACTION_PLAY");
                }
            }
        }
    }

    /**
     * Only state 2 is paused, moving to 6, which onStartCommand treats as a restart on the next
     * toggle. A missing radio or player ends the service with an error, and a throwing pause moves
     * on to the next radio.
     */
    private void pausePlayer() {
        if (model == null || player == null) {
            state = 5;
            stopWithBroadcast();
            return;
        }
        try {
            if (state == 2) {
                state = 6;
                player.pause();
                updateNotification();
                broadcastAction(".action.ACTION_PAUSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            skipToNext();
        }
    }

    /**
     * Together with the loading flag, this lets only one load run at a time; duplicate requests
     * during a load are dropped, and a request for another radio replaces the load.
     */
    private synchronized void beginPlayback() {
        if (!loading || loadingModel != model) {
            // State 4 marks the reset before loadAndPlay releases the old player.
            state = 4;
            loading = true;
            if (model == null) {
                state = 5;
                // loading was just set to true; stopWithBroadcast clears it again.
                stopWithBroadcast();
                return;
            }
            loadAndPlay();
        }
    }

    private synchronized void loadAndPlay() {
        // A full release abandons focus, frees the old player and resets state to 4 before the new
        // load begins.
        releaseResources(true);
        broadcastAction(".action.ACTION_LOADING");
        updateNotification();
        // Stays true until onPrepared or onError clears it.
        PlayerManager.getInstance().setLoading(true);
        // The stream URL is resolved on the io executor and the player is built back on the main
        // executor. loading is cleared only after startStream, so beginPlayback calls for the same
        // radio made in between are ignored. A stop or a newer load drops this one.
        RadioModel radio = loadingModel = model;
        ExecutorProvider.getInstance().io().execute(() -> {
            // Runs on the io executor and reads only the captured radio, not the service's
            // changing fields.
            String originalUrl = radio.getStreamUrl(this);
            ExecutorProvider.getInstance().main().execute(() -> {
                if (!loading || radio != loadingModel) {
                    return;
                }
                startStream(originalUrl);
                loading = false;
            });
        });
    }

    /**
     * createPlayer replaces player; state 1 marks buffering until onPrepared moves it to 2.
     */
    private void startStream(String url) {
        createPlayer();
        try {
            if (player != null) {
                // Start playback
                state = 1;
                player.load(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopWithBroadcast();
        }
    }

    /**
     * Cancels sleep ticks, fully releases the player and focus (state back to 4), removes the
     * foreground notification and stops the service, then notifies PlayerManager.
     */
    private void releaseService() {
        handler.removeCallbacksAndMessages(null);
        releaseResources(true);
        try {
            stopForeground(true);
            stopSelf();
            PlayerManager.getInstance().onServiceStopped();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void registerNoisyReceiver() {
        if (!noisyRegistered) {
            // On versions where hasReceiverExportFlags reports support, an explicit
            // RECEIVER_EXPORTED flag is passed at registration.
            if (VersionUtils.hasReceiverExportFlags()) {
                registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(noisyReceiver, noisyFilter);
            }
            noisyRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyRegistered = false;
        }
    }

    private void broadcastAction(String action) {
        // -1 means no value, so no value extra is added.
        broadcastActionWithValue(action, -1);
    }

    /**
     * For example, buffering at 40 percent sends KEY_ACTION .action.ACTION_BUFFERING with value 40
     * as a long; a real value of -1 could not be sent.
     */
    private void broadcastActionWithValue(String action, long value) {
        try {
            final Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            if (value != -1) {
                intent.putExtra("value", value);
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes only the default image resource; cover-art URLs found later are broadcast, not
     * decoded here.
     */
    private Bitmap getCoverBitmap() {
        try {
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rect_img_default);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coverBitmap;
    }

    private boolean isAndroid12Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Builds a new StreamMetadata for the radio's original URL and wires its callbacks into the
     * state field and broadcasts, then registers it with PlayerManager. If anything throws, the
     * service ends with an error.
     */
    private void createPlayer() {
        try {
            String originalUrl = (model != null) ? model.getOriginalUrl() : null;
            player = new StreamMetadata(this, originalUrl);
            player.setCallback(new StreamMetadata.Callback() {
                @Override
                public void onMetadata(StreamMetadata.Info result) {
                    PlayerManager.getInstance().setStreamInfo(result);
                    // Null means the stream has no current song info: the radio's song fields are
                    // cleared and listeners are told to reset.
                    if (result != null) {
                        String title = result.title;
                        String artist = result.artist;
                        if (model != null) {
                            model.setSongTitle(title);
                            model.setSongArtist(artist);
                        }
                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();
                        fetchCoverArt(title, artist, result);
                    } else {
                        if (model != null) {
                            model.setSongTitle(null);
                            model.setSongArtist(null);
                        }
                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }

                @Override
                public void onPrepared() {

                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    PlayerManager.getInstance().setLoading(false);
                    // If focus is refused, the stream stays prepared but unstarted, with state
                    // still 1.
                    if (audioFocus != null && audioFocus.requestFocus()) {
                        state = 2;
                        registerNoisyReceiver();
                        player.start();
                        updateNotification();
                        broadcastAction(".action.ACTION_PLAY");
                    }
                }

                @Override
                public void onBuffering(int percent) {
                    broadcastActionWithValue(".action.ACTION_BUFFERING", percent);
                }

                @Override
                public void onCompleted() {
                    // Uses the non-resetting release so state 6 survives and a later toggle
                    // restarts the stream.
                    state = 6;
                    stopAndRefresh();
                    broadcastAction(".action.ACTION_COMPLETE");
                }

                @Override
                public void onError() {
                    try {
                        PlayerManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        // State 5 makes stopWithBroadcast send ACTION_ERROR and end the service.
                        state = 5;
                        stopWithBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            PlayerManager.getInstance().setPlayer(player);

        } catch (Exception e) {
            e.printStackTrace();
            state = 5;
            stopWithBroadcast();
        }
    }

    /**
     * stopFocus=true is a full release: focus abandoned and state reset to 4. false keeps both for
     * the completion and connection-lost paths. Steps run in this order: cover, noisy receiver,
     * focus, player.
     */
    private void releaseResources(boolean stopFocus) {
        try {
            recycleCover();
            unregisterNoisyReceiver();
            if (audioFocus != null && stopFocus) {
                audioFocus.abandonFocus();
            }
            if (player != null) {
                player.release();
                PlayerManager.getInstance().onPlayerReleased();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the reset happens even when a release step threw.
        if (stopFocus) {
            state = 4;
        }
    }

    private void pausePlayback() {
        // The focus handling comes before pausePlayer, which changes state only when playing.
        if (audioFocus != null) {
            // after a transient focus loss the focus is kept so it can be regained
            if (!focusPaused) {
                Logger.debug("RADIO_TAG", "=========>pause abandonFocus");
                audioFocus.abandonFocus();
            }
        }
        unregisterNoisyReceiver();
        pausePlayer();
    }


    private void resumeFromFocusGain() {
        // Focus is requested again before restartPlayback, which reloads the current radio from
        // scratch.
        if (audioFocus != null && audioFocus.requestFocus()) {
            registerNoisyReceiver();
            restartPlayback();
        }
    }

    /**
     * Returns early when offline, without metadata, or when title and artist are both empty.
     * Otherwise it looks up the art URL on the io executor with the stored country code, saves it
     * in result.imageUrl (empty string when none) and broadcasts it as text.
     */
    private void fetchCoverArt(String title, String artist, StreamMetadata.Info result) {

        if (!NetworkUtils.isOnline(this)) return;
        if (result == null) return;
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) return;
        ExecutorProvider.getInstance().io().execute(() -> {
            String countryCode = AppPrefs.getCountryCode(getApplicationContext());
            String artUrl = RadioRepository.getCoverArtUrl(title, artist, countryCode);
            Logger.debug("RADIO_TAG", "=====>startGetImageOfSong=" + artUrl);
            result.imageUrl = !TextUtils.isEmpty(artUrl) ? artUrl : "";
            broadcastActionWithText(".action.ACTION_UPDATE_COVER_ART", artUrl);
        });
    }

    private void setPlayerVolume(float volume) {
        // A call while nothing is loaded is ignored.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Same broadcast format as broadcastActionWithValue, but the value extra is a String and is
     * always added, even when null.
     */
    private void broadcastActionWithText(String action, String text) {
        try {
            final Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            intent.putExtra("value", text);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
