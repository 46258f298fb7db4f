/*
 * Checks the single-radio main screen, which starts playing its configured station on its own, so
 * open() only launches and waits for isPlaying. The tests read the fb_play drawable's source
 * resource to tell play from pause, and the audio manager for volume. They also cover the
 * service's foreground notification, the sleep menu dialog, and teardown through the activity
 * lifecycle.
 */
package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import unnamed.PlayerManager;
import unnamed.R;

public class SingleRadioScreenTest extends ScreenTestBase {
    private XSingleRadioMainActivity activity;

    private PlayerManager player() {
        return PlayerManager.getInstance();
    }

    private void open() {
        activity = launch(XSingleRadioMainActivity.class);
        waitUntil("playing", () -> player().isPlaying());
    }

    /**
     * Returns the resource id the button's drawable was created from, compared against the pause
     * and play drawables.
     */
    private int playIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.fb_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensOnTheConfiguredStationAndPlaysItWithTheSongShown() {
        open();
        assertEquals("Retro Hits Radio", player().getCurrentRadio().getName());
        assertEquals(R.drawable.ic_pause_white_36dp, playIcon());
        TextView title = activity.findViewById(R.id.tv_title);
        waitUntil("song title", () -> player().getStreamInfo() != null && title.getText().toString().equals(player().getStreamInfo().title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_website).getVisibility());
    }

    @Test
    public void offlineItAsksToConnectAndPlaysNothing() {
        setNetwork(false);
        activity = launch(XSingleRadioMainActivity.class);
        assertFalse(player().isPrepared());
        assertEquals(context.getString(R.string.info_connect_to_play),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void playButtonAndMediaKeysToggleAndVolumeKeysAreClamped() {
        open();
        activity.findViewById(R.id.fb_play).performClick();
        waitUntil("paused", () -> !player().isPlaying() && playIcon() == R.drawable.ic_play_arrow_white_36dp);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        waitUntil("playing again", () -> player().isPlaying());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theNotificationOpensThisScreenAndTheSleepTimeShows() {
        open();
        PendingIntent content = shadowOf(Host.service()).getLastForegroundNotification().contentIntent;
        assertEquals(XSingleRadioMainActivity.class.getName(), shadowOf(content).getSavedIntent().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitUntil("sleep time", () -> activity.findViewById(R.id.tv_sleep_timer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open();
        activity.finish();
        controller.pause().stop().destroy();
        Host.settle(500);
        assertFalse(player().isPrepared());
        assertTrue(Host.service() == null);
    }
}
