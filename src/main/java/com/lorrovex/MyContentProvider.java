package com.lorrovex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Holds the contacts observer: an update on .../REGISTER or .../UNREGISTER (ContactsObserver)
 * registers or unregisters it for contact changes. Serves no data.
 */
public class MyContentProvider extends ContentProvider
{
    private ContactsObserver observer;

    @Override
    public boolean onCreate()
    {
        // One observer per provider instance, so REGISTER and UNREGISTER act on the same object.
        observer = new ContactsObserver(getContext());
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // The command is the URI's last path segment. Any other segment changes nothing.
        String command = uri.getLastPathSegment();
        if ("REGISTER".equals(command))
            getContext().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, observer);
        else if ("UNREGISTER".equals(command))
            getContext().getContentResolver().unregisterContentObserver(observer);
        // Returns 1 for every URI, including unknown commands.
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
