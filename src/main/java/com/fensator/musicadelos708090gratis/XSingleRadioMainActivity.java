/*
 * Drives a single-station radio player screen: it starts the cached station, mirrors player state
 * from broadcasts, and maps volume and media keys onto the audio stream and player service.
 * setupContent reads config, binds views and registers PlayerActionReceiver, then either rebuilds
 * the UI from PlayerManager or starts playback. Playback commands go out through
 * sendServiceAction. State updates come back as package-scoped broadcasts, which
 * handleBroadcastAction routes to the title, cover art, loading, buffering, sleep-timer and
 * play-state helpers. imageShape, read from the UI config, is shared by the cover-art and spinning
 * code and decides circle versus rectangle images and whether the cover rotates. onDestroy stops
 * the player and unregisters the receiver that setupContent registered.
 */
package com.fensator.musicadelos708090gratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import com.fensator.musicadelos708090gratis.model.ConfigureModel;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.model.UIConfigModel;
import com.fensator.musicadelos708090gratis.ypylibs.imageloader.GlideImageLoader;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import unnamed.AdsConsentManager;
import unnamed.AdsManager;
import unnamed.AppPrefs;
import unnamed.IntentUtils;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.RadioRepository;
import unnamed.SeekChangeListener;
import unnamed.SingleRadioMainBinding;
import unnamed.StreamMetadata;
import unnamed.VersionUtils;

/**
 * Single-station home screen. Its lifecycle hooks, the broadcast receiver and the click and key
 * handlers all feed the same small set of view-update helpers.
 */
public class XSingleRadioMainActivity extends XRadioFragmentActivity<SingleRadioMainBinding>
        implements View.OnClickListener {

    /**
     * Key passed to RadioModel.getImageUrl when a station's image is resolved. It stays null when
     * no ConfigureModel is available.
     */
    public String imageKeyName;
    public String imageKeyAlt;
    /**
     * Set from the UI config in applyUiConfig and defaults to 0; style 1 makes the content and
     * overlay backgrounds transparent.
     */
    private int uiLayoutStyle;
    /**
     * Selects the cover treatment. Shapes 2, 3, 5 and 6 get circle-cropped images, and only 3 and
     * 6 spin while playing. It keeps the default 6 until setupContent reads the config, and also
     * when no config exists.
     */
    private int imageShape = 6;
    private CircleCrop circleTransform;
    private AudioManager audioManager;
    /**
     * Non-null exactly while registered; registerPlayerReceiver and onDestroy use it to avoid
     * double registration and double unregistration.
     */
    private PlayerActionReceiver actionReceiver;
    /**
     * Non-null only while a spin is running, so stopSpinning can tell whether there is anything to
     * cancel.
     */
    private RotateAnimation spinAnimation;

    /**
     * Receives the player service's state broadcasts and forwards each to the view helpers. Since
     * it is registered without a handler, onReceive runs on the main thread, so it can touch views
     * directly.
     */
    private class PlayerActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                // Only broadcasts whose action is this package's player action are handled; the
                // real command travels in the KEY_ACTION extra.
                if (action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                    String actionCode = intent.getStringExtra("KEY_ACTION");
                    if (!TextUtils.isEmpty(actionCode)) {
                        // Cover-art updates carry a String "value", while every other command
                        // carries a long "value". An absent long reads as -1, which the buffering
                        // and sleep-timer code treat as nothing to show.
                        if (actionCode.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                            String coverArtUrl = intent.getStringExtra("value");
                            updateCoverArt(coverArtUrl);
                        } else {
                            long value = intent.getLongExtra("value", -1);
                            handleBroadcastAction(actionCode, value);
                        }
                    }
                }
            }
            catch (Exception e) {
                //ignore
                e.printStackTrace();
            }
        }

    }

    /**
     * Toggles through the service only once the player is prepared. Otherwise it goes down the
     * full start path, which checks the network and loads the playlist.
     */
    private void togglePlayback() {
        if (PlayerManager.getInstance().isPrepared()) {
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        } else {
            playDefaultStation();
        }
    }

    /**
     * Clears the animation from the view before cancelling it, and nulls the field so the next
     * startSpinning builds a fresh animation.
     */
    private void stopSpinning() {
        if (spinAnimation != null) {
            viewBinding.content.imgCover.clearAnimation();
            spinAnimation.cancel();
            spinAnimation = null;
        }
    }

    /**
     * Uses the same shape set as updateCoverArt, so the placeholder matches the crop that a loaded
     * image would get.
     */
    private void showDefaultCoverArt() {
        //show default cover art and default background
        if (imageShape == 2 ||
                imageShape == 3 ||
                imageShape == 5 ||
                imageShape == 6) {
            viewBinding.content.imgCover.setImageResource(R.drawable.ic_big_circle_img_default);
        } else {
            viewBinding.content.imgCover.setImageResource(R.drawable.ic_big_rect_img_default);
        }
        viewBinding.imgBackground.setImageResource(R.drawable.background_transparent);
    }

    /**
     * Must run before any cover-art lookup, because the image keys it reads are the ones
     * updateCoverArt and updateSocialLinks pass to getImageUrl.
     */
    private void initStationInfo() {
        ConfigureModel configModel = radioRepository.getConfigureModel();

        hideLogo();
        setToolbarStyle(0);
        setTitleRes(R.string.title_home_screen);
        imageKeyName = configModel != null ? configModel.getImageKey() : null;
        imageKeyAlt = configModel != null ? configModel.getAltImageKey() : null;
    }

    /**
     * Any failure while reading the UI config is printed and ignored, leaving the default
     * backgrounds.
     */
    private void applyUiConfig() {
        try {
            UIConfigModel modelUiConfig = radioRepository.getUiConfig();
            uiLayoutStyle = modelUiConfig != null ? modelUiConfig.getStyle() : 0;
            if (uiLayoutStyle == 1) {
                viewBinding.content.layoutContent.setBackgroundColor(Color.TRANSPARENT);
                if (overlayView != null) {
                    overlayView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

    private void bindClickListeners() {
        viewBinding.content.fbPlay.setOnClickListener(this);
        viewBinding.content.btnFacebook.setOnClickListener(this);
        viewBinding.content.btnInstagram.setOnClickListener(this);
        viewBinding.content.btnWebsite.setOnClickListener(this);
        viewBinding.content.btnTwitter.setOnClickListener(this);
        viewBinding.content.btnShare.setOnClickListener(this);
        viewBinding.content.btnReport.setOnClickListener(this);
    }

    /**
     * Rotates the cover 6 turns (2160 degrees) over 180000 ms, which is 12 degrees a second or one
     * turn every 30 s. With 1000 repeats it runs about 3000 minutes. Shapes other than 6 and 3
     * return without starting anything, and any running spin is stopped first so two never
     * overlap.
     */
    private void startSpinning() {
        try {
            if (imageShape != 6 &&
                    imageShape != 3) {
                return;
            }
            stopSpinning();
            int duration = 3 * 60 * 1000;
            spinAnimation = new RotateAnimation(
                    0, 6 * 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f) {

                private boolean startTimeSet;

                // On its first call, the start time is pinned to the frame time passed in, so the
                // rotation counts from the first frame actually drawn.
                @Override
                public boolean getTransformation(long currentTime, Transformation outTransformation) {
                    if (!startTimeSet) {
                        startTimeSet = true;
                        setStartTime(currentTime);
                    }
                    return super.getTransformation(currentTime, outTransformation);
                }
            };
            spinAnimation.setDuration(duration);
            spinAnimation.setRepeatCount(10 * 100);
            viewBinding.content.imgCover.startAnimation(spinAnimation);
        } catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

    /**
     * Refreshes titles and the station cover, then shows each social link row only when the
     * station has a non-empty URL for it. Nothing changes when no single radio is stored.
     */
    private void updateSocialLinks() {
        try {
            RadioModel modelCurrentStation = radioRepository.getSingleRadio();
            if (modelCurrentStation != null) {
                updateTitles();
                updateCoverArt(modelCurrentStation.getImageUrl(imageKeyName));
                String url;
                //update facebook link
                url = modelCurrentStation.getFacebook();
                viewBinding.content.layoutFacebook.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                //update twitter link
                url = modelCurrentStation.getTwitter();
                viewBinding.content.layoutTwitter.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                //update web link
                url = modelCurrentStation.getWebsite();
                viewBinding.content.layoutWebsite.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                //update instagram link
                url = modelCurrentStation.getInstagram();
                viewBinding.content.layoutInstagram.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
            }
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

    /**
     * A duration of 0 or less (including the -1 default from a broadcast without a value) hides
     * the label and resets its text to 00:00.
     */
    private void updateSleepTimer(long duration) {
        viewBinding.content.tvSleepTimer.setVisibility(duration > 0 ? View.VISIBLE : View.INVISIBLE);
        viewBinding.content.tvSleepTimer.setText(duration > 0 ? formatTime(duration) : "00:00");
    }

    /**
     * The order matters here. audioManager must exist before syncVolumeSlider, and imageShape and
     * circleTransform must be set before updateSocialLinks loads the cover. The receiver is
     * registered before togglePlayback, so the first state broadcasts are caught.
     */
    @Override
    public void setupContent() {
        super.setupContent();
        AppPrefs.setAppRunning(this, true);
        setHomeEnabled(true);
        hideSuperToolbar();

        initStationInfo();
        initBackground();
        applyUiConfig();
        circleTransform = new CircleCrop();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        syncVolumeSlider();
        bindClickListeners();
        UIConfigModel modelUiConfig = radioRepository.getUiConfig();
        imageShape = modelUiConfig != null ? modelUiConfig.getUiPlayer() : 6;
        updateSocialLinks();
        viewBinding.content.equalizerView.setAnimationDuration(2000);
        viewBinding.content.equalizerView.stopBars();
        viewBinding.content.seekBarVolume.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            // Volume is applied only when the drag ends, not on every step. Flag 0 asks the system
            // to show no volume UI of its own.
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
            }

        });

        registerPlayerReceiver();
        // When isPaused is non-null, playback is not started again. The UI is rebuilt from
        // PlayerManager, and only when a player is loaded.
        if (isPaused != null) {
            if (isPlayerLoaded()) {
                updatePlayState(PlayerManager.getInstance().isPlaying());
                StreamMetadata.Info streamInfo = PlayerManager.getInstance().getStreamInfo();
                updateCoverArt(streamInfo != null ? streamInfo.imageUrl : null);
            }
            return;
        }
        //start playing stream
        togglePlayback();
    }

    /**
     * Re-reads the stream volume on return, since it can change while the screen is paused.
     */
    @Override
    public void onReturnFromPause() {
        super.onReturnFromPause();
        syncVolumeSlider();
    }

    /**
     * Marks the app as not running, and stops playback before the base class pauses the content.
     */
    @Override
    public void onPauseContent() {
        AppPrefs.setAppRunning(this, false);
        hideSuperToolbar();
        // With a player loaded the service is asked to stop. Otherwise PlayerManager is
        // released directly.
        if (isPlayerLoaded()) {
            //stop player
            sendServiceAction(".action.ACTION_STOP");
        } else {
            PlayerManager.getInstance().stop();
        }
        super.onPauseContent();
    }

    /**
     * Flips the volume slider and its icons horizontally, so their direction matches the mirrored
     * layout.
     */
    @Override
    public void mirrorLayout() {
        super.mirrorLayout();
        viewBinding.content.seekBarVolume.setScaleX(-1);
        viewBinding.content.imgVolumeDown.setScaleX(-1);
        viewBinding.content.imgVolumeUp.setScaleX(-1);
    }

    @Override
    protected void initLayout() {
        setToolbar(viewBinding.toolbar);
    }

    /**
     * Lowers the music stream by one step and clamps at 0. The slider is moved to the same value
     * so both stay in step; any failure is printed and ignored.
     */
    public void volumeDown() {
        try {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume--;
            // just in case
            if (volume < 0) {
                volume = 0;
            }
            viewBinding.content.seekBarVolume.setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }

    }

    @Override
    protected SingleRadioMainBinding createBinding() {
        return SingleRadioMainBinding.inflate(getLayoutInflater());
    }

    /**
     * Raises the music stream by one step and clamps at the stream maximum. For example, with a
     * maximum of 15 and a current volume of 15, 16 becomes 15.
     */
    public void volumeUp() {
        try {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume++;
            // just in case
            if (volume >= volumeMax) {
                volume = volumeMax;
            }
            viewBinding.content.seekBarVolume.setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

    /**
     * The checks run as three independent groups, so one code can match in more than one. Loading
     * and diminish-loading toggle the spinner. Reset-info and buffering form the second chain.
     * Complete, pause, play, stop/error, update-info and sleep-mode form the third. For example,
     * BUFFERING with value 45 hides the spinner and shows a status built from "45%".
     */
    public void handleBroadcastAction(String actionCode, long value) {
        if (actionCode.equalsIgnoreCase(".action.ACTION_LOADING")) {
            //show loading
            setLoadingVisible(true);
        }
        if (actionCode.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            //hide loading
            setLoadingVisible(false);
        }
        if (actionCode.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            updateTitles();
            updateCoverArt(null);
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoadingVisible(false);
            showBuffering(value);
        }
        if (actionCode.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            //stop, playback has ended
            showPlaybackEnded();
            updateCoverArt(null);
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            updatePlayState(false);
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_PLAY")) {
            updatePlayState(true);
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_STOP")
                || actionCode.equalsIgnoreCase(".action.ACTION_ERROR")) {
            updatePlayState(false);
            viewBinding.content.tvSleepTimer.setVisibility(View.INVISIBLE);
            if (actionCode.equalsIgnoreCase(".action.ACTION_ERROR")) {
                // The error text depends on connectivity at the moment the error arrives: one
                // message when online, a connect-to-play prompt when offline.
                showMessage(
                        NetworkUtils.isOnline(this) ?
                                R.string.info_play_error :
                                R.string.info_connect_to_play
                );
            }
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            //update stream info
            updateTitles();
        } else if (actionCode.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            updateSleepTimer(value);
        }
    }

    /**
     * An empty URL falls back to the current radio's image for imageKeyName. If that is also
     * empty, the default drawables are shown. Shapes 2, 3, 5 and 6 load through the circle crop
     * with the circle placeholder, and other shapes use the rectangle placeholder.
     */
    public void updateCoverArt(String coverArtUrl) {
        if (TextUtils.isEmpty(coverArtUrl)) {
            RadioModel modelCurrentStation = PlayerManager.getInstance().getCurrentRadio();
            coverArtUrl = modelCurrentStation != null ?
                    modelCurrentStation.getImageUrl(imageKeyName) :
                    null;
        }
        if (!TextUtils.isEmpty(coverArtUrl)) {
            if (imageShape == 2 ||
                    imageShape == 3 ||
                    imageShape == 5 ||
                    imageShape == 6) {
                GlideImageLoader.displayImage(
                        this,
                        viewBinding.content.imgCover,
                        coverArtUrl,
                        circleTransform,
                        R.drawable.ic_big_circle_img_default
                );
            } else {
                GlideImageLoader.displayImage(
                        this,
                        viewBinding.content.imgCover,
                        coverArtUrl,
                        R.drawable.ic_big_rect_img_default
                );
            }
        } else {
            showDefaultCoverArt();
        }
    }

    /**
     * Calling it more than once is harmless, because an existing receiver is kept. Where
     * VersionUtils reports support for export flags, the receiver is registered as not exported,
     * so only broadcasts from within the app reach it.
     */
    public void registerPlayerReceiver() {
        if (actionReceiver != null) {
            return;
        }
        actionReceiver = new PlayerActionReceiver();
        IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        if (VersionUtils.hasReceiverExportFlags()) {
            registerReceiver(actionReceiver, playerFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, playerFilter);
        }
    }

    /**
     * Both branches hide layoutInfo. While loading, the status text is hidden, the progress
     * indicator is shown and the equalizer is stopped. When loading ends, the status text returns
     * and the progress is hidden only if it was visible.
     */
    public void setLoadingVisible(boolean visible) {
        viewBinding.content.layoutInfo.setVisibility(View.INVISIBLE);
        viewBinding.content.tvStatus.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        if (visible) {
            viewBinding.content.progressLoading.setVisibility(View.VISIBLE);
            viewBinding.content.progressLoading.show();
            if (viewBinding.content.equalizerView.isAnimating()) {
                viewBinding.content.equalizerView.stopBars();
            }
        } else {
            if (viewBinding.content.progressLoading.getVisibility() == View.VISIBLE) {
                viewBinding.content.progressLoading.hide();
                viewBinding.content.progressLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hands the station to PlayerManager and tells the service to play only when play returns
     * true.
     */
    public void playStation(RadioModel modelStation) {
        try {
            // ACTION_PLAY is sent only when play reports true. Any exception sends
            // ACTION_STOP instead.
            if (PlayerManager.getInstance().play(modelStation)) {
                sendServiceAction(".action.ACTION_PLAY");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            //stop
            sendServiceAction(".action.ACTION_STOP");
        }
    }

    /**
     * When offline, a prepared player is stopped and a connect message is shown. When online and
     * already prepared, nothing happens. Otherwise a shallow copy of the cached single-radio list
     * becomes the playlist and its first entry starts. An empty or missing cache starts nothing.
     */
    public void playDefaultStation() {
        if (!NetworkUtils.isOnline(this)) {
            if (PlayerManager.getInstance().isPrepared()) {
                sendServiceAction(".action.ACTION_STOP");
            }
            showMessage(R.string.info_connect_to_play);
            return;
        }
        if (PlayerManager.getInstance().isPrepared()) {
            return;
        }

        ArrayList<RadioModel> radios = radioRepository.getCached(RadioRepository.TYPE_SINGLE_RADIO);
        if (radios != null && radios.size() > 0) {
            ArrayList<RadioModel> radioStations = (ArrayList<RadioModel>) radios.clone();

            PlayerManager.getInstance().setPlayList(radioStations);
            playStation(radioStations.get(0));
            //update titles
            updateTitles();
        }
    }

    /**
     * Stream metadata wins over station data whenever it has a non-empty title or artist. Without
     * metadata, the station name and playlist are shown, and without a station both read unknown.
     */
    public void updateTitles() {
        try {
            RadioModel modelCurrentStation = radioRepository.getSingleRadio();

            //focus on stream name
            viewBinding.content.tvTitle.setSelected(true);
            if (modelCurrentStation != null) {
                StreamMetadata.Info streamInfo = PlayerManager.getInstance().getStreamInfo();
                String streamName = streamInfo != null && !TextUtils.isEmpty(streamInfo.title) ?
                        streamInfo.title : modelCurrentStation.getName();
                String playlistName = streamInfo != null && !TextUtils.isEmpty(streamInfo.artist) ?
                        streamInfo.artist : modelCurrentStation.getPlaylist();

                viewBinding.content.tvTitle.setText(streamName);
                viewBinding.content.tvArtist.setText(playlistName);
            } else {
                viewBinding.content.tvTitle.setText(R.string.title_unknown);
                viewBinding.content.tvArtist.setText(R.string.title_unknown);
            }
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

    /**
     * Shows the ended title, clears the artist, and asks the service to stop.
     */
    public void showPlaybackEnded() {
        viewBinding.content.tvTitle.setText(R.string.info_radio_ended_title);
        viewBinding.content.tvArtist.setText("");
        //close service
        sendServiceAction(".action.ACTION_STOP");
    }

    /**
     * Buffering hides the info block and stops the spin and the equalizer for every shape. The
     * percentage text is updated only for values above 0, so a -1 leaves the previous status text.
     */
    public void showBuffering(long value) {
        viewBinding.content.tvStatus.setVisibility(View.VISIBLE);
        viewBinding.content.layoutInfo.setVisibility(View.INVISIBLE);
        stopSpinning();
        if (value > 0) {
            String messageBuffering = String.format(
                    getString(R.string.format_buffering),
                    value + "%"
            );
            viewBinding.content.tvStatus.setText(messageBuffering);
        }
        if (viewBinding.content.equalizerView.isAnimating()) {
            viewBinding.content.equalizerView.stopBars();
        }
    }

    /**
     * Shows the info block and swaps the play or pause icon. It also drives the equalizer and, for
     * shapes 6 and 3 only, starts or stops the cover spin.
     */
    public void updatePlayState(boolean isPlaying) {
        viewBinding.content.layoutInfo.setVisibility(View.VISIBLE);
        viewBinding.content.tvStatus.setVisibility(View.INVISIBLE);
        int buttonId = isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        viewBinding.content.fbPlay.setImageResource(buttonId);
        if (isPlaying) {
            viewBinding.content.equalizerView.animateBars();
        } else {
            viewBinding.content.equalizerView.stopBars();
        }
        if (imageShape == 6
                || imageShape == 3) {
            if (isPlaying) {
                startSpinning();
            } else {
                stopSpinning();
            }
        }
    }

    /**
     * The station is taken from PlayerManager first and from the repository second, so the buttons
     * work before playback starts. A link opens only when its URL is non-empty, while share and
     * report receive the station even when it is null.
     */
    @Override
    public void onClick(View v) {

        String stationName = null;
        RadioModel modelCurrentStation = PlayerManager.getInstance().getCurrentRadio();
        modelCurrentStation = modelCurrentStation != null ?
                modelCurrentStation :
                radioRepository.getSingleRadio();
        stationName = modelCurrentStation != null ?
                modelCurrentStation.getName() :
                null;

        int id = v.getId();
        if (id == R.id.fb_play) {
            //play
            togglePlayback();
        } else if (id == R.id.btn_facebook) {
            String url = modelCurrentStation != null ?
                    modelCurrentStation.getFacebook() :
                    null;
            if (!TextUtils.isEmpty(url)) {
                openLink(stationName, url);
            }
        } else if (id == R.id.btn_instagram) {
            String url = modelCurrentStation != null ?
                    modelCurrentStation.getInstagram() :
                    null;
            if (!TextUtils.isEmpty(url)) {
                openLink(stationName, url);
            }
        } else if (id == R.id.btn_twitter) {
            String url = modelCurrentStation != null ?
                    modelCurrentStation.getTwitter() :
                    null;
            if (!TextUtils.isEmpty(url)) {
                openLink(stationName, url);
            }
        } else if (id == R.id.btn_website) {
            String url = modelCurrentStation != null ?
                    modelCurrentStation.getWebsite() :
                    null;
            if (!TextUtils.isEmpty(url)) {
                openLink(stationName, url);
            }
        } else if (id == R.id.btn_share) {
            shareRadio(modelCurrentStation);
        } else if (id == R.id.btn_report) {
            reportRadio(modelCurrentStation);
        }
    }

    /**
     * The search item is always hidden. The ads privacy item is shown only when the consent
     * manager requires privacy options. If any step throws, false is returned and the menu is not
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);

            //hide search
            MenuItem menuItemSearch = menu.findItem(R.id.action_search);
            menuItemSearch.setVisible(false);

            //hide menu item
            String facebook = "";
            MenuItem menuItem = menu.findItem(R.id.action_facebook);
            menuItem.setVisible(!TextUtils.isEmpty(facebook));

            String instagram = "";
            menuItem = menu.findItem(R.id.action_insta);
            menuItem.setVisible(!TextUtils.isEmpty(instagram));

            String website = "";
            menuItem = menu.findItem(R.id.action_website);
            menuItem.setVisible(!TextUtils.isEmpty(website));

            String twitter = "";
            menuItem = menu.findItem(R.id.action_twitter);
            menuItem.setVisible(!TextUtils.isEmpty(twitter));

            boolean adsVisible = AdsConsentManager.getInstance(this)
                    .isPrivacyOptionsRequired();
            menuItem = menu.findItem(R.id.action_setting_ads);
            menuItem.setVisible(adsVisible);
            return true;
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops the player service when a player is loaded, stops the spin, and unregisters the
     * receiver from setupContent before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (isPlayerLoaded()) {
            sendServiceAction(".action.ACTION_STOP");
        }
        stopSpinning();
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Volume keys are always consumed and adjust the music stream here. Media keys are consumed
     * only when online with a player loaded. Pause acts only while playing, and play acts only
     * when prepared and not playing. Any other case goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
            return true;
        }
        // Media keys are handled only when online with a player loaded. Otherwise they fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (NetworkUtils.isOnline(this) && isPlayerLoaded()) {
                if (PlayerManager.getInstance().isPlaying()) {
                    sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isOnline(this) && isPlayerLoaded()) {
                if (PlayerManager.getInstance().isPrepared()) {
                    if (!PlayerManager.getInstance().isPlaying()) {
                        sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (NetworkUtils.isOnline(this) && isPlayerLoaded()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every branch falls through to the base class result, so the base handling still sees each
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepDialog();
        } else if (id == R.id.action_rate_me) {
            // The store page address is built from this app's package name; the rated flag is set
            // right after the page is opened.
            String appStoreUrl = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            IntentUtils.openUrl(this, appStoreUrl);
            //mark rated
            AppPrefs.setRated(this, true);
        } else if (id == R.id.action_share) {
            String appStoreUrl = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            String messageSharing = String.format(
                    getString(R.string.info_share_app),
                    getString(R.string.app_name),
                    appStoreUrl
            );
            // The app share text is sent through a chooser, so the user picks the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageSharing);
            startActivity(
                    Intent.createChooser(
                            shareIntent,
                            getString(R.string.title_menu_share)
                    )
            );
        } else if (id == R.id.action_contact_us) {
            IntentUtils.sendEmail(
                    this,
                    "support@example.com",
                    "",
                    ""
            );
        } else if (id == R.id.action_facebook) {
            String facebook = "";
            String title = getString(R.string.title_facebook);
            openLink(title, facebook);
        } else if (id == R.id.action_twitter) {
            String twitter = "";
            String title = getString(R.string.title_twitter);
            openLink(title, twitter);
        } else if (id == R.id.action_website) {
            String website = "";
            String title = getString(R.string.title_website);
            openLink(title, website);
        } else if (id == R.id.action_insta) {
            String instagram = "";
            String title = getString(R.string.title_instagram);
            openLink(title, instagram);
        } else if (id == R.id.action_term_of_use) {
            String termOfUse = "https://apps.example/term-of-use";
            String title = getString(R.string.title_term_of_use);
            openLink(title, termOfUse);
        } else if (id == R.id.action_privacy_policy) {
            String policyUrl = "https://apps.example/privacy-policy";
            String title = getString(R.string.title_privacy_policy);
            openLink(title, policyUrl);
        } else if (id == R.id.action_setting_ads) {
            // Opens the ads privacy options form with no completion callback.
            AdsManager.getInstance().showPrivacyOptions(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the slider maximum to the stream's maximum before setting progress, so the progress
     * value lies inside the slider's range. Failures are printed and ignored.
     */
    public void syncVolumeSlider() {
        try {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            viewBinding.content.seekBarVolume.setMax(volumeMax);
            viewBinding.content.seekBarVolume.setProgress(volume);
        }
        catch (Exception e) {
            //ignore
            e.printStackTrace();
        }
    }

}
