/*
 * View binding for the main screen. inflate creates the layout without a parent, and the private
 * constructor looks up each child view by id once and keeps it in a public final field. The mini
 * player gets its own nested binding built from the mini_player view. findViewById returns null
 * for an id that is missing from the layout, and so would the matching field here.
 */
package unnamed;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.fensator.musicadelos708090gratis.ypylibs.view.YPYViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final CoordinatorLayout rootView;
    public final Toolbar toolbar;
    public final AppBarLayout appBar;
    public final TabLayout tabLayout;
    public final YPYViewPager viewPager;
    public final FrameLayout listContainer;
    public final LayoutMiniPlayerBinding miniPlayer;

    private ActivityMainBinding(CoordinatorLayout root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        appBar = root.findViewById(R.id.app_bar);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
        listContainer = root.findViewById(R.id.list_container);
        miniPlayer = new LayoutMiniPlayerBinding(root.findViewById(R.id.mini_player));
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent and not attached, so the caller must set getRoot
        // as the content view itself. The cast requires the layout's root element to be a
        // CoordinatorLayout and throws ClassCastException otherwise.
        return new ActivityMainBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Views of layout_mini_player.xml.
     */
    public static final class LayoutMiniPlayerBinding implements ViewBinding {
        private final RelativeLayout rootView;
        public final TextView txtTitle;
        public final TextView txtDescription;
        public final ImageView imgCover;
        public final RelativeLayout btnExpand;
        public final FrameLayout layoutExpanded;
        public final ImageButton btnPrev;
        public final ImageButton btnPlay;
        public final ImageButton btnNext;
        public final ProgressBar progressBar;

        private LayoutMiniPlayerBinding(RelativeLayout root) {
            rootView = root;
            layoutExpanded = root.findViewById(R.id.layout_expanded);
            // The player fragment inside layoutExpanded reuses ids such as img_cover, so the bar's
            // views are looked up inside the bar only.
            btnExpand = root.findViewById(R.id.btn_expand);
            // btnExpand is dereferenced here, so a layout without btn_expand fails with a
            // NullPointerException rather than leaving these fields null.
            txtTitle = btnExpand.findViewById(R.id.txt_title);
            txtDescription = btnExpand.findViewById(R.id.txt_description);
            imgCover = btnExpand.findViewById(R.id.img_cover);
            btnPrev = btnExpand.findViewById(R.id.btn_small_prev);
            btnPlay = btnExpand.findViewById(R.id.btn_small_play);
            btnNext = btnExpand.findViewById(R.id.btn_small_next);
            progressBar = btnExpand.findViewById(R.id.progress_bar);
        }

        @Override
        public RelativeLayout getRoot() {
            return rootView;
        }
    }
}
