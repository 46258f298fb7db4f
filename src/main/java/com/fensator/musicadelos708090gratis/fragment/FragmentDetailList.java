/*
 * Lists the radios of one category or the results of a search as a paged list on
 * XRadioListFragment. onCreate restores the category id and, for search lists, the query from the
 * saved state or the arguments, and onSaveInstanceState writes them back under the same keys.
 * initColumnCount picks the column count that createAdapter later hands to RadioAdapter, whose
 * item and favorite clicks go to the activity. fetchPage loads each page from the remote
 * repository or from local data, then syncs favorite flags onto a successful result.
 * setSearchQuery replaces the query, then clears and reloads the list.
 */
package com.fensator.musicadelos708090gratis.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;

import java.util.ArrayList;

import unnamed.ItemAdapter;
import unnamed.RadioAdapter;
import unnamed.RadioRepository;

public class FragmentDetailList extends XRadioListFragment<RadioModel> {

    /**
     * Set by initColumnCount and read by createAdapter, so it stays 0 until initColumnCount has
     * run.
     */
    private int columns;
    /**
     * Read from the "cat_id" key in onCreate, -1 when the bundle lacks it, and saved back in
     * onSaveInstanceState.
     */
    private long categoryId;
    /**
     * Null until set; read from the bundle only for list type 8, and saved only when non-empty.
     */
    private String searchQuery;

    @Override
    public void initColumnCount() {
        // 7: radios of a category, 8: search results
        if (listType == 7) {
            // With no UI config loaded, both list types fall back to 2 columns.
            columns = uiConfig != null ? uiConfig.getUiCategoryDetail() : 2;
        } else {
            columns = uiConfig != null ? uiConfig.getUiSearch() : 2;
        }
        setupLayout(columns);
    }

    /**
     * Sets the search keyword and reloads the list.
     *
     * @param query search key.
     */
    public void setSearchQuery(String query) {
        try {
            // An empty query or a detached fragment with no activity is ignored, so the shown
            // results stay as they are.
            if (!TextUtils.isEmpty(query) && activity != null) {
                searchQuery = query;
                // The list is cleared before reloading so pages of the old query don't mix with
                // the new ones.
                resetList(false);
                reloadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads, so a recreated fragment keeps its category and
        // query.
        outState.putLong("cat_id", categoryId);
        if (!TextUtils.isEmpty(searchQuery)) {
            outState.putString("search_data", searchQuery);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first open the values come from the arguments.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong("cat_id", -1);
            if (listType == 8) {
                searchQuery = savedInstanceState.getString("search_data");
            }
        }
    }

    @Override
    public ItemAdapter<RadioModel> createAdapter(ArrayList<RadioModel> list) {
        RadioAdapter adapter = new RadioAdapter(activity, list, configName, itemWidth, columns);
        adapter.setOnItemClickListener(model -> activity.selectRadio(model, list));
        adapter.setOnFavoriteListener((favRadio, isFav) -> activity.toggleFavorite(favRadio, RadioRepository.TYPE_FAVORITE, isFav));
        return adapter;
    }

    @Override
    public ResultModel<RadioModel> fetchPage(int page, int pageSize) {
        ResultModel<RadioModel> response = null;
        // && binds tighter than ||, so data is fetched remotely when the config is online or for
        // any page after the first. Offline, page 0 reads local data and page 1 goes remote.
        if (configureModel != null && configureModel.isOnline() || page != 0) {
            if (listType == 7) {
                response = RadioRepository.getRadiosOfCategory(configName, configKey, categoryId, page, pageSize);
            } else if (listType == 8) {
                response = RadioRepository.searchRadios(configName, configKey, searchQuery, page, pageSize);
            }
        } else {
            if (listType == 7) {
                response = activity.radioRepository.getLocalRadiosOfCategory(activity, categoryId);
            } else if (listType == 8) {
                response = activity.radioRepository.searchLocalRadios(activity, searchQuery);
            }
        }

        // A null or failed result is returned unchanged, without the favorite sync.
        if (response != null && response.isSuccess()) {
            // Favorite state is synced onto the fetched items before the list receives them.
            activity.radioRepository.syncFavorites(response.getItems(), RadioRepository.TYPE_FAVORITE);
        }
        return response;
    }
}
