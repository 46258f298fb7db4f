/*
 * Shared base for the radio screens, whose subclasses supply the view binding through
 * createBinding. onCreate builds and shows that binding, then setupContent restores the pause flag
 * and detail-fragment tags from a saved state, installs the toolbar, calls the initLayout hook and
 * registers a connectivity receiver that onDestroy unregisters. Detail fragments are tracked by
 * tag in detailTags, the list that replaceFragment, popDetailFragments, notifyListFragments and
 * onSaveInstanceState all read or write. Playback commands reach YPYStreamService as startService
 * intents, and empty hooks for network changes, pause return and player stop are left for
 * subclasses to fill.
 */
package com.fensator.musicadelos708090gratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fensator.musicadelos708090gratis.fragment.XRadioListFragment;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.stream.service.YPYStreamService;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AdsManager;
import unnamed.AppPrefs;
import unnamed.IntentUtils;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.RadioRepository;
import unnamed.ReviewManager;
import unnamed.SearchCallbacks;
import unnamed.SleepTimer;

/**
 * Base of both radio screens: binding, toolbar and titles, messages, the detail-fragment stack,
 * list set-ups, the service actions, favorites, the sleep timer, links, search and connectivity.
 */
public abstract class XRadioFragmentActivity<T extends ViewBinding> extends AppCompatActivity {
    /**
     * Choices of the sleep dialog, in minutes; the dialog's item index maps straight into this
     * array, and 0 is labelled as the timer being off.
     */
    private static final int[] SLEEP_MINUTES = {0, 5, 10, 15, 30, 45, 60, 90, 120};

    protected T viewBinding;
    public RadioRepository radioRepository;
    protected Bundle savedInstanceState;
    /**
     * Detail fragments brought back by a recreation, oldest first.
     */
    protected ArrayList<Fragment> savedFragments;
    /**
     * Null until the screen has been paused once (or was recreated); then whether it is paused.
     */
    protected Boolean isPaused;
    protected View overlayView;
    protected Drawable backIcon;
    protected SearchView searchView;
    protected AdsManager adManager;
    private TextView titleView;
    private boolean homeEnabled;
    private int currentPage;
    /**
     * Last connectivity state seen; null until setupContent reads it, and the receiver only reacts
     * when a new state differs from it.
     */
    private Boolean lastOnline;
    /**
     * Tags of the open detail fragments, oldest first; the last one is the current tag.
     */
    private final ArrayList<String> detailTags = new ArrayList<>();
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = NetworkUtils.isOnline(context);
            // Example: with lastOnline true, a broadcast reporting offline calls onNetworkLost
            // once; a second offline broadcast finds no change and does nothing.
            if (lastOnline != null && lastOnline != online) {
                if (online) {
                    onNetworkRestored();
                } else {
                    onNetworkLost();
                }
            }
            lastOnline = online;
        }
    };

    protected abstract T createBinding();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before setupContent runs, since that method reads the saved state from this
        // field.
        this.savedInstanceState = savedInstanceState;
        radioRepository = RadioRepository.getInstance(this);
        viewBinding = createBinding();
        setContentView(viewBinding.getRoot());
        setupContent();
    }

    public void setupContent() {
        if (savedInstanceState != null) {
            // A missing key reads as false.
            isPaused = savedInstanceState.getBoolean("is_paused");
            ArrayList<String> tags = savedInstanceState.getStringArrayList("detail_tags");
            // Tags whose fragment the manager no longer holds are dropped, so detailTags only
            // names live fragments; savedFragments keeps the same order.
            if (tags != null) {
                savedFragments = new ArrayList<>();
                for (String tag : tags) {
                    // Works here because super.onCreate has already restored the fragment
                    // manager's fragments.
                    Fragment fragment = fragmentManager().findFragmentByTag(tag);
                    if (fragment != null) {
                        detailTags.add(tag);
                        savedFragments.add(fragment);
                    }
                }
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar skip both calls and keep the default action bar, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            hideSuperToolbar();
        }
        // May be null; setTitleText then falls back to the action bar's title.
        titleView = findViewById(R.id.tv_toolbar_title);
        overlayView = findViewById(R.id.view_overlay);
        backIcon = loadDrawable(R.drawable.ic_arrow_back_white_24dp);
        // The subclass hook runs after the shared views are found and before an RTL mirror, so
        // mirrorLayout sees the laid-out views.
        initLayout();
        if (NetworkUtils.isRTL()) {
            mirrorLayout();
        }
        // Recorded before registering, so a first broadcast that reports the same state triggers
        // neither hook.
        lastOnline = NetworkUtils.isOnline(this);
        // Exported so the connectivity broadcast from the system reaches it; onDestroy must
        // unregister it.
        ContextCompat.registerReceiver(this, networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    protected void initLayout() {
    }

    protected void initDefaults() {
        adManager = AdsManager.getInstance();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public ActionBar actionBar() {
        return getSupportActionBar();
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Gives a toolbar the activity's look (the chosen theme's gradient) without making it the
     * action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        int start = resolveThemeColor(AppPrefs.getGradientStart(this));
        int end = resolveThemeColor(AppPrefs.getGradientEnd(this));
        // Either colour set gives a gradient, e.g. a readable start and an unreadable end fade
        // from start to transparent; with neither, the toolbar is plain colorPrimary.
        if (start != Color.TRANSPARENT || end != Color.TRANSPARENT) {
            toolbar.setBackground(createGradient(start, Color.TRANSPARENT, end));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        toolbar.setTitleTextColor(Color.WHITE);
    }

    /**
     * Style 0 lets the screen's background show through the toolbar.
     */
    public void setToolbarStyle(int style) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && style == 0) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void initBackground() {
        int start = resolveThemeColor(AppPrefs.getGradientStart(this));
        int end = resolveThemeColor(AppPrefs.getGradientEnd(this));
        // Unlike setToolbar, each missing end is replaced by a theme colour, so the root always
        // gets a two-stop gradient.
        viewBinding.getRoot().setBackground(createGradient(
                start != Color.TRANSPARENT ? start : ContextCompat.getColor(this, R.color.colorPrimary),
                Color.TRANSPARENT,
                end != Color.TRANSPARENT ? end : ContextCompat.getColor(this, R.color.colorPrimaryDark)));
    }

    public void hideLogo() {
        if (actionBar() != null) {
            actionBar().setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * The title is shown by the toolbar's own text view, so the action bar's is hidden.
     */
    public void hideSuperToolbar() {
        if (actionBar() != null) {
            actionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void setHomeEnabled(boolean enabled) {
        homeEnabled = enabled;
    }

    public void setTitleRes(int resId) {
        setTitleText(getString(resId));
    }

    public void setTitleText(String title) {
        // The toolbar's own text view wins; the action bar title is used only in layouts without
        // it, and nothing is set when neither exists.
        if (titleView != null) {
            titleView.setText(title);
        } else if (actionBar() != null) {
            actionBar().setTitle(title);
        }
    }

    public void showMessage(int resId) {
        new AlertDialog.Builder(this).setMessage(resId).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int resId) {
        showToast(getString(resId));
    }

    /**
     * Hours appear only from an hour up: 3725000 ms is 3725 s, giving 1:02:05, while 65000 ms
     * gives 01:05; sub-second remainders are dropped.
     */
    public String formatTime(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing to hide when no view has focus.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public String getCurrentTag() {
        return detailTags.isEmpty() ? null : detailTags.get(detailTags.size() - 1);
    }

    /**
     * Stacks a new detail fragment without removing any, by passing no old tag.
     */
    public void addFragment(String tag, int containerId, String className, int animation, Bundle args) {
        replaceFragment(tag, containerId, className, null, args);
    }

    /**
     * Opens a detail fragment in place of the one tagged oldTag (when given).
     */
    public void replaceFragment(String tag, int containerId, String className, String oldTag, Bundle args) {
        // The factory builds the fragment from its class name, so className must name a Fragment
        // subclass with a public no-argument constructor.
        Fragment fragment = fragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        fragment.setArguments(args);
        Fragment old = oldTag != null ? fragmentManager().findFragmentByTag(oldTag) : null;
        if (old != null) {
            // commitNow finishes the removal synchronously, so the old fragment is gone before the
            // new one is added to the same container.
            fragmentManager().beginTransaction().remove(old).commitNow();
            detailTags.remove(oldTag);
        }
        fragmentManager().beginTransaction().add(containerId, fragment, tag).commitNow();
        // Appended last, so getCurrentTag now returns it.
        detailTags.add(tag);
    }

    /**
     * Removes every detail fragment; true when there was one.
     */
    public boolean popDetailFragments() {
        // With no detail open, false lets the caller fall back to its normal back handling.
        if (detailTags.isEmpty()) {
            return false;
        }
        for (String tag : detailTags) {
            Fragment fragment = fragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                fragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
        detailTags.clear();
        // Restored fragments are gone too, so the saved list is dropped with the tags.
        savedFragments = null;
        return true;
    }

    public boolean handleBackPress() {
        return isFragmentHandlingBack();
    }

    public boolean isFragmentHandlingBack() {
        // Default false sends back presses to the platform; subclasses override this or
        // handleBackPress to consume them.
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back only after setHomeEnabled(true); otherwise the item goes to
        // the default handling.
        if (item.getItemId() == android.R.id.home && homeEnabled) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Drawable loadDrawable(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public void setUpListRecyclerView(RecyclerView recyclerView, Drawable divider) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addDivider(recyclerView, divider, DividerItemDecoration.VERTICAL);
    }

    public void setUpGridRecyclerView(RecyclerView recyclerView, int columns, Drawable verticalDivider, Drawable horizontalDivider) {
        // Grids get both a vertical and a horizontal divider; either may be null and is then
        // skipped by addDivider.
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        addDivider(recyclerView, verticalDivider, DividerItemDecoration.VERTICAL);
        addDivider(recyclerView, horizontalDivider, DividerItemDecoration.HORIZONTAL);
    }

    public void setUpListRecyclerViewWithTopDivider(RecyclerView recyclerView, Drawable divider, Drawable topDivider) {
        setUpListRecyclerView(recyclerView, divider);
        if (topDivider != null) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Only adapter position 0 is pushed down, by the divider's intrinsic height: a
                    // 2 px divider leaves a 2 px gap above the first row.
                    outRect.top = parent.getChildAdapterPosition(view) == 0 ? topDivider.getIntrinsicHeight() : 0;
                }

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    View first = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
                    // Drawn only while the first visible child is item 0, i.e. the list is
                    // scrolled to the top, into the gap reserved above it.
                    if (first != null && parent.getChildAdapterPosition(first) == 0) {
                        topDivider.setBounds(first.getLeft(), first.getTop() - topDivider.getIntrinsicHeight(), first.getRight(), first.getTop());
                        topDivider.draw(c);
                    }
                }
            });
        }
    }

    private void addDivider(RecyclerView recyclerView, Drawable divider, int orientation) {
        if (divider != null) {
            DividerItemDecoration decoration = new DividerItemDecoration(this, orientation);
            decoration.setDrawable(divider);
            recyclerView.addItemDecoration(decoration);
        }
    }

    public void sendServiceAction(String action) {
        try {
            Intent intent = new Intent(this, YPYStreamService.class);
            // The action is the package name plus the given suffix, e.g.
            // ".action.ACTION_UPDATE_SLEEP_MODE" appended to the package; any exception from
            // startService is printed, not thrown.
            intent.setAction(getPackageName() + action);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A player is loaded: the session of PlayerManager is active.
     */
    public boolean isPlayerLoaded() {
        return PlayerManager.getInstance().isPrepared();
    }

    public void toggleFavorite(RadioModel radio, int type, boolean isFavorite) {
        // List fragments are updated only when the repository reports the toggle as done; a null
        // radio does nothing.
        if (radio != null && radioRepository.toggleFavorite(radio, type, isFavorite)) {
            notifyListFragments(type, radio.getId(), isFavorite);
        }
    }

    public void notifyListFragments(int type, long id, boolean isFavorite) {
        // Only open detail fragments that are XRadioListFragment are told; other tags are skipped.
        for (String tag : detailTags) {
            Fragment fragment = fragmentManager().findFragmentByTag(tag);
            if (fragment instanceof XRadioListFragment) {
                ((XRadioListFragment<?>) fragment).updateItemFavorite(id, isFavorite);
            }
        }
    }

    public void showSleepDialog() {
        String[] labels = new String[SLEEP_MINUTES.length];
        int checked = 0;
        for (int i = 0; i < SLEEP_MINUTES.length; i++) {
            labels[i] = SLEEP_MINUTES[i] == 0 ? getString(R.string.title_sleep_off)
                    : String.format(getString(R.string.format_minutes), SLEEP_MINUTES[i]);
            // The checked row is the stored value's index, e.g. 30 minutes checks row 4; a stored
            // value not in the table leaves row 0, off, checked.
            if (SLEEP_MINUTES[i] == SleepTimer.getSleepMinutes(this)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_sleep_mode)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    SleepTimer.setSleepMinutes(this, SLEEP_MINUTES[which]);
                    // A running player starts counting now; otherwise the count starts with playback.
                    if (isPlayerLoaded()) {
                        sendServiceAction(".action.ACTION_UPDATE_SLEEP_MODE");
                    }
                    // Choosing a single-choice item does not close an AlertDialog by itself.
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.title_cancel, null)
                .show();
    }

    public void cancelSleepTimer() {
        SleepTimer.setSleepMinutes(this, 0);
    }

    public void openLink(String title, String url) {
        // Null or empty links are ignored; a failure to start the chooser is printed.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareRadio(RadioModel radio) {
        if (radio == null) {
            return;
        }
        // The website is shared when present, otherwise the radio's original URL.
        String link = !TextUtils.isEmpty(radio.getWebsite()) ? radio.getWebsite() : radio.getOriginalUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.format_share_radio), radio.getName(), link));
        startActivity(Intent.createChooser(intent, getString(R.string.title_share_radio)));
    }

    public void reportRadio(RadioModel radio) {
        if (radio != null) {
            IntentUtils.sendEmail(this, getString(R.string.report_email), getString(R.string.title_report_radio),
                    String.format(getString(R.string.format_report_radio), radio.getName(), radio.getId()));
        }
    }

    public void setupSearchMenu(Menu menu, int itemId, SearchCallbacks callbacks) {
        MenuItem item = menu.findItem(itemId);
        // The menu item's action view must be a SearchView.
        searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getString(R.string.title_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callbacks.onSearchSubmitted(query);
                // True marks the query as handled, so the SearchView takes no default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                callbacks.onQueryChanged(query);
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                callbacks.onSearchOpened();
                // Returning true lets the expand and collapse go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                callbacks.onSearchClosed();
                return true;
            }
        });
    }

    /**
     * A colour string of the theme, or transparent when it is missing or unreadable.
     */
    public int resolveThemeColor(String color) {
        try {
            // Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name; anything else throws and
            // maps to transparent, as does a null or empty value.
            return TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * A top-to-bottom gradient; a transparent center means two colours only.
     */
    public GradientDrawable createGradient(int start, int center, int end) {
        // So transparent can't be a real middle stop: (red, TRANSPARENT, blue) yields the two
        // stops red and blue.
        int[] colors = center == Color.TRANSPARENT ? new int[]{start, end} : new int[]{start, center, end};
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /**
     * Called when the network is lost.
     */
    public void onNetworkLost() {
    }

    /**
     * Called when the network comes back.
     */
    public void onNetworkRestored() {
    }

    public void onReturnFromPause() {
    }

    /**
     * Called when the screen is left for good.
     */
    public void onPauseContent() {
        // Leaving for good also runs the player-stop hook.
        onStopPlayer();
    }

    public void onStopPlayer() {
    }

    public void setupPlayerViews() {
    }

    public void mirrorLayout() {
        // Flips the whole window to right-to-left, then lets subclasses rebuild player views for
        // it.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setupPlayerViews();
    }

    public void requestReview() {
        // Asks for a review only while the app is not marked rated.
        if (!AppPrefs.isRated(this)) {
            ReviewManager.requestReview(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null on the first resume, so the hook runs only when returning from a recorded pause,
        // including after a recreation saved while paused.
        if (Boolean.TRUE.equals(isPaused)) {
            onReturnFromPause();
        }
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Only a finishing activity runs onPauseContent; a pause for a rotation or another screen
        // leaves the content alone.
        if (isFinishing()) {
            onPauseContent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is saved as false.
        outState.putBoolean("is_paused", Boolean.TRUE.equals(isPaused));
        // A copy, so later changes to detailTags don't alter the saved state.
        outState.putStringArrayList("detail_tags", new ArrayList<>(detailTags));
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in setupContent.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }
}
