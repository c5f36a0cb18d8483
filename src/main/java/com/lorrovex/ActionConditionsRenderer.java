/*
 * Builds the conditions section of an action's settings screen. Five text rows each summarize one
 * condition of the shared ChatChannelInfo, and tapping a row starts an editor activity for a
 * result under its own request code (3 active, 4 times, 5 types, 6 words, 7 contacts).
 * onActivityResult switches on that code, copies only the matching fields from the returned copy
 * into the same action object, and rebinds only that row. createView must run before
 * onActivityResult, because it assigns the TextView fields that the bind methods write to.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionConditionsRenderer extends SettingsSection {

	private Activity activity;
	/**
	 * This is the caller's own object: onActivityResult writes the edited fields straight into it,
	 * so whoever built this renderer sees the changes.
	 */
	private ChatChannelInfo action;
	private TextView contactsView,
			timesView,
			typesView,
			wordsView,
			activeView;

	public ActionConditionsRenderer(Activity activity, final ChatChannelInfo action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public ViewGroup createView(ViewGroup root) {
		ViewGroup frame = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.action_conditions_setts, root, false);

		// Contacts
		contactsView = (TextView)frame.findViewById(R.id.tv_contacts);
		// The contacts row appears only for group or global actions. A group edits its contacts in
		// the multi-choice picker and a global action in the action editor, and both report back
		// under code 7.
		if (action.isGroup()) {
			contactsView.setOnClickListener(new SafeCallbacks.ClickHandler() {
				@Override public void handleClick(View v) {
					Intent intent = new Intent(activity, MultiChoiceListActivity.class);
					// The cast selects the Serializable overload of putExtra. The picked list
					// comes back under a different key, which case 7 reads.
					intent.putExtra("MultiChoiceListActivity.GIVEN_LIST", (Serializable)action.getContacts());
					intent.putExtra("com.lorrovex.MULTI_PICKER_REQUEST_CODE", 7);

					activity.startActivityForResult(intent, 7);
				}
			});
			bindContacts();
			frame.findViewById(R.id.grp_contacts).setVisibility(View.VISIBLE);
		}
		else if (action.isGlobal()) {
			contactsView.setOnClickListener(new SafeCallbacks.ClickHandler() {
				@Override public void handleClick(View v) {
					Intent intent = new Intent(activity, EditChatActionActivity.class);
					intent.putExtra("EXTRA_CHAT_ACTION", action);
					intent.putExtra("EXTRA_REQ_CODE",7);

					activity.startActivityForResult(intent, 7);
				}
			});
			bindContacts();
			frame.findViewById(R.id.grp_contacts).setVisibility(View.VISIBLE);
		}
		else {
			frame.findViewById(R.id.grp_contacts).setVisibility(View.GONE);
		}


		// Times
		timesView = (TextView)frame.findViewById(R.id.tv_times);
		bindTimes();
		timesView.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override public void handleClick(View v) {
				Intent intent = new Intent(activity, EditChatActionActivity.class);
				intent.putExtra("EXTRA_CHAT_ACTION", action);
				intent.putExtra("EXTRA_REQ_CODE",4);
				activity.startActivityForResult(intent, 4);
			}
		});

		// Types
		typesView = (TextView)frame.findViewById(R.id.tv_types);
		bindTypes();
		typesView.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override public void handleClick(View v) {
				Intent intent = new Intent(activity, EditChatActionActivity.class);
				intent.putExtra("EXTRA_CHAT_ACTION", action);
				intent.putExtra("EXTRA_REQ_CODE",5);
				activity.startActivityForResult(intent, 5);
			}
		});

		// Words
		wordsView = (TextView)frame.findViewById(R.id.tv_words);
		bindWords();
		wordsView.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override public void handleClick(View v) {
				Intent intent = new Intent(activity, EditChatActionActivity.class);
				intent.putExtra("EXTRA_CHAT_ACTION", action);
				intent.putExtra("EXTRA_REQ_CODE",6);
				activity.startActivityForResult(intent, 6);
			}
		});

		// Who's active
		activeView = (TextView)frame.findViewById(R.id.tv_cond_active);
		bindActive();
		activeView.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override public void handleClick(View v) {
				Intent intent = new Intent(activity, EditChatActionActivity.class);
				intent.putExtra("EXTRA_CHAT_ACTION", action);
				intent.putExtra("EXTRA_REQ_CODE",3);
				activity.startActivityForResult(intent, 3);
			}
		});

		return frame;
	}

	private void bindContacts() {
		// Every bind method asks the action for an HTML summary with <br> between entries and
		// renders it through Logger.fromHtml, so the line breaks show in the TextView.
		contactsView.setText(Logger.fromHtml(action.describeContacts("<br>", 100)));
	}

	private void bindTimes() {
		timesView.setText(Logger.fromHtml(action.describeTimes("<br>", 100)));
	}

	private void bindTypes() {
		typesView.setText(Logger.fromHtml(action.describeMessageTypes("<br>", 100)));
	}

	private void bindWords() {
		wordsView.setText(Logger.fromHtml(action.describeWords("<br>", 100)));
	}

	private void bindActive() {
		activeView.setText(Logger.fromHtml(action.describeConnections("<br>", 100)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor leaves the action untouched and the row as it was.
		if (resultCode != Activity.RESULT_OK)
			return;

		try {
			// This is read for every code, though the group branch of case 7 takes its result from
			// the picker list instead.
			ChatChannelInfo givenAction = (ChatChannelInfo)data.getSerializableExtra("EXTRA_CHAT_ACTION");
			switch (requestCode) {
			case 3://active mode
				action.setConnectionState(givenAction.getConnectionState());
				bindActive();
				break;
			case 4://when
				action.setTimeRanges(givenAction.getTimeRanges());
				action.setWeekdays(givenAction.getWeekdays());
				action.setAllDay(givenAction.isAllDay());
				bindTimes();				
				break;
			case 5://what types
				action.setMessageTypes(givenAction.getMessageTypes());
				bindTypes();
				break;
			case 6://what text
				action.setIncludedWords(givenAction.getIncludedWords());
				action.setIncludeMode(givenAction.getIncludeMode());
				action.setExcludedWords(givenAction.getExcludedWords());
				action.setExcludeMode(givenAction.getExcludeMode());
				bindWords();
				break;
			case 7://who
				// The list starts empty, so an action that is neither group nor global ends up
				// with no contacts.
				List<Contact> contacts = new ArrayList<>();
				if (action.isGroup()) {
					List<SelectableItem> allSelectables = (List<SelectableItem>)data.getSerializableExtra("MultiChoiceListActivity.RESULT_LIST");
					for (int i=0, j=allSelectables.size(); i<j; i++) {
						SelectableItem selItem = allSelectables.get(i);
						if (selItem.selected) {
							contacts.add(new Contact(selItem.id, selItem.name));
							if (selItem.id.contentEquals("MContact.all") || selItem.id.contentEquals("MContact.all_my_contacts")) {
								// Selecting one of the two all-contacts entries lowers the loop
								// bound to 3, so scanning stops before index 3. With that entry at
								// index 0, only indices 1 and 2 are still checked; at index 3 or
								// later the loop ends at once.
								j = 3;
							}
						}
					}
				} else if (action.isGlobal()) {
					contacts = givenAction.getContacts();
				}
				action.setContacts(contacts);
				bindContacts();
				break;
			}

		} catch (Exception ex) {
			// Any failure, such as a missing extra or a wrong cast, is logged. Fields already
			// copied stay set and the row is not rebound.
			Logger.logError(ex);
		}
	}

}
