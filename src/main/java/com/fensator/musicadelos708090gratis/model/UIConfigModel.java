/*
 * A plain holder of integer settings mapped by Gson. Each getter returns the raw number with no
 * check, so a key missing from the JSON reads as 0. A 0 matches none of the layout types 1 to 5
 * described above.
 */
package com.fensator.musicadelos708090gratis.model;

import com.google.gson.annotations.SerializedName;

/**
 * Screen layout settings from ui_config.json. Layout types: 1 and 3 are two-column grids, 2 and 4
 * lists, 5 a list with a top divider.
 */
public class UIConfigModel {
    @SerializedName("top_chart")
    private int topChartLayoutType;
    @SerializedName("genre")
    private int uiGenre;
    @SerializedName("theme")
    private int themeLayoutType;
    @SerializedName("category_detail")
    private int uiCategoryDetail;
    @SerializedName("search")
    private int uiSearch;
    @SerializedName("favorite")
    private int uiFavorite;
    @SerializedName("style")
    private int style;
    @SerializedName("ui_player")
    private int uiPlayer;
    /**
     * These two are plain counts, not layout types, so the 1 to 5 meanings above do not apply to
     * them.
     */
    @SerializedName("discover_count")
    private int discoverCount;
    @SerializedName("theme_count")
    private int themeCount;

    public int getTopChartLayoutType() {
        return topChartLayoutType;
    }

    public int getUiGenre() {
        return uiGenre;
    }

    public int getThemeLayoutType() {
        return themeLayoutType;
    }

    public int getUiCategoryDetail() {
        return uiCategoryDetail;
    }

    public int getUiSearch() {
        return uiSearch;
    }

    public int getUiFavorite() {
        return uiFavorite;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Shape of the player's image, 1..6.
     */
    public int getUiPlayer() {
        return uiPlayer;
    }

    public int getDiscoverCount() {
        return discoverCount;
    }

    public int getThemeCount() {
        return themeCount;
    }
}
