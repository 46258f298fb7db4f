/*
 * Robolectric tests for the expanded player of the multi-radio main activity. Most tests launch
 * the activity, tap a radio in the top chart and wait until PlayerManager reports playback. They
 * then expand the bottom sheet and read views from the player fragment. Together they check
 * collapsing by back or close, the buffering text, volume key clamping, favorite toggling, links,
 * share and report intents, the sleep timer, and the toolbar menu. Time is advanced with
 * Host.settle and the main looper's idleFor, and reflection reaches private player fields.
 */
package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import host.Host;
import unnamed.AppPrefs;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.StreamMetadata;

public class FullPlayerTest extends ScreenTestBase {
    private XMultiRadioMainActivity activity;
    private View player;

    /**
     * Shared setup that fills activity and player for the test. It waits for playback before
     * expanding, then settles 500 ms before taking the fragment's view from fragment_drag_drop.
     */
    private void playAndExpand(String name) {
        activity = launch(XMultiRadioMainActivity.class);
        waitUntil("top chart", () -> shows(name));
        tap(name);
        waitUntil("playing", () -> PlayerManager.getInstance().isPlaying());
        activity.findViewById(R.id.btn_expand).performClick();
        Host.settle(500);
        player = activity.fragmentManager().findFragmentById(R.id.fragment_drag_drop).getView();
    }

    /**
     * The bottom sheet state is read from the behavior attached to mini_player, not from the
     * player fragment.
     */
    private int sheetState() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.mini_player)).getState();
    }

    /**
     * Returns whether the activity consumed the key: true is expected while expanded, false once
     * collapsed.
     */
    private boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void expandShowsTheRadioAndBackOrCloseCollapses() {
        playAndExpand("Seventies Gold");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals("Seventies Gold", ((TextView) player.findViewById(R.id.tv_radio_name)).getText().toString());
        // The bitrate is shown as a number followed by " kbps".
        assertEquals("128 kbps", ((TextView) player.findViewById(R.id.tv_bitrate)).getText().toString());
        activity.onBackPressed();
        Host.settle(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        // Back while expanded only collapses the sheet; the activity keeps running.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_expand).performClick();
        Host.settle(500);
        player.findViewById(R.id.btn_close).performClick();
        Host.settle(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    /**
     * Reaches PlayerManager's private player field, a StreamMetadata, and then that object's
     * mediaPlayer. It returns null until a stream has been loaded, which makes it usable as a wait
     * condition. A renamed field turns into an AssertionError.
     */
    private static MediaPlayer mediaPlayer() {
        try {
            Field field = PlayerManager.class.getDeclaredField("player");
            field.setAccessible(true);
            Field media = StreamMetadata.class.getDeclaredField("mediaPlayer");
            media.setAccessible(true);
            Object player = field.get(PlayerManager.getInstance());
            return player != null ? (MediaPlayer) media.get(player) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bufferingPercentShowsUntilTheStreamCanPlay() throws Exception {
        // Every data source gets a very long duration and a 3000 ms preparation delay. This leaves
        // a window before onPrepared in which buffering updates still count.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 3000));
        activity = launch(XMultiRadioMainActivity.class);
        waitUntil("top chart", () -> shows("Eighties Drive"));
        tap("Eighties Drive");
        waitUntil("player", () -> mediaPlayer() != null);
        MediaPlayer mediaPlayer = mediaPlayer();
        // The host's player shadow keeps the app's buffering listener without calling it.
        Field listener = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        listener.setAccessible(true);
        // The listener is taken from the MediaPlayer itself so the test can call it by hand.
        MediaPlayer.OnBufferingUpdateListener buffering = (MediaPlayer.OnBufferingUpdateListener) listener.get(mediaPlayer);
        // Before prepare completes, StreamMetadata forwards the percent, so the text reads
        // "Buffering 40%".
        buffering.onBufferingUpdate(mediaPlayer, 40);
        Host.settle(300);
        TextView text = activity.fragmentManager().findFragmentById(R.id.fragment_drag_drop).getView().findViewById(R.id.tv_buffering);
        assertEquals("Buffering 40%", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        waitUntil("playing", () -> PlayerManager.getInstance().isPlaying());
        // Once prepared, StreamMetadata drops buffering updates, so 80 never appears and the text
        // stays hidden.
        buffering.onBufferingUpdate(mediaPlayer, 80);
        Host.settle(300);
        assertEquals(View.INVISIBLE, text.getVisibility());
    }

    @Test
    public void volumeKeysWhileExpandedAreClampedToTheStreamRange() {
        playAndExpand("Seventies Gold");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts at the maximum so that a further up step has to be clamped and leave the volume
        // at max.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // From 0, one up step gives 1, and the seek bar in the player mirrors the same value.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, ((android.widget.SeekBar) player.findViewById(R.id.seek_bar_volume)).getProgress());
        // Collapsed, the keys are left to the system.
        activity.onBackPressed();
        Host.settle(500);
        // Collapsed, onKeyDown returns false, so the key is not consumed.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void likeButtonTogglesTheFavoriteAndTheFavoritesTabFollows() {
        playAndExpand("Funk Station");
        player.findViewById(R.id.btn_favorite).performClick();
        Host.settle(500);
        // After one tap, the repository's cached list 5 holds the current radio and the radio is
        // flagged favorite.
        assertTrue(activity.radioRepository.<Object>getCached(5).contains(PlayerManager.getInstance().getCurrentRadio()));
        assertTrue(PlayerManager.getInstance().getCurrentRadio().isFavorite());
        player.findViewById(R.id.btn_favorite).performClick();
        Host.settle(500);
        // A second tap removes it again, leaving that list empty.
        assertTrue(activity.radioRepository.getCached(5).isEmpty());
    }

    @Test
    public void linksShowOnlyWhenTheRadioHasThemAndShareAndReportOpenTheirApps() {
        playAndExpand("Seventies Gold");
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_facebook).getVisibility());
        player.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser; the wrapped intent's text must contain the radio name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Seventies Gold"));
        player.findViewById(R.id.btn_report).performClick();
        // Report starts an ACTION_SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // Next moves to Eighties Drive; the second next reaches a radio without a Facebook link,
        // whose layout becomes GONE.
        player.findViewById(R.id.btn_next).performClick();
        waitUntil("next radio", () -> "Eighties Drive".equals(PlayerManager.getInstance().getCurrentRadio().getName()));
        player.findViewById(R.id.btn_next).performClick();
        waitUntil("radio without facebook", () -> player.findViewById(R.id.layout_facebook).getVisibility() == View.GONE);
    }

    @Test
    public void sleepTimerCountsDownInThePlayerAndStopsPlaybackAtZero() {
        playAndExpand("Seventies Gold");
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list item 1. After 60 seconds the player shows 04:00, so this item is a 5-minute
        // timer: 5 minutes minus 1 minute.
        dialog.getListView().performItemClick(null, 1, 1);
        Host.settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        TextView time = player.findViewById(R.id.tv_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("04:00", time.getText().toString());
        // Four more minutes reach zero, and the player stops, so isPrepared turns false.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        waitUntil("stopped", () -> !PlayerManager.getInstance().isPrepared());
    }

    @Test
    public void sleepTimerOffCancelsTheCountdown() {
        playAndExpand("Seventies Gold");
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.settle(300);
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.MINUTES);
        Host.settle(500);
        assertTrue(PlayerManager.getInstance().isPlaying());
    }

    @Test
    public void menuRatesSharesAndHidesTheItemsWithoutTarget() {
        activity = launch(XMultiRadioMainActivity.class);
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Menu items without a configured target are hidden, while the sleep timer item stays
        // visible.
        assertFalse(menu.findItem(R.id.action_setting_ads).isVisible());
        assertFalse(menu.findItem(R.id.action_facebook).isVisible());
        assertTrue(menu.findItem(R.id.action_sleep_mode).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_rate_me);
        // Rate opens a link ending in the app's own package id and marks the app as rated in
        // AppPrefs.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=" + activity.getPackageName()));
        assertTrue(AppPrefs.isRated(activity));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
