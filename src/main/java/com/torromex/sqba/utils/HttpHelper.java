package com.torromex.sqba.utils;

import com.torromex.sqba.common.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A util class to help make requests to server.
 */

public class HttpHelper {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Downloads a file from a URL
     *
     * @param fileURL HTTP URL of the file to be downloaded
     */
    public static void downloadFile(final String fileURL, final Action<File> onFileLoaded, final Action<String> onFail) {

        // Returns at once, and the callbacks run on the new thread, never on the caller's. At most
        // one callback runs per call, and either may be null.
        final Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpConn = null;
                try {
                    URL url = new URL(fileURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    int responseCode = httpConn.getResponseCode();

                    // Always check HTTP response code first
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // opens input stream from the HTTP connection
                        InputStream inputStream = httpConn.getInputStream();

                        // Creation temp file
                        String tempFilePrefix = SecurityHelper.getRandomString(6);
                        // The temp file is not deleted here, so the receiver of onFileLoaded owns
                        // it. If copying fails, the partial file stays on disk and onFail gets the
                        // error text.
                        File tempFile = File.createTempFile(tempFilePrefix, ".tmp");

                        // opens an output stream to save into file
                        try (inputStream; FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                            int bytesRead;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        if (onFileLoaded != null)
                            onFileLoaded.invoke(tempFile);
                    } else {
                        if (onFail != null)
                            onFail.invoke("Server replied HTTP code: " + responseCode);
                    }
                } catch (IOException e) {
                    if (onFail != null)
                        onFail.invoke(e.toString());
                } finally {
                    if (httpConn != null)
                        httpConn.disconnect();
                }
            }
        });

        downloadThread.start();
    }
}
