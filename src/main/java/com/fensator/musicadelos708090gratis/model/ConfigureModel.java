package com.fensator.musicadelos708090gratis.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The app's configuration from config.json: where the content server is, its key, the image URL
 * prefixes and the station list of the single-radio screen.
 */
public class ConfigureModel {
    @SerializedName("online")
    private boolean online;
    @SerializedName("url")
    private String configName;
    @SerializedName("key")
    private String configKey;
    @SerializedName("image_key")
    private String imageKey;
    @SerializedName("alt_image_key")
    private String altImageKey;
    @SerializedName("allow_more")
    private boolean allowMore;
    @SerializedName("radios")
    private ArrayList<RadioModel> radios;

    /**
     * Base URL of the content server.
     */
    public String getConfigName() {
        return configName;
    }

    public String getConfigKey() {
        return configKey;
    }

    public boolean isOnline() {
        return online;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getAltImageKey() {
        return altImageKey;
    }

    public boolean isAllowMore() {
        return allowMore;
    }

    public ArrayList<RadioModel> getRadios() {
        return radios;
    }

    /**
     * Points the configuration at a content server, which makes it online.
     */
    public void setOnlineUrl(String url) {
        configName = url;
        online = true;
    }
}
