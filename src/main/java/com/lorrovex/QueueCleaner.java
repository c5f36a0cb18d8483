package com.lorrovex;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the watched app's media files may be read.
 */
public class QueueCleaner
{
    public static boolean isAllowed()
    {
        // Checked on every call, so a grant or revoke takes effect at once.
        return ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
