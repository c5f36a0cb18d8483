/*
 * Supplies the mark-as-read settings section: createView inflates its layout under the parent
 * without attaching it, and refresh does nothing, so the section shows what the layout defines.
 */
package com.lorrovex;

import android.app.Activity;
import android.view.ViewGroup;

public class MarkAsReadSetting extends SettingsSection {
    private Activity activity;
    private ChatChannelInfo filter;


    public MarkAsReadSetting(Activity activity, ChatChannelInfo filter){
        this.activity=activity;
        this.filter=filter;
    }
    @Override
    public ViewGroup createView(ViewGroup parent) {
        return (ViewGroup)activity.getLayoutInflater().inflate(R.layout.markasread_setts, parent,false);
    }

    @Override
    public void refresh() {

    }
}
