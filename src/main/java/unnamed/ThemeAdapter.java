/*
 * Fills each theme row created by the ItemAdapter base. bind writes the name, paints a
 * left-to-right gradient from the theme's two color strings, and shows the check mark only on the
 * theme whose id equals the stored theme id.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.fensator.musicadelos708090gratis.model.ThemeModel;

import java.util.ArrayList;

/**
 * Themes drawn as their gradient; the chosen theme is checked.
 */
public class ThemeAdapter extends ItemAdapter<ThemeModel> {

    public ThemeAdapter(Context context, ArrayList<ThemeModel> list, String configName, int itemWidth, int layoutType) {
        super(context, list, configName, itemWidth, layoutType);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_theme;
    }

    @Override
    protected void bind(View itemView, ThemeModel theme) {
        ((TextView) itemView.findViewById(R.id.tv_name)).setText(theme.getName());
        // A color string that cannot be parsed falls back to this. For example, a bad end color
        // gives a gradient from the start color to the primary color.
        int fallback = context.getResources().getColor(R.color.colorPrimary);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{parseColor(theme.getGradStart(), fallback), parseColor(theme.getGradEnd(), fallback)});
        itemView.findViewById(R.id.img_theme).setBackground(gradient);
        // Read from AppPrefs on every bind, so rows bound again after a change show the new
        // choice.
        boolean selected = theme.getId() == AppPrefs.getThemeId(context);
        itemView.findViewById(R.id.img_check).setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Catches any exception thrown by parsing, so bad input never reaches the drawable.
     */
    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }
}
