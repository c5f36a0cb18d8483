/*
 * Turns a notification action into work elsewhere. onCreate reads an action string and its extras
 * from the starting intent and closes the notification shade. Each known action then either
 * forwards the chat to MyNotificationListenerService, or marks the chat read there and launches an
 * outside activity (a file viewer, the dialer, a link handler or another app's launcher). The
 * activity shows no screen and finishes on every path, including unknown actions and exceptions.
 * openPackage is static and uses the application context, so it can start an app by package name
 * without this activity being alive.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenerActivity extends Activity {

    String action;

    ChatGroup notifChat;
    String pack;
    String phoneNumber;
    String url;
    int notifId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate( savedInstanceState );
            Intent intent = getIntent();
            action = intent.getAction();
            notifChat = (ChatGroup)intent.getSerializableExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT" );
            pack = intent.getStringExtra( "MyBroadcastReceiver.EXTRA_PACK" );
            phoneNumber = intent.getStringExtra( "MyBroadcastReceiver.EXTRA_PHONE_NUMBER" );
            url = intent.getStringExtra( "MyBroadcastReceiver.EXTRA_URL" );
            // Falls back to -1 when the sender put no notification id.
            notifId = intent.getIntExtra( "MyBroadcastReceiver.EXTRA_NOTIF_ID", -1 );
            // An intent without an action matches no case, so the activity closes at once, without
            // broadcasting or logging.
            if ( action == null ) { finish(); return; }

            // Collapse the notification shade before handling the action
            Intent intent1 = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
            sendBroadcast( intent1 );

            switch ( action ) {
                // Each of the three forwarding cases passes its own action, the chat and the
                // notification id to the service, which does the actual work.
                case "com.lorrovex.ACTION_CHAT_OPEN_REQUEST":
                    if ( notifChat != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_OPEN_REQUEST" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_ID", notifId );
                        startService( intent1 );
                    }
                    break;
                case "com.lorrovex.ACTION_CHAT_VIEW_PHOTO":
                    if ( notifChat != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_VIEW_PHOTO" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_ID", notifId );
                        startService( intent1 );
                    }
                    break;
                case "com.lorrovex.ACTION_CHAT_PLAY_VOICE":
                    if ( notifChat != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_PLAY_VOICE" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_ID", notifId );
                        startService( intent1 );
                    }
                    break;
                // Unlike the forwarding cases, this case and the next two only tell the service to
                // mark the chat read, without the notification id. They then launch the outside
                // activity themselves.
                case "com.lorrovex.ACTION_OPEN_FILE":
                    if ( notifChat != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_MARK_READ" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        startService( intent1 );

                        // The path and MIME type are read from the original intent here rather
                        // than kept in fields, since only this case uses them.
                        String filePath = intent.getStringExtra( "MyBroadcastReceiver.EXTRA_FILE_PATH" );
                        String fileMime = intent.getStringExtra( "MyBroadcastReceiver.EXTRA_FILE_MIME" );
                        Intent viewIntent = new Intent( Intent.ACTION_VIEW );
                        // FileProvider turns the private file into a content URI under the given
                        // authority, which must match a provider declared for the app. A path
                        // outside the provider's configured roots makes getUriForFile throw, and
                        // the outer catch logs the error and finishes.
                        viewIntent.setDataAndType(
                                FileProvider.getUriForFile(
                                        this,
                                        "com.lorrovex.provider",
                                        new File( filePath ) ),
                                fileMime );
                        // setFlags replaces all flags with the read grant, so the viewer can open
                        // the content URI without its own storage access.
                        viewIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        // resolveActivity returns null when no installed app handles the intent,
                        // so the start is skipped instead of throwing ActivityNotFoundException.
                        if (viewIntent.resolveActivity( getPackageManager() ) != null )
                            startActivity( viewIntent );
                    }
                    break;
                case "com.lorrovex.ACTION_DIAL_PHONE":
                    if ( notifChat != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_MARK_READ" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        startService( intent1 );

                        intent1 = new Intent( Intent.ACTION_DIAL );
                        // These flags start the outside app in its own new document task and keep
                        // the launched activity out of history.
                        intent1.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
                        // Builds a tel: URI from the raw number; ACTION_DIAL only fills in the
                        // dialer and places no call.
                        intent1.setData( Uri.parse( "tel:" + phoneNumber ) );
                        if (intent1.resolveActivity( getPackageManager() ) != null )
                            startActivity( intent1 );
                    }
                    break;
                case "com.lorrovex.ACTION_OPEN_URL":
                    // This case also requires the URL, so a missing link leaves the chat unread as
                    // well.
                    if ( notifChat != null  &&  url != null ) {
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_CHAT_MARK_READ" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_NOTIF_CHAT", notifChat );
                        startService( intent1 );

                        intent1 = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                        intent1.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
                        if ( intent1.resolveActivity( getPackageManager() ) != null )
                            startActivity( intent1 );
                    }
                    break;
                // The app is opened first, then the service is told which package was opened. This
                // case needs only pack, not notifChat.
                case "com.lorrovex.ACTION_APP_OPEN_REQUEST":
                    if ( pack != null ) {
                        openPackage( pack );
                        intent1 = new Intent( this, MyNotificationListenerService.class );
                        intent1.setAction( "com.lorrovex.ACTION_APP_OPEN_REQUEST" );
                        intent1.putExtra( "MyBroadcastReceiver.EXTRA_PACK", pack );
                        startService( intent1 );
                    }
                    break;
                default:
                    break;
            }

            // finish() only schedules the close, so the logging calls after it still run.
            finish();
            Logger.logCreated( this );
            PlayableStore.logActivityOpened("OpenerActivity - " + action);
        } catch ( Exception e1 ) {
            Logger.logError(e1);
            finish();
        }
    }



    // Starts the package's launch activity in a new, cleared task
    public static void openPackage( String pack ) {
        try {
            Context context = App.getContext();
            String[] appRow = InstalledApps.getAppRow( pack );
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( pack );
            if ( launchIntent != null ) {
                // Entries 0 and 2 of the app row become the package and class of the component.
                // They override the component that getLaunchIntentForPackage picked, while that
                // intent's action and categories are kept.
                launchIntent.setComponent( new ComponentName( appRow[0], appRow[2] ) );
                // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK wipes
                // the app's existing task so it starts fresh at that component.
                launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                context.startActivity( launchIntent );
            }
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }
}
