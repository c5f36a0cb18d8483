/*
 * Builds the message-type section of a filter editor: ten switches, each bound to one integer type
 * id in the filter's message-type set. createView inflates the layout, fills the switch array,
 * syncs the switch states from the filter and only then attaches listeners; a toggle updates the
 * filter and re-syncs every switch from the set. typeName and describeTypes turn type ids into
 * display names for summaries.
 */
package com.lorrovex;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MessageTypeFilter extends SettingsSection {
    private Activity activity;
    private ChatChannelInfo filter;
    /**
     * Index i is both the switch position and the type id it controls, from 0 (all) to 9
     * (document).
     */
    private Switch[] switches =new Switch[10];

    public MessageTypeFilter(Activity activity, ChatChannelInfo filter){
        this.activity=activity;
        this.filter=filter;
    }
    @Override
    public ViewGroup createView(ViewGroup parent) {
        ViewGroup viewGroup = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.edit_filter_messages_types, parent,false);

        switches[0] = viewGroup.findViewById(R.id.swch_message_all);
        switches[1] = viewGroup.findViewById(R.id.swch_message_text);
        switches[2] = viewGroup.findViewById(R.id.swch_message_voice);
        switches[3] = viewGroup.findViewById(R.id.swch_message_audio);
        switches[4] = viewGroup.findViewById(R.id.swch_message_photo);
        switches[5] = viewGroup.findViewById(R.id.swch_message_sticker);
        switches[6] = viewGroup.findViewById(R.id.swch_message_video);
        switches[7] = viewGroup.findViewById(R.id.swch_message_contact);
        switches[8] = viewGroup.findViewById(R.id.swch_message_location);
        switches[9] = viewGroup.findViewById(R.id.swch_message_document);
        // Runs before listeners are attached, so setting the initial states does not call back
        // into the filter.
        refreshSwitches();

        for(int i=0; i<10; i++) {
            final int position = i;
            switches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // setChecked inside refreshSwitches fires this listener again; when the
                        // switch already agrees with the set the callback returns, which keeps the
                        // updates from looping.
                        if (isChecked == filter.getMessageTypes().contains(position)) {
                            return;
                        }
                        if(isChecked)
                            filter.enableMessageType(position);
                        else
                            filter.disableMessageType(position);
                        // Re-reads every switch from the set, so the screen shows whatever the
                        // filter holds after the change, not only this one switch.
                        refreshSwitches();
                    }catch (Exception e){
                        Logger.logError(e);
                    }
                }
                });
        }

        return viewGroup;
    }

    private void refreshSwitches(){
        for(int i = 0; i< 10; i++){
            switches[i].setChecked(filter.getMessageTypes().contains(i));
        }
    }

    /**
     * Ids 1 to 9 read string resources and 10 is the fixed label GIF; 0, used by the all switch,
     * and any unknown id give an empty string.
     */
    public static String typeName(int typeId) {
        switch (typeId) {
            case 1: return App.getInstance().getString(R.string.msg_types_Text);
            case 2: return App.getInstance().getString(R.string.msg_types_Voice);
            case 3: return App.getInstance().getString(R.string.msg_types_Audio);
            case 4: return App.getInstance().getString(R.string.msg_types_Photo);
            case 5: return App.getInstance().getString(R.string.msg_types_Sticker);
            case 6: return App.getInstance().getString(R.string.msg_types_Video);
            case 7: return App.getInstance().getString(R.string.msg_types_Contact);
            case 8: return App.getInstance().getString(R.string.msg_types_Location);
            case 9: return App.getInstance().getString(R.string.msg_types_Document);
            case 10: return "GIF";
            default:return "";
        }
    }

    public static String describeTypes(Set<Integer> typeList){
        List<String> nameList=new ArrayList<>();
        for(Integer typeId:typeList)
            nameList.add(typeName(typeId));
        // Names follow the set's iteration order, are joined with commas and cut to 50 characters
        // with an ellipsis; an empty set gives an empty string.
        return Logger.abbreviateArray(nameList.toArray(), 50);
    }

}
