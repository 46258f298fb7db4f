/*
 * Holds typed references to the views of the single-radio screen. inflate builds the view tree
 * from its layout, and the private constructor looks up the toolbar, the background image and the
 * included content by id. The content is wrapped in a nested binding, which looks up the cover,
 * the song texts, the play and volume controls, and the link, share and report buttons. Each
 * lookup runs once, at construction, so the fields reflect the tree as it was inflated. A view
 * whose id is not found leaves its field null rather than failing.
 */
package unnamed;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * Views of single_radio_main.xml.
 */
public final class SingleRadioMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; it is the object the caller sets as the content view.
     */
    private final RelativeLayout rootView;
    public final Toolbar toolbar;
    public final ImageView imgBackground;
    /**
     * A binding for the included content, built from the view whose id is R.id.content rather than
     * from a separate inflate.
     */
    public final ContentSingleRadioBinding content;

    /**
     * Expects a tree that is already inflated; reached only through inflate.
     */
    private SingleRadioMainBinding(RelativeLayout root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        imgBackground = root.findViewById(R.id.img_background);
        // The generic findViewById result is passed straight to a constructor that takes a
        // ScrollView, so the included root must be a ScrollView. If the id is not found, the
        // nested constructor receives null and its first lookup throws.
        content = new ContentSingleRadioBinding(root.findViewById(R.id.content));
    }

    public static SingleRadioMainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the inflated root is returned detached, and
        // layout params written on it in the XML are not applied. The cast needs the layout's root
        // element to be a RelativeLayout.
        return new SingleRadioMainBinding((RelativeLayout) inflater.inflate(R.layout.single_radio_main, null, false));
    }

    @Override
    public RelativeLayout getRoot() {
        // The same RelativeLayout that inflate produced, not a copy.
        return rootView;
    }

    /**
     * Views of content_single_radio.xml. Its root takes the include's id, so layoutContent is the
     * root itself.
     */
    public static final class ContentSingleRadioBinding implements ViewBinding {
        /**
         * Kept private behind getRoot, so a caller gets the root the ViewBinding way.
         */
        private final ScrollView rootView;
        /**
         * The same object as rootView, exposed under the include's id name.
         */
        public final ScrollView layoutContent;
        public final ImageView imgCover;
        public final LinearLayout layoutInfo;
        public final TextView tvTitle;
        public final TextView tvArtist;
        public final TextView tvStatus;
        public final TextView tvSleepTimer;
        public final ContentLoadingProgressBar progressLoading;
        public final EqualizerView equalizerView;
        public final FloatingActionButton fbPlay;
        public final ImageView imgVolumeDown;
        public final IndicatorSeekBar seekBarVolume;
        public final ImageView imgVolumeUp;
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

        /**
         * root must be the ScrollView found by the outer binding; every lookup below searches only
         * inside it.
         */
        private ContentSingleRadioBinding(ScrollView root) {
            rootView = root;
            // The include's id replaces the inner root's own id, so no lookup is needed: the root
            // is the view.
            layoutContent = root;
            imgCover = root.findViewById(R.id.img_cover);
            layoutInfo = root.findViewById(R.id.layout_info);
            tvTitle = root.findViewById(R.id.tv_title);
            tvArtist = root.findViewById(R.id.tv_artist);
            tvStatus = root.findViewById(R.id.tv_status);
            tvSleepTimer = root.findViewById(R.id.tv_sleep_timer);
            progressLoading = root.findViewById(R.id.progress_loading);
            equalizerView = root.findViewById(R.id.equalizer_view);
            fbPlay = root.findViewById(R.id.fb_play);
            imgVolumeDown = root.findViewById(R.id.img_volume_down);
            seekBarVolume = root.findViewById(R.id.seek_bar_volume);
            imgVolumeUp = root.findViewById(R.id.img_volume_up);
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

        @Override
        public ScrollView getRoot() {
            // Returns the included ScrollView, not the outer RelativeLayout.
            return rootView;
        }
    }
}
