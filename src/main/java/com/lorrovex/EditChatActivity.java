/*
 * Lets the user edit notification settings for one chat, or for the general private and group
 * entries, through three ChatSettingsPage panels. onCreate reads the caller package and the
 * notification chat from saved state or the intent and builds the views. onDataChanged is the
 * DbClient callback: it resolves the chat against the stored chats once, picks the one-panel or
 * two-panel layout, refreshes the panels and queues tips. switchPackage and onNewIntent clear
 * currentChat and chatBitmap so the next onDataChanged resolves again. Back and the
 * original-settings link return control to the calling app by sending a command to
 * MyAccessibilityService.
 */
package com.lorrovex;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditChatActivity extends AppCompatActivity implements DbClient.DataCallback {

    /**
     * Package of the app that opened this screen. The value com.lorrovex marks an opening from
     * this app and selects the in-app layout, the back behaviour and whether the launch is
     * counted.
     */
    String calledFrom;
    /**
     * notifChat is the chat as passed in; currentChat is the chat it resolved to, and stays null
     * until onDataChanged resolves it.
     */
    ChatGroup notifChat, currentChat;
    DbClient settingsManager;
    Bitmap chatBitmap;
    /**
     * Index 0 shows a single chat; indices 1 and 2 show the general private and group entries. A
     * panel given a null chat is the one not in use for the current layout.
     */
    ChatSettingsPage[] chatPanels = new ChatSettingsPage[3];
    Handler handler;

    // ChatTitleLayout
    LinearLayout titleLayout, msgsContainer;
    ImageView iconImage;
    TextView iconText, chatNameText;
    RadioGroup packRadioGroup;
    RadioButton wtsRadio, w4bRadio;

    Group onlyOneChatGroup;
    NestedScrollView twoChatsScroll;
    LinearLayout oneChatContainer, firstChatContainer, secondChatContainer;
    /**
     * Set only when the resolved chat is general, for the group half of the two-panel layout.
     */
    ChatGroup generalGroupChat;
    TextView originalSettingsText;
    /**
     * Each flag turns true once its tip is dismissed and stays true for this instance, so later
     * data changes don't queue that tip again.
     */
    boolean chatTipDismissed, accessibilityTipDismissed, enableTipDismissed;
    /**
     * Written by onDataChanged and read by the polling task; once true, the accessibility poll
     * stops at its next tick.
     */
    private volatile boolean pollingCancelled = false;
    int pollCount;
    /**
     * Turns true once the poll has seen the service disabled, so a service that is already enabled
     * when polling starts doesn't relaunch this screen at once.
     */
    boolean sawServiceDisabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_chat);
            // Saved state takes precedence over the intent, so a recreated activity keeps the chat
            // it had resolved.
            if (savedInstanceState == null) {
                calledFrom = getIntent().getStringExtra("EXTRA_CALLED_FROM");
                notifChat = (ChatGroup)getIntent().getSerializableExtra("EXTRA_NOTIF_CHAT");
            } else {
                calledFrom = savedInstanceState.getString("EXTRA_CALLED_FROM");
                notifChat = (ChatGroup)savedInstanceState.getSerializable("EXTRA_NOTIF_CHAT");
            }
            // Without both extras there is nothing to edit, so the activity closes before any view
            // or client is set up.
            if (calledFrom == null || notifChat == null)
            {
                finish();
                return;
            }

            handler = new Handler();
            settingsManager = new DbClient(this, 35, 1);

            msgsContainer = findViewById(R.id.lay_msgs_container);

            // ChatTitleLayout
            titleLayout = findViewById(R.id.lay_title);
            packRadioGroup = findViewById(R.id.radgrp_packs);
            iconImage = findViewById(R.id.img_icon);
            iconText = findViewById(R.id.tv_icon);
            chatNameText = findViewById(R.id.tv_chat_name);
            // The passed name shows at once; onDataChanged replaces it with the resolved chat's
            // name.
            chatNameText.setText(notifChat.name);
            wtsRadio = findViewById(R.id.rad_wts);
            w4bRadio = findViewById(R.id.rad_w4b);

            onlyOneChatGroup = findViewById(R.id.grp_only_one_chat);
            twoChatsScroll = findViewById(R.id.scroll_two_chats);
            originalSettingsText = findViewById(R.id.tv_original_setts);
            oneChatContainer = findViewById(R.id.lay_container_one_chat);
            firstChatContainer = findViewById(R.id.lay_container_first_chat);
            secondChatContainer = findViewById(R.id.lay_container_second_chat);

            // All three panels share settingsManager and are always built and attached. Which of
            // them get a chat is decided in onDataChanged, since no chat is resolved here.
            chatPanels[0] = new ChatSettingsPage(this, settingsManager);
            chatPanels[1] = new ChatSettingsPage(this, settingsManager);
            chatPanels[2] = new ChatSettingsPage(this, settingsManager);

            oneChatContainer.addView(chatPanels[0].createView(oneChatContainer));
            firstChatContainer.addView(chatPanels[1].createView(firstChatContainer));
            secondChatContainer.addView(chatPanels[2].createView(secondChatContainer));

            Logger.logCreated(this);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this instance for a new chat with the same extras check as onCreate. Clearing
        // currentChat and chatBitmap makes onDataChanged resolve the chat and load its icon again.
        calledFrom = intent.getStringExtra("EXTRA_CALLED_FROM");
        notifChat = (ChatGroup)intent.getSerializableExtra("EXTRA_NOTIF_CHAT");
        if (calledFrom == null || notifChat == null)
        {
            finish();
            return;
        }
        currentChat = null;
        chatBitmap = null;
        onDataChanged(false);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            PlayableStore.logActivityOpened("EditChatActivity");
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Queues at most two tips. The first is either the running-service tip or, when quick setup is
     * on and the service is off, the enable prompt; the else makes them exclusive. The second is
     * the general-chat tip. Message ids depend on whether the notification chat is general. It
     * reads currentChat, so it must run only after onDataChanged has resolved it.
     */
    private void showTips() {
        List<MessagePanel.PendingMessage> items = new ArrayList<>();
        if (!this.accessibilityTipDismissed && MyAccessibilityService.isEnabled() && Logger.isServiceRunning(MyAccessibilityService.class))
            items.add(new MessagePanel.PendingMessage(notifChat.isGeneral() ? 1015 : 1014, new MessagePanel.DialogCallback() {
                @Override
                public void onDismiss() {
                    accessibilityTipDismissed = true;
                }

                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onCheckChanged() {
                }

                @Override
                public void onPositiveClick() {
                }
            }));
        else if (!this.enableTipDismissed && settingsManager.getSettings().isQuickSetupEnabled() && !MyAccessibilityService.isEnabled())
            items.add(new MessagePanel.PendingMessage(notifChat.isGeneral() ? 1017 : 1016, new MessagePanel.DialogCallback() {
                @Override
                public void onDismiss() {
                    enableTipDismissed = true;
                }

                @Override
                public void onPositiveClick() {
                    // Records a pending quick-setup flow for the general chat or for a single
                    // chat, matching the chat that opened this screen, then saves the settings.
                    openAccessibilitySettings();
                    if (notifChat.isGeneral())
                        settingsManager.getSettings().setQuickSetupGeneralPending(true);
                    else
                        settingsManager.getSettings().setQuickSetupChatPending(true);
                    settingsManager.sendSettings();
                }

                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onCheckChanged() {
                }
            }));

        if (!this.chatTipDismissed && currentChat.isGeneral())
            items.add(new MessagePanel.PendingMessage(1020, new MessagePanel.DialogCallback() {
                @Override
                public void onDismiss() {
                    chatTipDismissed = true;
                }

                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onCheckChanged() {
                }

                @Override
                public void onPositiveClick() {
                }
            }));


        new MessagePanel().loadMessages(this, items);
    }

    /**
     * Resets the poll state, posts the poll, then opens the system accessibility settings in a new
     * cleared task and shows a toast. The first poll tick runs on the handler after this method
     * returns.
     */
    protected void openAccessibilitySettings() {
        try {
            pollingCancelled = false;
            pollCount = 0;
            sawServiceDisabled = false;
            final String appName = getString(R.string.app_name);
            final String message = getString(R.string.Enable) + " " + appName;
            // Poll once a second until the service gets enabled, then come back to this screen
            handler.post(new SafeCallbacks.MessageTask() {
                @Override
                public void runSafely() {
                    // The test uses the value before the increment, so ticks with pollCount 0
                    // through 90 run. The poll gives up after 91 ticks, about 91 seconds at the
                    // 1000 ms delay.
                    if (pollingCancelled || pollCount++ > 90) {
                        return;
                    }
                    // A relaunch needs a disabled reading followed by an enabled one. The relaunch
                    // carries the same two extras so onCreate accepts it.
                    if (!MyAccessibilityService.isEnabled()) {
                        sawServiceDisabled = true;
                    } else if (sawServiceDisabled) {
                        Intent intent = new Intent(EditChatActivity.this, EditChatActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("EXTRA_CALLED_FROM", calledFrom);
                        intent.putExtra("EXTRA_NOTIF_CHAT", notifChat);
                        startActivity(intent);
                        return;
                    }
                    handler.postDelayed(this, 1000);
                }
            });
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            Toast.makeText(EditChatActivity.this, message, Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onDataChanged(boolean initialChange) {
        // Nothing happens until the settings client reports it is initialized; a later callback
        // does the work.
        if (!settingsManager.isInitialized())
            return;

        // Any data change ends a pending accessibility poll.
        pollingCancelled = true;
        // Resolution runs only while currentChat is null: the first time, and after onNewIntent or
        // switchPackage. Later calls only refresh the panels, the header area and the tips.
        if (currentChat == null) {
            currentChat = notifChat;
            // A type 1 chat with an empty id gets its id looked up by name, and an id with the
            // ncidp_ prefix closes the screen.
            if (currentChat.id.isEmpty() && currentChat.type == 1)
            {
                currentChat.id = Contact.findIdByName(currentChat.name);
                if (currentChat.id.startsWith("ncidp_"))
                {
                    finish();
                    return;
                }
            }
            // From here on currentChat is the object returned for settingsManager.getChats(), and
            // this is the object the panels and attachNotifier work on.
            currentChat = ChatGroup.findOrAddConversation(currentChat, settingsManager.getChats(), true);
            // If the chat's own package isn't installed but the other one is, resolution restarts
            // under the other package through switchPackage. That call re-enters this method, and
            // this call returns right away.
            if (!InstalledApps.isPackageInstalled(currentChat.accountId) && InstalledApps.isPackageInstalled(InstalledApps.getOtherPackage(currentChat.accountId)))
            {
                switchPackage(InstalledApps.getOtherPackage(currentChat.accountId));
                return;
            }
            // For a general chat the title and single panel are hidden. Two fixed entries for the
            // account, ID_GENERAL_PRV with type 1 and ID_GENERAL_GRP with type 2, fill panels 1
            // and 2, and panel 0 is cleared.
            if (currentChat.isGeneral())
            {
                titleLayout.setVisibility(View.GONE);
                onlyOneChatGroup.setVisibility(View.GONE);
                twoChatsScroll.setVisibility(View.VISIBLE);

                currentChat = ChatGroup.findOrAddConversation(new ChatGroup(currentChat.accountId, "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1), settingsManager.getChats(), true);
                generalGroupChat = ChatGroup.findOrAddConversation(new ChatGroup(currentChat.accountId, "ID_GENERAL_GRP", "ID_GENERAL_GRP", "", 2), settingsManager.getChats(), true);

                chatPanels[0].setChat(null);
                chatPanels[1].setChat(currentChat);
                chatPanels[2].setChat(generalGroupChat);
            }
            else
            {
                titleLayout.setVisibility(View.VISIBLE);
                onlyOneChatGroup.setVisibility(View.VISIBLE);
                twoChatsScroll.setVisibility(View.GONE);

                // The icon loads only when no bitmap is held, which is the state right after a
                // reset.
                if (chatBitmap == null)
                    loadChatIcon();
                chatNameText.setText(currentChat.name);

                attachNotifier(currentChat);

                chatPanels[0].setChat(currentChat);
                chatPanels[1].setChat(null);
                chatPanels[2].setChat(null);
            }
        }

        for (ChatSettingsPage chatPanel : chatPanels)
            chatPanel.refresh();

        // Opened from this app: the messages area shows. The package switch shows only when both
        // packages are installed and either the chat is type 1 or its normalized-account copy is
        // already among the stored chats.
        if (calledFrom.contentEquals("com.lorrovex")) {
            msgsContainer.setVisibility(View.VISIBLE);
            boolean canSwitchPackages = InstalledApps.areBothInstalled() &&
                    (currentChat.type == 1 || ChatGroup.containsConversation(ChatGroup.copyWithNormalizedAccount(currentChat), settingsManager.getChats()));

            if (canSwitchPackages)
            {
                wtsRadio.setText(InstalledApps.getAppLabel(this, "com.whatsapp"));
                w4bRadio.setText(InstalledApps.getAppLabel(this, "com.whatsapp.w4b"));
                // Any account other than com.whatsapp checks the w4b button.
                if (currentChat.accountId.contentEquals("com.whatsapp"))
                    wtsRadio.setChecked(true);
                else
                    w4bRadio.setChecked(true);
                packRadioGroup.setVisibility(View.VISIBLE);
            }
            else
            {
                packRadioGroup.setVisibility(View.GONE);
            }
            originalSettingsText.setVisibility(View.GONE);

        } else {
            // Opened from another app: the original-settings link sends command 2 to
            // MyAccessibilityService with the caller package and the current uptime. After 100 ms
            // it opens the caller's SettingsNotifications screen, only for a general chat, and
            // closes this screen.
            msgsContainer.setVisibility(View.GONE);
            packRadioGroup.setVisibility(View.GONE);
            originalSettingsText.setVisibility(View.VISIBLE);
            originalSettingsText.setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View view) {
                    Intent intent = new Intent(EditChatActivity.this, MyAccessibilityService.class);
                    intent.setAction("ACTION_CMD");
                    MyAccessibilityService.ServiceCommand cmd =
                            new MyAccessibilityService.ServiceCommand(calledFrom, SystemClock.uptimeMillis(), 2);
                    intent.putExtra("EXTRA_CMD", cmd);
                    startService(intent);
                    handler.postDelayed(new SafeCallbacks.MessageTask() {
                        @Override
                        public void runSafely() {
                            if (currentChat.isGeneral()) {
                                Intent launch = getPackageManager().getLaunchIntentForPackage(calledFrom);
                                // With no launch intent for the caller package nothing opens, but
                                // the screen still closes.
                                if (launch != null) {
                                    launch.setComponent(
                                            new ComponentName(calledFrom, "com.whatsapp.SettingsNotifications"));
                                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(launch);
                                }
                            }
                            finish();
                        }
                    }, 100);
                }
            });
        }

        // Counts launches from another app, at the first data load.
        if (initialChange && !calledFrom.equals("com.lorrovex"))
        {
            settingsManager.getSettings().launchCount++;
            settingsManager.sendSettings();
        }

        showTips();
    }

    /**
     * Shows the loaded bitmap if there is one, otherwise a text avatar made from the name.
     * Afterwards exactly one of the two views is visible.
     */
    private void showChatIcon(String chatName) {
        if (chatBitmap != null) {
            iconImage.setImageBitmap(chatBitmap);
            iconText.setVisibility(View.GONE);
            iconImage.setVisibility(View.VISIBLE);
        } else {
            BitmapsManager.setTextAvatar(iconText, chatName);
            iconImage.setVisibility(View.GONE);
            iconText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the text avatar at once, then on a later handler turn locks the icon store and looks
     * up a file by the sanitized chat id. When the lock is held and a file is found, it loads the
     * bitmap; either way it redraws. unlockBitmaps is called after the redraw even when the lock
     * wasn't taken.
     */
    private void loadChatIcon() {
        showChatIcon(currentChat.name);
        handler.post(new SafeCallbacks.MessageTask() {
            @Override
            public void runSafely() {
                BitmapsManager avatarLoader = new BitmapsManager();
                avatarLoader.lockBitmaps(3001);

                if (avatarLoader.isLocked()) {
                    File file = avatarLoader.getIconFilesById().get(BitmapsManager.sanitizeFileName(currentChat.id));
                    if (file != null) {
                        chatBitmap = avatarLoader.loadBitmap(file);
                    }
                }

                showChatIcon(currentChat.name);

                avatarLoader.unlockBitmaps();
            }
        });
    }

    /**
     * Adds one ChatChannelInfo, built with argument 1, only to a chat that isn't pinned or
     * archived and has no actions yet. The empty-list check stops repeated resolutions from adding
     * a second one.
     */
    private void attachNotifier(ChatGroup chat) {
        if ((chat.pinned) || (chat.archived) || !chat.actions.isEmpty())
            return;
        chat.actions.add(new ChatChannelInfo(chat, 1));
    }

    /**
     * rad_wts maps to com.whatsapp and any other view to com.whatsapp.w4b. Tapping the package
     * already in use does nothing.
     */
    public void onRadioClickedPack(View view) {
        try {
            String accountId;
            if (view.getId() == R.id.rad_wts)
                accountId = "com.whatsapp";
            else
                accountId = "com.whatsapp.w4b";
            if (!currentChat.accountId.contentEquals(accountId)) {
                switchPackage(accountId);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Keeps tag, id, name and type but changes the account, then clears the resolved chat and the
     * icon so onDataChanged resolves afresh. Passing false keeps launchCount from being counted
     * again.
     */
    private void switchPackage(String newPackage) {
        notifChat = new ChatGroup(
                newPackage, currentChat.tag, currentChat.id,
                currentChat.name, currentChat.type);
        currentChat = null;
        chatBitmap = null;
        onDataChanged(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every panel receives every result. The super call sits in finally, so it runs even
            // if a panel throws.
            for (ChatSettingsPage chatPanel : chatPanels)
                chatPanel.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            savedInstanceState.putString("EXTRA_CALLED_FROM", calledFrom);
            // Stores the resolved chat, or the notification chat while none is resolved yet.
            savedInstanceState.putSerializable("EXTRA_NOTIF_CHAT", currentChat != null ? currentChat : notifChat);
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // From this app, back goes to the launcher entry of MainActivity in a new task and
            // closes this screen.
            if (calledFrom.contentEquals("com.lorrovex")) {
                Intent main = new Intent(this, MainActivity.class);
                main.setAction(Intent.ACTION_MAIN);
                main.addCategory(Intent.CATEGORY_LAUNCHER);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(main);
                finish();
            } else {
                // From another app, back sends command 1 to the service and closes this screen 100
                // ms later.
                Intent intent = new Intent(this, MyAccessibilityService.class);
                intent.setAction("ACTION_CMD");
                MyAccessibilityService.ServiceCommand cmd =
                        new MyAccessibilityService.ServiceCommand(calledFrom, SystemClock.uptimeMillis(), 1);
                intent.putExtra("EXTRA_CMD", cmd);
                startService(intent);
                handler.postDelayed(new SafeCallbacks.MessageTask() {
                    @Override
                    public void runSafely() {
                        finish();
                    }
                }, 100);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Panels are destroyed before the client's sendCancel. A null settingsManager means
            // onCreate finished before the client was created.
            for (ChatSettingsPage chatPanel : chatPanels)
                chatPanel.onDestroy();

            if (settingsManager != null)
                settingsManager.sendCancel();
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onDestroy();
        }
    }

}
