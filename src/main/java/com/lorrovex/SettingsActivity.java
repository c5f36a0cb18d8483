/*
 * Lets the user choose how the app behaves when another app, a chat, a notification or a
 * notification settings screen is opened, and shows each current choice as a label. The settings
 * come from the starting intent, or from the saved state after recreation, and are held in a
 * DbClient; each choice is written back with sendSettings. onResume calls onDataChanged to refresh
 * every label. Choices that depend on the accessibility service show their fallback option while
 * it is off. Picking one of them offers to open the system accessibility screen, then polls until
 * the service turns on so this screen can be brought back.
 */
package com.lorrovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity implements DbClient.DataCallback {
    /**
     * Holds the settings being edited. It is null only if onCreate threw before creating it, which
     * is why onDestroy checks for null.
     */
    private DbClient settingsManager;

    private volatile boolean resumed; // cleared while the accessibility settings are open, set again on resume to stop polling

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        try {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_settings );

            Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
            setSupportActionBar( toolbar );

            // Get a support ActionBar corresponding to this toolbar
            ActionBar ab = getSupportActionBar();

            // Enable the Up button
            if ( ab != null) {
                ab.setDisplayHomeAsUpEnabled( true );
                ab.setDisplayShowTitleEnabled( false );
            }





            // Getting and applying Settings
            settingsManager = new DbClient( this, 3 );
            Bundle bundle = getIntent().getExtras();
            // Without extras there are no settings to edit, so the screen closes at once.
            if ( bundle == null ) {
                finish(); return;
            }

            if ( savedInstanceState == null ) { // first launch: take the settings passed by the caller
                ChannelIdSet settings = (ChannelIdSet)bundle.getSerializable( "EXTRA_SETTINGS" );
                if ( settings != null )
                    settingsManager.setSettings( settings );
            } else {
                // After recreation, the copy saved by onSaveInstanceState replaces the intent's
                // copy, so edits made before the recreation are kept.
                ChannelIdSet settings = (ChannelIdSet)savedInstanceState.getSerializable( "SettingsActivity.settings" );
                if ( settings != null )
                    settingsManager.setSettings( settings );
            }



            firstSetupText = (TextView) findViewById( R.id.tv_first_setup );
            firstSetupText.setText( Logger.htmlStyled( getString( R.string.sett_First_setup_wizard ), "u", R.color.colorPrimary ) );
            openAppText = (TextView) findViewById( R.id.tv_when_open_app_cont );
            openChatText = (TextView) findViewById( R.id.tv_when_open_chat_cont );
            clickNotifText = (TextView) findViewById( R.id.tv_when_click_notif_cont );
            genSettsText = (TextView) findViewById( R.id.tv_when_open_gen_setts_cont );
            custSettsText = (TextView) findViewById( R.id.tv_when_open_cust_setts_cont );
            // Each options array has two entries, and the stored modes index them directly, so
            // every mode must be 0 or 1.
            appOptions = new CharSequence[]{ getString( R.string.sett_When_open_Dont_clear ), getString( R.string.sett_When_open_Clear_notifs ) };
            chatOptions = new CharSequence[]{ getString( R.string.sett_When_open_Dont_clear ), getString( R.string.sett_When_open_Clear_notifs ) };
            clickNotifOptions = new CharSequence[]{ getString( R.string.sett_When_click_notification_Dont_clear ), getString( R.string.sett_When_click_notification_Clear_only_notifications ) };
            // In genOptions and custOptions, index 0 stands for the matching flag being true and
            // index 1 for it being false.
            genOptions = new CharSequence[]{ getString( R.string.sett_When_open_gen_setts_Open_Lorrovex ), getString( R.string.sett_When_open_gen_setts_Open_WhatsApp ) };
            custOptions = new CharSequence[]{ getString( R.string.sett_When_open_cust_setts_Open_Lorrovex ), getString( R.string.sett_When_open_cust_setts_Open_WhatsApp ) };
            permNotifText = (TextView) findViewById( R.id.tv_perm_notif );
            permNotifText.setText( Logger.htmlStyled( getString( R.string.setts_Permanent_service_notif ), "u", R.color.colorPrimary ) );
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
                permNotifText.setVisibility( View.GONE );

            Logger.logCreated( this );
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }


    /**
     * Views and option labels set up in onCreate and read by onDataChanged and the dialog
     * handlers.
     */
    TextView firstSetupText;
    TextView openAppText;
    TextView openChatText;
    TextView clickNotifText;
    TextView genSettsText;
    TextView custSettsText;
    CharSequence[] appOptions;
    CharSequence[] chatOptions;
    CharSequence[] clickNotifOptions;
    CharSequence[] genOptions;
    CharSequence[] custOptions;
    TextView permNotifText;

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // resumed is set first, so a pending accessibility poll stops at its next run.
            resumed = true;
            // Labels are refreshed on each resume, which also picks up an accessibility service
            // enabled while the user was away.
            onDataChanged(false);
            PlayableStore.logActivityOpened("SettingsActivity");
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }

    @Override
    public void onDataChanged(boolean initialChange) {
        // DbClient may not have settings yet; until it does, the labels keep their layout text.
        if ( ! settingsManager.isInitialized() ) return;
        boolean accessibilityEnabled = MyAccessibilityService.isEnabled();
        // With accessibility off, the app and chat labels show option 0 regardless of the stored
        // mode. This matches the item the dialogs preselect in that state.
        if ( accessibilityEnabled )
            openAppText.setText( appOptions[ settingsManager.getSettings().getAppOpenMode() ] );
        else
            openAppText.setText( appOptions[ 0 ] );
        if ( accessibilityEnabled )
            openChatText.setText( chatOptions[ settingsManager.getSettings().getChatOpenMode() ] );
        else
            openChatText.setText( appOptions[ 0 ] );
        clickNotifText.setText( clickNotifOptions[ settingsManager.getSettings().getNotificationClickMode() ] );
        // For the two settings-screen choices the fallback is index 1. The label shows index 0
        // only when the service is on and the flag is set.
        genSettsText.setText( genOptions[ accessibilityEnabled && settingsManager.getSettings().isOpenOverGeneralSettings() ? 0 : 1 ] );
        custSettsText.setText( custOptions[ accessibilityEnabled && settingsManager.getSettings().isOpenOverChatSettings() ? 0 : 1 ] );
    }





        /////////////////////////////
        // OPTIONS DIALOGS
        ////////////////////////////


    public void onClickButtonFirstSetup( View view ) {
        try {
            startActivity( new Intent(this, FirstSetupActivity.class) );
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }



    public void onClickButtonWhenOpenApp( View view ) {
        try {

            // Preselects option 0 when the service is off, the same rule onDataChanged uses for
            // the label.
            int checkedItem = MyAccessibilityService.isEnabled() ? settingsManager.getSettings().getAppOpenMode() : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.sett_When_open_app )
                    .setSingleChoiceItems( appOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // The choice is stored even when it needs a service that is off.
                                // In that case the label is left unchanged and the authorize
                                // dialog is shown instead; later resumes keep showing option 0
                                // until the service is on.
                                settingsManager.getSettings().setAppOpenMode( which );
                                settingsManager.sendSettings();
                                if ( which != 0 &&  ! MyAccessibilityService.isEnabled() )
                                    showAuthorizeDialog();
                                else
                                    openAppText.setText( appOptions[ which ] );
                                dialogInterface.dismiss();
                            } catch ( Exception e1 ) {
                                Logger.logError( e1 );
                            }
                        }
                    } );
            builder.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }



    public void onClickButtonWhenOpenChat( View view ) {
        try {

            // Same flow as the app option, applied to the chat open mode.
            int checkedItem = MyAccessibilityService.isEnabled() ? settingsManager.getSettings().getChatOpenMode() : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.sett_When_open_chat )
                    .setSingleChoiceItems( chatOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                            settingsManager.getSettings().setChatOpenMode( which );
                            settingsManager.sendSettings();
                            if ( which != 0 &&  ! MyAccessibilityService.isEnabled() )
                                showAuthorizeDialog();
                            else
                                openChatText.setText( chatOptions[ which ] );
                                dialogInterface.dismiss();
                            } catch ( Exception e1 ) {
                                Logger.logError( e1 );
                            }
                        }
                    } );
            builder.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }



    public void onClickButtonPermNotif( View view ) {
        try {
            // Opens the system settings of the service channel; nothing happens before the
            // settings are loaded.
            if ( settingsManager.isInitialized() )
                NotificationChannels.openChannelSettings( settingsManager.getSettings().getServiceChannelId() );
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }


    /**
     * Offers to open the accessibility settings. Not now only closes the dialog, and the stored
     * choice stays as it was picked.
     */
    private void showAuthorizeDialog() {
        new AlertDialog.Builder( this )
                .setMessage( R.string.dialog_Needs_auth )
                .setPositiveButton( R.string.dialog_Authorize, new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        enableAccessibility();
                    }
                } )
                .setNegativeButton( R.string.dialog_Not_now, new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                    }
                } )
                .setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss ( DialogInterface dialog ) {
                    }
                } )
                .show();
    }

    protected void enableAccessibility() {
        try {
            // Cleared so that the polling task below keeps running while this screen is in the
            // background; onResume sets it again.
            resumed = false;

            // The handler is bound to the looper of the calling thread, here the main thread from
            // the dialog click, so the polls run on the UI thread one second apart.
            Handler handler = new Handler();
            String msg = getString(R.string.Enable)+ " " +getString(R.string.app_name);
            // Poll once a second until the service gets enabled, then bring this screen back
            handler.post(new SafeCallbacks.MessageTask() {
                int attempts = 0;
                boolean wasDisabled = false;

                @Override
                public void runSafely() {
                    // attempts++ <= 90 lets the task run 91 times, for attempts 0 through 90.
                    // Polling therefore ends after about a minute and a half, even if the user
                    // neither returns nor enables the service.
                    if ( ! resumed  && attempts++ <= 90 ) {
                        // The service must be seen off at least once before the jump back can
                        // happen. If it is already on at the first poll, no jump happens, and
                        // polling continues until the limit is reached or the screen resumes.
                        if ( ! MyAccessibilityService.isEnabled() )
                            wasDisabled = true;
                        else if ( wasDisabled ) {
                            Intent intent = new Intent( SettingsActivity.this, SettingsActivity.class );
                            // REORDER_TO_FRONT brings the existing instance forward rather than
                            // creating a second one. Its onResume then refreshes the labels, and
                            // the return stops further polls.
                            intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                            startActivity( intent );
                            return;
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            });

            Intent intent = new Intent( android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity( intent );
            // The toast tells the user which entry to turn on in the accessibility screen.
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, msg, duration);
            toast.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }




    public void onClickButtonWhenClickNotif( View view ) {
        try {
            // Unlike the other options, this one does not depend on accessibility, so the stored
            // mode is preselected as is.
            int checkedItem = settingsManager.getSettings().getNotificationClickMode();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.sett_When_click_notification )
                    .setSingleChoiceItems( clickNotifOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // Only 0 and 1 are stored; the dialog offers just these two items.
                                if ( which == 0 )
                                    settingsManager.getSettings().setNotificationClickMode( 0 );
                                else if ( which == 1)
                                    settingsManager.getSettings().setNotificationClickMode( 1 );
                                settingsManager.sendSettings();
                                clickNotifText.setText( clickNotifOptions[ which ] );
                                dialogInterface.dismiss();
                            } catch ( Exception e1 ) {
                                Logger.logError( e1 );
                            }
                        }
                    } );
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }



    public void onClickButtonWhenOpenGenNtfsStts( View view ) {
        try {
            // Preselects index 1 (open the other app) unless the service is on and the flag is
            // set.
            int checkedItem = ! MyAccessibilityService.isEnabled() || ! settingsManager.getSettings().isOpenOverGeneralSettings() ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder( SettingsActivity.this );
            builder.setTitle( R.string.sett_When_open_gen_setts )
                    .setSingleChoiceItems( genOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int which ) {
                            try {
                                // Choosing index 0 stores true. As with the open modes, choosing
                                // it while the service is off stores the flag but shows the
                                // authorize dialog instead of updating the label.
                                settingsManager.getSettings().setOpenOverGeneralSettings( which == 0 );
                                settingsManager.sendSettings();
                                if ( which == 0 &&  ! MyAccessibilityService.isEnabled() )
                                    showAuthorizeDialog();
                                else
                                    genSettsText.setText( genOptions[ which ] );
                                dialogInterface.dismiss();
                            } catch ( Exception e1 ) {
                                Logger.logError( e1 );
                            }
                        }
                    } );
            builder.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }






    public void onClickButtonWhenOpenCustNtfsStts( View view ) {
        try {
            // Same rule as the general settings choice, applied to the chat settings flag.
            int checkedItem = ! MyAccessibilityService.isEnabled() || ! settingsManager.getSettings().isOpenOverChatSettings() ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder( SettingsActivity.this );
            builder.setTitle( R.string.sett_When_open_cust_setts )
                    .setSingleChoiceItems( custOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int which ) {
                            try {
                                settingsManager.getSettings().setOpenOverChatSettings( which == 0 );
                                settingsManager.sendSettings();
                                if ( which == 0 &&  ! MyAccessibilityService.isEnabled() )
                                    showAuthorizeDialog();
                                else
                                    custSettsText.setText( custOptions[ which ] );
                                dialogInterface.dismiss();
                            } catch ( Exception e1 ) {
                                Logger.logError( e1 );
                            }
                        }
                    } );
            builder.show();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        }
    }





    public void onClickSettsTitle( View view ) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if ( id == android.R.id.home ) {
            // The Up arrow in the toolbar acts like back, closing this screen rather than going to
            // a parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState( Bundle outState ) {
        try {
            // Saves the edited settings under the key that onCreate reads back after recreation.
            outState.putSerializable( "SettingsActivity.settings", settingsManager.getSettings() );
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        } finally {
            super.onSaveInstanceState( outState );
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // sendCancel runs on every destroy, including recreation, and super.onDestroy runs
            // even if it fails.
            if ( settingsManager != null )
                settingsManager.sendCancel();
        } catch ( Exception e1 ) {
            Logger.logError( e1 );
        } finally {
            super.onDestroy();
        }
    }

}
