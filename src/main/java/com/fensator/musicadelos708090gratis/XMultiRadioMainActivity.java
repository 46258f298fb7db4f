/*
 * Hosts the main radio screen: a tab pager of station lists, a bottom-sheet mini player that
 * expands into a full player fragment, and a detail container for genre and search results.
 * setupContent reads the saved tab, loads configuration, builds the tabs and registers a broadcast
 * receiver. The bottom sheet is only created by syncPlayerState on the first window focus. Player
 * events come back as broadcasts, and PlayerReceiver routes them to handleAction and
 * updateCoverArt, which update the mini player and the drag-drop fragment. User input (buttons,
 * media keys, list picks) goes to the player service as action strings through sendServiceAction.
 */
package com.fensator.musicadelos708090gratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.behavior.model.FixAppBarLayoutBehavior;
import com.behavior.model.YPYBottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.fensator.musicadelos708090gratis.fragment.FragmentDetailList;
import com.fensator.musicadelos708090gratis.fragment.FragmentDragDrop;
import com.fensator.musicadelos708090gratis.fragment.FragmentFavorite;
import com.fensator.musicadelos708090gratis.fragment.FragmentGenre;
import com.fensator.musicadelos708090gratis.fragment.FragmentTheme;
import com.fensator.musicadelos708090gratis.fragment.FragmentTopChart;
import com.fensator.musicadelos708090gratis.model.ConfigureModel;
import com.fensator.musicadelos708090gratis.model.GenreModel;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.model.UIConfigModel;
import com.fensator.musicadelos708090gratis.ypylibs.fragment.YPYFragment;
import com.fensator.musicadelos708090gratis.ypylibs.imageloader.GlideImageLoader;
import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;

import java.util.ArrayList;

import unnamed.ActivityMainBinding;
import unnamed.AdCallback;
import unnamed.AdsConsentManager;
import unnamed.AdsManager;
import unnamed.AppPrefs;
import unnamed.IntentUtils;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.R;
import unnamed.RadioRepository;
import unnamed.SearchCallbacks;
import unnamed.StreamMetadata;
import unnamed.TabPagerAdapter;
import unnamed.VersionUtils;
import unnamed.ViewUtils;

/**
 * Several members read bottomSheet, which is assigned only in setupBottomSheet. Code that touches
 * the sheet therefore depends on the first window focus having run.
 */
public class XMultiRadioMainActivity extends XRadioFragmentActivity<ActivityMainBinding> implements View.OnClickListener {
    private FragmentTopChart topChartFragment;
    private FragmentFavorite favoriteFragment;
    private YPYBottomSheetBehavior<RelativeLayout> bottomSheet;
    private FragmentDragDrop dragDropFragment;
    private ConfigureModel configure;
    private UIConfigModel uiConfig;
    /**
     * Key passed to RadioModel.getImageUrl for every cover shown here. It is set from the
     * configure model in initConfig and is null when no configure model exists.
     */
    public String imageKey;
    public String altImageKey;
    private PlayerReceiver playerReceiver;
    /**
     * Set by onNetworkLost while a player is loaded and cleared by onNetworkRestored. While it is
     * set and the device is offline, onClick and selectRadio only show a message.
     */
    public boolean connectionLost;
    /**
     * Holds the tab fragments in the same order as the tabs were added, so a tab position is also
     * an index into this list.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Tab restored from saved state under "view_pager_index". It is 0 on a fresh start and is read
     * by setupTabs.
     */
    private int viewPagerIndex = 0;
    /**
     * Counts showAdOrRun calls, including the calls where no ad is shown.
     */
    private int adCounter;
    /**
     * Records that the favorites tab was last seen with an empty cache. The next
     * refreshFavoriteTab call with data, or any later tab change, reloads the list and clears the
     * flag.
     */
    private boolean pendingFavoriteRefresh;
    /**
     * Peek height of the sheet, also used as bottom padding for the pager and list container so
     * that the peeking sheet does not cover their last rows.
     */
    private int bigImageSize;
    /**
     * Makes the first-focus setup in onWindowFocusChanged run once per activity instance.
     */
    private boolean windowFocusHandled;

    /**
     * Returns true only when the sheet was expanded and has now been collapsed. handleBackPress
     * relies on this to use a back press for collapsing before anything else.
     */
    public boolean collapsePlayer() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            setSheetHideable(false);
            return true;
        }
        return false;
    }

    public void setSheetHideable(boolean hideable) {
        bottomSheet.setHideable(hideable);
    }

    @Override
    protected ActivityMainBinding createBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    /**
     * A null item is ignored. The title falls back from name to title to the unknown-title string.
     * Any exception is printed and the rest of the binding is skipped.
     */
    private void bindRadio(RadioModel item, boolean animate) {
        if (item != null) {
            try {
                // Binding a station makes the sheet visible, so choosing a station shows the mini
                // player even if it was hidden.
                setBottomSheetVisible(true);
                viewBinding.miniPlayer.txtDescription.setText(Html.fromHtml(item.getDescription()));
                String title = item.getName();
                if (TextUtils.isEmpty(title)) {
                    title = item.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        title = getString(R.string.title_unknown);
                    }
                }
                viewBinding.miniPlayer.txtTitle.setText(title);
                viewBinding.miniPlayer.txtTitle.setSelected(true);
                String imgUrl = item.getImageUrl(imageKey);
                if (!TextUtils.isEmpty(imgUrl)) {
                    GlideImageLoader.displayImage(this, viewBinding.miniPlayer.imgCover, imgUrl, R.drawable.ic_rect_img_default);
                } else {
                    viewBinding.miniPlayer.imgCover.setImageResource(R.drawable.ic_rect_img_default);
                }
                if (dragDropFragment != null) {
                    // Only the player fragment's text is refreshed here; callers such as playRadio
                    // and handleAction load the cover separately.
                    dragDropFragment.updateInfo(animate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyListFragments(int type, long id, boolean isFavorite) {
        super.notifyListFragments(type, id, isFavorite);
        if (topChartFragment != null) {
            topChartFragment.updateItemFavorite(id, isFavorite);
        }
        runOnUiThread(() -> {
            if (favoriteFragment != null) {
                favoriteFragment.refresh();
                // Passes the current pager position, so the empty-favorites handling applies only
                // when the user is on the favorites tab.
                refreshFavoriteTab(viewBinding.viewPager.getCurrentItem());
            }
            if (dragDropFragment != null) {
                dragDropFragment.updateLike(id, isFavorite);
            }
        });

    }

    /**
     * Shows a pause icon while playing and a play icon otherwise, and mirrors the state into the
     * expanded player.
     */
    public void setPlaying(boolean isPlaying) {
        int src = isPlaying ?
                R.drawable.ic_pause_white_36dp
                : R.drawable.ic_play_arrow_white_36dp;
        viewBinding.miniPlayer.btnPlay.setImageResource(src);
        if (dragDropFragment != null) {
            dragDropFragment.updatePlayState(isPlaying);
        }
    }

    /**
     * Example: the user opens Favorites with an empty cache, so the flag is set and an empty list
     * is shown. The user then switches to Top chart; the else branch clears the flag and reloads
     * favorites, so the next visit shows fresh data.
     */
    private void refreshFavoriteTab(int position) {
        try {
            // indexOf gives the favorites tab position. The tabs before it are optional, so its
            // position varies between 1 and 2.
            if (favoriteFragment != null && position == fragments.indexOf(favoriteFragment)) {
                ArrayList<?> items = radioRepository.getCached(RadioRepository.TYPE_FAVORITE);
                if (items == null || items.isEmpty()) {
                    pendingFavoriteRefresh = true;
                    showFavoritesEmpty();
                } else if (pendingFavoriteRefresh) {
                    pendingFavoriteRefresh = false;
                    reloadFavorites();
                }
            } else if (pendingFavoriteRefresh) {
                pendingFavoriteRefresh = false;
                reloadFavorites();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFavoritesEmpty() {
        favoriteFragment.resetList(true);
    }

    private void reloadFavorites() {
        favoriteFragment.refresh();
    }

    /**
     * Must run before setupTabs, which reads uiConfig and configure to choose which tabs exist and
     * whether paging is allowed.
     */
    private void initConfig() {
        configure = radioRepository.getConfigureModel();
        uiConfig = radioRepository.getUiConfig();
        initDefaults();
        setCurrentPage(0);
        setTitleRes(R.string.title_home_screen);
        imageKey = configure != null ? configure.getImageKey() : null;
        altImageKey = configure != null ? configure.getAltImageKey() : null;
    }

    /**
     * Has no effect when the sheet is already expanded. Otherwise it expands the sheet, refreshes
     * the volume shown in the player fragment, and stops the sheet from being swiped away.
     */
    private void expandPlayer() {
        int state = bottomSheet.getState();
        if (state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (dragDropFragment != null) {
                dragDropFragment.updateVolume();
            }
            setSheetHideable(false);
        }
    }

    /**
     * Called once from onWindowFocusChanged. It builds the sheet first, because every later call
     * here uses bottomSheet.
     */
    private void syncPlayerState() {
        setupBottomSheet();
        boolean selected = isPlayerLoaded();
        // setupBottomSheet ends by hiding the sheet, and it is shown again here only when
        // isPlayerLoaded() holds. The player state is copied into the views only in that case.
        setBottomSheetVisible(selected);
        if (selected) {
            boolean isPlaying = PlayerManager.getInstance().isPlaying();
            setLoadingState(PlayerManager.getInstance().isLoading());
            setPlaying(isPlaying);
            bindCurrentRadio(true);
            // The stream's own cover URL wins. When it is null or empty, updateCoverArt falls back
            // to the station image.
            StreamMetadata.Info cover = PlayerManager.getInstance().getStreamInfo();
            String coverUrl = cover != null ? cover.imageUrl : null;
            updateCoverArt(coverUrl);
        }
    }


    private void bindCurrentRadio(boolean animate) {
        RadioModel item = PlayerManager.getInstance().getCurrentRadio();
        bindRadio(item, animate);
    }

    /**
     * Only style 1 changes anything: the list area, pager and overlay become transparent and the
     * tabs get the overlay colour. With a null uiConfig the style is 0 and the layout is left as
     * designed.
     */
    private void applyOverlayStyle() {
        try {
            int style = uiConfig != null ? uiConfig.getStyle() : 0;
            if (style == 1) {
                viewBinding.listContainer.setBackgroundColor(Color.TRANSPARENT);
                viewBinding.viewPager.setBackgroundColor(Color.TRANSPARENT);
                viewBinding.tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_overlay_color));
                if (overlayView != null) {
                    overlayView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupBottomSheet() {
        // The touch listener returns true, so touches on this view are consumed and do not reach
        // the views beneath it.
        findViewById(R.id.img_fake_touch).setOnTouchListener((view, motionEvent) -> true);
        bigImageSize = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        viewBinding.miniPlayer.btnExpand.setOnClickListener(view -> expandPlayer());
        bottomSheet = (YPYBottomSheetBehavior<RelativeLayout>) BottomSheetBehavior.from(viewBinding.miniPlayer.getRoot());
        // The sheet peeks by the same height that setBottomSheetVisible adds as padding, so
        // collapsed content lines up with the padded lists.
        bottomSheet.setPeekHeight(bigImageSize);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // capture makes sure the app bar is collapsed at most once per upward drag. lastOffset
            // holds the previous slide offset so that the direction of the drag can be found.
            boolean capture = false;
            float lastOffset;

            @Override
            public void onStateChanged(View view, int newState) {
                try {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            capture = false;
                            setAppBarExpanded(true);
                            setSheetHideable(true);
                            setMiniPlayerVisible(false);
                            // When isPlayerLoaded() is false, a collapsed sheet is hidden entirely
                            // rather than left peeking.
                            if (!isPlayerLoaded()) {
                                setBottomSheetVisible(false);
                            }
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            setAppBarExpanded(false);
                            setMiniPlayerVisible(true);
                            setSheetHideable(false);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                try {
                    // The lastOffset > 0 check skips the first slide event after collapse, when
                    // lastOffset still holds an older value. The app bar collapses only once the
                    // offset has grown between two events.
                    if (lastOffset > 0 && slideOffset > lastOffset && !capture) {
                        setAppBarExpanded(false);
                        capture = true;
                    }
                    lastOffset = slideOffset;
                    viewBinding.miniPlayer.btnExpand.setVisibility(View.VISIBLE);
                    viewBinding.miniPlayer.layoutExpanded.setVisibility(View.VISIBLE);
                    // The two views cross-fade with the drag. At offset 0.25 the expand button has
                    // alpha 0.75 and the expanded layout has alpha 0.25; at 1.0 only the expanded
                    // layout is visible.
                    viewBinding.miniPlayer.btnExpand.setAlpha(1 - slideOffset);
                    viewBinding.miniPlayer.layoutExpanded.setAlpha(slideOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Starts hidden; syncPlayerState shows it again only when a player is loaded.
        setBottomSheetVisible(false);
    }


    /**
     * Tabs and fragments are added in matching order. Example: with discoverCount 0 and themeCount
     * 3, the tabs are Top chart, Favorite and Themes, and the fragments list holds the same three
     * in that order, with favorites at index 1.
     */
    private void setupTabs() {
        //Tabs
        viewBinding.tabLayout.setTabTextColors(getResources().getColor(R.color.tab_text_normal_color), getResources().getColor(R.color.tab_text_focus_color));
        viewBinding.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewBinding.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewBinding.tabLayout.setTabRippleColor(null);
        ViewUtils.setElevation(viewBinding.tabLayout, 0f);
        viewBinding.viewPager.setPagingEnabled(true);
        // Without a uiConfig, both optional tabs are shown, since the defaults 5 and 3 are
        // positive.
        int discoverCount = uiConfig != null ? uiConfig.getDiscoverCount() : 5;
        int themeCount = uiConfig != null ? uiConfig.getThemeCount() : 3;
        boolean isAllowMore = configure != null && configure.isAllowMore();
        //Tab top chart
        viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_top_chart));
        //Tab discover
        if (discoverCount > 0) {
            viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_discover));
        }
        //Favorite chart
        viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_favorite));
        if (themeCount > 0) {
            //Tab themes
            viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_themes));
        }
        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putBoolean("is_tab", true);
        args.putBoolean("read_cache", true);
        args.putBoolean("allow_more", isAllowMore);
        args.putBoolean("allow_refresh", isAllowMore);
        args.putBoolean("cache_when_no_data", true);
        // Fragments are created through the manager's factory, and each gets its arguments before
        // being handed to the adapter.
        topChartFragment = (FragmentTopChart) fragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentTopChart.class.getName());
        topChartFragment.setArguments(args);
        fragments.add(topChartFragment);
        //Discover
        if (discoverCount > 0) {
            args = new Bundle();
            args.putInt("type", 3);
            args.putBoolean("is_tab", true);
            args.putBoolean("read_cache", true);
            args.putBoolean("allow_refresh", isAllowMore);
            args.putBoolean("cache_when_no_data", true);
            FragmentGenre fragmentGenre = (FragmentGenre) fragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentGenre.class.getName());
            fragmentGenre.setArguments(args);
            fragments.add(fragmentGenre);
        }
        //Favorite
        args = new Bundle();
        args.putInt("type", RadioRepository.TYPE_FAVORITE);
        args.putBoolean("is_tab", true);
        args.putBoolean("offline_data", true);
        args.putBoolean("allow_refresh", false);
        args.putBoolean("allow_show_no_data", false);
        favoriteFragment = (FragmentFavorite) fragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentFavorite.class.getName());
        favoriteFragment.setArguments(args);
        fragments.add(favoriteFragment);
        if (themeCount > 0) {
            //Theme
            args = new Bundle();
            args.putInt("type", 4);
            args.putBoolean("is_tab", true);
            args.putBoolean("allow_more", true);
            args.putBoolean("read_cache", true);
            args.putBoolean("cache_when_no_data", true);
            FragmentTheme fragmentTheme = (FragmentTheme) fragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentTheme.class.getName());
            fragmentTheme.setArguments(args);
            fragments.add(fragmentTheme);
        }
        ((YPYFragment) fragments.get(viewPagerIndex)).setUserVisible(true);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(fragmentManager(), fragments, viewBinding.viewPager);
        viewBinding.viewPager.setAdapter(tabPagerAdapter);
        // The limit equals the page count, so the pager keeps every tab alive instead of
        // destroying pages that are far from the current one.
        viewBinding.viewPager.setOffscreenPageLimit(fragments.size());
        // Keeps the tab indicator in step with swipes; the tab listener below does the reverse and
        // moves the pager when a tab is tapped.
        viewBinding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewBinding.tabLayout));
        viewBinding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                int position = tab.getPosition();
                setAppBarExpanded(true);
                viewBinding.viewPager.setCurrentItem(position);
                // Runs the favorites check for every tab change, which is how a pending favorites
                // reload happens after the user leaves that tab.
                refreshFavoriteTab(position);
                ((YPYFragment) fragments.get(position)).onPageSelected();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewBinding.viewPager.setCurrentItem(viewPagerIndex);
    }


    /**
     * true shows the expanded layout and removes the expand button; false does the reverse. The
     * expanded layout becomes INVISIBLE rather than GONE, so it keeps its place for the slide
     * cross-fade.
     */
    private void setMiniPlayerVisible(boolean visible) {
        viewBinding.miniPlayer.btnExpand.setVisibility(!visible ? View.VISIBLE : View.GONE);
        viewBinding.miniPlayer.layoutExpanded.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void setBottomSheetVisible(boolean visible) {
        int state = bottomSheet.getState();
        // A request to hide is ignored while the sheet is expanded. Hiding also resets the state
        // to collapsed, so the next show starts from the peek height.
        if (!(state == BottomSheetBehavior.STATE_EXPANDED && !visible)) {
            viewBinding.miniPlayer.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
            viewBinding.viewPager.setPadding(0, 0, 0, visible ? bigImageSize : 0);
            viewBinding.listContainer.setPadding(0, 0, 0, visible ? bigImageSize : 0);
            if (!visible) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    @Override
    public void setupContent() {
        // The order matters. The saved tab index is read before setupTabs uses it, initConfig runs
        // before setupTabs, and dragDropFragment is looked up before any code that calls it.
        super.setupContent();
        AppPrefs.setKeepScreenOn(this, true);
        if (savedInstanceState != null) {
            viewPagerIndex = savedInstanceState.getInt("view_pager_index", 0);
        }
        cancelSleepTimer();
        initConfig();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewBinding.appBar.getLayoutParams();
        params.setBehavior(new FixAppBarLayoutBehavior());
        setHomeEnabled(true);
        dragDropFragment = (FragmentDragDrop) fragmentManager().findFragmentById(R.id.fragment_drag_drop);
        // Consumes touches on this view, in the same way as the fake touch view in
        // setupBottomSheet.
        findViewById(R.id.img_touch).setOnTouchListener((view, motionEvent) -> true);
        viewBinding.miniPlayer.btnPrev.setOnClickListener(this);
        viewBinding.miniPlayer.btnNext.setOnClickListener(this);
        viewBinding.miniPlayer.btnPlay.setOnClickListener(this);
        setupTabs();
        requestReview();
        applyOverlayStyle();
        registerPlayerReceiver();
        // After a restore with detail fragments on the stack, list mode is turned back on and the
        // title comes from the topmost saved fragment.
        if (savedFragments != null && savedFragments.size() > 0) {
            setListMode(true);
            YPYFragment savedFragment = (YPYFragment) savedFragments.get(savedFragments.size() - 1);
            if (!TextUtils.isEmpty(savedFragment.getTitle())) {
                setTitleText(savedFragment.getTitle());
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Focus changes happen many times; only the first builds the sheet and syncs player
            // state.
            if (!windowFocusHandled) {
                windowFocusHandled = true;
                syncPlayerState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that setupContent reads back.
        if (viewBinding.viewPager.getCurrentItem() >= 0) {
            outState.putInt("view_pager_index", viewBinding.viewPager.getCurrentItem());
        }
    }

    @Override
    public void onNetworkLost() {
        super.onNetworkLost();
        if (isPlayerLoaded()) {
            // connectionLost is set here, and it is cleared only in onNetworkRestored, which then
            // toggles playback back on.
            connectionLost = true;
            sendServiceAction(".action.ACTION_CONNECTION_LOST");
        }
    }

    @Override
    public void onNetworkRestored() {
        super.onNetworkRestored();
        // Playback is resumed only if the loss was recorded while a player was loaded, so a plain
        // network return does not start audio.
        if (isPlayerLoaded() && connectionLost) {
            connectionLost = false;
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    @Override
    public boolean handleBackPress() {
        if (collapsePlayer()) {
            return true;
        }
        if (super.handleBackPress()) {
            return true;
        }
        if (popDetailFragments()) {
            setListMode(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean isFragmentHandlingBack() {
        try {
            if (fragments != null && fragments.size() > 0) {
                for (Fragment item : fragments) {
                    // A tab fragment that reports it can handle back takes priority over the
                    // parent class's check.
                    if (item instanceof YPYFragment && ((YPYFragment) item).canHandleBack()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.isFragmentHandlingBack();
    }

    @Override
    public void onStopPlayer() {
        // Clears the keep-screen-on preference that setupContent set, and cancels any sleep timer
        // before stopping.
        AppPrefs.setKeepScreenOn(this, false);
        cancelSleepTimer();
        // When isPlayerLoaded() holds, the stop goes through the service; otherwise the player is
        // stopped directly.
        if (isPlayerLoaded()) {
            sendServiceAction(".action.ACTION_STOP");
        } else {
            PlayerManager.getInstance().stop();
        }
        super.onStopPlayer();
    }

    public void setAppBarExpanded(boolean expanded) {
        viewBinding.appBar.setExpanded(expanded);
    }

    /**
     * Switches between the detail container and the tab bar with its pager; only one of the two
     * areas is visible at a time. Leaving list mode restores the home title.
     */
    public void setListMode(boolean listMode) {
        viewBinding.listContainer.setVisibility(listMode ? View.VISIBLE : View.GONE);
        viewBinding.tabLayout.setVisibility(listMode ? View.GONE : View.VISIBLE);
        viewBinding.viewPager.setVisibility(!listMode ? View.VISIBLE : View.GONE);
        if (actionBar() != null) {
            actionBar().setDisplayHomeAsUpEnabled(listMode);
            actionBar().setHomeButtonEnabled(listMode);
            actionBar().setDisplayShowTitleEnabled(false);
            actionBar().setDisplayShowHomeEnabled(false);
            if (listMode) {
                setAppBarExpanded(true);
                actionBar().setHomeAsUpIndicator(backIcon);
            } else {
                setTitleRes(R.string.title_home_screen);
            }
        }
    }

    @Override
    public void setupPlayerViews() {
        super.setupPlayerViews();
        viewBinding.miniPlayer.txtDescription.setGravity(Gravity.END);
        viewBinding.miniPlayer.txtTitle.setGravity(Gravity.END);
        viewBinding.miniPlayer.btnPrev.setImageResource(R.drawable.ic_skip_previous_white_36dp);
        viewBinding.miniPlayer.btnNext.setImageResource(R.drawable.ic_skip_next_white_36dp);
    }

    public void setLoadingState(boolean isLoading) {
        // The buttons become INVISIBLE rather than GONE, so the row keeps its layout while the
        // progress bar shows in their place.
        viewBinding.miniPlayer.btnPlay.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.miniPlayer.btnNext.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.miniPlayer.btnPrev.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.miniPlayer.progressBar.setVisibility(!isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * An ad is shown only on every fifth call (the 5th, 10th and so on) and only if an ad manager
     * exists. In that case the callback is handed to the ad manager. Otherwise the callback runs
     * at once, and a null callback is skipped.
     */
    public void showAdOrRun(AdCallback callback) {
        adCounter++;
        if (adManager != null && adCounter % 5 == 0) {
            adManager.showAd(callback);
        } else {
            if (callback != null) {
                callback.execute();
            }
        }
    }

    public void startPlayback(RadioModel item) {
        try {
            // The play icon is shown until the service broadcasts a play action, which setPlaying
            // then turns into a pause icon.
            viewBinding.miniPlayer.btnPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            boolean success = PlayerManager.getInstance().play(item);
            // The service is told to play only when the player accepted the item. A thrown
            // exception sends a stop instead.
            if (success) {
                sendServiceAction(".action.ACTION_PLAY");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            viewBinding.miniPlayer.btnPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            sendServiceAction(".action.ACTION_STOP");
        }
    }

    /**
     * The UI is bound even when there is no playlist. Playback starts only when playList is
     * non-empty.
     */
    private void playRadio(RadioModel item, ArrayList<RadioModel> playList) {
        bindRadio(item, true);
        String imgUrl = item != null ? item.getImageUrl(imageKey) : null;
        if (dragDropFragment != null) {
            dragDropFragment.loadCover(imgUrl);
        }
        if (playList != null && playList.size() > 0) {
            ArrayList<RadioModel> oldList = PlayerManager.getInstance().getPlayList();
            // The player's list is replaced only when it differs from the new one. The shallow
            // clone keeps the player's list separate from the caller's list object.
            if (oldList == null || !radioRepository.isSameList(oldList, playList)) {
                playList = (ArrayList<RadioModel>) playList.clone();
                PlayerManager.getInstance().setPlayList(playList);
            }
            startPlayback(item);
        }
    }

    public void selectRadio(RadioModel item, ArrayList<RadioModel> playList) {
        boolean isOnline = NetworkUtils.isOnline(this);
        if (isOnline) {
            AbstractModel current = PlayerManager.getInstance().getCurrentRadio();
            // Picking the station that is already current does nothing, so playback is not
            // restarted and the ad counter does not advance.
            boolean ignore = current != null && current.equals(item);
            if (ignore) {
                return;
            }
            showAdOrRun(() -> playRadio(item, playList));
        } else {
            // With a lost connection already recorded, only the message is shown. Otherwise a
            // prepared player is stopped before the same message appears.
            if (connectionLost) {
                showMessage(R.string.info_connect_to_play);
                return;
            }
            if (PlayerManager.getInstance().isPrepared()) {
                sendServiceAction(".action.ACTION_STOP");
            }
            showMessage(R.string.info_connect_to_play);
        }
    }

    @Override
    public void initLayout() {
        setToolbar(viewBinding.toolbar);
        int start = resolveThemeColor(AppPrefs.getGradientStart(this));
        int end = resolveThemeColor(AppPrefs.getGradientEnd(this));
        // If the gradient did not resolve, keep the default design.
        if (start != Color.TRANSPARENT || end != Color.TRANSPARENT) {
            GradientDrawable drawable = createGradient(start, Color.TRANSPARENT, end);
            viewBinding.miniPlayer.btnExpand.setBackground(drawable);
        }
        if (dragDropFragment != null) {
            dragDropFragment.setupToolbar();
        }
    }

    /**
     * A null item does nothing. The genre id is passed as "cat_id", and the list fragment is
     * created with type 7.
     */
    public void openGenre(GenreModel item) {
        if (item != null) {
            boolean isAllowMore = configure != null && configure.isAllowMore();
            setTitleText(item.getName());
            setListMode(true);
            Bundle args = new Bundle();
            args.putInt("type", 7);
            args.putBoolean("allow_more", true);
            args.putBoolean("read_cache", false);
            args.putBoolean("allow_refresh", true);
            args.putString("name_screen", item.getName());
            args.putBoolean("allow_refresh", isAllowMore);
            args.putLong("cat_id", item.getId());
            String currentTag = getCurrentTag();
            // With no current tag the detail fragment is added. Otherwise it replaces the fragment
            // under the current tag, so opening one genre after another does not stack them.
            if (TextUtils.isEmpty(currentTag)) {
                addFragment("TAG_FRAGMENT_DETAIL_GENRE",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        0,
                        args);
            } else {
                replaceFragment("TAG_FRAGMENT_DETAIL_GENRE",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        currentTag,
                        args);
            }
        }
    }

    /**
     * The first four checks are separate if statements, so more than one of them could run for the
     * same action. From the connection-lost check onward, the checks form a single else-if chain.
     * value is -1 when the broadcast carried none.
     */
    public void handleAction(String action, long value) {
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            setLoadingState(true);
            bindCurrentRadio(true);
            if (dragDropFragment != null) {
                dragDropFragment.setLoading(true);
                dragDropFragment.updateInfo(false);
                RadioModel item = PlayerManager.getInstance().getCurrentRadio();
                String imgUrl = item != null ? item.getImageUrl(imageKey) : null;
                dragDropFragment.loadCover(imgUrl);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            setLoadingState(false);
            if (dragDropFragment != null) {
                dragDropFragment.setLoading(false);
                dragDropFragment.hideBuffering();
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            if (dragDropFragment != null) {
                dragDropFragment.updateInfo(false);
                dragDropFragment.loadCover(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            setPlaying(false);
            viewBinding.miniPlayer.txtTitle.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.showRadioEnded();
                dragDropFragment.loadCover(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_CONNECTION_LOST")) {
            setPlaying(false);
            viewBinding.miniPlayer.txtTitle.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.showRadioEnded();
                dragDropFragment.loadCover(null);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoadingState(true);
            if (dragDropFragment != null) {
                dragDropFragment.setLoading(false);
                dragDropFragment.showBuffering(value);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            setPlaying(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            setPlaying(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP") ||
                action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            // setBottomSheetVisible(false) does nothing while the sheet is expanded.
            // collapsePlayer then collapses it, and the collapse callback hides the sheet once no
            // player is loaded.
            setPlaying(false);
            setBottomSheetVisible(false);
            if (dragDropFragment != null) {
                dragDropFragment.updateTime(0);
                dragDropFragment.updatePlayState(false);
            }
            collapsePlayer();
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                // The error message depends on connectivity: a play error when online, and a
                // prompt to connect when offline.
                showMessage(NetworkUtils.isOnline(this) ? R.string.info_play_error : R.string.info_connect_to_play);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            bindCurrentRadio(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            if (dragDropFragment != null) {
                dragDropFragment.updateTime(value);
            }
        }
    }

    /**
     * An empty URL falls back to the current station's image, and if that is empty too, the
     * default drawable is shown. Exceptions are caught and printed.
     */
    public void updateCoverArt(String coverUrl) {
        try {
            if (TextUtils.isEmpty(coverUrl)) {
                coverUrl = PlayerManager.getInstance().getCurrentRadio().getImageUrl(imageKey);
            }
            if (!TextUtils.isEmpty(coverUrl)) {
                GlideImageLoader.displayImage(this, viewBinding.miniPlayer.imgCover, coverUrl, R.drawable.ic_rect_img_default);
            } else {
                viewBinding.miniPlayer.imgCover.setImageResource(R.drawable.ic_rect_img_default);
            }
            if (dragDropFragment != null) {
                dragDropFragment.loadCover(coverUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers at most once. The filter action is prefixed with the package name, and the
     * receiver is registered as not exported, so broadcasts from other apps are not delivered to
     * it.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) {
            return;
        }
        playerReceiver = new PlayerReceiver();
        IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        if (VersionUtils.hasReceiverExportFlags()) {
            registerReceiver(playerReceiver, playerFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, playerReceiver, playerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onClick(View view) {
        // Button taps while offline after a recorded loss only show a message; nothing is sent to
        // the service.
        if (connectionLost && !NetworkUtils.isOnline(this)) {
            showMessage(R.string.info_connect_to_play);
            return;
        }
        if (view.getId() == R.id.btn_small_next) {
            sendServiceAction(".action.ACTION_NEXT");
        } else if (view.getId() == R.id.btn_small_prev) {
            sendServiceAction(".action.ACTION_PREVIOUS");
        } else if (view.getId() == R.id.btn_small_play) {
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_facebook).setVisible(!TextUtils.isEmpty(""));
            menu.findItem(R.id.action_insta).setVisible(!TextUtils.isEmpty(""));
            menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty(""));
            menu.findItem(R.id.action_twitter).setVisible(!TextUtils.isEmpty(""));
            // The ad privacy entry is shown only when the consent manager reports that privacy
            // options are required.
            boolean showConsent = AdsConsentManager.getInstance(this).isPrivacyOptionsRequired();
            menu.findItem(R.id.action_setting_ads).setVisible(showConsent);
            setupSearchMenu(menu, R.id.action_search, new SearchCallbacks() {
                @Override
                public void onSearchOpened() {
                }

                @Override
                public void onQueryChanged(String query) {
                }

                @Override
                public void onSearchClosed() {
                }

                @Override
                public void onSearchSubmitted(String query) {
                    if (!TextUtils.isEmpty(query)) {
                        // Passing false sets the text without submitting it, so this callback is
                        // not triggered again.
                        searchView.setQuery(query, false);
                        openSearch(query);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped through the service when the activity is destroyed and
        // isPlayerLoaded() holds.
        if (isPlayerLoaded()) {
            // Stopping happens before the receiver is removed and before super.onDestroy. The
            // receiver field is nulled so registerPlayerReceiver could register again.
            sendServiceAction(".action.ACTION_STOP");
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only while the full player is expanded, and they go to the
        // player fragment. When the sheet is collapsed they fall through to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int state = bottomSheet.getState();
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeUp();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int state = bottomSheet.getState();
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeDown();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            // Media keys act only when online and isPlayerLoaded() holds; in every other case they
            // fall through to super.
            if (NetworkUtils.isOnline(this) && isPlayerLoaded()) {
                sendServiceAction(".action.ACTION_NEXT");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (NetworkUtils.isOnline(this) && isPlayerLoaded()) {
                sendServiceAction(".action.ACTION_PREVIOUS");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Pause toggles only when audio is playing, and play toggles only when the player is
            // prepared and not playing. Because the service action is a toggle, these checks stop
            // a pause key from starting audio, or a play key from stopping it.
            if (NetworkUtils.isOnline(this) && isPlayerLoaded() && PlayerManager.getInstance().isPlaying()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isOnline(this) && isPlayerLoaded() && PlayerManager.getInstance().isPrepared() && !PlayerManager.getInstance().isPlaying()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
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
     * An existing search fragment gets the new query in place. Otherwise the detail fragments are
     * cleared and a new search list of type 8 is added.
     */
    private void openSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            hideKeyboard();
            FragmentDetailList fragmentDetail = (FragmentDetailList) fragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");
            if (fragmentDetail != null) {
                fragmentDetail.setSearchQuery(query);
            } else {
                boolean allowMore = configure != null && configure.isAllowMore();
                popDetailFragments();
                setTitleRes(R.string.title_search);
                setListMode(true);
                Bundle args = new Bundle();
                args.putInt("type", 8);
                args.putBoolean("allow_more", allowMore);
                args.putString("search_data", query);
                args.putBoolean("read_cache", false);
                args.putBoolean("allow_refresh", false);
                args.putString("name_screen", getString(R.string.title_search));
                addFragment(
                        "TAG_FRAGMENT_DETAIL_SEARCH",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        0,
                        args
                );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepDialog();
        } else if (id == R.id.action_rate_me) {
            IntentUtils.openUrl(this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
            // Marks the app as rated as soon as the store page is opened.
            AppPrefs.setRated(this, true);
        } else if (id == R.id.action_share) {
            String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            String msg = String.format(getString(R.string.info_share_app), getString(R.string.app_name), url);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/*");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.title_menu_share)));
        } else if (id == R.id.action_contact_us) {
            IntentUtils.sendEmail(this, "contact@mail.example", "", "");
        } else if (id == R.id.action_facebook) {
            openLink(getString(R.string.title_facebook), "");
        } else if (id == R.id.action_twitter) {
            openLink(getString(R.string.title_twitter), "");
        } else if (id == R.id.action_website) {
            openLink(getString(R.string.title_website), "");
        } else if (id == R.id.action_insta) {
            openLink(getString(R.string.title_instagram), "");
        } else if (id == R.id.action_term_of_use) {
            openLink(getString(R.string.title_term_of_use), "https://www.app.example/term-of-use");
        } else if (id == R.id.action_privacy_policy) {
            openLink(getString(R.string.title_privacy_policy), "https://www.app.example/privacy-policy");
        } else if (id == R.id.action_setting_ads) {
            AdsManager.getInstance().showPrivacyOptions(this, null);
        }
        // Every branch falls through to the parent class, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts only the package's player broadcast. The cover-art action carries a string URL, and
     * every other action carries a long value that defaults to -1 when missing.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null && !TextUtils.isEmpty(action)) {
                        if (action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                            String actionValue = intent.getStringExtra("KEY_ACTION");
                            if (!TextUtils.isEmpty(actionValue)) {
                                if (actionValue.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                    String coverValue = intent.getStringExtra("value");
                                    updateCoverArt(coverValue);
                                } else {
                                    long value = intent.getLongExtra("value", -1);
                                    handleAction(actionValue, value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
