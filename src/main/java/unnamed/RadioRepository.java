/*
 * Loads the app's data from three places: JSON assets read through Gson, blocking HTTP GETs to the
 * content server, and an in-memory cache of lists keyed by type. The configuration is read once
 * and sets the online URL and the server base used for cover art. Favorites (type 5) keep a single
 * list object that is refilled in place and written to SharedPreferences after each change. The
 * single-radio list (type 9) is filled from the configuration. Server calls return null on any
 * failure and must not run on the main thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fensator.musicadelos708090gratis.model.ConfigureModel;
import com.fensator.musicadelos708090gratis.model.GenreModel;
import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.model.ThemeModel;
import com.fensator.musicadelos708090gratis.model.UIConfigModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The app's data: the bundled configuration and lists, the content server's lists, and the lists
 * kept in memory by type. Favorites (type 5) are also stored on the device.
 */
public class RadioRepository {
    /**
     * List type whose cache is stored on the device and restored by loadCache.
     */
    public static final int TYPE_FAVORITE = 5;
    /**
     * List type filled from the configuration's radios rather than from storage.
     */
    public static final int TYPE_SINGLE_RADIO = 9;
    private static final String FAVORITES_FILE = "radio_favorites";
    /**
     * Connect and read timeouts in milliseconds, so one request can block for up to about 30
     * seconds.
     */
    private static final int TIMEOUT = 15000;
    private static final Gson GSON = new Gson();

    private static RadioRepository instance;
    /**
     * Content server of the last loaded configuration, used for the cover-art search.
     */
    private static volatile String serverBase = "http://localhost:8765/";

    private final Context context;
    /**
     * Holds one list per type; the element type depends on which type is asked for.
     */
    private final HashMap<Integer, ArrayList<?>> cache = new HashMap<>();
    private ConfigureModel configure;
    private UIConfigModel uiConfig;

    RadioRepository(Context context) {
        // Keeping the application context avoids holding on to an Activity through the singleton.
        this.context = context.getApplicationContext();
    }

    public static synchronized RadioRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RadioRepository(context);
        }
        return instance;
    }

    /**
     * Read once from config.json; a server URL in AppPrefs makes it online against that server.
     */
    public synchronized ConfigureModel getConfigureModel() {
        if (configure == null) {
            // A missing or invalid asset leaves this null, so the next call tries to read it
            // again.
            configure = readAsset(context, "config.json", ConfigureModel.class);
            String serverUrl = AppPrefs.getServerUrl(context);
            // A server URL saved in the app preferences replaces the online URL from the file.
            if (configure != null && !TextUtils.isEmpty(serverUrl)) {
                configure.setOnlineUrl(serverUrl);
            }
            if (configure != null && !TextUtils.isEmpty(configure.getConfigName())) {
                // The configuration name becomes the base for cover-art requests, but only when it
                // is not empty.
                serverBase = configure.getConfigName();
            }
        }
        return configure;
    }

    public synchronized UIConfigModel getUiConfig() {
        if (uiConfig == null) {
            uiConfig = readAsset(context, "ui_config.json", UIConfigModel.class);
        }
        return uiConfig;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> ArrayList<T> getCached(int type) {
        // The cast is not checked; the caller must ask for the element type stored under this
        // type.
        return (ArrayList<T>) cache.get(type);
    }

    /**
     * Favorites keep their list object (screens show it), so it is refilled in place; other types
     * take the new list.
     */
    @SuppressWarnings("unchecked")
    public synchronized void putCache(int type, ArrayList<?> list) {
        ArrayList<Object> current = (ArrayList<Object>) cache.get(type);
        if (type == TYPE_FAVORITE && current != null) {
            // When the same object is passed in, nothing is done, because clearing it first would
            // empty the list before it was copied.
            if (current != list) {
                current.clear();
                if (list != null) {
                    current.addAll(list);
                }
            }
        } else {
            // For other types a null list is stored as an empty list, so getCached returns
            // non-null after any put.
            cache.put(type, list != null ? list : new ArrayList<>());
        }
        if (type == TYPE_FAVORITE) {
            // The favorites are saved after every put, even when their contents did not change.
            saveFavorites();
        }
    }

    /**
     * Loads the stored copy of a type into memory: the favorites saved on the device (5) or the
     * configuration's station list (9). Other types are kept in memory only.
     */
    public synchronized void loadCache(Context ctx, int type) {
        if (type == TYPE_FAVORITE) {
            String json = ctx.getSharedPreferences(FAVORITES_FILE, Context.MODE_PRIVATE)
                    .getString("favorites", null);
            ArrayList<RadioModel> list = json != null
                    ? GSON.fromJson(json, new TypeToken<ArrayList<RadioModel>>() {}.getType()) : null;
            // With no saved JSON, or JSON that parses to null, the result is an empty favorites
            // list.
            if (list == null) {
                list = new ArrayList<>();
            }
            for (RadioModel radio : list) {
                // Everything stored is a favorite by definition, and the flag is set again in case
                // the saved value lacks it.
                radio.setFavorite(true);
            }
            ArrayList<RadioModel> current = getCached(TYPE_FAVORITE);
            // An existing list is refilled rather than replaced, so screens holding it see the
            // reloaded favorites.
            if (current != null) {
                current.clear();
                current.addAll(list);
            } else {
                cache.put(TYPE_FAVORITE, list);
            }
        } else if (type == TYPE_SINGLE_RADIO) {
            ConfigureModel config = getConfigureModel();
            // Without a configuration nothing is cached, and getSingleRadio then returns null.
            if (config != null && config.getRadios() != null) {
                // A copy is stored so that changes to the cached list do not change the
                // configuration's list.
                cache.put(TYPE_SINGLE_RADIO, new ArrayList<>(config.getRadios()));
            }
        }
    }

    public synchronized void notifyCacheChanged(int type) {
        if (type == TYPE_FAVORITE) {
            saveFavorites();
        }
    }

    private void saveFavorites() {
        ArrayList<?> list = cache.get(TYPE_FAVORITE);
        context.getSharedPreferences(FAVORITES_FILE, Context.MODE_PRIVATE).edit()
                .putString("favorites", GSON.toJson(list != null ? list : new ArrayList<>()))
                .apply();
    }

    /**
     * Always returns a list that is registered in the cache, so adding to or removing from it
     * changes the cached data. It only runs from synchronized callers.
     */
    private ArrayList<RadioModel> listOf(int type) {
        ArrayList<RadioModel> list = getCached(type);
        if (list == null) {
            loadCache(context, type);
            list = getCached(type);
        }
        if (list == null) {
            list = new ArrayList<>();
            // For types with no stored copy, an empty list is created and kept so that later
            // changes are not lost.
            cache.put(type, list);
        }
        return list;
    }

    /**
     * Adds the radio to, or removes it from, list type (5 is stored), and sets its flag.
     * Returns true when the list changed.
     */
    public synchronized boolean toggleFavorite(RadioModel radio, int type, boolean favorite) {
        if (radio == null) {
            return false;
        }
        ArrayList<RadioModel> list = listOf(type);
        // Membership uses RadioModel's equals, whereas syncFavorites matches by id.
        int index = list.indexOf(radio);
        boolean changed = false;
        if (favorite && index < 0) {
            list.add(radio);
            changed = true;
        } else if (!favorite && index >= 0) {
            list.remove(index);
            changed = true;
        }
        // The flag is set even when the list already matched, so the model agrees with the
        // requested state.
        radio.setFavorite(favorite);
        if (changed) {
            // Saving happens only on a real change, and only for type 5.
            notifyCacheChanged(type);
        }
        return changed;
    }

    /**
     * Marks the items whose ids are in list type as favorite, the others not.
     */
    public synchronized void syncFavorites(ArrayList<RadioModel> list, int type) {
        if (list == null) {
            return;
        }
        HashSet<Long> ids = new HashSet<>();
        for (RadioModel radio : listOf(type)) {
            // The ids are collected first, so each item is checked in constant time instead of
            // searching the list.
            ids.add(radio.getId());
        }
        for (RadioModel radio : list) {
            radio.setFavorite(ids.contains(radio.getId()));
        }
    }

    /**
     * Updates the favorite flag of the first item with this id and returns its index, or -1 when
     * the list is null or has no match.
     */
    public int findPosition(ArrayList<? extends AbstractModel> list, long id, boolean favorite) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == id) {
                    list.get(i).setFavorite(favorite);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Two lists are the same when they are the same object, including both null, or have equal ids
     * in the same order; for example ids [1,2] and [2,1] are different.
     */
    public boolean isSameList(ArrayList<RadioModel> a, ArrayList<RadioModel> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).getId() != b.get(i).getId()) {
                return false;
            }
        }
        return true;
    }

    public ResultModel<RadioModel> getLocalRadiosOfCategory(Context ctx, long genreId) {
        return filterLocal(ctx, radio -> {
            // A radio with null genre ids is treated as having none, so it is left out.
            for (long id : radio.getGenreIds() != null ? radio.getGenreIds() : new long[0]) {
                if (id == genreId) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Bundled radios whose name contains the query, ignoring case.
     */
    public ResultModel<RadioModel> searchLocalRadios(Context ctx, String query) {
        // A blank or null query matches nothing, because the predicate rejects an empty needle.
        String needle = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        return filterLocal(ctx, radio -> !needle.isEmpty() && radio.getName() != null
                && radio.getName().toLowerCase(Locale.ROOT).contains(needle));
    }

    private ResultModel<RadioModel> filterLocal(Context ctx, Predicate<RadioModel> keep) {
        // radios.json is read again on every call; nothing is cached.
        ResultModel<RadioModel> all = readAssetList(ctx, "radios.json", radioListType());
        if (all == null || !all.isSuccess() || all.getItems() == null) {
            // A failed read is passed on unchanged, either null or the unsuccessful result.
            return all;
        }
        ArrayList<RadioModel> found = new ArrayList<>();
        for (RadioModel radio : all.getItems()) {
            if (keep.test(radio)) {
                found.add(radio);
            }
        }
        return ResultModel.success(found);
    }

    /**
     * First station of the configuration's single-radio list.
     */
    public synchronized RadioModel getSingleRadio() {
        // Reads from the cache and loads it from the configuration the first time.
        ArrayList<RadioModel> list = getCached(TYPE_SINGLE_RADIO);
        if (list == null) {
            loadCache(context, TYPE_SINGLE_RADIO);
            list = getCached(TYPE_SINGLE_RADIO);
        }
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    // Content server calls: blocking, null when the request fails.

    public static ResultModel<RadioModel> fetchConfiguredRadios(String name, String key, int offset, int count) {
        // This and the following calls go through fetch, which appends the key and returns null
        // when the name is empty or the request fails.
        return fetch(name, "api/featured?offset=" + offset + "&count=" + count, key, radioListType());
    }

    public static ResultModel<GenreModel> getGenres(String name, String key) {
        return fetch(name, "api/genres", key,
                TypeToken.getParameterized(ResultModel.class, GenreModel.class).getType());
    }

    public static ResultModel<RadioModel> getRadiosOfCategory(String name, String key, long genreId, int offset, int count) {
        return fetch(name, "api/genre?id=" + genreId + "&offset=" + offset + "&count=" + count, key,
                radioListType());
    }

    public static ResultModel<RadioModel> searchRadios(String name, String key, String query, int offset, int count) {
        return fetch(name, "api/search?q=" + encode(query) + "&offset=" + offset + "&count=" + count, key,
                radioListType());
    }

    public static ResultModel<ThemeModel> fetchConfiguredThemes(String name, String key, int offset, int count, int ignored) {
        return fetch(name, "api/themes?offset=" + offset + "&count=" + count, key,
                TypeToken.getParameterized(ResultModel.class, ThemeModel.class).getType());
    }

    /**
     * Artwork URL of a song from the server's cover-art search, or null when none is found.
     */
    public static String getCoverArtUrl(String title, String artist, String country) {
        // Artist comes before title, for example artist "A" and title "B" give the term "A B";
        // when both are missing the term is empty and no request is made.
        String term = ((artist != null ? artist : "") + " " + (title != null ? title : "")).trim();
        if (term.isEmpty()) {
            return null;
        }
        String route = "cover/search?term=" + encode(term)
                + (TextUtils.isEmpty(country) ? "" : "&country=" + encode(country));
        // The request goes to the static server base, not to a name passed in, so it depends on
        // the last configuration read.
        JsonObject answer = get(join(serverBase, route), JsonObject.class);
        JsonArray results = answer != null && answer.has("results") ? answer.getAsJsonArray("results") : null;
        if (results == null || results.size() == 0) {
            return null;
        }
        JsonObject first = results.get(0).getAsJsonObject();
        // Only the first result is used, and a first result without artwork_url gives null.
        return first.has("artwork_url") ? first.get("artwork_url").getAsString() : null;
    }

    public static <T> ResultModel<T> readAssetList(Context ctx, String file, Type type) {
        return readAsset(ctx, file, type);
    }

    private static <T> T readAsset(Context ctx, String file, Type type) {
        // Any failure, such as a missing file or malformed JSON, is caught and turns into null.
        try (Reader reader = new InputStreamReader(ctx.getAssets().open(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Type radioListType() {
        return TypeToken.getParameterized(ResultModel.class, RadioModel.class).getType();
    }

    private static <T> ResultModel<T> fetch(String base, String route, String key, Type type) {
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        // The key goes after "?" or "&" as needed: "api/genres" gets "?key=…", and
        // "api/featured?offset=0&count=20" gets "&key=…".
        return get(join(base, route) + (route.indexOf('?') < 0 ? "?" : "&") + "key=" + encode(key), type);
    }

    /**
     * GET a JSON answer; an error status still yields its body (the server's error message).
     */
    private static <T> T get(String url, Type type) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // For status 400 or above the error stream is parsed instead, so the caller may get
            // the server's error body as the result.
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // A response with no body stream yields null.
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, type);
            }
        } catch (Exception e) {
            Logger.debug("RadioRepository", "request failed: " + url + " " + e);
            return null;
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String join(String base, String route) {
        return base.endsWith("/") ? base + route : base + "/" + route;
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as an empty string; the exception the UTF-8 encoder declares
            // is a subclass of IOException.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
