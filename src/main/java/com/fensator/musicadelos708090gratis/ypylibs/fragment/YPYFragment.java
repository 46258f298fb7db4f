/*
 * Lifecycle scaffold for tabbed screens. onCreate reads the extras, onCreateView builds the
 * binding through the subclass's createViewBinding, and onViewCreated calls setUpUI once the views
 * exist. The title survives recreation: onSaveInstanceState writes it and the next onCreate reads
 * it back from the saved bundle. Subclasses override startLoadData, notifyData and the other empty
 * hooks. onPageSelected marks the tab visible before it asks for a load.
 */
package com.fensator.musicadelos708090gratis.ypylibs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

/**
 * Base fragment: inflates its binding, reads its extras (the saved state, else the arguments)
 * and knows whether its tab is shown and its data loaded.
 */
public abstract class YPYFragment<B extends ViewBinding> extends Fragment {
    /**
     * Null before onCreateView and after onDestroyView, so any code that touches views outside
     * that window must check it first.
     */
    protected B viewBinding;
    private String title;
    private boolean userVisible;
    private boolean dataLoaded;

    protected abstract B createViewBinding(LayoutInflater inflater, ViewGroup container);

    public abstract void setUpUI();

    public void readExtras(Bundle bundle) {
        if (bundle != null) {
            title = bundle.getString("name_screen");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment keeps its last title even
        // if its arguments differ. Both can be null, and readExtras then leaves the title unset.
        readExtras(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewBinding = createViewBinding(inflater, container);
        return viewBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name_screen", title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped because a fragment can outlive its view, for example in a pager, and would
        // otherwise hold on to stale views.
        viewBinding = null;
    }

    public String getTitle() {
        return title;
    }

    public void setUserVisible(boolean visible) {
        userVisible = visible;
    }

    public boolean isSelectedTab() {
        return userVisible;
    }

    /**
     * The tab of this fragment was selected: its data loads if it has not yet.
     */
    public void onPageSelected() {
        userVisible = true;
        startLoadData();
    }

    public boolean canHandleBack() {
        return false;
    }

    public void startLoadData() {
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    public void notifyData() {
    }

    public void notifyItemData(int pos) {
    }

    public boolean isBusy() {
        return false;
    }
}
