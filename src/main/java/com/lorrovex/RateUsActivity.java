/*
 * Shows a rate-the-app dialog and records the user's answer. For automatic requests,
 * showRateDialog first checks whether enough use and time have passed. It then stores a static
 * callback that writes the next-ask time into the settings, and starts the activity. Each button
 * handler calls that callback and closes the activity. The settings field lastUpdateTime serves as
 * the earliest time to ask again.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class RateUsActivity extends AppCompatActivity {



    /**
     * Static so that showRateDialog can hand the callback to the activity it starts. It stays null
     * until that method runs in this process, and while it is null the buttons only close the
     * dialog.
     */
    private static MessagePanel.DialogCallback rateListener;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        try {
            super.onCreate( savedInstanceState );
            supportRequestWindowFeature( Window.FEATURE_NO_TITLE );

            setContentView( R.layout.activity_rate_us );

            Window window = getWindow();
            window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT );
            // Touches outside the window do not close it, so the user must choose a button or
            // press back.
            setFinishOnTouchOutside( false );


            Intent intent = getIntent();
            // The later and never buttons are made visible only for automatic requests. A manual
            // request keeps whatever visibility the layout gives them.
            if ( intent.getBooleanExtra( "AUTO_REQUEST", false ) ) {
                findViewById( R.id.btn_later ).setVisibility( View.VISIBLE );
                findViewById( R.id.btn_never ).setVisibility( View.VISIBLE );
            }

            Logger.logCreated( this );
            PlayableStore.logActivityOpened("RateUsActivity");
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }




    /**
     * Opens the store listing when some app can handle it, then records a positive answer whether
     * or not the store opened.
     */
    public void onClickRate( View view ) {
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "https://play.google.com/store/apps/details?id=com.lorrovex" ) );
            intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
            if ( intent.resolveActivity( getPackageManager() ) != null )
                startActivity( intent );
            if ( rateListener != null ) rateListener.onPositiveClick();
            finish();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }

    public void onClickLater( View view ) {
        try {
            if ( rateListener != null ) rateListener.onCheckChanged();
            finish();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }

    public void onClickNever( View view ) {
        try {
            if ( rateListener != null ) rateListener.onNegativeClick();
            finish();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    public static void showRateDialog( Activity activity, DbClient settingsManager, boolean autoRequest ) {
        try {

            Context context = App.getContext();

            long now = System.currentTimeMillis();
            // Manual requests skip every check below and always show the dialog.
            if ( autoRequest ) { // normal rate dialog check
                if ( ! settingsManager.getSettings().isRateRequestEnabled() ) return;
                if ( PlayableStore.messagesFilteredCount < 20 ) return;
                // lastUpdateTime is the earliest time to ask again; Long.MAX_VALUE means never,
                // since no clock reading exceeds it.
                if ( now < settingsManager.getSettings().lastUpdateTime ) return;

                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo( "com.lorrovex", 0 );
                // installed less than 3 days ago
                if ( now - packageInfo.firstInstallTime < 259200000L ) return;

                if ( settingsManager.getSettings().launchCount < 20 ) return;
            }

            rateListener = new MessagePanel.DialogCallback() {
                @Override
                public void onPositiveClick() {
                    settingsManager.getSettings().lastUpdateTime = Long.MAX_VALUE; // Never ask to rate again
                    settingsManager.sendSettings();
                }

                @Override
                public void onCheckChanged() { // "Later", postpone for 1 week
                    // now is the time showRateDialog ran, not the click time. Example: with now =
                    // 1,000,000 ms, the next automatic check passes only from 605,800,000 ms, one
                    // week of 604,800,000 ms later.
                    settingsManager.getSettings().lastUpdateTime = now + 604800000L;
                    settingsManager.sendSettings();
                }

                @Override
                public void onNegativeClick() { // "Never", never ask again
                    settingsManager.getSettings().lastUpdateTime = Long.MAX_VALUE;
                    settingsManager.sendSettings();
                }

                @Override
                public void onDismiss() {
                }
            };

            Intent intent = new Intent( activity, RateUsActivity.class );
            intent.putExtra( "AUTO_REQUEST", autoRequest );

            activity.startActivity( intent );
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }
}
