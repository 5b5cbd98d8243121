/*
 * Static helpers for the app's private files directory, copying an InputStream to a file, fixed
 * SimpleDateFormat patterns and a checked long-to-int conversion.
 */
package com.zenrilix.ctm.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    public static String getDirOfLocalFiles(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    public static void saveInputStreamToFilePath(InputStream ins, String filePath) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size;
        try {
            // read returns -1 at end of stream. The whole stream is buffered in memory before the
            // file is opened.
            while ( (size = ins.read(buffer, 0, 1024)) >= 0 ) {
              baos.write(buffer, 0, size);
            }
            ins.close();
            buffer = baos.toByteArray();

            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(buffer);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("CRTM", "Fail to save map bitmap1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("CRTM", "Fail to save map bitmap2");
            e.printStackTrace();
        }
    }

    public static String getDateFormatForLinesAndTimes() {
        // In SimpleDateFormat, kk is the hour from 1 to 24 and Z is a numeric zone offset such as
        // +0200.
        return "yyyy-MM-dd'T'kk:mm:ssZ";
    }

    public static String getHourFormatForTime() {
        return "HH:mm";
    }

    public static String getDateFormatForKmlsAndBanner() {
        return "yyyy-MM-dd'T'kk:mm:ss";
    }

    public static String getDateFormatForUpdates() {
        return "yyyy-MM-dd'T'kk:mm:ss";
    }

    public static int safeLongToInt(long l) {
        int i = (int) l;
        // Compares the narrowed value back to the original. For example, 3,000,000,000 casts to
        // -1,294,967,296, which differs, so it throws.
        if (i != l) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return i;
    }
}
