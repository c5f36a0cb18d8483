/*
 * Base class for a settings page section, with no-op lifecycle hooks and a per-instance id that
 * lets sections share one activity's request codes by packing the id into the thousands.
 */
package com.lorrovex;

import android.content.Intent;
import android.view.ViewGroup;

public abstract class SettingsSection
{
    private static int idCounter = 0;
    private int id;

    public SettingsSection()
    {
        // Ids cycle through 1 to 60: the first section gets 1 % 60 + 1 = 2 and the sixtieth gets
        // 1. Id 2 encodes request 9 as 2009, which decodes back to 9, so request codes must stay
        // below 1000.
        this.id = ++idCounter % 60 + 1;
    }

    protected int encodeRequestCode(int requestCode)
    {
        return id*1000 + requestCode;
    }

    protected boolean isOwnRequest(int requestCode)
    {
        return requestCode/1000 == id;
    }

    protected int decodeRequestCode(int requestCode)
    {
        return requestCode % 1000;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public ViewGroup createView(ViewGroup parent)
    {
        return null;
    }

    public void refresh() {}

    public void onDestroy() {}
}
