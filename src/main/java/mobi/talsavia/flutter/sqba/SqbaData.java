/*
 * Gathers device, app and advertising details into a billing payload. The constructor starts an
 * asynchronous advertising-ID lookup, and generateBillingPayload reads whatever
 * googleAdvertisingId holds at the moment it runs. A payload built before the lookup completes, or
 * after it fails, therefore carries the initial value. The payload holds a player id, a device id,
 * an optional Facebook attribution cookie, and an "extinfo" JSON array whose meaning depends on
 * the position of each entry.
 */
package mobi.talsavia.flutter.sqba;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mobi.talsavia.flutter.sqba.util.AppUtils;

public class SqbaData {
    /**
     * Written from the background thread started in determineAdvertisingInfo; it keeps this
     * initial value until a lookup succeeds.
     */
    String googleAdvertisingId = "00000000-0000-0000-0000-000000000000";
    Context context;

    public SqbaData(Context context) {
        this.context = context;
        // Returns at once; the ID arrives later on another thread.
        determineAdvertisingInfo();
    }

    public String getAppName() {
        return AppUtils.getApplicationName(context);
    }

    public String getUDID() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        String appVersion = null;

        try {
            // Returns null when the package lookup fails.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public String getDeviceName() {
        String deviceName = null;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. With manufacturer "Maker", model "Maker Z5" gives
        // "MAKER Z5" and model "Z5" gives "MAKER Z5"; with manufacturer "maker", model "Maker Z5"
        // gives "MAKER Maker Z5".
        if (model.startsWith(manufacturer)) {
            deviceName = model.toUpperCase(Locale.ENGLISH);
        } else {
            deviceName = String.format("%s %s", manufacturer.toUpperCase(Locale.ENGLISH), model);
        }
        return deviceName;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public Map<String, String> generateBillingPayload(String userId) {
        Map<String, String> payload = new HashMap<>();
        try {
            // HashMap accepts a null value, so a null userId is stored as is.
            payload.put("game_player_id", userId);
        } catch (Exception e) {
        }

        payload.put("device_id", googleAdvertisingId);


        // Facebook attribution id, read from the Facebook app's content provider
        Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
        String columnName = "aid";
        String[] projection = {columnName};
        // If the provider is not available the cursor can be null, and then the fb_mobile_cookie
        // key is left out entirely.
        Cursor attribution_cursor = context
                .getContentResolver()
                .query(uri, projection, null, null, null);
        try {
            if (attribution_cursor != null && attribution_cursor.moveToFirst()) {
                int columnIndex = attribution_cursor.getColumnIndex(columnName);
                String value = attribution_cursor.getString(columnIndex);
                // A null column value becomes an empty string, so the key is present whenever a
                // row exists.
                if (value == null) {
                    value = "";
                }
                payload.put("fb_mobile_cookie", value);
            }
        } finally {
            // Runs even if reading the row throws, so the cursor is always closed once it has been
            // opened.
            if (attribution_cursor != null)
                attribution_cursor.close();
        }

        // Every path below adds the same number of entries, so the array always has 16 entries in
        // a fixed order: fixed marker, package, version code, version name, OS release, model,
        // locale, short time zone name, carrier, width, height, density, CPU count, total storage
        // in GB, free storage in GB, and time zone ID.
        JsonArray clientInfoArray = new JsonArray();
        JsonPrimitive version = new JsonPrimitive("a2");
        clientInfoArray.add(version);
        JsonPrimitive appBundle = new JsonPrimitive(getPackageName());
        clientInfoArray.add(appBundle);

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JsonPrimitive versionCode = new JsonPrimitive(pInfo.versionCode);
            clientInfoArray.add(versionCode);
            JsonPrimitive appVersionName = new JsonPrimitive(pInfo.versionName);
            clientInfoArray.add(appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Placeholders keep the two version slots filled, so later entries do not shift
            // position.
            JsonPrimitive versionCode = new JsonPrimitive(-1);
            clientInfoArray.add(versionCode);
            JsonPrimitive appVersionName = new JsonPrimitive("error");
            clientInfoArray.add(appVersionName);
        }

        JsonPrimitive osVersion = new JsonPrimitive(Build.VERSION.RELEASE);
        clientInfoArray.add(osVersion);
        JsonPrimitive deviceName = new JsonPrimitive(Build.MODEL);
        clientInfoArray.add(deviceName);

        Locale local;
        try {
            local = context.getResources().getConfiguration().locale;
        } catch (Exception e) {
            local = Locale.getDefault();
        }
        // Language and country joined by "_", for example "en_US"; an empty country gives "en_".
        JsonPrimitive publisherID = new JsonPrimitive(local.getLanguage() + "_" + local.getCountry());
        clientInfoArray.add(publisherID);

        TimeZone tz = TimeZone.getDefault();
        // The short name follows the current daylight-saving state and is uppercased in the
        // default locale.
        String tzName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT).toUpperCase();
        JsonPrimitive timeZone = new JsonPrimitive(tzName);
        clientInfoArray.add(timeZone);

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            JsonPrimitive mobileCarrier = new JsonPrimitive(telManager.getNetworkOperatorName());
            clientInfoArray.add(mobileCarrier);
        } else {
            JsonPrimitive mobileCarrier = new JsonPrimitive("NoCarrier");
            clientInfoArray.add(mobileCarrier);
        }

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // Width and height are added as numbers.
                clientInfoArray.add(new JsonPrimitive(dm.widthPixels));
                clientInfoArray.add(new JsonPrimitive(dm.heightPixels));
                // Density is added as a two-decimal string in the English locale, so 2.625 becomes
                // "2.63". The fallback paths below add the number 0 instead.
                clientInfoArray.add(new JsonPrimitive(String.format(Locale.ENGLISH, "%.2f", dm.density)));
            } else {
                clientInfoArray.add(new JsonPrimitive(0));
                clientInfoArray.add(new JsonPrimitive(0));
                clientInfoArray.add(new JsonPrimitive(0));
            }


        } catch (Exception e) {
            clientInfoArray.add(new JsonPrimitive(0));
            clientInfoArray.add(new JsonPrimitive(0));
            clientInfoArray.add(new JsonPrimitive(0));
        }

        // Never less than 1.
        int cpu = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        clientInfoArray.add(new JsonPrimitive(cpu));

        long storageTotal = 0;
        try {
            if (externalStorageExists()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                // Block count times block size in long arithmetic; for example, 15,625,000 blocks
                // of 4096 bytes make 64,000,000,000 bytes.
                storageTotal = totalBlocks * blockSize;
            }
            // Also applied when no storage is mounted, which gives 0. The 64,000,000,000 bytes
            // above become round(59.6) = 60 GB.
            storageTotal = convertBytesToGB(storageTotal);
        } catch (Exception e) {

        }
        clientInfoArray.add(new JsonPrimitive(storageTotal));

        long storageLeft = 0;
        try {
            if (externalStorageExists()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availBlocks = stat.getAvailableBlocks();
                // Free space is computed like the total, but from available blocks.
                storageLeft = availBlocks * blockSize;
            }
            storageLeft = convertBytesToGB(storageLeft);
        } catch (Exception e) {

        }
        clientInfoArray.add(new JsonPrimitive(storageLeft));

        // The zone ID goes last, after the short display name added earlier.
        clientInfoArray.add(new JsonPrimitive(tz.getID()));

        // The array is stored as JSON text inside the string map.
        payload.put("extinfo", clientInfoArray.toString());
        return payload;
    }

    private void determineAdvertisingInfo() {
        // The ID is requested only after the ads SDK reports that initialisation is complete.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // getAdvertisingIdInfo blocks and must not run on the main thread, so a separate
                // thread makes the call.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            googleAdvertisingId = idInfo.getId();
                        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            // Errors are only printed; googleAdvertisingId keeps its current
                            // value.
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

    }

    private static boolean externalStorageExists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static long convertBytesToGB(double b) {
        // The divisor is a double, so 1024³ cannot overflow int arithmetic. Math.round then gives
        // a whole number of gigabytes, rounding halves up.
        return Math.round(b / (1024 * 1024 * 1024.0));
    }
}
