/*
 * Shows genres in a grid whose column count comes from the UI config, 3 by default. fetchPage
 * loads the whole genre list from the remote repository when the configuration is online, and
 * otherwise from the bundled genres.json asset. Clicking a genre asks the activity to open it.
 */
package com.fensator.musicadelos708090gratis.fragment;

import com.fensator.musicadelos708090gratis.model.GenreModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import unnamed.GenreAdapter;
import unnamed.ItemAdapter;
import unnamed.RadioRepository;

/**
 * This screen shows a list of genres.
 */
public class FragmentGenre extends XRadioListFragment<GenreModel> {

    private int columns;

    @Override
    public void initColumnCount() {
        columns = uiConfig != null ? uiConfig.getUiGenre() : 3;
        setupLayout(columns);
    }

    @Override
    public ItemAdapter<GenreModel> createAdapter(ArrayList<GenreModel> list) {
        GenreAdapter genreAdapter = new GenreAdapter(activity, list, configName, itemWidth, columns);
        genreAdapter.setOnItemClickListener(genre -> activity.openGenre(genre));
        return genreAdapter;
    }

    /**
     * page and limit are ignored, so each call returns the full list.
     */
    @Override
    public ResultModel<GenreModel> fetchPage(int page, int limit) {
        if (configureModel != null && configureModel.isOnline()) {
            return RadioRepository.getGenres(configName, configKey);
        } else {
            // The TypeToken keeps the generic ResultModel<GenreModel> type, so the asset reader
            // can build genre items from the JSON.
            Type type = new TypeToken<ResultModel<GenreModel>>() {
            }.getType();
            return RadioRepository.readAssetList(activity, "genres.json", type);
        }
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        // Layout type 5 is applied again once the data is loaded
        if (columns == 5) {
            // setupLayout runs again with the same column count once the data has arrived.
            setupLayout(columns);
        }
    }
}
