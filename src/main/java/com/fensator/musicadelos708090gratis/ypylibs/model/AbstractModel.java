package com.fensator.musicadelos708090gratis.ypylibs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the list items: an id and a favorite flag that is kept on the device only.
 */
public class AbstractModel {
    @SerializedName("id")
    private long id;
    private transient boolean favorite;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Long.hashCode(id);
    }
}
