/*
 * Static stream-copy helpers in 1 KB chunks. One copies an asset into a file, creating the file if
 * needed, and closes both streams. The other pumps any input stream into an output stream and
 * leaves closing to the caller.
 */
package mobi.talsavia.flutter.sqba.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {
    public static void copyFileFromAssets(String fileName, File file, Context context) throws IOException {
        OutputStream os = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            // If the file already exists this returns false, and the FileOutputStream below then
            // overwrites its contents.
            file.createNewFile();

            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            // Close errors are printed, not thrown, so they cannot replace an exception from the
            // copy itself.
            closeSilently(is);
            closeSilently(os);
        }
    }

    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }
    }

    private static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
