/*
 * Shows a genre's name and picture in each list or grid item, built on the shared ItemAdapter. An
 * image name that is not a full URL gets the main activity's image key put in front of it, and an
 * item with no image shows the default rectangle drawable.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensator.musicadelos708090gratis.XMultiRadioMainActivity;
import com.fensator.musicadelos708090gratis.model.GenreModel;
import com.fensator.musicadelos708090gratis.ypylibs.imageloader.GlideImageLoader;

import java.util.ArrayList;

/**
 * Genres with name and image.
 */
public class GenreAdapter extends ItemAdapter<GenreModel> {
    private final String imageKey;

    public GenreAdapter(Context context, ArrayList<GenreModel> list, String configName, int itemWidth, int layoutType) {
        super(context, list, configName, itemWidth, layoutType);
        // The key is only available when the adapter is created from XMultiRadioMainActivity; with
        // any other context it stays null and image names are used unchanged.
        imageKey = context instanceof XMultiRadioMainActivity ? ((XMultiRadioMainActivity) context).imageKey : null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_genre;
    }

    @Override
    protected void bind(View itemView, GenreModel genre) {
        ((TextView) itemView.findViewById(R.id.tv_name)).setText(genre.getName());
        ImageView image = itemView.findViewById(R.id.img_genre);
        String url = genre.getImage();
        // A relative image name is resolved against the image key, as for radios.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http") && imageKey != null) {
            url = imageKey + url;
        }
        // Glide is only called for a non-empty URL; empty names go straight to the placeholder.
        if (TextUtils.isEmpty(url)) {
            image.setImageResource(R.drawable.ic_rect_img_default);
        } else {
            GlideImageLoader.displayImage(context, image, url, R.drawable.ic_rect_img_default);
        }
    }
}
