/*
 * Keeps one process-wide theme index and turns it into resource ids for colors, overlay styles,
 * button drawables and the status bar color. The index is set directly through setThemeId, or
 * derived from a sender name through SenderColor.GetColorsIndex. setDefaultThemeId reads that name
 * from SettingsUtil, and updateTheme takes it as an argument. Every getter reads the shared static
 * index at call time, so the index must be set before resources are requested. Until then the
 * index is 0, and every switch maps 0 to its first resource. The status bar methods resolve the
 * dark color through getResIdPrimaryDark and apply it to the activity window.
 */
package biz.welvatra.connectivity.sender.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.Window;
import android.view.WindowManager;

import biz.welvatra.connectivity.sender.R;

public class ThemeUtils {
    /**
     * Shared by all callers in the process and read by every getter below. As a static int it
     * starts at 0 until one of the setters runs.
     */
    private static int mThemeId;

    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public ThemeUtils() {
    }

    /**
     * Stores the value without a range check. Each getter sends values outside its explicit cases
     * to its default branch, and those defaults differ between getters.
     */
    public static void setThemeId(int colorId) {
        mThemeId = colorId;
    }

    public static int getThemeId() {
        return mThemeId;
    }

    /**
     * Looks up the index from the sender name that SettingsUtil returns for this context. The
     * theme therefore follows the saved setting rather than any name passed in.
     */
    public static void setDefaultThemeId(Context context) {
        int colorId = SenderColor.GetColorsIndex(SettingsUtil.getSenderName(context));
        setThemeId(colorId);
    }

    /**
     * Does the same lookup as setDefaultThemeId but on the given name. The stored setting is
     * neither read nor written here.
     */
    public static void updateTheme(String senderName) {
        int colorId = SenderColor.GetColorsIndex(senderName);
        setThemeId(colorId);
    }

    /**
     * Returns a style resource id from R.style, not a color value. Indices 0 to 9 select the
     * matching OverlayPrimaryColor style, and any other index falls to style 0. For example, -1
     * and 10 both return OverlayPrimaryColor0.
     */
    public static int getOverlayColor() {
        int mainColor;

        switch (mThemeId) {
            case 0:
                mainColor = R.style.OverlayPrimaryColor0;
                break;
            case 1:
                mainColor = R.style.OverlayPrimaryColor1;
                break;
            case 2:
                mainColor = R.style.OverlayPrimaryColor2;
                break;
            case 3:
                mainColor = R.style.OverlayPrimaryColor3;
                break;
            case 4:
                mainColor = R.style.OverlayPrimaryColor4;
                break;
            case 5:
                mainColor = R.style.OverlayPrimaryColor5;
                break;
            case 6:
                mainColor = R.style.OverlayPrimaryColor6;
                break;
            case 7:
                mainColor = R.style.OverlayPrimaryColor7;
                break;
            case 8:
                mainColor = R.style.OverlayPrimaryColor8;
                break;
            case 9:
                mainColor = R.style.OverlayPrimaryColor9;
                break;
            default:
                mainColor = R.style.OverlayPrimaryColor0;
                break;
        }

        return mainColor;
    }

    /**
     * Returns an R.color resource id, not an ARGB value; it has to be resolved through the
     * resources to get a color. The suffix matches the index, so 0 to 9 give color0 to color9, and
     * anything else gives color0.
     */
    public static int getColorId(){
        int mainColor;

        switch (mThemeId) {
            case 0:
                mainColor = R.color.color0;
                break;
            case 1:
                mainColor = R.color.color1;
                break;
            case 2:
                mainColor = R.color.color2;
                break;
            case 3:
                mainColor = R.color.color3;
                break;
            case 4:
                mainColor = R.color.color4;
                break;
            case 5:
                mainColor = R.color.color5;
                break;
            case 6:
                mainColor = R.color.color6;
                break;
            case 7:
                mainColor = R.color.color7;
                break;
            case 8:
                mainColor = R.color.color8;
                break;
            case 9:
                mainColor = R.color.color9;
                break;
            default:
                mainColor = R.color.color0;
                break;
        }

        return mainColor;
    }

    /**
     * Drawable suffixes count from one, so index 0 gives btn_hide_1 and index 8 gives btn_hide_9.
     * Index 9 has no case of its own and shares the default btn_hide_10 with every out-of-range
     * index, such as -1 or 15.
     */
    public static int getHideImage() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_hide_1;
                break;
            case 1:
                rID = R.drawable.btn_hide_2;
                break;
            case 2:
                rID = R.drawable.btn_hide_3;
                break;
            case 3:
                rID = R.drawable.btn_hide_4;
                break;
            case 4:
                rID = R.drawable.btn_hide_5;
                break;
            case 5:
                rID = R.drawable.btn_hide_6;
                break;
            case 6:
                rID = R.drawable.btn_hide_7;
                break;
            case 7:
                rID = R.drawable.btn_hide_8;
                break;
            case 8:
                rID = R.drawable.btn_hide_9;
                break;
            default:
                rID = R.drawable.btn_hide_10;
                break;
        }

        return rID;
    }

    /**
     * Uses the same one-based mapping as getHideImage. Index 3 gives btn_pause_4, and index 9 or
     * any unmatched value gives btn_pause_10.
     */
    public static int getPauseImage() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_pause_1;
                break;
            case 1:
                rID = R.drawable.btn_pause_2;
                break;
            case 2:
                rID = R.drawable.btn_pause_3;
                break;
            case 3:
                rID = R.drawable.btn_pause_4;
                break;
            case 4:
                rID = R.drawable.btn_pause_5;
                break;
            case 5:
                rID = R.drawable.btn_pause_6;
                break;
            case 6:
                rID = R.drawable.btn_pause_7;
                break;
            case 7:
                rID = R.drawable.btn_pause_8;
                break;
            case 8:
                rID = R.drawable.btn_pause_9;
                break;
            default:
                rID = R.drawable.btn_pause_10;
                break;
        }

        return rID;
    }

    /**
     * Uses the same one-based mapping. Index 0 gives btn_play_1, and the default branch covers
     * index 9 and all out-of-range values with btn_play_10.
     */
    public static int getPlayImageByTheme() {

        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_play_1;
                break;
            case 1:
                rID = R.drawable.btn_play_2;
                break;
            case 2:
                rID = R.drawable.btn_play_3;
                break;
            case 3:
                rID = R.drawable.btn_play_4;
                break;
            case 4:
                rID = R.drawable.btn_play_5;
                break;
            case 5:
                rID = R.drawable.btn_play_6;
                break;
            case 6:
                rID = R.drawable.btn_play_7;
                break;
            case 7:
                rID = R.drawable.btn_play_8;
                break;
            case 8:
                rID = R.drawable.btn_play_9;
                break;
            default:
                rID = R.drawable.btn_play_10;
                break;
        }

        return rID;
    }

    /**
     * Uses the same one-based mapping for the maximize button. Index 8 gives btn_maximize_9, and
     * everything else past the explicit cases gives btn_maximize_10.
     */
    public static int getMaximizeImage() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_maximize_1;
                break;
            case 1:
                rID = R.drawable.btn_maximize_2;
                break;
            case 2:
                rID = R.drawable.btn_maximize_3;
                break;
            case 3:
                rID = R.drawable.btn_maximize_4;
                break;
            case 4:
                rID = R.drawable.btn_maximize_5;
                break;
            case 5:
                rID = R.drawable.btn_maximize_6;
                break;
            case 6:
                rID = R.drawable.btn_maximize_7;
                break;
            case 7:
                rID = R.drawable.btn_maximize_8;
                break;
            case 8:
                rID = R.drawable.btn_maximize_9;
                break;
            default:
                rID = R.drawable.btn_maximize_10;
                break;
        }

        return rID;
    }


    /**
     * Uses the same one-based mapping for the tile button. Index 5 gives btn_tile_6, and index 9
     * and unmatched values give btn_tile_10.
     */
    public static int getTileImage() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_tile_1;
                break;
            case 1:
                rID = R.drawable.btn_tile_2;
                break;
            case 2:
                rID = R.drawable.btn_tile_3;
                break;
            case 3:
                rID = R.drawable.btn_tile_4;
                break;
            case 4:
                rID = R.drawable.btn_tile_5;
                break;
            case 5:
                rID = R.drawable.btn_tile_6;
                break;
            case 6:
                rID = R.drawable.btn_tile_7;
                break;
            case 7:
                rID = R.drawable.btn_tile_8;
                break;
            case 8:
                rID = R.drawable.btn_tile_9;
                break;
            default:
                rID = R.drawable.btn_tile_10;
                break;
        }

        return rID;
    }

    /**
     * Uses the same one-based mapping over the connect_theme drawables. Index 2 gives
     * connect_theme_3, and the default gives connect_theme_10.
     */
    public static int getConnectImage() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.connect_theme_1;
                break;
            case 1:
                rID = R.drawable.connect_theme_2;
                break;
            case 2:
                rID = R.drawable.connect_theme_3;
                break;
            case 3:
                rID = R.drawable.connect_theme_4;
                break;
            case 4:
                rID = R.drawable.connect_theme_5;
                break;
            case 5:
                rID = R.drawable.connect_theme_6;
                break;
            case 6:
                rID = R.drawable.connect_theme_7;
                break;
            case 7:
                rID = R.drawable.connect_theme_8;
                break;
            case 8:
                rID = R.drawable.connect_theme_9;
                break;
            default:
                rID = R.drawable.connect_theme_10;
                break;
        }
        return rID;
    }

    /**
     * Uses the same one-based mapping for the disconnect button. Index 9 and any out-of-range
     * index give btn_disconnect_10.
     */
    public static int getDisconnectImageByTheme() {
        int rID;

        switch (mThemeId) {
            case 0:
                rID = R.drawable.btn_disconnect_1;
                break;
            case 1:
                rID = R.drawable.btn_disconnect_2;
                break;
            case 2:
                rID = R.drawable.btn_disconnect_3;
                break;
            case 3:
                rID = R.drawable.btn_disconnect_4;
                break;
            case 4:
                rID = R.drawable.btn_disconnect_5;
                break;
            case 5:
                rID = R.drawable.btn_disconnect_6;
                break;
            case 6:
                rID = R.drawable.btn_disconnect_7;
                break;
            case 7:
                rID = R.drawable.btn_disconnect_8;
                break;
            case 8:
                rID = R.drawable.btn_disconnect_9;
                break;
            default:
                rID = R.drawable.btn_disconnect_10;
                break;
        }

        return rID;
    }

    /**
     * Suffixes here count from zero, like getColorId. Cases 0 to 8 are explicit, and the default
     * returns colorDark9. Index 9 therefore gets colorDark9, but so does an out-of-range index
     * such as 12, for which getColorId returns color0.
     */
    public static int getResIdPrimaryDark(){
        int rID;
        switch (ThemeUtils.getThemeId()) {
            case 0:
                rID = R.color.colorDark0;
                break;
            case 1:
                rID = R.color.colorDark1;
                break;
            case 2:
                rID = R.color.colorDark2;
                break;
            case 3:
                rID = R.color.colorDark3;
                break;
            case 4:
                rID = R.color.colorDark4;
                break;
            case 5:
                rID = R.color.colorDark5;
                break;
            case 6:
                rID = R.color.colorDark6;
                break;
            case 7:
                rID = R.color.colorDark7;
                break;
            case 8:
                rID = R.color.colorDark8;
                break;
            default:
                rID = R.color.colorDark9;
                break;
        }
        return rID;
    }

    public static void setStatusbarColorDarker(Activity activity){
        // The resource lookup runs on every API level, even though the window is only changed on
        // Lollipop and later.
        int colorPrimaryDark =  ContextCompat.getColor(activity, ThemeUtils.getResIdPrimaryDark());
        int grayColor = Color.parseColor("#646464");
        // blendARGB with ratio 0.8 weights the gray by 0.8 and the theme color by 0.2 in each
        // channel. A channel value of 0 in the theme color becomes 0*0.2 + 100*0.8 = 80, since
        // 0x64 is 100, so the result stays mostly gray.
        int newColor = ColorUtils.blendARGB(colorPrimaryDark,grayColor ,0.8f );
        // Window.setStatusBarColor only exists from API 21, and on older versions the window is
        // left untouched. The system only paints the status bar color while
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and FLAG_TRANSLUCENT_STATUS is cleared, which
        // is why both flags are adjusted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(newColor);
        }
    }

    /**
     * Applies the unblended dark theme color, restoring the status bar after
     * setStatusbarColorDarker. It has the same API 21 guard and flag handling.
     */
    public static void setStatusbarColorNormal(Activity activity){
        int colorPrimaryDark =  ContextCompat.getColor(activity, ThemeUtils.getResIdPrimaryDark());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colorPrimaryDark);
        }
    }



    /**
     * Reads the boolean resource isTablet. Its value depends on which resource set the system
     * selects for the current device configuration, and a missing resource makes getBoolean throw.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getBoolean(R.bool.isTablet));
    }
}
