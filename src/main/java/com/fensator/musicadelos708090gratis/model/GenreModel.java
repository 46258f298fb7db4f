/*
 * A genre list item mapped by Gson. It holds a display name and an image path, and inherits its id
 * and local-only favorite flag from AbstractModel.
 */
package com.fensator.musicadelos708090gratis.model;

import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.google.gson.annotations.SerializedName;

public class GenreModel extends AbstractModel {
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
