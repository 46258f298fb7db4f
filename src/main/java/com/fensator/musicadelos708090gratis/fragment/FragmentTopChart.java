/*
 * Shows a list of radios, loaded in pages from the configured online source or, offline, from the
 * bundled radios.json asset. On the first offline page, only radios whose featured flag is 1 are
 * kept. Each successful page has its favorite flags synced against the favorites list before it
 * goes back to the base fragment, which renders it through a RadioAdapter. Tapping a radio hands
 * it and the shown list to the activity for selection, and the favorite button toggles it in the
 * favorites list.
 */
package com.fensator.musicadelos708090gratis.fragment;

import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ItemAdapter;
import unnamed.RadioAdapter;
import unnamed.RadioRepository;

public class FragmentTopChart extends XRadioListFragment<RadioModel> {

    private int columnCount;
    @Override
    public void initColumnCount() {
        // Falls back to 2, a layout type that setupLayout in the base class builds as a plain list
        // with no extra padding.
        columnCount = (uiConfig != null) ? uiConfig.getTopChartLayoutType() : 2;
        setupLayout(columnCount);
    }

    @Override
    public ItemAdapter<RadioModel> createAdapter(ArrayList<RadioModel> items) {
        RadioAdapter adapter = new RadioAdapter(activity, items, configName, itemWidth, columnCount);
        adapter.setOnItemClickListener((radio) -> {
            // items is the list this adapter was built with, so the activity receives the same
            // list the user is looking at.
            activity.selectRadio(radio, items);
        });
        adapter.setOnFavoriteListener((radio, favorite) -> {
            // The favorites list, the same one syncFavorites reads below.
            activity.toggleFavorite(radio, RadioRepository.TYPE_FAVORITE, favorite);
        });
        return adapter;
    }

    @Override
    public ResultModel<RadioModel> fetchPage(int from, int number) {
        ResultModel<RadioModel> result;
        if (configureModel != null && configureModel.isOnline()) {// api
            result = RadioRepository.fetchConfiguredRadios(configName, configKey, from, number);
        } else {// offline
            Type type = new TypeToken<ResultModel<RadioModel>>(){}.getType();
            result = RadioRepository.readAssetList(activity, "radios.json", type);
            // The featured filter applies only when from is 0, the offset loadData in the base
            // class uses for the first page.
            if (result != null && result.isSuccess() && (from == 0)) {
                ArrayList<RadioModel> radios = result.getItems();
                if (radios != null && radios.size() > 0) {
                    Iterator<RadioModel> iterator = radios.iterator();
                    // Removing through the iterator drops elements while walking the list without
                    // a ConcurrentModificationException. For example, featured values 1, 0, 1
                    // leave two radios.
                    while(iterator.hasNext()){
                        if(iterator.next().getFeatured() != 1){
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // Every successful page, online or offline, gets the favorite flags of the favorites list.
        if (result != null && result.isSuccess()) {
            activity.radioRepository.syncFavorites(result.getItems(), RadioRepository.TYPE_FAVORITE);
        }
        return result;
    }
}
