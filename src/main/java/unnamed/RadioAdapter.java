/*
 * Shows a radio's name, HTML-formatted description, image and a heart button in each list item,
 * built on ItemAdapter. The heart is filled or outlined from the radio's favorite flag, and
 * tapping it reports the opposite state to the favorite listener.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensator.musicadelos708090gratis.XMultiRadioMainActivity;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.ypylibs.imageloader.GlideImageLoader;

import java.util.ArrayList;

/**
 * Radios with name, description, image and a heart button for the favorite state.
 */
public class RadioAdapter extends ItemAdapter<RadioModel> {

    public interface OnFavoriteListener {
        void onFavorite(RadioModel radio, boolean favorite);
    }

    private final String imageKey;
    private OnFavoriteListener favoriteListener;

    public RadioAdapter(Context context, ArrayList<RadioModel> list, String configName, int itemWidth, int layoutType) {
        super(context, list, configName, itemWidth, layoutType);
        // The key is only taken from XMultiRadioMainActivity; with any other context null goes to
        // getImageUrl.
        imageKey = context instanceof XMultiRadioMainActivity ? ((XMultiRadioMainActivity) context).imageKey : null;
    }

    public void setOnFavoriteListener(OnFavoriteListener listener) {
        this.favoriteListener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_radio;
    }

    @Override
    protected void bind(View itemView, RadioModel radio) {
        ((TextView) itemView.findViewById(R.id.tv_name)).setText(radio.getName());
        String description = radio.getDescription();
        ((TextView) itemView.findViewById(R.id.tv_desc)).setText(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));
        ImageView image = itemView.findViewById(R.id.img_radio);
        // The model builds the final image URL from the key, and an empty result falls back to the
        // default drawable.
        String url = radio.getImageUrl(imageKey);
        if (TextUtils.isEmpty(url)) {
            image.setImageResource(R.drawable.ic_rect_img_default);
        } else {
            GlideImageLoader.displayImage(context, image, url, R.drawable.ic_rect_img_default);
        }
        ImageButton favorite = itemView.findViewById(R.id.btn_favorite);
        // The icon only reflects the flag at bind time, so it changes only when the item is bound
        // again.
        favorite.setImageResource(radio.isFavorite() ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp);
        // The listener's repository call changes the model and redraws the item.
        favorite.setOnClickListener(v -> {
            if (favoriteListener != null) {
                // The adapter does not change the radio itself; it passes the requested new state,
                // for example false when the radio is currently a favorite.
                favoriteListener.onFavorite(radio, !radio.isFavorite());
            }
        });
    }
}
