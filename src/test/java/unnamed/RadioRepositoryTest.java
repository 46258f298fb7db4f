/*
 * Exercises RadioRepository against its bundled asset files and against a ContentServer started
 * once per class on a free port. A repository built with no server URL reports offline and reads
 * local data. onlineRepository first stores the server's base URL in AppPrefs; getConfigureModel
 * then reports online and supplies the name and key passed to the static fetch methods. Other
 * tests cover failed requests, favorites kept across new repository instances, and cover-art
 * lookup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fensator.musicadelos708090gratis.model.RadioModel;
import com.fensator.musicadelos708090gratis.model.ThemeModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.AbstractModel;
import com.fensator.musicadelos708090gratis.ypylibs.model.ResultModel;
import com.google.gson.reflect.TypeToken;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stub.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class RadioRepositoryTest {
    private static final String KEY = "radio-demo-key";
    /**
     * A TypeToken is needed so readAssetList can parse the generic ResultModel of RadioModel.
     */
    private static final Type RADIOS = new TypeToken<ResultModel<RadioModel>>() {}.getType();
    private static ContentServer server;
    private static String base;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from whatever port was chosen.
        server = ContentServer.start(0);
        base = "http://localhost:" + server.port() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Asserts the result exists and succeeded before mapping, so a failed call fails here rather
     * than with a null items list.
     */
    private static List<String> names(ResultModel<RadioModel> result) {
        assertNotNull(result);
        assertTrue(result.isSuccess());
        return result.getItems().stream().map(RadioModel::getName).collect(Collectors.toList());
    }

    private static List<Long> ids(List<? extends AbstractModel> items) {
        return items.stream().map(AbstractModel::getId).collect(Collectors.toList());
    }

    private ArrayList<RadioModel> bundledRadios() {
        ResultModel<RadioModel> result = RadioRepository.readAssetList(context, "radios.json", RADIOS);
        assertNotNull(result);
        return result.getItems();
    }

    private RadioRepository onlineRepository() {
        AppPrefs.setServerUrl(context, base);
        return new RadioRepository(context);
    }

    @Test
    public void offlineDataComesFromTheBundledFiles() {
        RadioRepository repository = new RadioRepository(context);
        assertFalse(repository.getConfigureModel().isOnline());
        assertEquals("Retro Hits Radio", repository.getSingleRadio().getName());

        ArrayList<RadioModel> radios = bundledRadios();
        assertEquals(14, radios.size());
        long featured = radios.stream().filter(r -> r.getFeatured() == 1).count();
        assertTrue(featured > 0 && featured < radios.size());

        ResultModel<RadioModel> nineties = repository.getLocalRadiosOfCategory(context, 3);
        assertEquals(Arrays.asList("Nineties Mix", "Dance Floor 90", "Grunge Garage", "Euro Dance Radio",
                "Retro Mixtape"), names(nineties));
        assertEquals(Arrays.asList("Eighties Drive", "Pop Eighties Chart"),
                names(repository.searchLocalRadios(context, "EIGHTIES")));
        assertTrue(names(repository.searchLocalRadios(context, "no such radio")).isEmpty());
    }

    @Test
    public void onlineListsComeFromTheServerPageByPage() {
        RadioRepository repository = onlineRepository();
        assertTrue(repository.getConfigureModel().isOnline());
        String name = repository.getConfigureModel().getConfigName();
        String key = repository.getConfigureModel().getConfigKey();

        ResultModel<RadioModel> first = RadioRepository.fetchConfiguredRadios(name, key, 0, 5);
        ResultModel<RadioModel> last = RadioRepository.fetchConfiguredRadios(name, key, 5, 5);
        assertEquals(5, names(first).size());
        assertEquals(Arrays.asList("Walkman Waves", "Jukebox Junction", "Mixtape Avenue"), names(last));
        assertTrue(first.getItems().stream().allMatch(r -> r.getFeatured() == 1));
        List<String> bundled = bundledRadios().stream().map(RadioModel::getName).collect(Collectors.toList());
        assertTrue(names(first).stream().noneMatch(bundled::contains));

        // playlists resolve to their stream, plain streams stay as they are
        for (RadioModel radio : first.getItems()) {
            assertEquals(base + "stream/" + radio.getId(), radio.getStreamUrl(context));
        }

        // Category 11 returns these six ids in order. Searching city matches one radio, and there
        // are three genres and three themes, the first with the given gradient start.
        ResultModel<RadioModel> synth = RadioRepository.getRadiosOfCategory(name, key, 11, 0, 10);
        assertEquals(Arrays.asList(101L, 104L, 106L, 108L, 111L, 112L), ids(synth.getItems()));
        assertEquals(Arrays.asList("Synthesizer City"), names(RadioRepository.searchRadios(name, key, "city", 0, 10)));
        assertEquals(3, RadioRepository.getGenres(name, key).getItems().size());

        ResultModel<ThemeModel> themes = RadioRepository.fetchConfiguredThemes(name, key, 0, 10, -1);
        assertEquals(3, themes.getItems().size());
        assertEquals("#FFAD1457", themes.getItems().get(0).getGradStart());
    }

    @Test
    public void failuresKeepTheServerMessageOrGiveNull() throws Exception {
        ResultModel<RadioModel> denied = RadioRepository.fetchConfiguredRadios(base, "wrong-key", 0, 5);
        assertNotNull(denied);
        assertFalse(denied.isSuccess());
        assertEquals("Invalid API key", denied.getMessage());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(RadioRepository.searchRadios("http://localhost:" + closedPort + "/", KEY, "a", 0, 5));
    }

    @Test
    public void favoritesAreKeptAcrossRestarts() {
        RadioRepository repository = new RadioRepository(context);
        repository.loadCache(context, 5);
        ArrayList<RadioModel> favorites = repository.getCached(5);
        assertTrue(favorites.isEmpty());

        ArrayList<RadioModel> radios = bundledRadios();
        assertTrue(repository.toggleFavorite(radios.get(0), 5, true));
        assertFalse(repository.toggleFavorite(radios.get(0), 5, true));
        assertTrue(repository.toggleFavorite(radios.get(4), 5, true));
        assertSame(favorites, repository.getCached(5));
        assertEquals(Arrays.asList(1L, 5L), ids(favorites));

        RadioRepository restarted = new RadioRepository(context);
        restarted.loadCache(context, 5);
        ArrayList<RadioModel> stored = restarted.getCached(5);
        assertEquals(Arrays.asList(1L, 5L), ids(stored));
        assertTrue(stored.get(0).isFavorite());
        assertTrue(restarted.toggleFavorite(bundledRadios().get(0), 5, false));
        assertEquals(Arrays.asList(5L), ids(stored));

        RadioRepository again = new RadioRepository(context);
        ArrayList<RadioModel> fresh = bundledRadios();
        again.syncFavorites(fresh, 5);
        assertEquals(Arrays.asList(5L),
                ids(fresh.stream().filter(RadioModel::isFavorite).collect(Collectors.toList())));
    }

    @Test
    public void coverArtIsFoundForKnownSongsOnly() {
        // Called only for its effect of loading the online configuration, because the static
        // lookup's result must start with base. An unknown song gives null.
        onlineRepository().getConfigureModel();
        String art = RadioRepository.getCoverArtUrl("Neon Heart", "Lisa Moreau", "US");
        assertTrue(art, art.startsWith(base) && art.endsWith(".png"));
        assertNull(RadioRepository.getCoverArtUrl("Unknown Song", "Nobody", "US"));
    }
}
