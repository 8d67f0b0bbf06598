package com.talrolio.master.Util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GetSystem {

    /**
     * The app's version name, as the update check sends it; "" if it can't be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
