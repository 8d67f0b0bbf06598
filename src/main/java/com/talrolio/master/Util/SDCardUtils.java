/*
 * Returns the absolute path of the primary external storage directory.
 */
package com.talrolio.master.Util;

import android.os.Environment;

public class SDCardUtils {

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
