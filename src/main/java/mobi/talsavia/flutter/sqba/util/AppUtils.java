package mobi.talsavia.flutter.sqba.util;

import android.content.Context;

public final class AppUtils {
    /**
     * The app's label from its manifest.
     */
    public static String getApplicationName(Context context) {
        // loadLabel falls back to the package name when the manifest gives no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
