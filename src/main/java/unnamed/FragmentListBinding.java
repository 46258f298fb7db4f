/*
 * Gives typed access to the views of the list fragment's layout, whose root must be a
 * SwipeRefreshLayout. inflate() builds the view tree and then the private constructor looks up the
 * recycler view, progress bar, empty-result text and load-more row once, so callers never call
 * findViewById themselves.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.fensator.musicadelos708090gratis.ypylibs.view.YPYRecyclerView;

/**
 * Views of fragment_list.xml.
 */
public final class FragmentListBinding implements ViewBinding {
    /**
     * rootView and swipeRefreshLayout hold the same object, because the root of the layout is the
     * refresh layout itself.
     */
    private final SwipeRefreshLayout rootView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final YPYRecyclerView recyclerView;
    public final ProgressBar progressBar;
    public final TextView tvNoResult;
    public final ItemLoadMoreBinding layoutLoadMore;

    private FragmentListBinding(SwipeRefreshLayout root) {
        rootView = root;
        swipeRefreshLayout = root;
        recyclerView = root.findViewById(R.id.recycler_view);
        progressBar = root.findViewById(R.id.progress_bar);
        tvNoResult = root.findViewById(R.id.tv_no_result);
        // The load-more row is wrapped in its own binding, which only exposes its root view.
        layoutLoadMore = new ItemLoadMoreBinding(root.findViewById(R.id.layout_load_more));
    }

    public static FragmentListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false still applies the parent's layout params; the view is
        // then added by hand only when the caller asks for it.
        View root = inflater.inflate(R.layout.fragment_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast throws ClassCastException if the layout's root is ever changed to a different
        // view type.
        return new FragmentListBinding((SwipeRefreshLayout) root);
    }

    @Override
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    /**
     * Views of item_load_more.xml: only its root is used.
     */
    public static final class ItemLoadMoreBinding implements ViewBinding {
        private final View rootView;

        private ItemLoadMoreBinding(View root) {
            rootView = root;
        }

        @Override
        public View getRoot() {
            return rootView;
        }
    }
}
