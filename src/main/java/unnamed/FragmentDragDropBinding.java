/*
 * View binding for the player screen. inflate builds the layout and can attach it to a parent, and
 * the private constructor looks up each view by id once and keeps it in a public final field.
 * Several fields are typed as specific widgets: LikeButton, IndicatorSeekBar,
 * ContentLoadingProgressBar and this package's EqualizerView. The layout must therefore declare
 * exactly those classes under these ids, or the field assignment throws ClassCastException. An id
 * that is missing from the layout leaves its field null.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.like.LikeButton;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * Views of fragment_drag_drop.xml.
 */
public final class FragmentDragDropBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final Toolbar toolbar;
    public final ImageButton btnClose;
    public final ImageView imgBg;
    public final ImageView imgOverlay;
    public final ImageView imgCover;
    public final TextView tvRadioName;
    public final TextView tvBitrate;
    public final LinearLayout layoutInfo;
    public final TextView tvTitle;
    public final TextView tvInfo;
    public final TextView tvBuffering;
    public final TextView tvTime;
    public final ContentLoadingProgressBar progressBar;
    public final EqualizerView equalizerView;
    public final LikeButton btnFavorite;
    public final FloatingActionButton fbPlay;
    public final ImageButton btnPrev;
    public final ImageButton btnNext;
    public final ImageView imgVolumeStart;
    public final IndicatorSeekBar seekBarVolume;
    public final ImageView imgVolumeEnd;
    public final LinearLayout layoutFacebook;
    public final LinearLayout layoutTwitter;
    public final LinearLayout layoutWebsite;
    public final LinearLayout layoutInstagram;
    public final Button btnFacebook;
    public final Button btnTwitter;
    public final Button btnWebsite;
    public final Button btnInstagram;
    public final Button btnShare;
    public final Button btnReport;

    private FragmentDragDropBinding(FrameLayout root) {
        rootView = root;
        // Looked up as toolbar_drag, an id distinct from the toolbar id that the main screen's
        // binding uses.
        toolbar = root.findViewById(R.id.toolbar_drag);
        btnClose = root.findViewById(R.id.btn_close);
        imgBg = root.findViewById(R.id.img_bg);
        imgOverlay = root.findViewById(R.id.img_overlay);
        // img_cover is also an id in the mini player bar. This lookup searches only below this
        // layout's root, so it finds this screen's cover.
        imgCover = root.findViewById(R.id.img_cover);
        tvRadioName = root.findViewById(R.id.tv_radio_name);
        tvBitrate = root.findViewById(R.id.tv_bitrate);
        layoutInfo = root.findViewById(R.id.layout_info);
        tvTitle = root.findViewById(R.id.tv_title);
        tvInfo = root.findViewById(R.id.tv_info);
        tvBuffering = root.findViewById(R.id.tv_buffering);
        tvTime = root.findViewById(R.id.tv_time);
        progressBar = root.findViewById(R.id.progress_bar);
        equalizerView = root.findViewById(R.id.equalizer_view);
        btnFavorite = root.findViewById(R.id.btn_favorite);
        fbPlay = root.findViewById(R.id.fb_play);
        btnPrev = root.findViewById(R.id.btn_prev);
        btnNext = root.findViewById(R.id.btn_next);
        imgVolumeStart = root.findViewById(R.id.img_volume_start);
        seekBarVolume = root.findViewById(R.id.seek_bar_volume);
        imgVolumeEnd = root.findViewById(R.id.img_volume_end);
        layoutFacebook = root.findViewById(R.id.layout_facebook);
        layoutTwitter = root.findViewById(R.id.layout_twitter);
        layoutWebsite = root.findViewById(R.id.layout_website);
        layoutInstagram = root.findViewById(R.id.layout_instagram);
        btnFacebook = root.findViewById(R.id.btn_facebook);
        btnTwitter = root.findViewById(R.id.btn_twitter);
        btnWebsite = root.findViewById(R.id.btn_website);
        btnInstagram = root.findViewById(R.id.btn_instagram);
        btnShare = root.findViewById(R.id.btn_share);
        btnReport = root.findViewById(R.id.btn_report);
    }

    public static FragmentDragDropBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attachToRoot false, so the parent only supplies layout
        // params. The view is then attached by hand, and the returned binding's root is the layout
        // root in both cases. A fragment's onCreateView passes false, because the fragment manager
        // adds the view itself.
        View root = inflater.inflate(R.layout.fragment_drag_drop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast requires the layout's root element to be a FrameLayout.
        return new FragmentDragDropBinding((FrameLayout) root);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
