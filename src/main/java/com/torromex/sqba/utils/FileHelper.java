/*
 * Provides static file utilities: MD5 checksums of file contents, a keyed MD5 check that compares
 * a recomputed hash with one embedded in a name, recursive search and delete, stream copying and
 * zip extraction. The keyed hash is built on the content checksum, and compareHashSQBA is built on
 * the keyed hash. unarchiveZip hands extraction to ZipHelper, then uses delete to remove the
 * archive and, on failure, the partly written folder.
 */
package com.torromex.sqba.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for file operations
 */

public class FileHelper {

    /**
     * Generates MD5 file checksum
     */
    public static String getFileChecksumMD5(File file) throws IOException, NoSuchAlgorithmException {
        // A null or missing file gives an empty string rather than an exception.
        if (file == null || !file.exists())
            return "";
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Reads in 1024-byte chunks; try-with-resources closes the stream even when a read fails.
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] byteArray = new byte[1024];
            int bytesCount;
            while ((bytesCount = fis.read(byteArray)) != -1)
                md.update(byteArray, 0, bytesCount);
        }
        byte[] bytes = md.digest();
        StringBuilder sb = new StringBuilder();
        // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving two
        // zero-padded digits: byte 0x0a gives 266, then "10a", then "0a".
        for (byte aByte : bytes) sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1)); //makes chars
        return sb.toString();
    }

    /**
     * Generates SQBA hash MD5 in file
     */
    public static String getSQBAHashMD5(String sqbaKey, String userKey, File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The digest covers the two keys followed by the file's hex checksum; a missing file adds
        // nothing after the keys.
        md.update((sqbaKey + userKey + getFileChecksumMD5(file)).getBytes());
        byte byteData[] = md.digest();
        StringBuffer hexString = new StringBuffer();
        // %02x yields two lowercase digits for each of the 16 digest bytes, so the result has 32
        // characters.
        for (byte aByteData : byteData) hexString.append(String.format("%02x", 0xFF & aByteData));
        return hexString.toString();
    }

    /**
     * Searches every file in directory including subdirectories
     *
     * @param dir      The directory where method search
     * @param fileName The name of file
     * @return the found file
     */
    public static File searchFileInDir(File dir, String fileName) {
        // dir must be non-null; a directory that does not exist gives null.
        if (!dir.exists())
            return null;
        List<File> files = getAllNotDirectoriesFile(dir);
        // Returns the first match in the order the file system lists entries, so same-named files
        // in different subfolders may give either one.
        for (File file : files) {
            if (file.getName().equals(fileName))
                return file;
        }
        return null;
    }

    private static List<File> getAllNotDirectoriesFile(File root) {
        List<File> files = new ArrayList<>();
        // A null root or a path that cannot be listed gives an empty list.
        if (root == null || root.listFiles() == null)
            return files;
        File[] fileList = root.listFiles();
        // Recurses into folders and collects only non-folder entries; folders themselves are never
        // added.
        for (File f : fileList)
            if (f.isDirectory()) { // If folder
                List<File> innerFiles = getAllNotDirectoriesFile(f);
                for (File file : innerFiles) {
                    files.add(file);
                }
            } else { // If file
                files.add(f);
            }
        return files;
    }

    /**
     * Copy one file to target
     *
     * @param source file from
     * @param dest   file to
     * @throws IOException If failed
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        // Copies in 1024-byte chunks; dest is created or truncated before writing.
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    public static boolean compareHashSQBA(String filenameHash, File extractedLevelFolder, String userKey) throws IOException, NoSuchAlgorithmException {
        // filenameHash must contain a hyphen, or substring throws; the part before the first one
        // is the key, e.g. "k1-ab12" gives "k1", and the whole name must equal that key, a hyphen
        // and the recomputed hash.
        String md5SQBA = filenameHash.substring(0, filenameHash.indexOf("-"));
        return (md5SQBA + "-" + FileHelper.getSQBAHashMD5(md5SQBA, userKey, extractedLevelFolder)).equals(filenameHash);
    }

    public static void delete(File file) {
        if (file == null)
            return;
        if (file.isDirectory()) {
            // Empty or unlistable directories are deleted at once; others first have each child
            // deleted recursively.
            if (file.list() == null || file.list().length == 0) {
                file.delete();
            } else {
                String files[] = file.list();
                for (String temp : files) {
                    File fileDelete = new File(file, temp);
                    delete(fileDelete);
                }
                // The folder is removed only once it is empty, so a child that could not be
                // deleted keeps it in place; failures are not reported.
                if (file.list() != null && file.list().length == 0) {
                    file.delete();
                }
            }
        } else {
            file.delete();
        }
    }


    public static File unarchiveZip(String remoteFilename, String extractedLevelFolderPath) {
        boolean unzipped = ZipHelper.unzip(remoteFilename, extractedLevelFolderPath);
        File extractedLevelFolder = new File(extractedLevelFolderPath);
        // On success only the archive is removed and the folder returned; otherwise both are
        // removed and null signals failure.
        if (unzipped && extractedLevelFolder.exists() && extractedLevelFolder.isDirectory()) {
            FileHelper.delete(new File(remoteFilename));
            return extractedLevelFolder;
        } else {
            FileHelper.delete(extractedLevelFolder);
            FileHelper.delete(new File(remoteFilename));
            return null;
        }

    }

}
