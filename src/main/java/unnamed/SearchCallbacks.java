package unnamed;

/**
 * Events of the search box in the action bar.
 */
public interface SearchCallbacks {
    void onSearchOpened();

    void onQueryChanged(String query);

    void onSearchClosed();

    void onSearchSubmitted(String query);
}
