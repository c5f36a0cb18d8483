/*
 * Reacts to content changes not caused by itself by asking MyNotificationListenerService to reload
 * contacts, but only when that service is already running. register and unregister call update on
 * the app's own content provider with a REGISTER or UNREGISTER path, and a static volatile flag
 * records the outcome. register needs READ_CONTACTS and clears any earlier registration first.
 * ensureRegistered returns true only when its own call did the registering.
 */
package com.lorrovex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public class ContactsObserver extends  ContentObserver {
    Context context;
    private static volatile boolean registered;
    
    public ContactsObserver(Context context) {
        super(new Handler());
 
        this.context = context;
    }
 
    @Override
    public void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }
 
    @Override
    public void onChange(boolean selfChange, Uri uri) {
    	try {
	        if(! selfChange) {
	        	if(Logger.isServiceRunning(MyNotificationListenerService.class)) {
					Intent intent = new Intent(context, MyNotificationListenerService.class);
					intent.setAction("com.lorrovex.ACTION_CONTACTS_UPDATED");
					// From API 26 on, a service started while the app may be in the background
					// must go through startForegroundService.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(intent);
					} else {
						context.startService(intent);
					}
	        	}
	        }
    	} catch(Exception e) {
    		Logger.logError(e);
    	}
    }
 
    public static void register() {
    	try {
    		if(registered)
    			return;
    		
	    	Context context = App.getAppContext();
	    	// Resets the flag and the provider registration before trying again; without the
	    	// permission the flag stays false.
	    	unregister();
	    	if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
		        context.getContentResolver().update(Uri.parse("content://com.lorrovex." +
	                "MyContentProvider/REGISTER"), null, null, new String[]{});
		        registered = true;
	    	}
    	} catch(Exception e) {
    		Logger.logError(e);
    	}
    }

	public static void unregister() {
		try {
			registered = false;
			App.getAppContext().getContentResolver().update(Uri.parse("content://com.lorrovex." +
	                "MyContentProvider/UNREGISTER"), null, null, new String[]{});
	    } catch(Exception e) {
	    	Logger.logError(e);
	    }
	}

	public static boolean ensureRegistered() {
		if(registered) return false;
		
		register();
		return registered;
	}
}
