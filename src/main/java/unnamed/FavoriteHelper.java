package unnamed;

import android.content.Context;

import com.fensator.musicadelos708090gratis.model.ThemeModel;

/**
 * Applies a chosen theme.
 */
public class FavoriteHelper {

    /**
     * Stores the theme's id and gradient colours; configName is the content server the theme
     * came from, which does not change what is stored.
     */
    public static void updateFavorite(Context context, ThemeModel theme, String configName) {
        if (theme == null) {
            return;
        }
        AppPrefs.setThemeId(context, theme.getId());
        AppPrefs.setGradient(context, theme.getGradStart(), theme.getGradEnd());
    }
}
