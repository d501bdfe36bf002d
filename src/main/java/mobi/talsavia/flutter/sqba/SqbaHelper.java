/*
 * Wraps the SqbaManager library for an Android app. The constructor reads a first-run flag from
 * private preferences, initialises SqbaManager with app, device and resource values, and on a
 * first run uploads the launcher icon and URL scheme. The version update, privacy agreement and
 * billing check all forward to SqbaManager.getInstance(); the version update and billing check
 * turn its numeric error codes into exceptions for a Callback, and the state getters read
 * SqbaManager's current state. The firstRun flag is shared by the first-run upload and the version
 * update, while getFile and removeFile resolve names under a fixed folder in the app's files
 * directory.
 */
package mobi.talsavia.flutter.sqba;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.torromex.sqba.SqbaInitParams;
import com.torromex.sqba.SqbaManager;
import com.torromex.sqba.common.Action;
import com.torromex.sqba.common.ErrorCode;
import com.torromex.sqba.common.OS;
import com.torromex.sqba.entities.BannerType;
import com.torromex.sqba.entities.Modules;
import com.torromex.sqba.entities.billing.IAndroidPurchaseItem;
import com.torromex.sqba.entities.billing.PurchaseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.internal.Purchase;
import mobi.talsavia.flutter.sqba.util.AppUtils;
import mobi.talsavia.flutter.sqba.util.FileHelper;
import mobi.talsavia.flutter.sqba.util.PurchaseUtils;

public class SqbaHelper {

    /**
     * Appended to the files directory, so getFile("a.png") resolves to
     * <filesDir>/sqba_files/Resources/a.png.
     */
    private static final String RESOURCES_PATH = "/sqba_files/Resources/";
    private static final String LOG_TAG = SqbaHelper.class.getSimpleName();
    private static final String FIRST_RUN_SAVE_KEY = "first_run_app";

    public static final String KEY_CURRENT_BONUS_CODE = "sqba_current_bonus_code";


    private Context context;
    private SqbaData sqbaData;
    private SharedPreferences sharedPref;

    /**
     * Read once in the constructor and true when the key is absent; the success handler in
     * saveInfoAboutNewApp writes false to preferences but leaves this field unchanged, so this
     * instance keeps the value it started with, including when updateVersions sends it.
     */
    private boolean firstRun;
    private List<String> usedCodes = new ArrayList<>();

    public SqbaHelper(Context context) {
        this.context = context;
        sqbaData = new SqbaData(context);
        // The preferences file name is the package name followed by the class's simple name, e.g.
        // "com.example.appSqbaHelper".
        sharedPref = context.getSharedPreferences(context.getPackageName() + LOG_TAG, Context.MODE_PRIVATE);
        firstRun = sharedPref.getBoolean(FIRST_RUN_SAVE_KEY, true);

        // Runs last so that SqbaManager is initialised before any method below calls
        // SqbaManager.getInstance().
        initSqba();
    }

    public void initSqba() {
        // The server URL comes from the string resource named sqba_server_url; getIdentifier
        // returns 0 when that resource is missing, and getString(0) then throws
        // Resources.NotFoundException.
        SqbaManager.init(
                new SqbaInitParams.Builder()
                        .appName(AppUtils.getApplicationName(context))
                        .appId(context.getPackageName())
                        .udid(Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                        .pathDirFiles(context.getFilesDir().toString())
                        .sqbaServerUrl(context.getString(context.getResources()
                                .getIdentifier("sqba_server_url", "string", context.getPackageName())))
                        .versionOS(android.os.Build.VERSION.RELEASE)
                        .deviceName(String.format(Locale.ENGLISH, "%s %s", Build.MANUFACTURER, Build.MODEL))
                        .os(OS.ANDROID)
                        .stdOut(msg -> Log.i(LOG_TAG, msg))
                        .stdErr(msg -> Log.e(LOG_TAG, msg))
                        .build());
        // Called after init because the first-run upload uses SqbaManager.getInstance().
        saveInfoAboutNewApp();
    }

    public void saveInfoAboutNewApp() {
        if (!firstRun) {
            return;
        }
        File appIconFile;

        try {
            // The library call takes a File, so the launcher icon resource is first copied into a
            // temporary file.
            InputStream iconStream = context.getResources().openRawResource(
                    context.getResources()
                            .getIdentifier("ic_launcher", "mipmap", context.getPackageName()));

            appIconFile = File.createTempFile("app_icon", "tmp");

            FileHelper.copyFile(iconStream, new FileOutputStream(appIconFile));
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, so it propagates out of the constructor
            // through initSqba.
            throw new RuntimeException("Can't create temp file with app icon", e);
        }

        int schemeId = context.getResources().getIdentifier("sqba_url_scheme", "string", context.getPackageName());
        String urlScheme = context.getString(schemeId);

        SqbaManager.getInstance().saveInfoAboutNewAppAndroid(appIconFile, urlScheme,
                () -> {
                    Log.d(LOG_TAG, "save info about new game is success");

                    // The flag is cleared only on success, so a failed upload is attempted again
                    // the next time a helper is constructed.
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putBoolean(FIRST_RUN_SAVE_KEY, false);
                    editor.apply();
                },
                errorCode -> Log.e(LOG_TAG,"save info about new game for sqba is fail" + errorCode.toString())
        );
    }

    public void updateVersions(Callback<Void> callback) {

        // Stays empty if the package lookup fails, and the update is still sent with the empty
        // version.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Modules modules = new Modules();
        // All modules are enabled and no banner is requested; firstRun is passed as it was read in
        // the constructor.
        modules.setAll(true);

        SqbaManager.getInstance().updateVersionsAndroid(appVersion, modules, BannerType.NONE,
                firstRun,
                () -> {
                    Log.d(LOG_TAG, "update version is success");
                    callback.onSuccess(null);
                },
                errCode -> {
                    Log.e(LOG_TAG,"update version is fail");
                    // The error code becomes the exception message, e.g. code 7 gives message "7".
                    callback.onFail(new Exception(String.valueOf(errCode.code)));
                }
        );
    }

    public void sendPrivacyAgreement(String reason, String version, Runnable callback, Action<ErrorCode> callbackError) {
        // callback is passed through as is, while callbackError is wrapped so that a null handler
        // is skipped instead of invoked.
        SqbaManager.getInstance().sendPrivacyAgreement(
                reason,
                version,
                callback,
                errCode -> { if (callbackError != null) callbackError.invoke(errCode); }
        );
    }

    /**
     * Each getter below reads SqbaManager's current state on every call; nothing is cached in this
     * class.
     */
    public long getServerTimeUpdateVersion() {
        return SqbaManager.getInstance().getState().getServerTimeUpdateVersion();
    }


    public boolean isLatestVersion() {
        return SqbaManager.getInstance().getState().isLatestVersion();
    }


    public boolean isRateEnabled() {
        return SqbaManager.getInstance().getState().isRateEnabled();
    }


    public boolean isForceUpdateNeeded() {
        return SqbaManager.getInstance().getState().isForceUpdateNeeded();
    }


    public boolean isProductionMode() {
        return SqbaManager.getInstance().getState().isProductionMode();
    }


    public boolean isUsingLocalFiles() {
        return SqbaManager.getInstance().getState().isUsingLocalFiles();
    }


    public long getRateResetDate() {
        return SqbaManager.getInstance().getState().getRateResetDate();
    }

    public String getFilesVersion() {
        return SqbaManager.getInstance().getState().getFilesVersion();
    }

    public File getFile(String fileName) {
        // There is no existence check: the File is returned whether or not the file is present.
        return new File(context.getFilesDir() + RESOURCES_PATH,  fileName);
    }

    public boolean removeFile(String fileName) {
        File file = new File(context.getFilesDir() + RESOURCES_PATH,  fileName);
        // Returns false when the file does not exist or cannot be deleted.
        return file.delete();
    }

    public void checkBilling(Purchase purchase, int dollarEquivalent, String encrypt, Callback<Boolean> callback) {

        // Adapter that reads the Purchase afresh on each getter call, for the library's billing
        // check.
        IAndroidPurchaseItem item = new IAndroidPurchaseItem() {
            @Override
            public String getSignature() {
                return purchase.getSignature();
            }

            @Override
            public String getPurchaseDataJson() {
                return purchase.getOriginalJson();
            }

            @Override
            public float getAmount() {
                // The whole-dollar amount is widened to float, e.g. 3 becomes 3.0f.
                return dollarEquivalent;
            }

            @Override
            public PurchaseType getType() {
                // Subscription is tested first, so a subscription is never classed as consumable
                // or non-consumable; otherwise isConsumable picks between those two.
                if (PurchaseUtils.isSubscription(purchase)) {
                    return PurchaseType.SUBSCRIPTION;
                }
                return PurchaseUtils.isConsumable(purchase)
                        ? PurchaseType.CONSUMABLE : PurchaseType.NON_CONSUMABLE;
            }

            @Override
            public String getSku() {
                return purchase.getSku();
            }
        };

        // Success passes the library's Boolean result straight to the callback; failure wraps the
        // numeric code as an exception message, as in updateVersions.
        SqbaManager.getInstance().checkBillingAndroid(
                item,
                sqbaData.generateBillingPayload(encrypt),
                callback::onSuccess,
                errCode -> callback.onFail(new Exception(String.valueOf(errCode.code)))
        );
    }
}
