/*
 * Robolectric tests of the multi-radio main screen's tabs and lists. Each test starts
 * XMultiRadioMainActivity and waits until the expected text is shown. They cover the four tabs and
 * the featured-only top chart, opening a genre and going back, the detail title across recreation,
 * and search reusing one detail fragment. They also cover favorites surviving a fresh repository,
 * theme choice, paging against a local server on port 8765, and the error texts when the server
 * stops or the network drops.
 */
package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.fensator.musicadelos708090gratis.fragment.FragmentDetailList;
import com.fensator.musicadelos708090gratis.ypylibs.view.YPYRecyclerView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Host;
import unnamed.AppPrefs;
import unnamed.R;
import unnamed.RadioRepository;

public class MultiRadioScreenTest extends ScreenTestBase {

    /**
     * Starts the activity through the base class's launch helper.
     */
    private XMultiRadioMainActivity start() {
        return launch(XMultiRadioMainActivity.class);
    }

    /**
     * Reads the toolbar title from controller.get(), so it follows the current activity after a
     * recreation.
     */
    private String title() {
        return ((TextView) controller.get().findViewById(R.id.tv_toolbar_title)).getText().toString();
    }

    /**
     * In the tests below, index 1 opens the genres, 2 the favorites and 3 the themes. The 500 ms
     * settle lets the page load.
     */
    private void selectTab(int position) {
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(position).select();
        Host.settle(500);
    }

    @Test
    public void launcherOpensTabsWithFeaturedTopChart() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built from the launcher intent, so the activity starts as it would from the home screen.
        controller = Robolectric.buildActivity(XMultiRadioMainActivity.class, launch).setup();
        Host.settle(1500);
        for (String tab : new String[]{"Top Chart", "Discover", "Favorite", "Themes"}) {
            assertTrue(tab, shows(tab));
        }
        waitUntil("top chart", () -> shows("Seventies Gold"));
        assertTrue(shows("Funk Station"));
        // Only featured radios are in the top chart.
        assertFalse(shows("Disco Fever"));
    }

    @Test
    public void genreOpensItsRadiosTitledThenBackReturnsToTabs() {
        start();
        selectTab(1);
        waitUntil("genres", () -> shows("Nineties"));
        tap("Nineties");
        waitUntil("radios of the genre", () -> shows("Grunge Garage"));
        assertEquals("Nineties", title());
        // The detail list holds only the genre's radios, so a top-chart radio from another genre
        // is absent.
        assertFalse(shows("Funk Station"));
        // The detail screen lives in list_container, which is shown while open and hidden again
        // after back.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.list_container).getVisibility());

        controller.get().onBackPressed();
        assertEquals(View.GONE, controller.get().findViewById(R.id.list_container).getVisibility());
        assertTrue(shows("Discover"));
        // Back also restores the tab screen's title.
        assertEquals("Home", title());
    }

    @Test
    public void detailTitleSurvivesRecreation() {
        start();
        selectTab(1);
        waitUntil("genres", () -> shows("Rock"));
        tap("Rock");
        // Recreates right after the tap, without settling, so the title must be restored from
        // saved state.
        controller.recreate();
        Host.settle(1000);
        assertEquals("Rock", title());
    }

    @Test
    public void searchShowsResultsAndANewQueryReusesTheScreen() {
        XMultiRadioMainActivity activity = start();
        SearchView search = activity.searchView;
        search.setIconified(false);
        search.setQuery("gold", true);
        waitUntil("results", () -> shows("Seventies Gold"));
        assertEquals("Search", title());
        // Kept so the second query can be checked to reuse this same fragment.
        Object screen = activity.fragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");

        search.setQuery("dance", true);
        waitUntil("new results", () -> shows("Euro Dance Radio"));
        assertFalse(shows("Seventies Gold"));
        // A new query updates the existing search fragment instead of adding another.
        assertSame(screen, activity.fragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH"));

        // An empty query changes nothing.
        ((FragmentDetailList) screen).setSearchQuery("");
        // After the empty query, the previous results must still be shown.
        Host.settle(500);
        assertTrue(shows("Euro Dance Radio"));
    }

    /**
     * Walks up from the text view until an ancestor contains a favorite button, which is the row
     * holding that name.
     */
    private void tapHeartOf(String name) {
        View view = findText(controller.get().getWindow().getDecorView(), name);
        while (view.findViewById(R.id.btn_favorite) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.btn_favorite).performClick();
        Host.settle(500);
    }

    @Test
    public void heartFillsTheFavoritesTabAndStaysAfterARestart() throws Exception {
        start();
        waitUntil("top chart", () -> shows("Eighties Drive"));
        // "No data" is the empty favorites text, visible before any heart is tapped.
        assertTrue(shows("No data"));
        tapHeartOf("Eighties Drive");
        selectTab(2);
        waitUntil("favorite shown", () -> !shows("No data"));

        // Destroys the activity and clears the RadioRepository singleton, so the next start builds
        // a new repository. The favorite must then come from stored data.
        controller.pause().stop().destroy();
        java.lang.reflect.Field field = RadioRepository.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        start();
        waitUntil("favorite after restart", () -> shows("Eighties Drive") && !shows("No data"));

        // Removing the last favorite shows the empty text.
        tapHeartOf("Eighties Drive");
        // Removing the only favorite brings the empty text back.
        assertTrue(shows("No data"));
    }

    @Test
    public void tabsLoadAndFavoritesFillAfterRecreation() {
        start();
        waitUntil("top chart", () -> shows("Eighties Drive"));
        // Giving the new window focus lets the recreated activity finish its startup before the
        // tabs are checked.
        controller.recreate().windowFocusChanged(true);
        waitUntil("top chart after recreation", () -> shows("Eighties Drive"));
        tapHeartOf("Eighties Drive");
        selectTab(2);
        waitUntil("favorite shown", () -> !shows("No data"));
    }

    @Test
    public void themeIsStoredAndAppliedToThePlayerButton() {
        XMultiRadioMainActivity activity = start();
        selectTab(3);
        waitUntil("themes", () -> shows("Sunset"));
        tap("Sunset");
        // Tapping a theme stores its gradient start and repaints btn_expand with a
        // GradientDrawable.
        assertNotNull(AppPrefs.getGradientStart(activity));
        assertTrue(activity.findViewById(R.id.btn_expand).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void onlineListsComeFromTheServerAndPagingStopsOnAShortPage() {
        // With a server URL set, lists come from the local server, so the server's radio shows and
        // the bundled one does not.
        AppPrefs.setServerUrl(context, "http://localhost:8765/");
        XMultiRadioMainActivity activity = start();
        waitUntil("server top chart", () -> shows("Neon Boulevard"));
        assertFalse(shows("Seventies Gold"));

        SearchView search = activity.searchView;
        search.setIconified(false);
        search.setQuery("e", true);
        FragmentDetailList screen = (FragmentDetailList) activity.fragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");
        YPYRecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        // The first page holds 10 items. Scrolling to the end loads a page of 1, giving 11. Since
        // 1 is fewer than 10, paging stops.
        waitUntil("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 20000);
        waitUntil("second page", () -> list.getAdapter().getItemCount() == 11);
        // The short page ends the paging: scrolling to the end again asks for nothing.
        list.scrollBy(0, -100);
        list.scrollBy(0, 20000);
        Host.settle(500);
        assertEquals(View.GONE, screen.getView().findViewById(R.id.layout_load_more).getVisibility());
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadsShowTheServerErrorOrTheLostInternetText() throws Exception {
        AppPrefs.setServerUrl(context, "http://localhost:8765/");
        XMultiRadioMainActivity activity = start();
        // With the server stopped, a query fails and shows the server error text.
        server.stop();
        SearchView search = activity.searchView;
        search.setIconified(false);
        search.setQuery("neon", true);
        waitUntil("server error", () -> shows(activity.getString(R.string.info_server_error)));

        // With the network off, the next query shows the lost internet text instead.
        setNetwork(false);
        ((FragmentDetailList) activity.fragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH")).setSearchQuery("box");
        waitUntil("lost internet", () -> shows(activity.getString(R.string.info_lose_internet)));
        // Puts a running server on port 8765 back into the base class's server field.
        server = stub.server.ContentServer.start(8765);
    }
}
