package unnamed;

import android.graphics.Bitmap;
import android.view.View;

/**
 * State shared by the screens of one edit, and the names they agree on.
 */
public class AppState {

    /**
     * The source the user chose on the pick screen, kept across the permission request: 1 gallery,
     * 2 camera.
     */
    public static int pickSource;

    /**
     * The picked photo as decoded, before the crop screen scales it.
     */
    public static Bitmap image;

    /**
     * The PNG in the app's cache that passes the cut-out on to the erase and edit screens.
     */
    public static String imageFileName = "cut_out.png";

    /**
     * Asset path of the font used for the toolbar title and new texts.
     */
    public static String defaultFont = "fonts/Roboto-Light.ttf";

    /**
     * The folder under Pictures that saved photos go to.
     */
    public static String folderName = "Independence Day Photo Editor";

    public static int getLeftOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static int getTopOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
