/*
 * Static helpers that build one Glide request per call, tied to the lifecycle of the given
 * context. The same drawable resource is used as the placeholder and as the error image, so a
 * failed load looks the same as one still in progress.
 */
package com.fensator.musicadelos708090gratis.ypylibs.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Loads images from a URL into views, showing the placeholder while loading and on failure.
 */
public class GlideImageLoader {

    public static void displayImage(Context context, ImageView imageView, String url, int placeholderRes) {
        displayImage(context, imageView, url, null, placeholderRes);
    }

    public static void displayImage(Context context, ImageView imageView, String url,
                                    BitmapTransformation transform, int placeholderRes) {
        RequestBuilder<Drawable> request = Glide.with(context).load(url)
                .placeholder(placeholderRes)
                .error(placeholderRes);
        // A null transform leaves the image as Glide decoded it. The four-argument overload always
        // passes null.
        if (transform != null) {
            request = request.transform(transform);
        }
        request.into(imageView);
    }
}
