/*
 * Settings section that inflates the notification layout and binds it to one ChatChannelInfo:
 * tone, vibration level, high priority and separate notifications. createView finds the views,
 * wires the tone rows to the system ringtone picker and the vibration rows to a single-choice
 * dialog, then calls refresh. refresh fills each control from settings and reattaches the checkbox
 * listeners that write straight back to it, so it must not run before createView. The chosen tone
 * comes back through onActivityResult, and onDestroy stops any vibration preview still playing.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class NotificationSettingsSection extends SettingsSection
{
    /**
     * Edited in place by each listener here; this section never saves it.
     */
    private Activity activity;
    private ChatChannelInfo settings;
    private TextView vibeText;
    private TextView soundText;
    private CharSequence[] vibrationLabels;
    private View divider;
    private CheckBox separateCheck;
    private CheckBox channelSettingsCheck;
    private CheckBox highPriCheck;

    public NotificationSettingsSection(Activity activity, ChatChannelInfo settings)
    {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public ViewGroup createView(ViewGroup parent)
    {
        ViewGroup contentView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.notification_setts, parent, false);

        soundText = contentView.findViewById(R.id.tv_notif_sound);
        vibeText = contentView.findViewById(R.id.tv_notif_vibe);
        highPriCheck = contentView.findViewById(R.id.chk_high_pri_notifs);
        separateCheck = contentView.findViewById(R.id.chk_separate_notifs);
        divider = contentView.findViewById(R.id.divider);
        channelSettingsCheck = contentView.findViewById(R.id.chk_open_chn_setts);

        // Both the title and the value of the tone row open the picker, and the same holds for the
        // vibration row below.
        contentView.findViewById(R.id.tv_notif_sound_tit).setOnClickListener(new SafeCallbacks.ClickHandler()
        {
            @Override
            public void handleClick(View view)
            {
                pickRingtone(null);
            }
        });
        soundText.setOnClickListener(new SafeCallbacks.ClickHandler()
        {
            @Override
            public void handleClick(View view)
            {
                pickRingtone(null);
            }
        });

        // The order must match importance values 0 to 4, because getVibrationLevel indexes this array
        // directly in refresh and in the dialog.
        vibrationLabels = new CharSequence[]{activity.getString(R.string.vib_Off),
                activity.getString(R.string.vib_VShort),
                activity.getString(R.string.vib_Short),
                activity.getString(R.string.vib_Long),
                activity.getString(R.string.vib_VLong)};

        contentView.findViewById(R.id.tv_notif_vibe_tit).setOnClickListener(new SafeCallbacks.ClickHandler()
        {
            @Override
            public void handleClick(View view)
            {
                showVibrationDialog(null);
            }
        });
        vibeText.setOnClickListener(new SafeCallbacks.ClickHandler()
        {
            @Override
            public void handleClick(View view)
            {
                showVibrationDialog(null);
            }
        });

        refresh();
        return contentView;
    }

    @Override
    public void refresh()
    {
        // An empty ringtone string means silent, the same value onActivityResult stores when the
        // picker returns no URI.
        if (settings.getRingtone().isEmpty())
            soundText.setText(activity.getString(R.string.ringtone_Silent));
        else
        {
            // A URI that no longer resolves to a ringtone leaves the value blank.
            Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(settings.getRingtone()));
            if (ringtone != null)
                soundText.setText(ringtone.getTitle(activity));
            else
                soundText.setText("");
        }

        // Throws if the stored level is outside 0 to 4, the range of vibrationLabels.
        vibeText.setText(vibrationLabels[settings.getVibrationLevel()]);

        // setChecked runs before the listener is replaced, so on a repeated refresh the old
        // listener fires with the value just read and writes that same value back.
        highPriCheck.setChecked(settings.isHighPriority());
        highPriCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.setHighPriority(isChecked);
            }
        });

        separateCheck.setChecked(settings.isSeparateNotifications());
        separateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.setSeparateNotifications(isChecked);
            }
        });

        // Notification channels exist only from Android O, so below it the channel option and its
        // divider are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            divider.setVisibility(View.GONE);
            channelSettingsCheck.setVisibility(View.GONE);
        }
        else
        {
            // This flag is static on ChatSettingsPage, so it is shared by every section instead of being
            // kept in settings.
            channelSettingsCheck.setChecked(ChatSettingsPage.cachedEnabled);
            channelSettingsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Shared through the static field by every section, so the last checkbox
                    // touched wins.
                    ChatSettingsPage.cachedEnabled = isChecked;
                }
            });
        }
    }

    //request code of the ringtone picker
    static private final int CLICKED_BUTTON_SOUND_NOTIF = 9;

    /**
     * Opens the system picker for notification tones, offering Default (the device's current
     * notification tone) and Silent, with the stored tone preselected; the request code is passed
     * as it stands, not through encodeRequestCode.
     */
    private void pickRingtone(View view)
    {
        try
        {
            Intent intentSound = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intentSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intentSound.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intentSound.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
            intentSound.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intentSound.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getRingtone()));

            activity.startActivityForResult(intentSound, CLICKED_BUTTON_SOUND_NOTIF);
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    /**
     * Shows the five labels with the stored level checked; a choice is saved at once, previewed,
     * and then closes the dialog.
     */
    public void showVibrationDialog(View view)
    {
        try
        {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.edit_filter_notif_label_Vibrate);
            builder.setSingleChoiceItems(vibrationLabels, settings.getVibrationLevel(),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int selectedProfile)
                        {
                            try
                            {
                                settings.setVibrationLevel(selectedProfile);
                                vibeText.setText(vibrationLabels[selectedProfile]);

                                // With d from durationOf, the pattern {0, d, d, d} means no
                                // initial wait, vibrate d, pause d, vibrate d; repeat index -1
                                // plays it once.
                                long vibeDelay = VibrationPatterns.durationOf(settings.getVibrationLevel());
                                // Kept in a field so onDestroy can cancel a preview that is still
                                // playing.
                                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                                long[] pattern = new long[]{0, vibeDelay, vibeDelay, vibeDelay};
                                if (vibrator != null)
                                    vibrator.vibrate(pattern, -1);
                                dialog.dismiss();
                            }
                            catch (Exception ex)
                            { Logger.logError(ex); }
                        }
                    });
            builder.create().show();
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    private Vibrator vibrator;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than OK, including a cancelled picker, leaves the tone unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == CLICKED_BUTTON_SOUND_NOTIF)
        {
            try
            {
                // A non-empty URI is stored as a string and its title shown; a null or empty one
                // falls through to silent.
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri != null && !pickedUri.toString().isEmpty())
                {
                    settings.setRingtone(pickedUri.toString());
                    Ringtone ringtone = RingtoneManager.getRingtone(activity, pickedUri);
                    if (ringtone != null)
                        soundText.setText(ringtone.getTitle(activity));
                    else
                        soundText.setText("");
                }
                else
                {
                    //NOTE: when "Silent" is selected, EXTRA_RINGTONE_PICKED_URI is null
                    settings.setRingtone("");
                    soundText.setText(activity.getString(R.string.ringtone_Silent));
                }
            }
            catch (Exception ex)
            { Logger.logError(ex); }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels a preview started from the dialog, if any, and drops the service reference.
        if (vibrator != null)
        {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
