/*
 * Shows and edits the notification settings of one ChatGroup: a checkbox bound to its pinned flag,
 * a mute icon, a visibility choice, and a list of ChatChannelInfo actions that can be reordered by
 * drag and deleted by swipe. createView must run before setChat and refresh, because both use the
 * views it looks up. setChat installs a fresh adapter, and refresh wires every listener from the
 * current chat. Every edit, whether from the list, a dialog or a returned activity result, changes
 * the chat in place and then goes through saveAndNotify, which stamps the chat, recreates channels
 * and sends it through DbClient. Activity results come back through onActivityResult under the
 * encoded request codes 8, 1, 2, 11 and 10.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Iterator;

public class ChatSettingsPage extends SettingsSection {
	
	/**
	 * Read-aloud setting captured in refresh; onActivityResult writes this value back to the
	 * settings if it differs by then. It is static, so all instances share it.
	 */
	static boolean cachedEnabled;
	
	private Activity activity;
	private DbClient dbClient;
	private ChatGroup chat;
	
	private CheckBox enabledCheck;
	private ImageView muteIcon;
	private TextView hideText;
	private RecyclerView actionsList;
	private FloatingActionButton addButton;
	
	/**
	 * Set once the unmute warning has been shown, so later unmutes on this page instance skip the
	 * snackbar.
	 */
	private boolean warningShown;
	/**
	 * Holds the delayed mute-icon rechecks posted by updateMuteIcon; releaseResources clears them.
	 */
	private Handler handler;
	private ItemTouchHelper touchHelper;
    /**
     * Replaced on each setChat with a non-null chat; the swipe and move callbacks always use the
     * current one.
     */
    private RecyclerView.Adapter actionsAdapter;
	
	
	public ChatSettingsPage(Activity activity, DbClient dbClient) {
		this.activity = activity;
		this.dbClient = dbClient;
		
        handler = new Handler();
        // Passes the client's current chat list to ChatChannelInfo.seedIds; DbClient keeps that
        // list null until the worker has replied with message 14.
        ChatChannelInfo.seedIds(dbClient.getChats());
	}

	

    /**
     * A null chat only releases resources and leaves the old adapter attached; a non-null chat
     * gets a new adapter each time. The swipe and drag helper is attached once and works on the
     * current chat.
     */
    public void setChat(ChatGroup chat) {
		this.chat = chat;
		
		if(chat == null) {
			releaseResources();
		} else {
			this.actionsAdapter = new ActionListAdapter(activity, this, chat, dbClient);
			actionsList.setAdapter(actionsAdapter);
			if(touchHelper == null) {
				touchHelper = new ItemTouchHelper(createMoveSwipeCallback());
				touchHelper.attachToRecyclerView(actionsList);
			}
		}
	}
	
	private ItemTouchHelper.Callback createMoveSwipeCallback() {
		// Up and down drags reorder actions, and left or right swipes delete them; both are saved
		// at once.
		return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
				try {
					int fromPosition = holder.getAdapterPosition();
					int toPosition = target.getAdapterPosition();
					// Moves by removing and then inserting at the target index, so moving 0 to 2
					// in [A,B,C] gives [B,C,A].
					ChatChannelInfo info = chat.actions.get(fromPosition);
					chat.actions.remove(fromPosition);
					chat.actions.add(toPosition, info);
					actionsAdapter.notifyItemMoved(fromPosition, toPosition);
					// Saves on every move callback, not once when the drag ends.
					saveAndNotify();
				} catch(Exception e) {
					Logger.logError(e);
				}
				// Returning true tells ItemTouchHelper the move was applied, even when an
				// exception was only logged.
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
				try {
					// removeAction offers Undo in a snackbar; this save covers the removal itself.
					removeAction(viewHolder.getAdapterPosition());
					saveAndNotify();
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		};
	}

	

    @Override
	public ViewGroup createView(ViewGroup container) {
        final  ViewGroup chatSetts = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.chat_setts, container, false);
        
        enabledCheck = (CheckBox) chatSetts.findViewById(R.id.chk_enabled);
        muteIcon = (ImageView) chatSetts.findViewById(R.id.img_mute);
        hideText = (TextView) chatSetts.findViewById(R.id.tv_hide);
        // The hide option is removed on API 23 and below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        	hideText.setVisibility(View.GONE);
        }
        
        actionsList = (RecyclerView) chatSetts.findViewById(R.id.rv_actions_list);
        actionsList.setLayoutManager(new LinearLayoutManager(activity));
  
        addButton = (FloatingActionButton) chatSetts.findViewById(R.id.fab_add);
        
        return chatSetts;
	}

    @Override
	public void refresh() {
		// There is nothing to show until setChat supplies a chat.
		if(chat == null) return;
		
		cachedEnabled = dbClient.getSettings().isReadAloud();		
		
		enabledCheck.setChecked(chat.pinned);
		enabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				try {
					// Ignores calls where the state already matches, such as setChecked above
					// reaching the listener left by an earlier refresh.
					if(chat.pinned == isChecked) {
						return;
					}
					
				    // Turning on a non-general chat first asks NotificationUtils.checkFilterLimit;
				    // if that refuses, the box is unchecked again, pinned stays false, and the
				    // resulting listener call returns at the equality check.
				    if(isChecked) {
				    	// unmuting
				    	
				    	if( ! chat.isGeneral() && ! NotificationUtils.checkFilterLimit(activity, dbClient)) {
				    		buttonView.setChecked(false);
					    	return;
					    }
					    
						// The warning appears at most once per page instance, and only for
						// non-general chats.
						if( ! warningShown && ! chat.isGeneral()) {
							final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
		                            activity.getString(R.string.dialog_unmute_chat_warning), Snackbar.LENGTH_LONG);
							snackbar.setAction("X", new SafeCallbacks.ClickHandler() {
					            @Override
					            public void handleClick(View view) {
					                snackbar.dismiss();
					            }
					        });

					        TextView view = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
					        view.setGravity(Gravity.CENTER_HORIZONTAL);
					        view.setMaxLines(4);
					        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					        	view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					        }

				    		// Indefinite duration plus the 5000 ms delayed dismiss keeps the
				    		// snackbar up for five seconds, unless X is tapped first.
				    		snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
							new Handler().postDelayed(new SafeCallbacks.MessageTask() {
								@Override
								public void runSafely() {
									snackbar.dismiss();
								}}, 5000);

				    		snackbar.show();
				    		warningShown = true;
				    	}
				    }
				    
					// Reached only when the state really changed and, when turning on, the limit
					// check passed.
					chat.pinned = isChecked;
					
					saveAndNotify();
				    
					updateEnabledState();
				} catch(Exception e) {
					Logger.logError(e);
				}
			}
		});
		
		long now = System.currentTimeMillis();
		
        // Drops the mute refreshes posted before, so updateMuteIcon posts only one.
        releaseResources();
		// Clearing the handler just before this call leaves at most one pending recheck from this
		// refresh.
		updateMuteIcon(now);
        // The returned prefix becomes the dialog title.
        final String name = updateHideText();
        hideText.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			    dialogBuilder.setTitle(name);
			    // The preselected item follows visible: true selects index 0.
			    dialogBuilder.setSingleChoiceItems(new CharSequence[]{ activity.getString(R.string.Only_Lorrovex_notifs),
			    		activity.getString(R.string.WhatsApp_and_Lorrovex_notifs) }, chat.visible ? 0 : 1,
			    					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Choice 0 means only Lorrovex notifications and choice 1 means WhatsApp
							// and Lorrovex, the same order as the items above.
							chat.visible = which == 0;
							
							updateHideText();							
							saveAndNotify();
							dialog.dismiss();
						} catch(Exception e){
							Logger.logError(e);
						}
					}
				});
			
			    AlertDialog alertDialog = dialogBuilder.create();
			    alertDialog.show();
            }
        });
        
        // Recomputes the action names before updateEnabledState redraws the adapter.
        chat.updateActionNames();
		updateEnabledState();
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(activity, AddChatActionActivity.class);
					// Request 8 opens the action type picker; its result is handled under case 8
					// in onActivityResult.
					activity.startActivityForResult(intent, encodeRequestCode(8));				
				} catch(Exception e){
					Logger.logError(e);
				}
			}
		});
		addButton.bringToFront();
		
	}

	private void notifyAdapterChanged() {
		actionsAdapter.notifyDataSetChanged();
	}

	/**
	 * While pinned is false, every control except the checkbox is disabled and drawn at half
	 * opacity, and the list is redrawn as well.
	 */
	private void updateEnabledState() {
		boolean enabled = chat.pinned;
		float alpha = enabled ? 1 : 0.5f;
		
		muteIcon.setEnabled(enabled);
		muteIcon.setAlpha(alpha);
		
		hideText.setEnabled(enabled);
        hideText.setAlpha(alpha);
		
		notifyAdapterChanged();
		
		addButton.setEnabled(enabled);
		addButton.setAlpha(alpha);
	}

	/**
	 * Hides the icon when there are no actions, then picks the muted or unmuted drawable. For a
	 * mute that will expire, it posts itself to run again after the shortest remaining mute so the
	 * icon flips back on time. Each call can add one more pending run; refresh clears the handler
	 * before calling it.
	 */
	public void updateMuteIcon(long now) {
		if(chat.actions.isEmpty()) {
			muteIcon.setVisibility(View.GONE);
		} else {
			muteIcon.setVisibility(View.VISIBLE);
		}
		
		final boolean muted = chat.allActionsMutedAt(now);
		boolean mutedNow = chat.allActionsMutedIndefinitely();
		long remainingMute = chat.getShortestRemainingMute(now);
		
		// Example: if all actions are muted and the shortest mute ends in 60000 ms, the icon is
		// rechecked 60000 ms from now; indefinite mutes need no recheck.
		if(muted && ! mutedNow) {
			handler.postDelayed(new SafeCallbacks.MessageTask() {
				@Override
				public void runSafely() {
					updateMuteIcon(System.currentTimeMillis());
				}}, remainingMute);
		}
		
		if(muted) {
			if(mutedNow) {
				muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_on));
			} else {
				muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_on));
			}
		} else {
			muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_off));
		}
		
		// Tapping while muted clears the mutes with resetActions(-1) and rebuilds the page.
		// Otherwise it opens the mute dialog for the whole chat, marked by action id -1, and the
		// result returns as case 10.
		muteIcon.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override
			public void handleClick(View v) {
				if(muted) {
					chat.resetActions(-1);					
					saveAndNotify();
					refresh();
				} else {
					Intent intent = new Intent(activity, MuteDialogActivityFromMain.class);
					intent.putExtra("EXTRA_CALLED_FROM", 1);
					intent.putExtra("EXTRA_NOTIF_CHAT", chat);
					intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", -1);
					activity.startActivityForResult(intent, encodeRequestCode(10));
				}
			}
		});
	}

	/**
	 * Chooses the label prefix from the chat id: each of the two general ids has its own prefix
	 * and every other chat shares one. Appends the current visibility choice and returns the
	 * prefix.
	 */
	private String updateHideText() {
        String name;
        if(chat.id.contentEquals("ID_GENERAL_PRV")) {
            name = activity.getString(R.string.Show_notifs_prv);
        } else if(chat.id.contentEquals("ID_GENERAL_GRP")) {
            name = activity.getString(R.string.Show_notifs_grp);
        } else {
            name = activity.getString(R.string.Show_notifs_chat);
        }

        String lorrovexLabel = chat.visible ? activity.getString(R.string.Only_Lorrovex_notifs)
                : activity.getString(R.string.WhatsApp_and_Lorrovex_notifs);
        
        hideText.setText(name + ": " + lorrovexLabel);
        
        return name;
    }
	
	/**
	 * Stamps the chat with wall-clock time, creates a notification channel for each action where
	 * hasAction(1) is true, and sends the chat to the worker with priority 10.
	 */
	private void saveAndNotify() {
		chat.setTimestamp(System.currentTimeMillis());
        	
		Iterator<ChatChannelInfo> iterator = chat.actions.iterator();
        	
		while(iterator.hasNext()) {
			final ChatChannelInfo info = iterator.next();
			if(info.hasAction(1)) {
				// Each channel is named after the chat and the action id, for example "Family
				// (#3)".
				NotificationChannels.createChatChannel(activity, info, chat.name + " (#" + info.getId() + ")", 
																		chat.accountId);
			}
		}
		
		dbClient.sendChat(chat, 10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		try {
			if(chat == null) return;
			
			// Runs before the result checks, so a canceled or foreign result still restores the
			// read-aloud value captured in refresh.
			if(cachedEnabled != dbClient.getSettings().isReadAloud()) {
				dbClient.getSettings().setReadAloud(cachedEnabled);
				dbClient.sendSettings();
			}
			
			if(resultCode != Activity.RESULT_OK) return;
			if(! isOwnRequest(requestCode)) return;
			
			switch (decodeRequestCode(requestCode)) {
	    		
			case 8:
				// an action type was picked, open its editor
	    		int id = intent.getIntExtra("EXTRA_REQ_CODE", 0);
	    		
	    		Intent newIntent = new Intent(activity, EditChatActionActivity.class);
				newIntent.putExtra("EXTRA_CHAT_ACTION", createActionForRequest(id));
				newIntent.putExtra("EXTRA_REQ_CODE", id );
				activity.startActivityForResult(newIntent, encodeRequestCode(id));
	    		break;
			case 1:
			case 2:
			case 11:
				// an action was edited or deleted
	    		final ChatChannelInfo action = (ChatChannelInfo) intent.getSerializableExtra(
	    																"EXTRA_CHAT_ACTION");
	    		boolean removeIt = intent.getBooleanExtra("EXTRA_DELETE_CHAT_ACTION", false);
	    		if(removeIt) {
	    			// indexOf compares with equals, because the action returned in the Intent is a
	    			// deserialized copy and not the list's own object.
	    			int foundIndex = chat.actions.indexOf(action);
	    			removeAction(foundIndex);
	    		} else {
	    			int foundIndex = chat.actions.indexOf(action);
	    			if(foundIndex != -1) {
	    				chat.actions.set(foundIndex, action);
	    				chat.updateActionNames();
	    				actionsAdapter.notifyItemChanged(foundIndex);
	    			} else {
	    				// No match means a new action, which is appended at the end.
	    				chat.actions.add(action);
	    				chat.updateActionNames();		    				
		    			actionsAdapter.notifyItemInserted(chat.actions.size() - 1);
		    			refreshSameAction(action);
	    			}
	    		}
	    		updateMuteIcon(System.currentTimeMillis());
	    		
	    		saveAndNotify();
	    		// After saving, which may give the channel a new id.
	    		if(!removeIt && action.hasAction(1)) {
	    			// Channel settings open only on API 26 and above, and only when read-aloud was
	    			// on at refresh.
	    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cachedEnabled) {
	    				NotificationChannels.openChatChannelSettings(action);
	    			}
	    		}
	    		RateUsActivity.showRateDialog(activity, dbClient, true);
	    		break;
			case 10:
				// mute dialog result
				ChatGroup notifChat = (ChatGroup) intent.getSerializableExtra("EXTRA_NOTIF_CHAT");
				long chatActionId = intent.getLongExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", -1);
	
				// Pairs actions by index, so the returned chat must list its actions in the same
				// order as this one.
				for(int i = 0; i < notifChat.actions.size(); i++) {
					chat.actions.get(i).copyMuteFrom(notifChat.actions.get(i));
					// A whole-chat mute (-1) redraws every row; otherwise only the row of that
					// action is redrawn below, found with an id-only ChatChannelInfo.
					if(chatActionId == -1) {
    					actionsAdapter.notifyItemChanged(i);
    				}
				}
				
				if(chatActionId != -1) {
					actionsAdapter.notifyItemChanged(chat.actions.indexOf(new ChatChannelInfo(chatActionId)));
				}
				
				updateMuteIcon(System.currentTimeMillis());
    			
				saveAndNotify();
				break;
	    	}
    	} catch(Exception e) {
    		Logger.logError(e);
    	}
	}

	private void removeAction(final int index) {
		// The index is captured so Undo puts the action back at its old position. Undo clears
		// archived again; saveAndNotify recreates type-1 channels.
		final ChatChannelInfo info = chat.actions.remove(index);
		chat.updateActionNames();
		actionsAdapter.notifyItemRemoved(index);
		refreshSameAction(info);
		// Removing the last action marks the chat archived.
		if(chat.actions.isEmpty()) {
			chat.archived = true;				
		}
		if(info.hasAction(1)) {
			NotificationChannels.deleteChatChannel(activity, info);
		}
		Snackbar.make(activity.findViewById(android.R.id.content), 
						R.string.Action_deleted, Snackbar.LENGTH_LONG)
						.setAction(R.string.Undo, new SafeCallbacks.ClickHandler() {
			
			@Override
			public void handleClick(View v) {
				chat.actions.add(index, info);
				chat.archived = false;
    			actionsAdapter.notifyItemInserted(index);
				saveAndNotify();
			}
			
		}).show();
	}

	/**
	 * Redraws every other row whose getAction matches and whose id differs. For example, after
	 * adding a type-2 action with id 7, every other type-2 row is notified, but row 7 is not.
	 */
	private void refreshSameAction(final ChatChannelInfo info) {
		int i = 0;
		for(ChatChannelInfo ci : chat.actions) {
			if(info.getId() != ci.getId() && 
					info.getAction() == ci.getAction()) {
				actionsAdapter.notifyItemChanged(i);
			}
			i++;
		}
	}

	/**
	 * Maps picker codes to action flags: 1 gives 1, 2 gives 2 (6 on API 24 and above), and 11
	 * gives 8; any other code returns null.
	 */
	private ChatChannelInfo createActionForRequest(int id) {
		ChatChannelInfo action = null;
		switch (id) {
		case 1:
			action = new ChatChannelInfo(chat, 1);
			break;
		case 2:
			int flag = 2;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				flag = 6;
			}
			action = new ChatChannelInfo(chat, flag);
			break;
		case 11:
			action = new ChatChannelInfo(chat, 8);
			break;
		}
		return action;
	}
	
    @Override
	public void onDestroy() {
    	releaseResources();
	}

	private void releaseResources() {
		// A null token removes every pending callback and message on this handler, which means all
		// scheduled mute rechecks.
		handler.removeCallbacksAndMessages(null);
	}
}
