/*
 * Shows a settings section with two check boxes that edit the connection types held in a
 * ChatChannelInfo's connection state: type 3 for the bluetooth box and type 2 for the wired box.
 * createView inflates the layout and wires each box's listener to add or remove its type. It then
 * syncs the boxes from the state through refresh. refresh unchecks both boxes whenever the
 * settings' state holds type 1. The static helpers turn a set of types into text labels for use
 * elsewhere.
 */
package com.lorrovex;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActiveWhenSettingsView extends SettingsSection {
    private Activity activity;
    /**
     * Captured once in the constructor, and both listeners and the sync in createView read and
     * write this object, while refresh tests for type 1 through settings.getConnectionState()
     * instead.
     */
    private ChatChannelInfo.ConnectionState connectionState;
    private CheckBox playBluetoothCheckBox;
    private CheckBox playWiredCheckBox;
    private ChatChannelInfo settings;

    public ActiveWhenSettingsView(Activity activity, ChatChannelInfo settings) {
        this.activity = activity;
        this.settings = settings;
        this.connectionState = settings.getConnectionState();
    }

    @Override
    public ViewGroup createView(ViewGroup container) {
        ViewGroup viewGroup = (ViewGroup) this.activity.getLayoutInflater().inflate(R.layout.active_when_setts, container, false);
        this.playBluetoothCheckBox = (CheckBox) viewGroup.findViewById(R.id.chk_play_bluetooth);
        this.playBluetoothCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Returning when the box already agrees with the state keeps programmatic
                // setChecked calls from refresh and createView from adding or removing the type
                // again.
                if (checked == ActiveWhenSettingsView.this.connectionState.states.contains(3)) {
                    return;
                }
                if (checked) {
                    ActiveWhenSettingsView.this.connectionState.states.add(3);
                } else {
                    ActiveWhenSettingsView.this.connectionState.states.remove(3);
                }
            }
        });
        this.playWiredCheckBox = (CheckBox) viewGroup.findViewById(R.id.chk_play_wired);
        this.playWiredCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked == ActiveWhenSettingsView.this.connectionState.states.contains(2)) {
                    return;
                }
                if (checked) {
                    ActiveWhenSettingsView.this.connectionState.states.add(2);
                } else {
                    ActiveWhenSettingsView.this.connectionState.states.remove(2);
                }
            }
        });
        // refresh touches both boxes, so it can only run once both findViewById calls above have
        // assigned them.
        refresh();
        // These run after refresh whichever branch it took, so the boxes end up matching
        // connectionState's 3 and 2 entries, and the listeners return early because nothing
        // differs.
        this.playBluetoothCheckBox.setChecked(this.connectionState.states.contains(3));
        this.playWiredCheckBox.setChecked(this.connectionState.states.contains(2));
        return viewGroup;
    }

    @Override
    public void refresh() {
        // If a box was checked, unchecking it fires its listener, which removes type 3 or 2 from
        // connectionState.
        if (this.settings.getConnectionState().states.contains(1)) {
            this.playBluetoothCheckBox.setChecked(false);
            this.playWiredCheckBox.setChecked(false);
            return;
        }
        this.playBluetoothCheckBox.setChecked(this.connectionState.states.contains(3));
        this.playWiredCheckBox.setChecked(this.connectionState.states.contains(2));
    }

    /**
     * Type 2 and type 3 read the wired and bluetooth string resources through the application
     * context, while type 1 and any other value give an empty string.
     */
    public static String getConnectionLabel(int type) {
        switch (type) {
            case 1:
                return "";
            case 2:
                return App.getAppContext().getString(R.string.playab_actv_Conn_wired);
            case 3:
                return App.getAppContext().getString(R.string.playab_actv_Conn_blue);
            default:
                return "";
        }
    }

    /**
     * Each type is labelled in the set's own iteration order, and the resulting array is passed to
     * Logger.abbreviateArray with 70.
     */
    public static String joinConnectionLabels(Set<Integer> types) {
        List<String> labels = new ArrayList<>();
        for (Integer type : types) {
            labels.add(getConnectionLabel(type));
        }
        return Logger.abbreviateArray(labels.toArray(), 70);
    }
}
