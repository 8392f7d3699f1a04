/*
 * Reads the installed package's version name and code from PackageManager; the app's own package
 * missing is treated as impossible and rethrown as IllegalStateException.
 */
package com.sellania.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class AppVersion {

    final String name;
    final int code;

    private AppVersion(String name, int code) {
        this.name = name;
        this.code = code;
    }

    static AppVersion installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return new AppVersion(info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalStateException("Installed Android package is missing", exception);
        }
    }
}
