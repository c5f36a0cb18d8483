/*
 * Edits which senders a ChatChannelInfo action applies to, through three radio buttons. The
 * action's contact list is treated as one marker contact whose id is one of three fixed strings.
 * Choosing a button replaces the whole list with the matching marker, and refresh reads the first
 * entry back to check the right button. Changes go straight into the action object passed in, and
 * nothing here saves it.
 */
package com.lorrovex;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ContactsSettingsPage extends SettingsSection {
	
	private Activity activity;
	private ChatChannelInfo action;
	
	/**
	 * Index 0 is all senders, 1 is contacts and 2 is non-contacts, matching the marker ids in
	 * refresh.
	 */
	private RadioButton[] senderButtons = new RadioButton[3];

    public ContactsSettingsPage(Activity activity, ChatChannelInfo action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public ViewGroup createView(ViewGroup container) {
    	final ViewGroup contactsSetts = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.contacts_setts, container, false);
		
        // Sender Rules
        RadioGroup senderRadGroup = (RadioGroup) contactsSetts.findViewById(R.id.rad_grp_sender);
        senderRadGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {           
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					onSenderSelected(checkedId);
				} catch(Exception e) {
					Logger.logError(e);
				}
			}
		});

        senderButtons[0] = (RadioButton) contactsSetts.findViewById(R.id.rad_all_senders);
        senderButtons[1] = (RadioButton) contactsSetts.findViewById(R.id.rad_all_contacts);
        senderButtons[2] = (RadioButton) contactsSetts.findViewById(R.id.rad_all_non_contacts);
        
        // Runs after the buttons are found. Checking one fires the group listener above, which
        // rewrites the list with the same marker.
        refresh();
        
        return contactsSetts;
	}

    @Override
	public void refresh() {
        int i = -1;
        String id = action.getContacts().get(0).id;
        switch (id) {
		case "MContact.all":
			i = 0;
			break;
		case "MContact.all_my_contacts":
			i = 1;
			break;
		case "MContact.all_non_my_contacts":
			i = 2;
			break;
		}
		
        // An unrecognized id leaves i at -1, so no button is checked.
        switch (i) {
		case 0:
			senderButtons[0].setChecked(true);
			break;
		case 1:
			senderButtons[1].setChecked(true);
			break;
		case 2:
			senderButtons[2].setChecked(true);
			break;
		}
    }

	private void onSenderSelected(int checkedId) {
		try {
		    switch (checkedId) {
			case R.id.rad_all_senders:
				action.getContacts().clear();
	    		action.getContacts().add(new Contact("MContact.all", ""));
				break;
			case R.id.rad_all_contacts:
				action.getContacts().clear();
	    		action.getContacts().add(new Contact("MContact.all_my_contacts", ""));
				break;
			case R.id.rad_all_non_contacts:
				action.getContacts().clear();
	    		action.getContacts().add(new Contact("MContact.all_non_my_contacts", ""));
				break;
			}
		} catch(Exception e) {
			Logger.logError(e);
		}
	}
}
