package salah.rasoulallah.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Constants {
    public static final String MY_PREFS_NAME = "salah_rasoulallah_prefs";
    // The web API and the gallery; on this machine the stand-in server of stubs/server.
    public static String apiUrl = "http://localhost:8765/api/";
    public static String galleryUrl = "http://localhost:8765/gallery/";

    public static String appLanguage = "ar";
    public static String[] languages = {"العربية", "English"};
    public static String[] languages_short = {"ar", "en"};
    public static int languageApp = 0;

    public static void overrideFonts(final Context context, final View v) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "about.otf");
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    overrideFonts(context, vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            }
        } catch (Exception e) {
        }
    }

    public static void ShowToast(Context context, String text, int duration) {
        ShowToast(context, text, duration, false);
    }

    /**
     * center shows the toast in the middle of the screen instead of at the bottom.
     */
    public static void ShowToast(Context context, String text, int duration, boolean center) {
        Toast toast = Toast.makeText(context, text, duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * English letters, digits and !@#$%^&*_-. only, as R.string.invalidPassword tells the user.
     */
    public static boolean isValidPassword(String password) {
        return password.matches("[A-Za-z0-9!@#$%^&*_.\\-]+");
    }
}
