/*
 * Dialog activity that mutes one chat, or one of its actions, for 1 hour, 8 hours, indefinitely or
 * until a picked clock time. onCreate reads the chat, action id and caller code from the intent
 * and starts a DbClient. The stored mute values are put into the controls in onDataChanged, the
 * callback from that client. Radio clicks set muteOption and muteUntil, and the time picker
 * refines muteUntil. OK writes both into the chat, then either sends it through the client (caller
 * 2) or returns it as the activity result (caller 1).
 */
package com.lorrovex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public abstract class MuteDialogActivity extends androidx.appcompat.app.AppCompatActivity implements DbClient.DataCallback
{
    DbClient muteManager;
    ChatGroup notifChat;
    /**
     * -1 when the extra is missing. 2 closes the system dialogs on open and sends the chat through
     * the client on OK; 1 hides the open-app link and hands the chat back with setResult.
     */
    int calledFrom;
    /**
     * -1 when the extra is missing; whenever findActionById finds nothing for it, the first action
     * supplies the shown values and OK writes to the whole chat.
     */
    long chatActionId;
    TimePicker timePicker;
    Spinner spinner;
    CheckBox showNotifsCheckBox;
    Button okButton;
    TextView openLorrovexView;
    /**
     * Set just before the client is created, so onDestroy sends a cancel only if onCreate got that
     * far; finishing early for a missing chat leaves it false.
     */
    boolean managerStarted = false;

    int muteOption;
    /**
     * 0 means no choice yet and makes OK do nothing; Long.MAX_VALUE marks an indefinite mute and
     * leaves the remaining time out of the toast.
     */
    long muteUntil = 0;
    boolean showNotifs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_mute_dialog);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Intent intent = getIntent();
            calledFrom = intent.getIntExtra("EXTRA_CALLED_FROM", -1);
            notifChat = (ChatGroup) getIntent().getSerializableExtra("EXTRA_NOTIF_CHAT");
            chatActionId = intent.getLongExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", -1);
            if (notifChat == null)
            {
                finish(); //cannot create manager without notifChat!!
                return;
            }

            spinner = (Spinner) findViewById(R.id.spinner);

            timePicker = (TimePicker) findViewById(R.id.time_picker);

            showNotifsCheckBox = (CheckBox) findViewById(R.id.chk_show_notifs);
            showNotifsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    showNotifs = isChecked;
                }
            });

            okButton = (Button) findViewById(R.id.ok);

            openLorrovexView = (TextView) findViewById(R.id.opensoyles);
            openLorrovexView.setText(Logger.htmlStyled(getString(R.string.dialogmute_Open_Lorrovex), "u", R.color.colorPrimary));

            if (calledFrom == 2) //close the status bar panel
            {
                Intent iCloseSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(iCloseSystemDialogs);
            }
            else if (calledFrom == 1)
                openLorrovexView.setVisibility(View.GONE);

            managerStarted = true;
            // The activity itself, as the DataCallback, is handed to the client here.
            muteManager = new DbClient(this, 35, 1);
            Logger.logCreated(this);
            PlayableStore.logActivityOpened("MuteDialogActivity");
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    @Override
    public void onDataChanged(boolean initialChange)
    {
        try
        {
            // On the initial load the chat is swapped for the instance held by the manager, so later
            // edits land on the loaded copy.
            if (muteManager.isInitialized() && initialChange)
                notifChat = ChatGroup.findOrAddConversation(notifChat, muteManager.getChats(),false);
            // When no action matches chatActionId, the first action supplies the displayed values.
            ChatChannelInfo chatAction = notifChat.findActionById(chatActionId);
            if (chatAction == null)
                chatAction = notifChat.getFirstAction();
            showNotifs = chatAction.isNotifyEnabled();
            showNotifsCheckBox.setChecked(showNotifs);
            muteOption = chatAction.sortOrder;
            // performClick runs onRadioClickedMuteDelay, which recomputes muteUntil from the
            // current time instead of restoring the stored timestamp; a chosen end time is put
            // back after it. Other values click nothing and leave muteUntil unchanged.
            switch (muteOption)
            {
                case 3:
                    findViewById(R.id.radio_till).performClick();
                    muteUntil = chatAction.getTimestamp();
                    break;
                case 2:
                    findViewById(R.id.radio_indef).performClick();
                    break;
                case 1:
                    findViewById(R.id.radio_8hours).performClick();
                    break;
                case 0:
                    findViewById(R.id.radio_1hour).performClick();
                    break;
                default:
                    break;
            }
            // When a specific action was asked for and it does not report hasAction(1), the
            // show-notifications checkbox is hidden.
            if (chatActionId != -1 && !chatAction.hasAction(1))
                findViewById(R.id.chk_show_notifs).setVisibility(View.GONE);
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    //muteOption: 1h=0, 8h=1, Indefinite=2, until the picked time=3
    public void onRadioClickedMuteDelay(View view)
    {
        try
        {
            // Check which radio button was clicked
            switch(view.getId())
            {
                case R.id.radio_1hour:
                    // 3600000 ms is one hour and 28800000 ms eight hours, both counted from the
                    // moment of the click.
                    muteUntil = System.currentTimeMillis() + 3600000;
                    muteOption = 0;
                    timePicker.setVisibility(View.GONE);
                    break;
                case R.id.radio_8hours:
                    muteUntil = System.currentTimeMillis() + 28800000;
                    muteOption = 1;
                    timePicker.setVisibility(View.GONE);
                    break;
                case R.id.radio_indef:
                    muteUntil = Long.MAX_VALUE;
                    muteOption = 2;
                    timePicker.setVisibility(View.GONE);
                    break;
                case R.id.radio_till:
                    // Starts at now, so the value is non-zero and OK goes ahead even before a time
                    // is picked; the listener from setupTimePicker replaces it when the picker
                    // changes.
                    muteUntil = System.currentTimeMillis();
                    muteOption = 3;
                    setupTimePicker();
                    timePicker.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    /**
     * Resets the picker to the current hour and minute in the device's 12 or 24 hour format and
     * installs the listener that turns a picked clock time into muteUntil.
     */
    private void setupTimePicker()
    {
        Calendar cal = Calendar.getInstance();
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                try {
                    Calendar cal = Calendar.getInstance();
                    // A picked time earlier than now means tomorrow: at 22:30 (1350 minutes) a
                    // pick of 07:15 (435) moves the date forward a day. An equal time stays today,
                    // giving an end at the start of the current minute.
                    if ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE))
                            > (hourOfDay * 60 + minute))
                        cal.add(Calendar.DAY_OF_MONTH, 1); // select tomorrow
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed so the mute ends on the minute; milliseconds keep the
                    // value from getInstance.
                    cal.set(Calendar.SECOND, 0);
                    muteUntil = cal.getTime().getTime();
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
            }
        });
    }

    public void onClickButtonOk(View view)
    {
        try
        {
            if (muteUntil == 0)
                return; //the user selected nothing	
            // Waits up to 20 × 100 ms = 2 s on the calling thread for the client to load; once it
            // is initialized the remaining passes do not sleep.
            for (int i = 0; i < 20; i++)
            {
                if (!muteManager.isInitialized())
                    SystemClock.sleep(100);
            }
            if (!muteManager.isInitialized())
            {
                finish(); //settings were not loaded in time
                return;
            }
            // With no matching action, setActionsTime on the chat takes the end time and notify
            // flag, and only the first action gets muteOption, the same fallback onDataChanged
            // uses.
            ChatChannelInfo chatAction = notifChat.findActionById(chatActionId);
            if (chatAction == null)
            {
                notifChat.setActionsTime(muteUntil, showNotifs);
                notifChat.getFirstAction().sortOrder = muteOption;
            }
            else
            {
                chatAction.setTimestamp(muteUntil);
                chatAction.setNotifyEnabled(showNotifs);
                chatAction.sortOrder = muteOption;
            }
            // Caller 2 sends the edited chat through the client; caller 1 gets it in the result
            // intent under the same extra keys used to launch the dialog; any other value just
            // finishes.
            if (calledFrom == 2)
                muteManager.sendChat(notifChat, 10);
            else if (calledFrom == 1)
            {
                Intent replyIntent = new Intent();
                replyIntent.putExtra("EXTRA_NOTIF_CHAT", notifChat);
                replyIntent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", chatActionId);
                setResult(RESULT_OK, replyIntent);
            }
            // A zero or negative remaining time gives an empty string, so no toast is shown; an
            // indefinite mute shows only the muted label.
            String sRemainingTime = formatRemaining(this,muteUntil - System.currentTimeMillis());
            if (!sRemainingTime.isEmpty())
                Toast.makeText(this,getString(R.string.dialogmute_Muted)+ (muteUntil == Long.MAX_VALUE ? "" : " "+sRemainingTime), Toast.LENGTH_LONG).show();
            finish();
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    public void onClickButtonCancel(View view)
    {
        try
        {
            finish();
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    public void onClickButtonOpenLorrovex(View view)
    {
        try
        {
            Intent iMain = new Intent(this, MainActivity.class);
            startActivity(iMain);
            finish();
        }
        catch (Exception ex)
        { Logger.logError(ex); }
    }

    /**
     * Formats a duration in ms, rounding up, as minutes below 3540059 (59 × 60001) and as hours
     * above: 90000 gives 90000/60001+1 = 2 minutes, 3539000 gives 58+1 = 59 minutes, 28800000
     * gives 28800000/3600001+1 = 8 hours.
     */
    public static String formatRemaining(Context ctx, long remaining)
    {
        if (remaining <= 0)
            return "";
        if (remaining < 60000)
            return "<1" + ctx.getString(R.string.muteremain_minute);
        else if (remaining < 3540059)   //round up so it says 1 before you reach an integer
            return (remaining / 60001+1) + ctx.getString(R.string.muteremain_minute);
        return (remaining / 3600001+1) + ctx.getString(R.string.muteremain_hour);
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (managerStarted) muteManager.sendCancel();
        }
        catch (Exception ex)
        { Logger.logError(ex); }
        finally
        { super.onDestroy(); }
    }
}
