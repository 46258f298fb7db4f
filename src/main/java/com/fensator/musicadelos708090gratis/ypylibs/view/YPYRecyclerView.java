/*
 * An endless-scroll list. onScrolled calls the listener once when a downward scroll brings the
 * last item into view, then stays quiet until the caller clears startAddingPage. The caller owns
 * currentPage and allowAddPage, and resetPaging returns all three flags and counters to their
 * start values for a fresh list.
 */
package com.fensator.musicadelos708090gratis.ypylibs.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that asks its listener for the next page when scrolled to its end.
 */
public class YPYRecyclerView extends RecyclerView {

    public interface OnDBListViewListener {
        void showFooterView();

        void hideFooterView();

        void onLoadNextPage();
    }

    private OnDBListViewListener listener;
    private boolean allowAddPage;
    /**
     * Blocks duplicate page requests while one is in flight. Only setStartAddingPage or
     * resetPaging clears it again.
     */
    private boolean startAddingPage;
    private int currentPage;

    public YPYRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDBListViewListener(OnDBListViewListener listener) {
        this.listener = listener;
    }

    public void setAllowAddPage(boolean allowAddPage) {
        this.allowAddPage = allowAddPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setStartAddingPage(boolean startAddingPage) {
        this.startAddingPage = startAddingPage;
    }

    /**
     * Back to no page loaded and nothing being added.
     */
    public void resetPaging(boolean allowAddPage) {
        this.allowAddPage = allowAddPage;
        startAddingPage = false;
        currentPage = 0;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        LayoutManager manager = getLayoutManager();
        // Upward scrolls and purely horizontal scrolls (dy <= 0) never load a page.
        // GridLayoutManager extends LinearLayoutManager, so grids qualify as well as plain lists.
        if (listener == null || !allowAddPage || startAddingPage || dy <= 0 || !(manager instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        // Example: with 20 items, position 19 becoming visible triggers the next page. An empty
        // list reports -1 against a limit of -1, so it triggers as well.
        if (last >= manager.getItemCount() - 1) {
            startAddingPage = true;
            listener.showFooterView();
            listener.onLoadNextPage();
        }
    }
}
