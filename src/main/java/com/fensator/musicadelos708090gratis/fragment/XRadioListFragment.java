/*
 * Base for paged list screens: subclasses supply the column layout, an adapter and fetchPage(from,
 * number), and this class drives loading and display. setUpUI reads the repository's UI and
 * configure models, calls initColumnCount, then starts the first load unless the fragment is a tab
 * that is not selected. loadData runs on an IO executor, chooses between the repository cache and
 * fetchPage, then posts to the UI thread, where showList or an error message is applied.
 * onLoadNextPage appends further pages while the recycler view allows paging. Options such as
 * pageSize, maxPage, allowMore, readCache and offlineData come from the saved-instance bundle and
 * are written back in onSaveInstanceState.
 */
package com.fensator.musicadelos708090gratis.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensator.musicadelos708090gratis.XMultiRadioMainActivity;
import com.fensator.musicadelos708090gratis.model.ConfigureModel;
import com.fensator.musicadelos708090gratis.model.UIConfigModel;
import com.fensator.musicadelos708090gratis.ypylibs.fragment.YPYFragment;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.fensator.musicadelos708090gratis.ypylibs.view.YPYRecyclerView;

import java.util.ArrayList;

import unnamed.ControlCallbacks;
import unnamed.ExecutorProvider;
import unnamed.FragmentListBinding;
import unnamed.ItemAdapter;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.R;

/**
 * Base fragment that loads items page by page and shows them in a list.
 */
public abstract class XRadioListFragment<T> extends YPYFragment<FragmentListBinding> implements ControlCallbacks, YPYRecyclerView.OnDBListViewListener {
    /**
     * Set in setUpUI from the configure model, and null when there is none; subclasses pass it to
     * adapters and fetch calls.
     */
    public String configName;
    /**
     * Key for the repository cache; loadData neither reads nor writes the cache while this is 0 or
     * below.
     */
    int listType = -1;
    protected XMultiRadioMainActivity activity;
    public abstract void initColumnCount();
    /**
     * Enables swipe-to-refresh in setUpUI; it stays true unless a bundle turns it off.
     */
    private boolean allowRefresh = true;
    public abstract ItemAdapter<T> createAdapter(ArrayList<T> list);
    /**
     * The default returns null, which loadData treats as a failed fetch, showing an error or
     * falling back to the cache.
     */
    public ResultModel<T> fetchPage(int from, int number) {return null;}

    /**
     * Number of items asked for per page, and also the threshold used to decide whether another
     * page may follow.
     */
    int pageSize = 10;
    /**
     * The list currently bound to the adapter; onLoadNextPage appends to it in place.
     */
    private ArrayList<T> items;
    UIConfigModel uiConfig;
    ConfigureModel configureModel;
    String configKey;
    ItemAdapter<T> adapter;
    /**
     * allowMore registers the load-more listener, readCache lets loads use the repository cache,
     * isTab defers loading until the tab is selected, and showNoDataView keeps the list shown for
     * an empty but non-null list.
     */
    private boolean allowMore, readCache, isTab, showNoDataView;

    /**
     * Set in onDestroyView; every UI-thread callback checks it before touching views, because
     * background loads may finish after the view is gone.
     */
    private boolean destroyed;
    /**
     * Upper bound on the page counter; canAddPage and onLoadNextPage stop paging once it is
     * reached.
     */
    private int maxPage = 20;
    @Override
    protected FragmentListBinding createViewBinding(LayoutInflater inflater, ViewGroup container)
    {return FragmentListBinding.inflate(inflater, container, false);}
    /**
     * Computed in setupLayout and passed to the adapters that subclasses create.
     */
    int itemWidth;
    /**
     * When true, loadData never calls fetchPage and only reads the cache, and old lists are not
     * cleared when replaced or destroyed.
     */
    private boolean offlineData;
    /**
     * When a fetch fails, this makes loadData fall back to the cached list instead of showing an
     * error.
     */
    private boolean cacheWhenNoData;


    @Override
    public void readExtras(Bundle savedInstanceState) {
        super.readExtras(savedInstanceState);
        // Without a bundle the field defaults stand: pageSize 10, maxPage 20, allowRefresh true,
        // and every other flag false.
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt("type", -1);
            allowMore = savedInstanceState.getBoolean("allow_more", false);
            readCache = savedInstanceState.getBoolean("read_cache", false);
            isTab = savedInstanceState.getBoolean("is_tab", false);
            allowRefresh = savedInstanceState.getBoolean("allow_refresh", true);
            showNoDataView = savedInstanceState.getBoolean("allow_show_no_data", false);
            pageSize = savedInstanceState.getInt("number_item_page", 10);
            maxPage = savedInstanceState.getInt("max_page", 20);
            offlineData = savedInstanceState.getBoolean("offline_data", false);
            cacheWhenNoData = savedInstanceState.getBoolean("cache_when_no_data", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys readExtras reads, so a recreated fragment keeps its paging and
        // cache options.
        super.onSaveInstanceState(outState);
        outState.putInt("type", listType);
        outState.putBoolean("allow_more", allowMore);
        outState.putBoolean("read_cache", readCache);
        outState.putBoolean("is_tab", isTab);
        outState.putBoolean("allow_refresh", allowRefresh);
        outState.putBoolean("allow_show_no_data", showNoDataView);
        outState.putInt("number_item_page", pageSize);
        outState.putInt("max_page", maxPage);
        outState.putBoolean("offline_data", offlineData);
        outState.putBoolean("cache_when_no_data", cacheWhenNoData);
    }

    @Override
    public void setUpUI() {
        // The cast requires the host activity to be XMultiRadioMainActivity; any other host throws
        // ClassCastException here.
        this.activity = (XMultiRadioMainActivity) requireActivity();

        viewBinding.swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
        viewBinding.swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        viewBinding.swipeRefreshLayout.setEnabled(allowRefresh);

        // The models are read before initColumnCount because subclasses read uiConfig inside it.
        uiConfig = activity.radioRepository.getUiConfig();
        configureModel = activity.radioRepository.getConfigureModel();
        configName = (configureModel != null) ? configureModel.getConfigName() : null;
        configKey = (configureModel != null) ? configureModel.getConfigKey() : null;

        initColumnCount();
        if (allowMore) {
            viewBinding.recyclerView.setOnDBListViewListener(this);
        }

        // A tab that is not selected skips this load; startLoadData runs it later, and the
        // isDataLoaded guard there keeps it to one run.
        if (!isTab || isSelectedTab()) {
            startLoadData();
        }
    }

    private void showList(ArrayList<T> items) {
        if (destroyed) {
            return;
        }

        // The adapter is detached before the old list is emptied, so the recycler view never binds
        // from a list while it is being cleared.
        viewBinding.recyclerView.setAdapter(null);
        // With offlineData the old list is left intact, because in that mode it came from the
        // repository cache rather than a fresh fetch.
        if(!offlineData && this.items != null){
            this.items.clear();
        }
        this.items = items;
        int itemCount = (items != null) ? items.size() : 0;
        // The list is shown when it has items, or when showNoDataView is set and a list was given,
        // even an empty one. A null list shows nothing.
        if (itemCount > 0 || (showNoDataView && this.items != null)) {
            viewBinding.recyclerView.setVisibility(View.VISIBLE);
            adapter = createAdapter(items);
            if (adapter != null) {
                viewBinding.recyclerView.setAdapter(adapter);
            }

            if (allowMore) {
                // With pageSize 10, a first page of 10 items allows paging and moves the page
                // counter to the next page; a page of 7 items turns paging off.
                boolean isAllowLoadPage = canAddPage(itemCount);
                viewBinding.recyclerView.setAllowAddPage(isAllowLoadPage);
                if (isAllowLoadPage) {
                    viewBinding.recyclerView.setCurrentPage(viewBinding.recyclerView.getCurrentPage() + 1);
                }
            }
        }

        // With showNoDataView set, the no-data text is left alone and the adapter handles the
        // empty state.
        if (!showNoDataView) {
            updateEmptyView();
        }
    }

    private void setLoadingVisible(boolean visible) {
        viewBinding.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            viewBinding.recyclerView.setVisibility(View.GONE);
            viewBinding.tvNoResult.setVisibility(View.GONE);
        }
    }

    private void showMessageRes(int resId) {
        if (activity != null) {
            showMessage(activity.getString(resId));
        }
    }

    private void showMessage(String message) {
        viewBinding.tvNoResult.setText(message);
        viewBinding.tvNoResult.setVisibility((adapter == null) ? View.VISIBLE : View.GONE);

        if (adapter != null) {
            activity.showToast(message);
        }
    }

    /*
     * Checks whether another page may still be loaded
     * */
    private boolean canAddPage(int totalItems) {
        // For example, with pageSize 10, 25 items give floor(2.5) = 2, which is below maxPage 20,
        // so another page may load. Seven items fail the second test because they do not fill one
        // page.
        int loadedPage = (int) Math.floor((float) totalItems / (float) pageSize);
        return loadedPage < maxPage && totalItems >= pageSize;
    }

    /*
     * Cached list of the current type
     * */
    private ArrayList<T> getCachedList() {
        return getCachedListByType(listType);
    }

    private ArrayList<T> getCachedListByType(int type) {
        // Memory is checked first; on a miss, loadCache fills memory and the cache is read again.
        // The result can still be null.
        ArrayList<T> cached = activity.radioRepository.getCached(type);
        if (cached == null) {// not cached in memory
            activity.radioRepository.loadCache(activity, type);
            cached = activity.radioRepository.getCached(type);
        }
        return cached;
    }

    private boolean isScrolling() {
        try {
            // Any exception while reading the scroll state counts as not scrolling.
            return viewBinding.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void updateItemFavorite(long id, boolean favorite) {
        if (activity != null && items != null && items.size() > 0) {
            // A negative position means the item was not found, and the refresh is skipped. The
            // notify is posted to the UI thread so this method can be called from any thread.
            final int pos = activity.radioRepository.findPosition((ArrayList) items, id, favorite);
            if (pos >= 0) {
                activity.runOnUiThread(() -> notifyItemData(pos));
            }
        }
    }

    private void loadData(boolean reset, boolean showLoading) {
        if (reset) {
            // Resetting the recycler view's paging makes a later load-more count pages from the
            // fresh first page.
            viewBinding.recyclerView.resetPaging(false);
        }

        if (showLoading) {
            viewBinding.recyclerView.setVisibility(View.GONE);
            setLoadingVisible(true);
        }

        ExecutorProvider.getInstance().io().execute(() -> {
            ArrayList<T> cachedItems = null;
            // the cache is only read for offline data or when there is no connection
            if (!offlineData && (reset || !readCache || listType <= 0 || NetworkUtils.isOnline(activity))) {
                cachedItems = null;
            } else {
                cachedItems = getCachedList();
            }

            ResultModel<T> result = null;
            boolean fetchAttempted = false;
            // fetchAttempted records that a fetch was made, whatever its result; the UI step uses
            // it to tell a failed fetch from a cache-only load.
            if (!offlineData && (cachedItems == null || reset)) {
                result = fetchPage(0, pageSize);
                fetchAttempted = true;
                if (result != null && result.isSuccess()) {
                    // The fetched page is stored in the repository and read back, so the shown
                    // list is the cached instance. The raw result is used only if that comes back
                    // null or empty.
                    if (readCache && listType > 0) {
                        activity.radioRepository.putCache(listType, result.getItems());
                        cachedItems = activity.radioRepository.getCached(listType);
                    }
                    if (cachedItems == null || cachedItems.size() == 0) {
                        cachedItems = result.getItems();
                    }
                } else if (cacheWhenNoData) {
                    cachedItems = getCachedList();
                }
            }

            final boolean fetchAttemptedFinal = fetchAttempted;
            final ResultModel<T> resultFinal = result;
            final ArrayList<T> finalItems = cachedItems;
            // Views are touched only on the UI thread, and only while the fragment has not been
            // destroyed.
            activity.runOnUiThread(() -> {
                try {
                    if (!destroyed) {
                        setLoadingVisible(false);
                        viewBinding.swipeRefreshLayout.setRefreshing(false);
                        // On a failed fetch, the order is: the cache fallback when enabled, which
                        // may show nothing if the cache is null; then the server's message; then a
                        // generic text chosen by connectivity.
                        if (fetchAttemptedFinal && (resultFinal == null || !resultFinal.isSuccess())) {
                            if (cacheWhenNoData) {
                                showList(finalItems);
                                return;
                            }

                            String errorDescription = (resultFinal != null) ? resultFinal.getMessage() : null;
                            if (!TextUtils.isEmpty(errorDescription)) {
                                showMessage(errorDescription);
                                return;
                            }
                            showMessageRes(NetworkUtils.isOnline(activity) ? R.string.info_server_error : R.string.info_lose_internet);
                        } else {
                            // onDataLoaded runs only for reset loads, such as reloadData, refresh
                            // and pull-to-refresh, and not for the first load from startLoadData.
                            if (reset) {
                                onDataLoaded();
                            }
                            showList(finalItems);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Hook for subclasses; the base class does nothing here.
     */
    public void onDataLoaded() {
    }

    /**
     * Clears the shown list and the paging; with showEmpty the no-data text is shown.
     */
    public void resetList(boolean showEmpty) {
        // Returns early when the view has not been created or has already been torn down.
        if (viewBinding == null) {
            return;
        }
        viewBinding.recyclerView.setAdapter(null);
        adapter = null;
        // As in showList, lists in offlineData mode are not emptied because they belong to the
        // cache.
        if (!offlineData && items != null) {
            items.clear();
        }
        items = null;
        viewBinding.recyclerView.resetPaging(false);
        if (showEmpty) {
            updateEmptyView();
        }
    }

    /**
     * Loads page one again, showing the progress bar.
     */
    public void reloadData() {
        if (activity != null && viewBinding != null) {
            loadData(true, true);
        }
    }

    /**
     * Loads page one again in place, as a pull-to-refresh does.
     */
    public void refresh() {
        if (activity != null && viewBinding != null) {
            loadData(true, false);
        }
    }

    void onRefreshRequested() {
        if (activity == null) {
            return;
        }
        // A pull is ignored while a full load shows the progress bar, and the spinner is stopped
        // at once so it does not hang.
        if (viewBinding.progressBar.getVisibility() == View.VISIBLE) {
            viewBinding.swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (allowMore) {
            // A pull is also ignored while the load-more footer is visible, so a reset cannot race
            // an append to items.
            if (viewBinding.layoutLoadMore.getRoot().getVisibility() == View.VISIBLE) {
                viewBinding.swipeRefreshLayout.setRefreshing(false);
                return;
            }
        }

        loadData(true, false);
    }

    void setupLayout(int type) {
        try {
            int padding = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
            int small_item_space = getResources().getDimensionPixelOffset(R.dimen.small_margin);
            float widthAll = activity.getScreenWidth();
            // For example, a screen width of 1080 with padding 32 gives (1080 - 96) / 2 = 492.
            // Every layout type uses this two-column width, even the list layouts.
            itemWidth = (int) ((widthAll - 3 * padding) / 2);

            Drawable top_divider = null;
            Drawable divider = null;

            // Types 2 and 4 are lists, and 4 adds a divider. Types 1 and 3 are two-column grids
            // with a large or small divider. Type 5 is a list with a null top divider. Any other
            // value sets no layout manager here.
            if (type == 2 || type == 4) {
                if (type == 4) {
                    divider = activity.loadDrawable(R.drawable.alpha_divider_small_verti);
                }
                activity.setUpListRecyclerView(viewBinding.recyclerView, divider);
            } else if (type == 3 || type == 1) {
                try {
                    divider = (type == 1) ?
                        activity.loadDrawable(R.drawable.alpha_divider_large_verti)
                        : activity.loadDrawable(R.drawable.alpha_divider_small_verti);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.setUpGridRecyclerView(viewBinding.recyclerView, 2, divider, null);

                GridLayoutManager layoutManager = (GridLayoutManager) viewBinding.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            RecyclerView.Adapter adapter = viewBinding.recyclerView.getAdapter();
                            if (adapter != null) {
                                return (adapter.getItemViewType(position) == -1) ? 2 : 1;  // view type -1 spans both columns
                            }
                            return 1;
                        }
                    });
                }
            } else if (type == 5) {
                activity.setUpListRecyclerViewWithTopDivider(viewBinding.recyclerView, activity.loadDrawable(R.drawable.alpha_divider_small_verti), top_divider);
            }

            // Every layout except type 2 gets side padding of small_margin and top padding of
            // dialog_margin.
            if (type != 2) {
                viewBinding.recyclerView.setPadding(small_item_space, padding, small_item_space, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateEmptyView() {
        boolean hasItems = items != null && items.size() > 0;
        viewBinding.tvNoResult.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        if (!hasItems) {
            // The no-data text replaces any earlier error message whenever the list is empty.
            viewBinding.tvNoResult.setText(R.string.title_no_data);
        }
    }

    @Override
    public void showFooterView() {
        viewBinding.layoutLoadMore.getRoot().setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFooterView() {
        viewBinding.layoutLoadMore.getRoot().setVisibility(View.GONE);
    }

    // infinite loading
    @Override
    public void onLoadNextPage() {
        // Offline, the footer and spinner are stopped and the adding flag is cleared, so the next
        // scroll can try again once the connection is back.
        if (!NetworkUtils.isOnline(activity)) {
            hideFooterView();
            viewBinding.swipeRefreshLayout.setRefreshing(false);

            activity.showToastRes(R.string.info_lose_internet);
            viewBinding.recyclerView.setStartAddingPage(false);
            return;
        }

        ExecutorProvider.getInstance().io().execute(() -> {
            // The offset is the count already shown. For example, with 20 items and pageSize 10,
            // this calls fetchPage(20, 10).
            int oldCount = items != null ? items.size() : 0;
            ResultModel<T> result = fetchPage(oldCount, pageSize);
            ArrayList<T> list = (result != null && result.isSuccess()) ? result.getItems() : null;
            final int lsSize = list != null ? list.size() : 0;
            // A short page, fewer than pageSize items, means the source is exhausted and paging
            // stops.
            final boolean isLoadOkNumberItem = lsSize >= pageSize;

            activity.runOnUiThread(() -> {
                try {
                    if (!destroyed) {
                        hideFooterView();

                        // Paging also stops once the page counter reaches maxPage, even after a
                        // full page.
                        final boolean isAllowLoadPage = isLoadOkNumberItem && viewBinding.recyclerView.getCurrentPage() < maxPage;
                        Logger.debug("RADIO_TAG", "=========>isLoadOkNumberItem=" + isLoadOkNumberItem + "==>isAllowLoadPage=" + isAllowLoadPage);
                        viewBinding.recyclerView.setAllowAddPage(isAllowLoadPage);

                        if (isAllowLoadPage) {
                            viewBinding.recyclerView.setCurrentPage(viewBinding.recyclerView.getCurrentPage() + 1);
                        }

                        if (lsSize > 0) {
                            // New items are appended in place and only the inserted range is
                            // notified. The repository is told its cache for listType changed,
                            // since the shown list may be that cached instance.
                            items.addAll(list);
                            if (adapter != null) {
                                adapter.notifyItemRangeInserted(oldCount, lsSize);
                            }
                            activity.radioRepository.notifyCacheChanged(listType);
                        }
                        // The adding flag is cleared on every outcome, success or failure, so the
                        // recycler view can request the next page.
                        viewBinding.recyclerView.setStartAddingPage(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    @Override
    public void onDestroyView() {
        // destroyed is set first so background callbacks still pending skip their view work.
        destroyed = true;
        try {
            // In offlineData mode the list is left uncleared, because it belongs to the repository
            // cache.
            if (!offlineData && viewBinding != null) {
                viewBinding.swipeRefreshLayout.setRefreshing(false);
                viewBinding.swipeRefreshLayout.setEnabled(false);

                viewBinding.recyclerView.setAdapter(null);
                if (items != null) {
                    items.clear();
                    items = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void notifyData() {
        super.notifyData();
        // The empty view is only updated when an adapter exists, and only if showNoDataView is
        // off.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            if (!showNoDataView) {
                updateEmptyView();
            }
        }
    }

    @Override
    public void notifyItemData(int pos) {
        super.notifyItemData(pos);
        if (adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();

        // The isDataLoaded flag is set before loading, so repeated calls, such as tab reselection,
        // start only one first load.
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            loadData(false, true);
        }
    }

    @Override
    public boolean isBusy() {
        if (viewBinding == null) {
            return false;
        }
        // The fragment counts as busy while the load-more footer shows (ignored with offlineData),
        // while the progress bar shows, or while the list scrolls; otherwise the parent's answer
        // is used.
        if (!offlineData && viewBinding.layoutLoadMore.getRoot().getVisibility() == View.VISIBLE) {// loading more
            return true;
        }
        if (viewBinding.progressBar.getVisibility() == View.VISIBLE) {// loading data
            return true;
        }
        if (isScrolling()) {
            return true;
        }
        return super.isBusy();
    }
}
