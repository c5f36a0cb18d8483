/*
 * Shows queued messages as views inside an activity's container, one at a time. loadMessages
 * removes earlier message views, drops messages marked "don't show again" and calls showNext.
 * showNext asks the static showMessage for each queued id until one is displayed. That view's
 * buttons save the new state, remove the view, notify the callback and call showNext again.
 * Per-message state (never shown, don't show again, remind later, last shown time) lives in a list
 * of DialogState matched by id, loaded from and saved to the "DIALOGS_DB" FileStore. showMessage
 * can also be called directly with a null panel to show a single message outside the queue.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessagePanel {
    /**
     * loadMessages does not reset pending or index, so a second call appends after earlier entries
     * and showNext resumes at the current index.
     */
    private List<PendingMessage> pending = new ArrayList<>();
    private Activity activity;
    private LinearLayout messagesContainer;
    private int index = 0;

    /**
     * Positive and negative clicks are reported before the state is saved, and onDismiss after the
     * view is removed. onCheckChanged fires after the new state is set and before it is saved.
     */
    public interface DialogCallback {
        public void onCheckChanged();
        public void onNegativeClick();
        public void onPositiveClick();
        public void onDismiss();
    }

    public void loadMessages(Activity activity, List<PendingMessage> pendingMessages) {
        this.activity = activity;
        messagesContainer = activity.findViewById(R.id.lay_msgs_container);
        // iterate backwards so removing a child doesn't skip the next one
        for (int i = messagesContainer.getChildCount() - 1; i >= 0; i--) {
            // Untagged children stay, as does the child tagged "dots_layout". Every other tagged
            // child is an earlier message view and is removed.
            String tag = (String) messagesContainer.getChildAt(i).getTag();
            if (tag!=null && ! tag.contentEquals("dots_layout")) {
                messagesContainer.removeView(messagesContainer.getChildAt(i));
            }
        }
        if (pendingMessages.isEmpty())
            return;

        // Only DONT_SHOW_AGAIN filters messages here. REMIND_LATER entries stay queued because
        // showMessage applies their one-day wait itself.
        FileStore<ArrayList, DialogState> dialogsState = new FileStore<>("DIALOGS_DB", ArrayList.class, DialogState.class, new ArrayList<DialogState>());
        ArrayList<DialogState> dialogs = dialogsState.load();
        int pos;
        for (PendingMessage message : pendingMessages) {
            // indexOf matches by id through DialogState.equals, so a throwaway DialogState works
            // as the search key.
            pos = dialogs.indexOf(new DialogState(message.id));
            if (pos != -1) {
                DialogState dialog = dialogs.get(pos);
                if (dialog.state == DialogState.DONT_SHOW_AGAIN)
                    continue;
                pending.add(message);
            } else
                pending.add(message);
        }
        showNext();
    }

    /**
     * Shows the message at index and advances index. While showMessage refuses a message (remind
     * later wait, recent install, already shown), it goes on to the next one. The message after a
     * shown one appears only when a button of the shown message calls showNext. Past the end of
     * the queue, every child is removed, including the dots layout.
     */
    public void showNext() {
        while (index < pending.size()) {
            boolean shown = showMessage(activity, messagesContainer, pending.get(index).id, pending.get(index).listener, this, "");
            // index moves past the shown message before returning, so the next showNext call
            // starts after it.
            index++;
            if (shown)
                return;
        }
        messagesContainer.removeAllViews();
    }

    public static class PendingMessage {
        int id;
        DialogCallback listener;

        public PendingMessage (int id, DialogCallback listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * Appends one message view for id and returns true. It returns false and adds nothing when: a
     * view tagged with this id is already present; the message is an access request within a day
     * of install; its state is DONT_SHOW_AGAIN; it was set to REMIND_LATER less than a day ago; or
     * the id has no case below. panel may be null, and then the buttons advance no queue.
     * extStr is used only as the text of ONSHARE_LOG_TEXTCONTENT.
     */
    public static boolean showMessage(Activity activity, LinearLayout messagesContainer, int id, DialogCallback listener, MessagePanel panel, String extStr) {

        // if already shown, do not process again...
        for (int index = 0; index < messagesContainer.getChildCount(); index++) {
            String tag = (String) messagesContainer.getChildAt(index).getTag();
            // Tags are the id as a decimal string, as set on each message view further down.
            if (tag!=null && tag.contentEquals(id + ""))
                return false;
        }
        /*
         * if the app has just been installed, don't show these access requests yet
         */
        if (isRecentInstall(id)) {
            return false;
        }

        String dialogTitle;
        String btnPos = "";
        String btnNeg = "";
        String strCheck = "";

        // Each call loads its own copy of the list. A new entry added below, and the lastShownTime
        // set after display, are written only when a button or the checkbox of this view saves
        // that copy.
        FileStore<ArrayList, DialogState> dialogsState = new FileStore<>("DIALOGS_DB", ArrayList.class, DialogState.class, new ArrayList<DialogState>());
        ArrayList<DialogState> dialogs = dialogsState.load();
        int pos = dialogs.indexOf(new DialogState(id));
        // A new entry starts as NEVER_SHOWN with lastShownTime 0, so no wait applies to it.
        DialogState dialog = pos != -1 ? dialogs.get(pos) : new DialogState(id);
        if (pos == -1)
            dialogs.add(dialog);

        if (dialog.state == DialogState.DONT_SHOW_AGAIN)
            return false;
        // SYSTEM_STOPPED_APP skips the remind-later wait. For other ids the wait is 1000*60*60*24
        // = 86,400,000 ms, which fits in an int. Example: at lastShownTime + 3 h, lastShownTime +
        // 86,400,000 is still later than now, so nothing is shown.
        if (id != DialogState.SYSTEM_STOPPED_APP && dialog.state == DialogState.REMIND_LATER) {
            // as long as less than one day, don't remind
            if ( dialog.lastShownTime + 1000 * 60 * 60 * 24 > System.currentTimeMillis() )
                return false;
        }

        String extra = NotificationUtils.getPrice();
        // A non-empty price becomes " (<fee label> <price>)". Only the two autoplay titles use it.
        if (! extra.isEmpty())
            extra = " (" + activity.getString(R.string.dialog_One_time_fee) + " " + extra + ")";
        // Each case sets the title and the labels it needs. An empty label hides the matching
        // control below. SHOW_DISCLAIMER and ONSHARE_LOG_TEXTCONTENT get no buttons or checkbox,
        // so nothing on their view removes it.
        switch (id) {
            case DialogState.ON_GOTO_SETTINGS_LINK:
                // The placeholder token in the question text is replaced with the notification
                // channel's display name.
                dialogTitle = activity.getString(R.string.dialog_Disable_foreg_notifQ).replace("DONT_TRANSLATE_SERVICE_ACTIVE", activity.getString(R.string.ntf_chnl_Service_active));
                btnPos = activity.getString(android.R.string.yes);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_USAGE_ACCESS:
                dialogTitle = activity.getString(R.string.dialog_Usage_access_auth);
                btnPos = activity.getString(R.string.dialog_Authorize);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_OVERLAY_AUTHORIZATION:
                dialogTitle = activity.getString(R.string.dialog_Autostart_auth);
                btnPos = activity.getString(android.R.string.yes);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_NOTIFICATION_RESTRICTED_MODE:
                dialogTitle = activity.getString(R.string.dialog_Subtitute_wts_notifsQ);
                btnPos = activity.getString(android.R.string.yes);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.SYSTEM_STOPPED_APP:
                dialogTitle = activity.getString(R.string.dialog_System_stopped_service);
                btnPos = activity.getString(android.R.string.yes);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                break;
            case DialogState.ON_OPEN_WHATSAPP_APP_SETTINGS:
                dialogTitle = activity.getString(R.string.dialog_Open_whatsapp_settsQ);
                btnPos = activity.getString(R.string.dialog_Open);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_REQUEST_RATE_APP:
                dialogTitle = activity.getString(R.string.dialog_rateapp_request);
                btnPos = activity.getString(R.string.dialog_rate_Sure);
                btnNeg = activity.getString(R.string.dialog_rate_No);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.READ_STORAGE_ACCESS:
                dialogTitle = activity.getString(R.string.dialog_Read_files_auth);
                btnPos = activity.getString(R.string.dialog_Authorize);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.CHATS_FOUND_NOT_POPULATED:
                dialogTitle = activity.getString(R.string.dialog_Chats_start) + "\n ---\n" + activity.getString(R.string.dialog_Group_populate);
                btnPos = activity.getString(android.R.string.ok);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.REMEMBER_MUTE:
                dialogTitle = activity.getString(R.string.dialog_Remember_mute);
                btnPos = activity.getString(android.R.string.ok);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.SHOW_DISCLAIMER:
                dialogTitle = activity.getString(R.string.dialog_gen_setts_disclaimer);
                break;
            case DialogState.ON_REQUEST_PERMISSION_LORROVEX:
                dialogTitle = activity.getString(R.string.dialog_editchatsetts_info) + "\n" + activity.getString(R.string.dialog_access_request);
                btnPos = activity.getString(R.string.dialog_Authorize);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_REQUEST_PERMISSION_WA:
                dialogTitle = activity.getString(R.string.dialog_gensetts_info) + "\n" + activity.getString(R.string.dialog_access_request);
                btnPos = activity.getString(R.string.dialog_Authorize);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_HELP_PERMISSION:
                dialogTitle = activity.getString(R.string.dialog_editchatsetts_info);
                btnPos = activity.getString(android.R.string.ok);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_HELP_PERMISSION_GEN:
                dialogTitle = activity.getString(R.string.dialog_gensetts_info);
                btnPos = activity.getString(android.R.string.ok);
                strCheck = activity.getString(R.string.dialog_Dont_show);
                break;
            case DialogState.ON_AUTOPLAY:
                dialogTitle = activity.getString(R.string.dialog_Autoplay_premium) + "\n" + activity.getString(R.string.dialog_Autoplay_trial) + extra + "\n" + activity.getString(R.string.dialog_Trial_expiration) + " " + NotificationUtils.getTrialEndText(activity);
                btnPos = activity.getString(R.string.dialog_Upgrade);
                btnNeg = activity.getString(R.string.dialog_Not_now);
                break;
            case DialogState.ON_AUTOPLAY_EXPIRED:
                dialogTitle = activity.getString(R.string.dialog_Autoplay_premium) + "\n" + activity.getString(R.string.dialog_Autoplay_trial_expired) + extra + "\n" + activity.getString(R.string.dialog_Trial_expiration) + " " + NotificationUtils.getTrialEndText(activity);
                btnPos = activity.getString(R.string.dialog_Upgrade);
                break;
            case DialogState.ONSHARE_LOG_TEXTCONTENT:
                dialogTitle = extStr;
                break;
            default:
                // An unknown id shows nothing. The entry added to the local list above is not
                // saved.
                return false;
        }

        // display dialog.

        final DialogState finalDialog = dialog;
        // The handlers below capture these locals. Each handler saves the same list object that
        // holds finalDialog.
        final LinearLayout finalMessageContainer = messagesContainer;
        final DialogCallback callback = listener;
        final ArrayList<DialogState> finalDialogs = dialogs;
        final FileStore<ArrayList, DialogState> finalLoader = dialogsState;
        final ConstraintLayout messageLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.on_layout_msg, null);
        final MessagePanel msgPanel = panel;
        final Activity finalActivity = activity;
        // This tag lets the duplicate check above and loadMessages recognise the view.
        messageLayout.setTag(finalDialog.id + "");

        TextView title = messageLayout.findViewById(R.id.tv_msg);
        MaterialButton positive = messageLayout.findViewById(R.id.btn_positive);
        MaterialButton negative = messageLayout.findViewById(R.id.btn_negative);
        AppCompatCheckBox check = messageLayout.findViewById(R.id.chk_box);

        title.setText(dialogTitle);
        if (! btnPos.isEmpty()) {
            positive.setText(btnPos);
            positive.setOnClickListener(
                    new SafeCallbacks.ClickHandler() {
                        @Override
                        public void handleClick(View v) {
                            // The callback runs first. Then the state resets to NEVER_SHOWN unless
                            // the checkbox chose DONT_SHOW_AGAIN, so the message can appear again
                            // with no wait.
                            if (callback != null)
                                callback.onPositiveClick();
                            // The checkbox choice is kept here so a button press does not undo
                            // "don't show again".
                            if (finalDialog.state != DialogState.DONT_SHOW_AGAIN)
                                finalDialog.state = DialogState.NEVER_SHOWN;
                            finalLoader.save(finalDialogs);
                            removeMessage(finalMessageContainer, messageLayout, callback);
                            if (msgPanel != null)
                                msgPanel.showNext();
                        }
                    }
            );
        }
        else {
            positive.setVisibility(View.GONE);
        }
        if (! btnNeg.isEmpty()) {
            negative.setText(btnNeg);
            negative.setOnClickListener(
                    new SafeCallbacks.ClickHandler() {
                        @Override
                        public void handleClick(View v) {
                            if (callback != null)
                                callback.onNegativeClick();
                            // REMIND_LATER combined with the lastShownTime saved here makes
                            // showMessage hide this id for one day.
                            if (finalDialog.state != DialogState.DONT_SHOW_AGAIN)
                                finalDialog.state = DialogState.REMIND_LATER;
                            finalLoader.save(finalDialogs);
                            removeMessage(finalMessageContainer, messageLayout, callback);
                            if (msgPanel != null)
                                msgPanel.showNext();
                        }
                    }
            );
        }
        else {
            negative.setVisibility(View.GONE);
        }
        if (! strCheck.isEmpty()) {
            check.setText(strCheck);
            check.setOnClickListener(
                    new SafeCallbacks.ClickHandler() {
                        @Override
                        public void handleClick(View v) {
                            AppCompatCheckBox cb = (AppCompatCheckBox) v;
                            // The click toggles the state and saves it at once, without removing
                            // the view. Unchecking returns to NEVER_SHOWN even if the entry was
                            // REMIND_LATER before.
                            if (cb.isChecked())
                                finalDialog.state = DialogState.DONT_SHOW_AGAIN;
                            else
                                finalDialog.state = DialogState.NEVER_SHOWN;
                            if (callback != null)
                                callback.onCheckChanged();
                            finalLoader.save(finalDialogs);
                        }
                    }
            );
        }
        else {
            check.setVisibility(View.GONE);
        }

        // The extend-trial button opens another activity only. It does not save state, remove this
        // message or advance the queue.
        if (id == DialogState.ON_AUTOPLAY || id == DialogState.ON_AUTOPLAY_EXPIRED) {
            MaterialButton trialExtButton = messageLayout.findViewById(R.id.btn_extend_trial);
            trialExtButton.setVisibility(View.VISIBLE);
            trialExtButton.setOnClickListener(
                    new SafeCallbacks.ClickHandler() {
                        @Override
                        public void handleClick(View v) {
                            Intent intent = new Intent(activity, ExtendTrialActivity.class);
                            finalActivity.startActivity(intent);
                        }
                    }
            );
        }

        messagesContainer.addView(messageLayout);
        // The time is recorded after the view is added, on the in-memory entry. It is persisted
        // only by a later click's save.
        dialog.lastShownTime = System.currentTimeMillis();

        return true;
    }

    /**
     * Only the usage-access and storage-access requests are held back, and only within 24 h of the
     * package's first install. Any lookup failure is logged and treated as not recent.
     */
    private static boolean isRecentInstall(int id) {
        switch (id) {
            case DialogState.ON_USAGE_ACCESS:
            case DialogState.READ_STORAGE_ACCESS:
                try {
                    PackageInfo packageInfo = App.getAppContext().getPackageManager().getPackageInfo("com.lorrovex", 0);
                    if (packageInfo.firstInstallTime + 1000 * 60 * 60 * 24 > System.currentTimeMillis())
                        return true;
                } catch (Exception e) {
                    Logger.logError(e);
                }
        }
        return false;
    }

    private static void removeMessage(LinearLayout messagesLayout, ConstraintLayout messageLayout, DialogCallback callback) {
        // onDismiss is called only when both layouts are non-null and the view was actually asked
        // to be removed.
        if (messagesLayout != null && messageLayout != null) {
            messagesLayout.removeView(messageLayout);
            if (callback != null)
                callback.onDismiss();
        }
    }

    /**
     * The persisted record for one message id, equal by id alone. NEVER_SHOWN, DONT_SHOW_AGAIN and
     * REMIND_LATER are the state values. The constants from 1000 up are message ids.
     */
    private static class DialogState implements Serializable {
        static final long serialVersionUID = 1;
        final static int NEVER_SHOWN = 0;
        final static int DONT_SHOW_AGAIN = 1;
        final static int REMIND_LATER = 2;

        final static int CHATS_FOUND_NOT_POPULATED = 1001;
        final static int SYSTEM_STOPPED_APP = 1013;
        final static int ON_USAGE_ACCESS = 1008;
        final static int ON_GOTO_SETTINGS_LINK = 1009;
        final static int ON_OVERLAY_AUTHORIZATION = 1007;
        final static int ON_NOTIFICATION_RESTRICTED_MODE = 1005;
        final static int ON_OPEN_WHATSAPP_APP_SETTINGS = 1006;
        final static int ON_REQUEST_RATE_APP = 1018;
        final static int READ_STORAGE_ACCESS = 1021;
        final static int REMEMBER_MUTE = 1000;
        final static int SHOW_DISCLAIMER = 1020;
        final static int ON_REQUEST_PERMISSION_LORROVEX = 1016;
        final static int ON_HELP_PERMISSION = 1014;
        final static int ON_REQUEST_PERMISSION_WA = 1017;
        final static int ON_HELP_PERMISSION_GEN = 1015;
        final static int ON_AUTOPLAY = 1003;
        final static int ON_AUTOPLAY_EXPIRED = 1004;
        final static int ONSHARE_LOG_TEXTCONTENT = 1010;

        /**
         * Milliseconds since the epoch when the message was last added to a container. It is 0 for
         * a new entry.
         */
        long lastShownTime;
        int state = DialogState.NEVER_SHOWN;
        int id;

        public DialogState(int id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return ((o instanceof DialogState) && id == ((DialogState) o).id );
        }
    }

}
