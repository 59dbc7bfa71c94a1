/*
 * Returns the AllSafe folder path on external storage, with a trailing slash, and creates that
 * folder first if it does not exist.
 */
package com.galreria.allsafeF.util;

import android.os.Environment;

import java.io.File;

public class FileHelper {
    public static String getFilePathExternalStorage()
    {
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AllSafe/";
        File xFile = new File(filepath);
        if(!xFile.exists())
        {
            xFile.mkdirs();
        }

        return filepath;
    }
}
