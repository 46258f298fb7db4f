/*
 * Shows themes in a list whose layout type comes from the UI configuration, falling back to 3 when
 * there is none. Themes are loaded either from the configured online source or from the bundled
 * themes.json asset. Clicking a theme passes it to FavoriteHelper.updateFavorite with the current
 * config name, then refreshes the list and asks the activity to rebuild its layout.
 */
package com.fensator.musicadelos708090gratis.fragment;

import com.fensator.musicadelos708090gratis.model.ThemeModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import unnamed.FavoriteHelper;
import unnamed.ItemAdapter;
import unnamed.RadioRepository;
import unnamed.ThemeAdapter;

public class FragmentTheme extends XRadioListFragment<ThemeModel> {

    private int columnCount;
    @Override
    public void initColumnCount() {
        // The count is kept in a field because createAdapter also hands it to the adapter; setUpUI
        // in the base class calls this before any load, so the field is set before the first
        // adapter is built.
        columnCount = (uiConfig != null) ? uiConfig.getThemeLayoutType() : 3;
        setupLayout(columnCount);
    }

    @Override
    public ItemAdapter<ThemeModel> createAdapter(ArrayList<ThemeModel> items) {
        ItemAdapter<ThemeModel> adapter = new ThemeAdapter(activity, items, configName, itemWidth, columnCount);
        adapter.setOnItemClickListener((theme) -> {
            FavoriteHelper.updateFavorite(activity, theme, configName);
            notifyData();
            activity.initLayout();
        });
        return adapter;
    }

    @Override
    public ResultModel<ThemeModel> fetchPage(int from, int number) {
        if (configureModel != null && configureModel.isOnline()) {// api
            return RadioRepository.fetchConfiguredThemes(configName, configKey, from, number, -1);
        } else {// offline
            Type type = new TypeToken<ResultModel<ThemeModel>>(){}.getType();
            return RadioRepository.readAssetList(activity, "themes.json", type);
        }
    }
}
