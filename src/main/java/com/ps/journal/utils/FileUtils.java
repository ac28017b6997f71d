/*
 * Builds paths under the external storage root and writes lines to a log file there. The path
 * helpers return a File whether or not storage is mounted; only saveLog checks the mount state
 * first.
 */
package com.ps.journal.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /**
     * The log that saveLog writes, in the SD card's root.
     */
    public static final String LOG_FILE = "journal_log.txt";

    public static String getSDCardRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean checkSDCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The directory is not created here. For example, ("books", "a.pdf") gives <root>/books/a.pdf.
     */
    public static File getFileOfSDCardByName(String dirName, String fileName) {
        return new File(getSDCardRootDir() + File.separator + dirName, fileName);
    }

    public static boolean checkFileExistsBySDCard(String dirName, String fileName) {
        return getFileOfSDCardByName(dirName, fileName).exists();
    }

    /**
     * Writes the line to the log file, after what it holds when append is true. Without an SD
     * card nothing is written.
     */
    public static void saveLog(String line, boolean append) {
        if (!checkSDCardExist()) {
            return;
        }
        try {
            // With append false the log is truncated first, so such a call leaves only this one
            // line. Each call opens and closes the file, so lines from separate calls never share
            // a writer.
            FileWriter writer = new FileWriter(new File(getSDCardRootDir(), LOG_FILE), append);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
