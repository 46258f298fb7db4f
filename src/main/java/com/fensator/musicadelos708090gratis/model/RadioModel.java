/*
 * A station record mapped by Gson from JSON keys, plus two transient song fields that are filled
 * in at runtime through their setters. Callers turn artwork into a full address with getImageUrl
 * and a configured prefix. They get the playable address from getStreamUrl, which downloads
 * playlist links on the calling thread and so must run off the main thread. getSongInfo joins
 * whatever song fields have been set into one display line.
 */
package com.fensator.musicadelos708090gratis.model;

import android.content.Context;
import android.text.TextUtils;

import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A radio station. Its url is a stream or an .m3u/.pls playlist; the song fields hold what the
 * stream is playing now and are not stored.
 */
public class RadioModel extends AbstractModel {
    /**
     * Connect and read timeouts for the playlist download, in milliseconds, so ten seconds each.
     */
    private static final int TIMEOUT = 10000;

    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    @SerializedName("url")
    private String url;
    @SerializedName("featured")
    private int featured;
    @SerializedName("bitrate")
    private String bitRate;
    @SerializedName("tag_line")
    private String tagLine;
    @SerializedName("playlist")
    private String playlist;
    @SerializedName("facebook")
    private String facebook;
    @SerializedName("twitter")
    private String twitter;
    @SerializedName("website")
    private String website;
    @SerializedName("instagram")
    private String instagram;
    @SerializedName("genre_ids")
    private long[] genreIds;

    /**
     * Gson skips transient fields, so these are never read from or written to JSON and stay null
     * until the setters run.
     */
    private transient String songTitle;
    private transient String songArtist;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An absolute image URL is returned as is, a relative one is prefixed with imageKey.
     */
    public String getImageUrl(String imageKey) {
        // A null or empty image gives null, so callers must handle a station with no picture.
        if (TextUtils.isEmpty(image)) {
            return null;
        }
        // Example: image "a.png" with prefix "P/" gives "P/a.png". With an empty prefix the
        // relative path comes back unchanged, and an absolute http or https path is never
        // prefixed.
        if (image.startsWith("http://") || image.startsWith("https://") || TextUtils.isEmpty(imageKey)) {
            return image;
        }
        return imageKey + image;
    }

    public int getFeatured() {
        return featured;
    }

    public String getBitRate() {
        return bitRate;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getWebsite() {
        return website;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getPlaylist() {
        return playlist;
    }

    /**
     * The station's tag line.
     */
    public String getArtist() {
        return tagLine;
    }

    public long[] getGenreIds() {
        return genreIds;
    }

    public String getOriginalUrl() {
        return url;
    }

    /**
     * Blocking. For an .m3u or .pls playlist, downloads it and returns its first entry; otherwise,
     * or when the playlist can't be read, returns the original URL.
     */
    public String getStreamUrl(Context context) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Matching works on a lowercased copy with the query string cut off, so "X.M3U?t=1" still
        // counts as a playlist. The unchanged url is still what gets fetched.
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            return url;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // A .pls file yields its first line of the form FileN=address, matched without
                    // regard to case. The check equals > 4 needs at least one character between
                    // "File" and '=', so "File1=" matches and a bare "File=" is skipped.
                    if (pls && equals > 4 && line.regionMatches(true, 0, "File", 0, 4)) {
                        return line.substring(equals + 1).trim();
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        return line;
                    }
                }
            }
        } catch (IOException e) {
            // An unreachable server, a malformed url or a failed read all end up returning the
            // original url below.
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the early returns from inside the read loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Also reached when the playlist downloads but has no matching line.
        return url;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongArtist() {
        return songArtist;
    }

    public void setSongArtist(String songArtist) {
        this.songArtist = songArtist;
    }

    /**
     * "artist - title", or whichever of the two is known.
     */
    public String getSongInfo() {
        // Example: artist "A" and title "T" give "A - T". Only a title gives "T". With neither
        // set, songTitle is returned, which may be null or empty.
        if (TextUtils.isEmpty(songArtist)) {
            return songTitle;
        }
        if (TextUtils.isEmpty(songTitle)) {
            return songArtist;
        }
        return songArtist + " - " + songTitle;
    }
}
