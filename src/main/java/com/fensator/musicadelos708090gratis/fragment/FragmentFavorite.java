/*
 * Shows the favorite radios in a grid whose column count comes from the UI config, 2 by default.
 * onResume requests a refresh while no adapter exists yet. createAdapter sends item clicks to
 * radio selection and favorite clicks to toggling the favorite.
 */
package com.fensator.musicadelos708090gratis.fragment;

import com.fensator.musicadelos708090gratis.model.RadioModel;

import java.util.ArrayList;

import unnamed.ItemAdapter;
import unnamed.RadioAdapter;
import unnamed.RadioRepository;

public class FragmentFavorite extends XRadioListFragment<RadioModel> {

    private int columns;

    @Override
    public void initColumnCount() {
        columns = uiConfig != null ? uiConfig.getUiFavorite() : 2;
        setupLayout(columns);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only before the first adapter exists; later resumes keep the current list.
        if (adapter == null) {
            onRefreshRequested();
        }
    }

    @Override
    public ItemAdapter<RadioModel> createAdapter(ArrayList<RadioModel> list) {
        RadioAdapter adapter = new RadioAdapter(activity, list, configName, itemWidth, columns);
        adapter.setOnItemClickListener(model -> activity.selectRadio(model, list));
        adapter.setOnFavoriteListener((favRadio, isFav) -> activity.toggleFavorite(favRadio, RadioRepository.TYPE_FAVORITE, isFav));
        return adapter;
    }
}
