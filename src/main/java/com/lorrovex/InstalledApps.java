/*
 * Answers questions about two hard-coded packages: whether they are installed, and their labels,
 * icons, colors, channel prefixes and indexes. knownApps is a shared static table whose label
 * column starts empty. getAppLabel fills it from the package manager, so later lookups skip the
 * scan. Most helpers treat the package ending in .w4b as one case and every other name as the
 * other.
 */
package com.lorrovex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class InstalledApps {
    public static class AppInfo {
        public String label = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode = 0;
        public Drawable icon;
    }

    /**
     * Row order matches getPackageIndex (0 and 1). Column 1 is the label cache written by
     * getAppLabel, so callers of getAppRow see the same mutable arrays.
     */
    public static String[][] knownApps = new String[][]{
            // packageName, label, then activity class names
            new String[]{"com.whatsapp", "", "com.whatsapp.Main", "com.whatsapp.Conversation", "com.whatsapp.HomeActivity"},
            new String[]{"com.whatsapp.w4b", "", "com.whatsapp.Main", "com.whatsapp.Conversation", "com.whatsapp.HomeActivity"},
    };

    public static boolean isWhatsAppPackage(String packageName) {
        switch (packageName) {
            case "com.whatsapp":
            case "com.whatsapp.w4b":
                return true;
        }
        return false;
    }

    public static ArrayList<AppInfo> getInstalledApps(Context context, boolean getSysPackages) {
        ArrayList<AppInfo> res = new ArrayList<>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // With getSysPackages false, packages that report no versionName are skipped before
            // the package-name filter runs.
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            // Filter unwanted packages
            if (!isWhatsAppPackage(p.packageName)) continue;

            AppInfo newInfo = new AppInfo();
            newInfo.label = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
            newInfo.packageName = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager());
            res.add(newInfo);
        }
        return res;
    }

    public static String getAppLabel(Context context, String packageName) {
        // Try to get the label from the known apps
        for (String[] r : knownApps) {
            if (packageName.contentEquals(r[0])) {
                // An empty cached label breaks out to the package-manager scan. An unknown package
                // also falls through to it.
                if (!r[1].isEmpty()) return r[1];
                else break;
            }
        }

        // Get the label from installed applications
        String ret = "";
        List<AppInfo> apps = getInstalledApps(context, false);
        for (InstalledApps.AppInfo app : apps) {
            // Every known package found installed gets its label cached. One scan therefore fills
            // both rows: asking for the first package also stores the second package's label.
            for (String[] r : knownApps) {
                if (app.packageName.contentEquals(r[0])) {
                    r[1] = app.label;
                }
            }
            if (packageName.contentEquals(app.packageName)) {
                ret = app.label;
            }
        }
        // Stays empty when the package is not installed or was dropped by the null versionName
        // check.
        return ret;
    }

    public static String[] getAppRow(String packageName) {
        for (String[] r : knownApps) {
            if (packageName.contentEquals(r[0])) {
                // Returns the table row itself, not a copy, so writes to it change the label
                // cache.
                return r;
            }
        }
        // Unknown packages get four empty strings, fewer entries than the real rows hold.
        return new String[]{"", "", "", ""};
    }

    public static int getPackageIndex(String packageName) {
        switch (packageName) {
            case "com.whatsapp":
                return 0;
            case "com.whatsapp.w4b":
                return 1;
        }
        return -1;
    }

    public static String getChannelPrefix(String packageName) {
        switch (packageName) {
            case "com.whatsapp":
                return "WTS_";
            case "com.whatsapp.w4b":
                return "W4B_";
        }
        return "";
    }

    public static int getAppColor(String packageName) {
        final Context context = App.getContext();
        // Return the color of application
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Only the .w4b package gets colorW2. Any other name, known or not, gets colorW1.
            if (packageName.contentEquals("com.whatsapp.w4b")) {
                return context.getResources().getColor(R.color.colorW2);
            } else {
                return context.getResources().getColor(R.color.colorW1);
            }
        } else {
            if (packageName.contentEquals("com.whatsapp.w4b")) {
                return context.getResources().getColor(R.color.colorW2, context.getTheme());
            } else {
                return context.getResources().getColor(R.color.colorW1, context.getTheme());
            }
        }
    }

    public static String getOtherPackage(String packageName) {
        // Any name other than the .w4b package, including an unknown one, maps to the .w4b
        // package.
        return "com.whatsapp.w4b".contentEquals(packageName) ? "com.whatsapp" : "com.whatsapp.w4b";
    }

    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = App.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean areBothInstalled() {
        PackageManager pm = App.getContext().getPackageManager();
        try {
            // If the first package is missing, the lookup throws before the second one runs. A
            // miss on either package returns false.
            pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_META_DATA);
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
