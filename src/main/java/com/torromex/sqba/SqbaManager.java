/*
 * Builds multipart requests through createBody, which adds the app and device fields from
 * SqbaInitParams to every request, then sends them through the Retrofit API. Every reply goes
 * through callback, which turns transport errors, server error codes and empty data into an
 * ErrorCode for the caller's fail action. The version check writes the reply into the shared
 * SqbaState. When that state asks for a files update, the bundle is downloaded, its hash is
 * checked, the unpacked directory under pathDirFiles is replaced and the state is saved as JSON.
 * The state is read from disk once, in the constructor, so init must run before getInstance
 * returns anything but null.
 */
package com.torromex.sqba;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.sqba.common.Action;
import com.torromex.sqba.common.ErrorCode;
import com.torromex.sqba.entities.BannerType;
import com.torromex.sqba.entities.FilesInfo;
import com.torromex.sqba.entities.Modules;
import com.torromex.sqba.entities.billing.IAndroidPurchaseItem;
import com.torromex.sqba.network.NetworkManager;
import com.torromex.sqba.network.api.SqbaApi;
import com.torromex.sqba.network.response.ServerResponse;
import com.torromex.sqba.utils.FileHelper;
import com.torromex.sqba.utils.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Client of the sqba server: registers the app, checks versions and keeps the files bundle under
 * pathDirFiles, sends privacy agreements and has purchases checked. One instance, made by init.
 */
public class SqbaManager {
    private static final String FILES_DIR_NAME = "sqba_files";
    private static final String STATE_FILE_NAME = "sqba_state.json";

    /**
     * Set only by init, and each init call replaces it; getInstance returns null before the first
     * call.
     */
    private static SqbaManager instance;

    private final SqbaInitParams params;
    private final SqbaApi api;
    /**
     * Unknown JSON properties are ignored, so a state file with extra fields still loads instead
     * of failing.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Shared by every request and changed inside callbacks. It is saved only when a version check
     * ends without a files update, or after a files update succeeds.
     */
    private final SqbaState state;

    public static void init(SqbaInitParams params) {
        instance = new SqbaManager(params);
    }

    public static SqbaManager getInstance() {
        return instance;
    }

    private SqbaManager(SqbaInitParams params) {
        this.params = params;
        this.api = new NetworkManager<>(params.getSqbaServerUrl(), SqbaApi.class, params.getStdOut()).getApi();
        // Runs after params is assigned because loadState reads the state file's directory from
        // it.
        this.state = loadState();
    }

    public ISqbaState getState() {
        return state;
    }

    public void saveInfoAboutNewAppAndroid(File icon, String urlScheme, Runnable success, Action<ErrorCode> fail) {
        MultipartTypedOutput body = createBody();
        addPart(body, "url_scheme", urlScheme);
        body.addPart("icon", new TypedFile("image/png", icon));
        api.saveInfoAboutNewGameAndroid(body, callback(response -> {
            // An active value of null or 0 counts as inactive; any other number counts as success.
            if (response.getActive() != null && response.getActive() != 0) {
                success.run();
            } else {
                fail.invoke(ErrorCode.INACTIVE_APP);
            }
        }, fail));
    }

    /**
     * Checks the version; when the server's files version differs from the kept one, the files
     * bundle is downloaded, its hash checked and unpacked before success runs.
     */
    public void updateVersionsAndroid(String appVersion, Modules modules, BannerType bannerType, boolean firstRun,
                                      Runnable success, Action<ErrorCode> fail) {
        MultipartTypedOutput body = createBody();
        addPart(body, "app_version", appVersion);
        addPart(body, "modules", modules.toString());
        addPart(body, "banner_type", bannerType.name());
        // The kept files version goes with the check, and the reply then updates it; if the state
        // holds none, addPart leaves the part out.
        addPart(body, "files_version", state.getFilesVersion());
        // The flag is sent as the string "1" or "0".
        addPart(body, "first_run", firstRun ? "1" : "0");
        api.checkVersionAndroid(body, callback(response -> {
            // The state takes the reply first, so isNeedFilesUpdate and filesInfo reflect this
            // reply.
            state.updateVersion(response);
            if (state.isNeedFilesUpdate()) {
                downloadFiles(state.filesInfo, success, fail);
            } else {
                // Saved here only on the no-download path; on the other path downloadFiles saves
                // after unpacking, so a failed download leaves the file on disk as it was.
                saveState();
                success.run();
            }
        }, fail));
    }

    public void sendPrivacyAgreement(String userId, String countryCode, Runnable success, Action<ErrorCode> fail) {
        MultipartTypedOutput body = createBody();
        addPart(body, "user_id", userId);
        addPart(body, "country_code", countryCode);
        api.sendPrivacyAgreement(body, callback(response -> {
            // Any positive status is success; zero or a negative status ends in RESPONSE_ERROR.
            if (response.getStatus() > 0) {
                success.run();
            } else {
                fail.invoke(ErrorCode.RESPONSE_ERROR);
            }
        }, fail));
    }

    public void checkBillingAndroid(IAndroidPurchaseItem item, Map<String, String> payload,
                                    Action<Boolean> success, Action<ErrorCode> fail) {
        MultipartTypedOutput body = createBody();
        addPart(body, "sku", item.getSku());
        addPart(body, "type", item.getType().name());
        addPart(body, "amount", String.valueOf(item.getAmount()));
        addPart(body, "purchase_data", item.getPurchaseDataJson());
        addPart(body, "signature", item.getSignature());
        // Payload entries are added after the fixed fields, and entries with null values are
        // dropped by addPart.
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            addPart(body, entry.getKey(), entry.getValue());
        }
        // The verify flag is handed to success as is; fail is reached only through callback's
        // transport, server-error or empty-data cases.
        api.checkBillingAndroid(body, callback(response -> success.invoke(response.isVerify()), fail));
    }

    private void downloadFiles(FilesInfo filesInfo, Runnable success, Action<ErrorCode> fail) {
        // A null or empty zip url fails before any network call is made.
        if (filesInfo.zip == null || filesInfo.zip.isEmpty()) {
            fail.invoke(ErrorCode.EMPTY_PARAM_FILES);
            return;
        }
        HttpHelper.downloadFile(filesInfo.zip, zip -> {
            try {
                // The app id is the user key that the server hashes the bundle with.
                if (!FileHelper.compareHashSQBA(filesInfo.hash, zip, params.getAppId())) {
                    // The bad bundle is deleted before the unpacked directory is touched, so files
                    // from the last update stay in place.
                    FileHelper.delete(zip);
                    fail.invoke(ErrorCode.DOWNLOADED_CORRUPTED_FILE);
                    return;
                }
            } catch (Exception e) {
                logError("Files hash can't be checked: " + e);
                FileHelper.delete(zip);
                fail.invoke(ErrorCode.INVALID_HASH_SUM);
                return;
            }
            File filesDir = new File(params.getPathDirFiles(), FILES_DIR_NAME);
            // The old directory is cleared before unpacking so files dropped from the new bundle
            // don't remain. If unpacking then fails, the state is neither marked updated nor
            // saved.
            FileHelper.delete(filesDir);
            if (FileHelper.unarchiveZip(zip.getPath(), filesDir.getPath()) == null) {
                fail.invoke(ErrorCode.ZIP_PROCESSING_FAILED);
                return;
            }
            // Marking and saving happen only after unpacking succeeds, so any earlier failure
            // leaves the saved state as it was.
            state.onFilesUpdated();
            saveState();
            success.run();
        }, error -> {
            logError("Files download failed: " + error);
            fail.invoke(ErrorCode.REQUEST_ERROR);
        });
    }

    private SqbaState loadState() {
        File file = new File(params.getPathDirFiles(), STATE_FILE_NAME);
        // A missing or unreadable state file yields a new SqbaState; a read error is logged, not
        // thrown, so construction goes on.
        if (file.exists()) {
            try {
                return mapper.readValue(file, SqbaState.class);
            } catch (IOException e) {
                logError("Saved state can't be read: " + e);
            }
        }
        return new SqbaState();
    }

    private void saveState() {
        try {
            // Writes a new SqbaState built from the current one; a write error is only logged, so
            // the caller's success action still runs.
            mapper.writeValue(new File(params.getPathDirFiles(), STATE_FILE_NAME), new SqbaState(state));
        } catch (IOException e) {
            logError("State can't be saved: " + e);
        }
    }

    private MultipartTypedOutput createBody() {
        MultipartTypedOutput body = new MultipartTypedOutput();
        // Every request carries these fields; a null value is left out rather than sent empty.
        addPart(body, "app_id", params.getAppId());
        addPart(body, "app_name", params.getAppName());
        addPart(body, "udid", params.getUdid());
        addPart(body, "os", params.getOS().name());
        addPart(body, "os_version", params.getVersionOS());
        addPart(body, "device_name", params.getDeviceName());
        return body;
    }

    private static void addPart(MultipartTypedOutput body, String name, String value) {
        // Null values are skipped, so an optional field does not appear in the request at all.
        if (value != null) {
            body.addPart(name, new TypedString(value));
        }
    }

    /**
     * Hands the response's data on, or ends in fail: REQUEST_ERROR when the request failed,
     * RESPONSE_ERROR for a non-zero error_code, NULL_RESPONSE when there is no data.
     */
    private <T> Callback<ServerResponse<T>> callback(Action<T> onData, Action<ErrorCode> fail) {
        return new Callback<ServerResponse<T>>() {
            @Override
            public void success(ServerResponse<T> response, Response rawResponse) {
                // The checks run in this order; for example, error_code 0 with null data falls
                // through to the third check and ends in NULL_RESPONSE.
                if (response == null) {
                    fail.invoke(ErrorCode.NULL_RESPONSE);
                } else if (response.getErrorCode() != 0) {
                    logError("Server error " + response.getErrorCode() + ": " + response.getErrorMessage());
                    fail.invoke(ErrorCode.RESPONSE_ERROR);
                } else if (response.getResponseData() == null) {
                    fail.invoke(ErrorCode.NULL_RESPONSE);
                } else {
                    onData.invoke(response.getResponseData());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Request failed: " + error);
                fail.invoke(ErrorCode.REQUEST_ERROR);
            }
        };
    }

    private void logError(String message) {
        // Messages are passed on only when a stdErr action was given; otherwise they are dropped.
        if (params.getStdErr() != null) {
            params.getStdErr().invoke(message);
        }
    }
}
