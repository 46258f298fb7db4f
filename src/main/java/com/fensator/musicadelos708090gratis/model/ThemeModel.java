/*
 * A theme entry mapped by Gson. When a theme is chosen, FavoriteHelper.updateFavorite stores its
 * id, inherited from AbstractModel, and its gradient start and end strings in AppPrefs.
 */
package com.fensator.musicadelos708090gratis.model;

import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.google.gson.annotations.SerializedName;

/**
 * A colour theme: a gradient given as colour strings such as "#FF3F51B5".
 */
public class ThemeModel extends AbstractModel {
    @SerializedName("name")
    private String name;
    @SerializedName("grad_start")
    private String gradStart;
    @SerializedName("grad_end")
    private String gradEnd;
    @SerializedName("image")
    private String image;

    public String getName() {
        return name;
    }

    public String getGradStart() {
        return gradStart;
    }

    public String getGradEnd() {
        return gradEnd;
    }

    public String getImage() {
        return image;
    }
}
