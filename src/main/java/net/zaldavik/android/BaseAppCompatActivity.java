/*
 * A base activity that applies a user-chosen theme before anything is drawn. onCreate reads the
 * "key_app_theme" preference, maps it to a style and three color resource ids held in static
 * fields, and calls setTheme before super.onCreate. getHexColor maps the same 301–324 ids to
 * six-digit hex strings. Because the fields are static, each subclass's onCreate overwrites them
 * for the whole process.
 */
package net.zaldavik.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Returns the hex string without a leading '#'. For example, 306 gives "D32F2F". Any id
     * outside 301–324, including negative values, gets the initial "4C84B6".
     */
    public static String getHexColor(int id) {

        String hex = "4C84B6";

        switch (id) {
            case 301:
                hex = "00838f";
                break;
            case 302:
                hex = "673AB7";
                break;
            case 303:
                hex = "24C47b";
                break;
            case 304:
                hex = "0E9E59";
                break;
            case 305:
                hex = "3F51B5";
                break;
            case 306:
                hex = "D32F2F";
                break;
            case 307:
                hex = "E91E63";
                break;
            case 308:
                hex = "009688";
                break;
            case 309:
                hex = "9C27B0";
                break;
            case 310:
                hex = "616161";
                break;
            case 311:
                hex = "7E57C2";
                break;
            case 312:
                hex = "F06292";
                break;
            case 313:
                hex = "0288D1";
                break;
            case 314:
                hex = "1565C0";
                break;
            case 315:
                hex = "F44336";
                break;
            case 316:
                hex = "558B2F";
                break;
            case 317:
                hex = "FF8F00";
                break;
            case 318:
                hex = "D84315";
                break;
            case 319:
                hex = "5D4037";
                break;
            case 320:
                hex = "9E9D24";
                break;
            case 321:
                hex = "546E7A";
                break;
            case 322:
                hex = "2E7D32";
                break;
            case 323:
                hex = "EF6C00";
                break;
            case 324:
                hex = "000000";
                break;
        }

        return hex;
    }

    /**
     * These fields are static, so the values set by the latest subclass onCreate are visible
     * process-wide until the next one runs. They start at the default theme's style and colors.
     */
    public static int themeResId = R.style.FamilyTheme;
    public static int colorPrimary = R.color.colorPrimary;
    public static int colorPrimaryDark = R.color.colorPrimaryDark;
    public static int colorAccent = R.color.colorAccent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // The preference defaults to 301. Both 301 and any value the switch does not list fall to
        // the default branch, which restores FamilyTheme and its three colors.
        int currentTheme = CommonSettingsActivity.getIntPref(BaseAppCompatActivity.this, 301, "key_app_theme");
        // Each case sets all four fields together, so the style and the three colors always come
        // from the same branch.
        switch (currentTheme){
            case 302:
                themeResId = R.style.CyanTheme;
                colorPrimary = R.color.cyan;
                colorPrimaryDark = R.color.cyan_dark;
                colorAccent = R.color.cyan_accent;
                break;
            case 303:
                themeResId = R.style.GreenTheme;
                colorPrimary = R.color.green;
                colorPrimaryDark = R.color.green_dark;
                colorAccent = R.color.green_accent;
                break;
            case 304:
                themeResId = R.style.DeepOrangeTheme;
                colorPrimary = R.color.deep_orange;
                colorPrimaryDark = R.color.deep_orange_dark;
                colorAccent = R.color.deep_orange_accent;
                break;
            case 305:
                themeResId = R.style.IndigoTheme;
                colorPrimary = R.color.indigo;
                colorPrimaryDark = R.color.indigo_dark;
                colorAccent = R.color.indigo_accent;
                break;
            case 306:
                themeResId = R.style.RedTheme;
                colorPrimary = R.color.red;
                colorPrimaryDark = R.color.red_dark;
                colorAccent = R.color.red_accent;
                break;
            case 307:
                themeResId = R.style.PinkTheme;
                colorPrimary = R.color.pink;
                colorPrimaryDark = R.color.pink_dark;
                colorAccent = R.color.pink_accent;
                break;
            case 308:
                themeResId = R.style.TealTheme;
                colorPrimary = R.color.teal;
                colorPrimaryDark = R.color.teal_dark;
                colorAccent = R.color.teal_accent;
                break;
            case 309:
                themeResId = R.style.MagnetoTheme;
                colorPrimary = R.color.magneto;
                colorPrimaryDark = R.color.magneto_dark;
                colorAccent = R.color.magneto_accent;
                break;
            case 310:
                themeResId = R.style.GrayTheme;
                colorPrimary = R.color.gray;
                colorPrimaryDark = R.color.gray_dark;
                colorAccent = R.color.gray_accent;
                break;
            case 311:
                themeResId = R.style.DeepPurpleTheme;
                colorPrimary = R.color.deep_purple;
                colorPrimaryDark = 2131099743;
                colorAccent = R.color.deep_purple_accent;
                break;
            case 312:
                themeResId = R.style.PinkAt200Theme;
                colorPrimary = R.color.pink_A200;
                colorPrimaryDark = 2131099754;
                colorAccent = 2131099727;
                break;
            case 313:
                themeResId = R.style.LightBlue;
                colorPrimary = R.color.lightBlue;
                colorPrimaryDark = R.color.lightBlue_dark;
                colorAccent = R.color.lightBlue_accent;
                break;
            case 314:
                themeResId = R.style.AmberDark;
                colorPrimary = R.color.amber;
                colorPrimaryDark = R.color.amber_dark;
                colorAccent = R.color.amber_accent;
                break;
            case 315:
                themeResId = R.style.BlueMain;
                colorPrimary = R.color.blue_main;
                colorPrimaryDark = R.color.blue_main_dark;
                colorAccent = R.color.blue_main_accent;
                break;
            case 316:
                themeResId = R.style.BlueSoft;
                colorPrimary = 2131099759;
                colorPrimaryDark = R.color.dark;
                colorAccent = 2131099712;
                break;
            case 317:
                themeResId = R.style.Brown;
                colorPrimary = R.color.brown;
                colorPrimaryDark = R.color.brown_dark;
                colorAccent = R.color.brown_accent;
                break;
            case 318:
                themeResId = R.style.DeepOrangeDark;
                colorPrimary = R.color.deep_orange_dark_main;
                colorPrimaryDark = 2131099752;
                colorAccent = R.color.deep_orange_dark_accent;
                break;
            case 319:
                themeResId = R.style.GreenAccent;
                colorPrimary = R.color.green_main;
                colorPrimaryDark = 2131099741;
                colorAccent = 2131099713;
                break;
            case 320:
                themeResId = R.style.GreyAccent;
                colorPrimary = R.color.grey_main;
                colorPrimaryDark = R.color.grey_dark;
                colorAccent = 2131099717;
                break;
            case 321:
                themeResId = R.style.Lime;
                colorPrimary = R.color.lime;
                colorPrimaryDark = R.color.lime_dark;
                colorAccent = R.color.lime_accent;
                break;
            case 322:
                themeResId = R.style.OrangeAccent;
                colorPrimary = R.color.orange;
                colorPrimaryDark = 2131099739;
                colorAccent = 2131099711;
                break;
            case 323:
                themeResId = R.style.Purple;
                colorPrimary = R.color.purple;
                colorPrimaryDark = R.color.purple_dark;
                colorAccent = R.color.purple_accent;
                break;
            case 324:
                themeResId = R.style.PurpleAccent;
                colorPrimary = R.color.purple_main;
                colorPrimaryDark = R.color.purple_main;
                colorAccent = 2131099718;
                break;
            // This branch also resets the fields after an earlier activity chose a different
            // theme, because the statics would otherwise keep that theme.
            default:
                themeResId = R.style.FamilyTheme;
                colorPrimary = R.color.colorPrimary;
                colorPrimaryDark = R.color.colorPrimaryDark;
                colorAccent = R.color.colorAccent;
        }

        // The theme has to be applied before super.onCreate, where AppCompat builds its window
        // decor. Setting it afterwards would leave the window styled with the manifest theme.
        super.setTheme(themeResId);
        super.onCreate(savedInstanceState);
    }
}
