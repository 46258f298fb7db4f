/*
 * Drives the full player panel for the radio that PlayerManager currently holds. setUpUI runs once
 * the view binding exists: it caches the host activity, wires the volume seek bar, the like button
 * and the click listeners, and reads the player image type from the UI config. It then shows
 * either the loading state or the current play state and cover. After that the update methods
 * rewrite the shared viewBinding as playback changes, and button clicks become service actions or
 * activity calls. The cover spin is held in spinAnimation and stops whenever playback pauses,
 * buffers or the view is destroyed.
 */
package com.fensator.musicadelos708090gratis.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import androidx.annotation.DrawableRes;

import com.like.LikeButton;
import com.fensator.musicadelos708090gratis.XMultiRadioMainActivity;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.model.UIConfigModel;
import com.fensator.musicadelos708090gratis.ypylibs.fragment.YPYFragment;
import com.fensator.musicadelos708090gratis.ypylibs.imageloader.GlideImageLoader;
import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.ControlCallbacks;
import unnamed.FragmentDragDropBinding;
import unnamed.LikeListener;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.RadioRepository;
import unnamed.SeekChangeListener;
import unnamed.StreamMetadata;

public class FragmentDragDrop extends YPYFragment<FragmentDragDropBinding> implements ControlCallbacks, View.OnClickListener {

    /**
     * Set in setUpUI and used by the seek bar listener and by volumeUp and volumeDown.
     */
    private AudioManager audioManager;

    /**
     * The running cover rotation, or null when none runs; stopRotation cancels and clears it
     * before any new one starts.
     */
    private RotateAnimation spinAnimation;

    /**
     * Null until setUpUI runs; most update methods check it and do nothing while it is null.
     */
    private XMultiRadioMainActivity activity;

    /**
     * Player image style, 4 until setUpUI reads the UI config; resetCoverImage, startRotation and
     * loadCover all branch on it.
     */
    private int imageType = 4;
    /**
     * Created in setUpUI and passed to the image loader only for circular covers.
     */
    private CircleCrop circleTransform;

    /**
     * Sets listeners for views.
     */
    private void setClickListeners() {
        // All ten buttons share onClick, which dispatches on the view id.
        viewBinding.btnClose.setOnClickListener(this);
        viewBinding.fbPlay.setOnClickListener(this);
        viewBinding.btnNext.setOnClickListener(this);
        viewBinding.btnPrev.setOnClickListener(this);
        viewBinding.btnFacebook.setOnClickListener(this);
        viewBinding.btnInstagram.setOnClickListener(this);
        viewBinding.btnWebsite.setOnClickListener(this);
        viewBinding.btnTwitter.setOnClickListener(this);
        viewBinding.btnShare.setOnClickListener(this);
        viewBinding.btnReport.setOnClickListener(this);
    }

    /**
     * Swaps the Previous/Next icons and mirrors the volume controls
     * for right-to-left layouts.
     */
    private void mirrorControls() {
        try {
            // Only the icons swap, so in RTL btnNext shows the previous icon while still sending
            // the next action.
            viewBinding.btnNext.setImageResource(R.drawable.ic_skip_previous_white_36dp);
            viewBinding.btnPrev.setImageResource(R.drawable.ic_skip_next_white_36dp);
            // A scaleX of -1 flips the views horizontally, so the volume bar fills from the right.
            viewBinding.seekBarVolume.setScaleX(-1);
            viewBinding.imgVolumeStart.setScaleX(-1);
            viewBinding.imgVolumeEnd.setScaleX(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops image rotation
     */
    private void stopRotation() {
        try {
            // Does nothing when no rotation runs or the view is gone.
            if (viewBinding != null && spinAnimation != null) {
                viewBinding.imgCover.clearAnimation();
                spinAnimation.cancel();
                // Clearing the field marks that no rotation is active.
                spinAnimation = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the cover image to its placeholder.
     */
    private void resetCoverImage() {
        // Image types 2, 3, 5 and 6 use a circular cover
        if (imageType == 2
                || imageType == 3
                || imageType == 5
                || imageType == 6) {
            viewBinding.imgCover.setImageResource(R.drawable.ic_big_circle_img_default);
        } else {
            viewBinding.imgCover.setImageResource(R.drawable.ic_big_rect_img_default);
        }
        // Background and overlay are reset too, so nothing from the previous cover stays visible.
        viewBinding.imgBg.setImageResource(R.drawable.background_transparent);
        viewBinding.imgOverlay.setVisibility(View.GONE);
    }

    /**
     * Starts image rotation if there is one.
     */
    private void startRotation() {
        try {
            // Image types 3 and 6 rotate the cover
            if (imageType == 3 ||
                    imageType == 6) {

                if (viewBinding.imgCover != null) {
                    // Any running rotation is stopped first, so two animations never run on the
                    // cover at once.
                    stopRotation();
                    // Six full turns (2160 degrees) about the view centre over 180000 ms keep the
                    // speed at one turn per 30 seconds, and 1000 repeats keep it turning through
                    // long sessions.
                    spinAnimation = new RotateAnimation(0, 360 * 6, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
                        private boolean started;
                        @Override
                        public boolean getTransformation(long currentTime, Transformation outTransformation) {
                            // The start time is pinned to the first frame drawn rather than to the
                            // startAnimation call, so the spin starts from 0 degrees when the
                            // cover first appears.
                            if (!started) {
                                started = true;
                                setStartTime(currentTime);
                            }
                            return super.getTransformation(currentTime, outTransformation);
                        }
                    };
                    spinAnimation.setDuration(30000 * 6);
                    spinAnimation.setRepeatCount(1000);
                    viewBinding.imgCover.startAnimation(spinAnimation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in the name and bitrate of the current radio, an ended title and an info line that
     * depends on connectivity.
     */
    public void showRadioEnded() {
        try {
            if (activity != null) {
                RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
                if (radio != null) {
                    String name = radio.getName();
                    viewBinding.tvRadioName.setText(name);
                    viewBinding.tvBitrate.setText(String.format(activity.getString(R.string.format_bitrate), radio.getBitRate()));

                    viewBinding.tvTitle.setText(R.string.info_radio_ended_title);
                    // Offline, the info line reports a lost connection instead of the radio
                    // ending.
                    viewBinding.tvInfo.setText(NetworkUtils.isOnline(activity) ? R.string.info_radio_ended_sub : R.string.info_connection_lost);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows radio stream buffering states.
     *
     * @param percent the percent value.
     */
    public void showBuffering(long percent) {
        try {
            if (activity != null) {
                // The info block is swapped for the buffering text, and the cover spin and
                // equalizer stop while buffering.
                viewBinding.tvBuffering.setVisibility(View.VISIBLE);
                viewBinding.layoutInfo.setVisibility(View.INVISIBLE);
                stopRotation();

                // At 0 the previous buffering text is kept; 45 puts "45%" into the format string.
                if (percent > 0) {
                    String bufferPercent = percent + "%";
                    String content = String.format(activity.getString(R.string.format_buffering), bufferPercent);
                    viewBinding.tvBuffering.setText(content);
                }

                if (viewBinding.equalizerView.isAnimating()) {
                    viewBinding.equalizerView.stopBars();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTime(long time) {
        try {
            // A time of 0 or less hides the view and resets its text to "00:00"; larger values are
            // formatted by the activity.
            viewBinding.tvTime.setVisibility(time > 0 ? View.VISIBLE : View.INVISIBLE);
            viewBinding.tvTime.setText(time > 0 ? activity.formatTime(time) : "00:00");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the play button and the animations for the given play state.
     */
    public void updatePlayState(boolean play) {
        if (activity != null) {
            // Leaving any buffering state first brings the info block back.
            hideBuffering();

            @DrawableRes int drawable = play ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
            viewBinding.fbPlay.setImageResource(drawable);
            // Playing animates the equalizer and spins the cover for rotating image types; paused
            // stops both.
            if (play) {
                viewBinding.equalizerView.animateBars();
                startRotation();
            } else {
                viewBinding.equalizerView.stopBars();
                stopRotation();
            }
        }
    }

    /**
     * Updates UI for volume control panel.
     */
    public void updateVolume() {
        try {
            // The music stream is read on each call, so the bar follows volume changes made
            // elsewhere; with a max of 15 and a current of 7 the bar shows 7 of 15.
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                viewBinding.seekBarVolume.setMax(maxVolume);
                viewBinding.seekBarVolume.setProgress(currentVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Rotation and equalizer are stopped and released before super.onDestroyView, while
        // viewBinding is still used here.
        stopRotation();

        if (viewBinding != null) {
            viewBinding.equalizerView.stopBars();
            viewBinding.equalizerView.release();
        }
        super.onDestroyView();
    }

    @Override
    public void setUpUI() {
        // requireActivity() must return an XMultiRadioMainActivity, or this cast throws.
        activity = (XMultiRadioMainActivity) requireActivity();

        viewBinding.fbPlay.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        viewBinding.fbPlay.setRippleColor(activity.getResources().getColor(R.color.ripple_button_color));
        viewBinding.fbPlay.setSize(FloatingActionButton.SIZE_NORMAL);
        viewBinding.imgOverlay.setVisibility(View.GONE);

        circleTransform = new CircleCrop();

        viewBinding.equalizerView.setAnimationDuration(2000);
        viewBinding.equalizerView.stopBars();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        viewBinding.seekBarVolume.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                int progressValue = seekBar.getProgress();
                // The volume is applied only when the drag stops. Flags 0 set the stream volume
                // without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressValue, 0);
            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });

        // These calls need activity, which is set above; updateInfo(true) also sets the link rows
        // and the like state.
        setupToolbar();
        updateVolume();
        updateInfo(true);

        viewBinding.btnFavorite.setOnLikeListener(new LikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
                // The radio is read at click time and may be null when nothing is current.
                activity.toggleFavorite(radio, RadioRepository.TYPE_FAVORITE, true);
            }

            @Override
            public void unliked(LikeButton likeButton) {
                RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
                activity.toggleFavorite(radio, RadioRepository.TYPE_FAVORITE, false);
            }
        });

        UIConfigModel uiConfig = activity.radioRepository.getUiConfig();
        // Read before the play state is shown below, because startRotation and loadCover branch on
        // imageType.
        imageType = uiConfig != null ? uiConfig.getUiPlayer() : 4;

        setClickListeners();
        if (NetworkUtils.isRTL()) {
            mirrorControls();
        }

        // While loading only the progress shows; otherwise the play state and cover appear, and a
        // null stream info gives a null URL, so loadCover shows the placeholder.
        if (PlayerManager.getInstance().isLoading()) {
            setLoading(true);
        } else {
            hideBuffering();
            updatePlayState(PlayerManager.getInstance().isPlaying());
            StreamMetadata.Info playerModelInfo = PlayerManager.getInstance().getStreamInfo();
            loadCover(playerModelInfo != null ? playerModelInfo.imageUrl : null);
        }
    }

    public void volumeDown() {
        try {
            // Lowers the volume one step, clamped at 0 so 0 stays 0, and sets both the bar and the
            // stream so they agree.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = currentVolume - 1;
            if (currentVolume < 0) {
                currentVolume = 0;
            }
            viewBinding.seekBarVolume.setProgress(currentVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected FragmentDragDropBinding createViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentDragDropBinding.inflate(inflater, container, false);
    }

    public void volumeUp() {
        try {
            // Raises the volume one step, clamped at the stream maximum; with a max of 15, 14
            // becomes 15 and 15 stays 15.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = currentVolume + 1;
            if (currentVolume >= maxVolume) {
                currentVolume = maxVolume;
            }
            viewBinding.seekBarVolume.setProgress(currentVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Radio and name are read once per click; a link button does nothing when no radio is
        // current or its link is empty.
        RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
        String name = radio != null ? radio.getName() : null;

        int id = v.getId();
        if (id == R.id.btn_close) {
            activity.collapsePlayer();
        } else if (id == R.id.btn_next) {
            // Playback actions are blocked only when a lost connection was flagged and the device
            // is still offline; a toast is then shown and no action is sent.
            if (activity.connectionLost && !NetworkUtils.isOnline(activity)) {
                activity.showToastRes(R.string.info_connect_to_play);
                return;
            }
            activity.sendServiceAction(".action.ACTION_NEXT");
        } else if (id == R.id.btn_prev) {
            if (activity.connectionLost && !NetworkUtils.isOnline(activity)) {
                activity.showToastRes(R.string.info_connect_to_play);
                return;
            }
            activity.sendServiceAction(".action.ACTION_PREVIOUS");
        } else if (id == R.id.fb_play) {
            if (activity.connectionLost && !NetworkUtils.isOnline(activity)) {
                activity.showToastRes(R.string.info_connect_to_play);
                return;
            }

            activity.sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");

        } else if (id == R.id.btn_facebook) {
            String link = radio != null ? radio.getFacebook() : null;
            if (!TextUtils.isEmpty(link)) {
                activity.openLink(name, link);
            }
        } else if (id == R.id.btn_instagram) {
            String link = radio != null ? radio.getInstagram() : null;
            if (!TextUtils.isEmpty(link)) {
                activity.openLink(name, link);
            }
        } else if (id == R.id.btn_twitter) {
            String link = radio != null ? radio.getTwitter() : null;
            if (!TextUtils.isEmpty(link)) {
                activity.openLink(name, link);
            }
        } else if (id == R.id.btn_website) {
            String link = radio != null ? radio.getWebsite() : null;
            if (!TextUtils.isEmpty(link)) {
                activity.openLink(name, link);
            }
        } else if (id == R.id.btn_share) {
            // Share and report pass the radio on even when it is null.
            activity.shareRadio(radio);
        } else if (id == R.id.btn_report) {
            activity.reportRadio(radio);
        }
    }

    /**
     * Updates the like button when the favorite state of the current radio changes.
     */
    public void updateLike(long streamId, boolean isLiked) {
        try {
            if (activity != null) {
                AbstractModel currentRadio = PlayerManager.getInstance().getCurrentRadio();
                // Only the current radio is updated; like changes for other ids are ignored.
                if (currentRadio != null && currentRadio.getId() == streamId) {
                    currentRadio.setFavorite(isLiked);
                    viewBinding.btnFavorite.setLiked(isLiked);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides buffering view.
     */
    public void hideBuffering() {
        if (activity != null) {
            // Reverses the visibility swap made by showBuffering and setLoading.
            viewBinding.layoutInfo.setVisibility(View.VISIBLE);
            viewBinding.tvBuffering.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the loading progress.
     *
     * @param isLoading specifies if loading should start or not.
     */
    public void setLoading(boolean isLoading) {
        try {
            if (activity != null) {
                // The info block is hidden for both true and false; with false the buffering text
                // shows, and the info block returns only through hideBuffering, which
                // updatePlayState calls.
                viewBinding.layoutInfo.setVisibility(View.INVISIBLE);
                viewBinding.tvBuffering.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);

                if (isLoading) {
                    viewBinding.progressBar.setVisibility(View.VISIBLE);
                    viewBinding.progressBar.show();

                    if (viewBinding.equalizerView.isAnimating()) {
                        viewBinding.equalizerView.stopBars();
                    }
                } else if (viewBinding.progressBar.getVisibility() == View.VISIBLE) {
                    viewBinding.progressBar.hide();
                    viewBinding.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the fragment's toolbar to the activity.
     */
    public void setupToolbar() {
        try {
            // Skipped once the view is gone.
            if (viewBinding != null) {
                activity.setToolbar(viewBinding.toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads image cover.
     *
     * @param imageUri the image Uri.
     */
    public void loadCover(String imageUri) {
        // Nothing happens once the view is gone; an empty or null URL shows the placeholder that
        // fits the image type.
        if (viewBinding != null) {
            if (!TextUtils.isEmpty(imageUri)) {
                // Circular cover types also pass circleTransform to the loader. Rectangular ones
                // pass only the placeholder.
                if (imageType == 2 ||
                        imageType == 3 ||
                        imageType == 5 ||
                        imageType == 6) {
                    GlideImageLoader.displayImage(activity, viewBinding.imgCover, imageUri, circleTransform, R.drawable.ic_big_circle_img_default);
                } else {
                    GlideImageLoader.displayImage(activity, viewBinding.imgCover, imageUri, R.drawable.ic_big_rect_img_default);
                }
            } else {
                resetCoverImage();
            }
        }
    }

    /**
     * Updates UI when it first shows or a new stream plays.
     *
     * @param isNewRadio specifies if a new stream plays.
     */
    public void updateInfo(boolean isNewRadio) {
        try {
            if (activity != null) {
                // Nothing changes while no radio is current.
                RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
                if (radio != null) {
                    String name = radio.getName();

                    viewBinding.tvRadioName.setText(name);
                    viewBinding.tvBitrate.setText(String.format(activity.getString(R.string.format_bitrate), radio.getBitRate()));

                    StreamMetadata.Info playerModelInfo = PlayerManager.getInstance().getStreamInfo();

                    // Stream metadata wins when present: a stream with no title shows the radio
                    // name, and one with no artist shows the radio description.
                    String metaTitle = playerModelInfo != null && !TextUtils.isEmpty(playerModelInfo.title) ?
                            playerModelInfo.title : radio.getName();
                    String metaInfo = playerModelInfo != null && !TextUtils.isEmpty(playerModelInfo.artist) ?
                            playerModelInfo.artist : radio.getDescription();
                    viewBinding.tvTitle.setText(metaTitle);
                    viewBinding.tvInfo.setText(metaInfo);

                    // Link rows and like state depend only on the radio, so a call with false
                    // refreshes just the text lines.
                    if (isNewRadio) {
                        String fb = radio.getFacebook();
                        // Each link row is hidden when its link is empty.
                        viewBinding.layoutFacebook.setVisibility(TextUtils.isEmpty(fb) ? View.GONE : View.VISIBLE);

                        String twitter = radio.getTwitter();
                        viewBinding.layoutTwitter.setVisibility(TextUtils.isEmpty(twitter) ? View.GONE : View.VISIBLE);

                        String website = radio.getWebsite();
                        viewBinding.layoutWebsite.setVisibility(TextUtils.isEmpty(website) ? View.GONE : View.VISIBLE);

                        String instagram = radio.getInstagram();
                        viewBinding.layoutInstagram.setVisibility(TextUtils.isEmpty(instagram) ? View.GONE : View.VISIBLE);

                        viewBinding.btnFavorite.setLiked(radio.isFavorite());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
