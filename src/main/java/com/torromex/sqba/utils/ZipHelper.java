package com.torromex.sqba.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helps to work with zip
 */

public class ZipHelper {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Extracts a zip file to a folder specified by dstFolderPath
     *
     * @param srcFilePath   absolute file path of the source zip file
     * @param dstFolderPath absolute directory path to extract the zip content
     * @return false when the archive can't be read or a file can't be written
     */
    public static boolean unzip(String srcFilePath, String dstFolderPath) {

        File destDir = new File(dstFolderPath);
        // Create destination folder if it is not existed.
        if (!destDir.exists())
            destDir.mkdir();

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(srcFilePath))) {
            // An archive with no entries still returns true.
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                String filePath = dstFolderPath + File.separator + entry.getName();
                // skip entries that would land outside the destination folder
                if (!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory())
                    extractFile(zipIn, filePath);
                else
                    (new File(filePath)).mkdir();
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the current zip entry to a file
     *
     * @param zipIn    stream positioned at the entry to extract
     * @param filePath path of the file to write
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        File newFile = new File(filePath);
        // An archive may hold a file without an entry for its folder.
        newFile.getParentFile().mkdirs();
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
        // An existing file at this path is overwritten, not appended to.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1)
                bos.write(bytesIn, 0, read);
        }
    }

}
