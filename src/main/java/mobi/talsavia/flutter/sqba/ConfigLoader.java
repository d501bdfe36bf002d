/*
 * Turns a config file name into an absolute path, but only after SqbaHelper has refreshed its
 * versions. When the helper reports local-file mode, the app's own files directory is used
 * instead, filled on first use from the bundled asset of the same name. Deleting a file is left to
 * the helper.
 */
package mobi.talsavia.flutter.sqba;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.util.FileHelper;

public final class ConfigLoader {
    private Context context;
    private SqbaHelper sqbaHelper;

    public ConfigLoader(Context context, SqbaHelper sqbaHelper) {
        this.context = context;
        this.sqbaHelper = sqbaHelper;
    }

    public void getPathByFileName(final String filename, final Callback<String> callback) {
        // updateVersions must finish first; the lookup runs only in its success callback, and a
        // failure is passed to the caller without any lookup.
        sqbaHelper.updateVersions(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                File file = sqbaHelper.getFile(filename);
                if (sqbaHelper.isUsingLocalFiles()) {
                    // In local mode, the helper's file is replaced by filesDir/filename. The asset
                    // is copied only when that file is missing, so a copy that already exists is
                    // never refreshed.
                    file = new File(context.getFilesDir(), filename);
                    if (!file.exists()) {
                        copyFileFromAssets(filename, file, context);
                    }
                }

                if (callback != null) {
                    // If the file still does not exist, for example after a failed asset copy, the
                    // caller gets a null path rather than an error.
                    callback.onSuccess(file.exists() ? file.getAbsolutePath() : null);
                }
            }

            @Override
            public void onFail(Exception e) {
                if (callback != null) {
                    callback.onFail(e);
                }
            }
        });
    }

    public boolean removeFileConfig(String fileName) {
        return sqbaHelper.removeFile(fileName);
    }


    private void copyFileFromAssets(String filename, File toFile, Context context) {
        try {
            FileHelper.copyFileFromAssets(filename, toFile, context);
        } catch (IOException e) {
            // The IOException is only printed; the caller sees the failure as a null path from the
            // exists check.
            e.printStackTrace();
        }
    }
}
