/*
 * Builds the settings panel that edits a ChatChannelInfo's active weekdays and hours, writing each
 * tap straight into the weekday array and time-range list that the settings object returns.
 * createView inflates the layout, wires the eight day buttons and the 24h toggle, and adds one
 * empty row per stored TimeRange. refreshTimeRows then fills each row's times, conflict icon, 24h
 * label and listeners. Rows in timeRows and entries in settings.getTimeRanges() are kept in the
 * same order, and each add, delete or time change ends with refreshTimeRows so the display and
 * overlap markers follow the data. styleDayButton and styleTimeButton turn a selected or
 * unselected state into a background drawable and a text color.
 */
package com.lorrovex;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class ActiveTimesView extends SettingsSection {
    private Activity activity;
    private ChatChannelInfo settings;

    private ImageView addTimeButton;
    private LinearLayout hoursLayout;
    /**
     * Parallel to settings.getTimeRanges(): row k displays range k. refreshTimeRows looks rows up
     * by the position of their range, so every add or delete must change both lists at the same
     * position.
     */
    private List<TimeRangeRow> timeRows = new ArrayList<>();
    private AppCompatButton all24hButton;
    /**
     * Slot 0 is the whole-week button and matches weekday flag 0; slots 1 to 7 match the
     * DateFormatSymbols weekday index and the weekday flag with the same index.
     */
    private AppCompatButton[] dayButtons = new AppCompatButton[8];

    public ActiveTimesView(Activity activity, ChatChannelInfo settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public ViewGroup createView(ViewGroup root) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.active_times_setts, root, false);
        dayButtons[0] = view.findViewById(R.id.btn_7days);
        dayButtons[1] = view.findViewById(R.id.btn_weekday1);
        dayButtons[2] = view.findViewById(R.id.btn_weekday2);
        dayButtons[3] = view.findViewById(R.id.btn_weekday3);
        dayButtons[4] = view.findViewById(R.id.btn_weekday4);
        dayButtons[5] = view.findViewById(R.id.btn_weekday5);
        dayButtons[6] = view.findViewById(R.id.btn_weekday6);
        dayButtons[7] = view.findViewById(R.id.btn_weekday7);
        all24hButton = view.findViewById(R.id.btn_24h);
        hoursLayout = view.findViewById(R.id.active_hours_layout);
        addTimeButton = view.findViewById(R.id.img_add_time_row);
        // getShortWeekdays is indexed by Calendar day constants starting at 1, with index 0
        // unused, which is why the loop starts at 1 and slot 0 gets its own label further down.
        String[] days = new DateFormatSymbols().getShortWeekdays();
        for (int i = 1; i < dayButtons.length; i++) {
            final AppCompatButton day = dayButtons[i];
            day.setText(days[i]);
            styleDayButton(day, settings.getWeekdays()[i]);
            final int index = i;
            day.setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View view) {
                    // Flag 0 mirrors "all seven days selected". Deselecting any day clears it at
                    // once; selecting a day rescans flags 1 to 7 and sets it only if none is off.
                    // For example, with six days on, clicking the seventh turns flag 0 and button
                    // 0 on.
                    if (settings.getWeekdays()[index]) {
                        settings.getWeekdays()[index] = false;
                        styleDayButton((Button) view, false);
                        settings.getWeekdays()[0] = false;
                        styleDayButton(dayButtons[0], false);
                    } else {
                        settings.getWeekdays()[index] = true;
                        styleDayButton((Button) view, true);
                        boolean allTrue = true;
                        for (int day=1; day < 8; day++) {
                            if (!settings.getWeekdays()[day]) {
                                allTrue = false;
                                break;
                            }
                        }
                        if (allTrue) {
                            settings.getWeekdays()[0] = true;
                            styleDayButton(dayButtons[0], true);
                        }
                    }
                }
            });
        }
        dayButtons[0].setText("7");
        styleDayButton(dayButtons[0], settings.getWeekdays()[0]);
        dayButtons[0].setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View view) {
                // The whole-week button flips all eight flags together, so after it flag 0 stays
                // consistent with days 1 to 7: if flag 0 was set, every day is cleared, otherwise
                // every day is set.
                if (settings.getWeekdays()[0]) {
                    for (int day=0; day < dayButtons.length; day++) {
                        settings.getWeekdays()[day] = false;
                        styleDayButton(dayButtons[day], false);
                    }
                } else {
                    for (int day=0; day < dayButtons.length; day++) {
                        settings.getWeekdays()[day] = true;
                        styleDayButton(dayButtons[day], true);
                    }
                }
            }
        });
        // The 24h button and the row time buttons are styled oppositely: start/end buttons look
        // active only while all-day is off.
        styleTimeButton(all24hButton, settings.isAllDay());
        all24hButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View view) {
                boolean isAllDay = settings.isAllDay();
                settings.setAllDay(!isAllDay);
                styleTimeButton((AppCompatButton) view, !isAllDay);
                for (TimeRangeRow row : timeRows) {
                    // isAllDay still holds the value from before the toggle, so passing it gives
                    // the rows the opposite of the new all-day state, matching how refreshTimeRows
                    // styles them with !settings.isAllDay().
                    styleTimeButton(row.startButton, isAllDay);
                    styleTimeButton(row.endButton, isAllDay);
                }
            }
        });
        // timeRows is a field that survives between createView calls while the layout is inflated
        // anew, so both are emptied before rows are rebuilt; stale rows would shift the
        // row-to-range mapping.
        hoursLayout.removeAllViews();
        timeRows.clear();
        // Creates only empty rows, one per stored range; refreshTimeRows below fills in their text
        // and listeners.
        for (int i = 0; i < settings.getTimeRanges().size(); i++) {
            addTimeRangeRow();
        }
        refreshTimeRows();
        addTimeButton.setImageResource(R.drawable.ic_add_time_range);
        addTimeButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View view) {
                // turn off all 24hr if on
                if (settings.isAllDay()) all24hButton.performClick();
                // performClick above runs the 24h button's click listener, so the setting is
                // flipped and existing rows restyled before the new default TimeRange and its row
                // are appended at the same position in both lists.
                settings.getTimeRanges().add(new TimeRange());
                addTimeRangeRow();
                refreshTimeRows();
            }
        });
        return view;
    }

    private void styleDayButton(Button day, boolean active) {
        if (active) {
            day.setBackgroundResource(R.drawable.button_day_selected);
            day.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        } else {
            day.setBackgroundResource(R.drawable.button_day_not_selected);
            day.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
        }
    }

    private void styleTimeButton(AppCompatButton timeButton, boolean active) {
        if (active) {
            timeButton.setBackgroundResource(R.drawable.button_time_selected);
            timeButton.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        } else {
            timeButton.setBackgroundResource(R.drawable.button_time_not_selected);
            timeButton.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
        }
    }

    private void addTimeRangeRow() {
        TimeRangeRow row = new TimeRangeRow();
        // Inflated without a parent, then attached to hoursLayout at the end of its children,
        // which keeps visual order equal to timeRows order.
        row.rowLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.time_range_row, null);
        row.conflictIcon = row.rowLayout.findViewById(R.id.img_conflict);
        row.startButton = row.rowLayout.findViewById(R.id.btn_start_time);
        row.endButton = row.rowLayout.findViewById(R.id.btn_end_time);
        row.hours24Label = row.rowLayout.findViewById(R.id.tv_24h);
        row.deleteIcon = row.rowLayout.findViewById(R.id.img_delete_time_row);
        timeRows.add(row);
        hoursLayout.addView(row.rowLayout);
    }

    /**
     * Rebinds every row from scratch, including all click listeners, so each listener captures the
     * range currently at that row's position; this is why every change calls it again rather than
     * patching one row.
     */
    private void refreshTimeRows() {
        List<TimeRange> ranges = settings.getTimeRanges();
        // Compares every ordered pair of distinct ranges and marks both sides of any overlap. For
        // example, with three ranges where only the first and third overlap, the flags end as
        // true, false, true, and only those two rows show the conflict icon.
        boolean[] conflicts = new boolean[ranges.size()];
        for (int i=0; i < ranges.size(); i++) {
            for (int j = 0; j < ranges.size(); j++) {
                if (i != j && ranges.get(i).overlaps(ranges.get(j))) {
                    conflicts[j] = true;
                    conflicts[i] = true;
                }
            }
        }
        int i=0;
        for (final TimeRange range : ranges) {
            // Depends on timeRows holding at least as many rows as there are ranges, which the
            // paired add and delete paths maintain.
            final TimeRangeRow row = timeRows.get(i);
            if (conflicts[i]) {
                row.conflictIcon.setVisibility(View.VISIBLE);
            } else {
                row.conflictIcon.setVisibility(View.GONE);
            }
            row.startButton.setText(range.formatStart(activity));
            row.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                try {
                                    // When the new start is after the end, the end is moved to
                                    // equal the start; an end whose minute value is 0 is exempt,
                                    // so such an end is never pulled forward.
                                    range.setStart(hour, minute);
                                    // keep end time after start time
                                    if (range.getStartMinutes() > range.getEndMinutes() && range.getEndMinutes() != 0)
                                        range.setEnd(range.getStartHour(), range.getStartMinute());
                                    // Re-rendering after the change updates the button texts and
                                    // recomputes conflicts, since the edited range may now overlap
                                    // others or stop overlapping them.
                                    refreshTimeRows();
                                } catch (Exception ex) {
                                    Logger.logError(ex);
                                }
                            }
                        };
                        // The picker opens at the range's current start and follows the device's
                        // 12/24-hour preference.
                        TimePickerDialog timePicker = new TimePickerDialog(activity, callBack, range.getStartHour(),
                                range.getStartMinute(), DateFormat.is24HourFormat(activity));
                        timePicker.show();
                    } catch (Exception ex) {
                        Logger.logError(ex);
                    }
                }
            });
            styleTimeButton(row.startButton, !settings.isAllDay());
            row.endButton.setText(range.formatEnd(activity));
            row.endButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                try {
                                    // Mirror of the start picker: an end set before the start
                                    // pulls the start back to equal it, unless the end's minute
                                    // value is 0.
                                    range.setEnd(hour, minute);
                                    // keep start time before end time
                                    if (range.getStartMinutes() > range.getEndMinutes() && range.getEndMinutes() != 0)
                                        range.setStart(range.getEndHour(), range.getEndMinute());
                                    refreshTimeRows();
                                } catch (Exception ex) {
                                    Logger.logError(ex);
                                }
                            }
                        };
                        // Opens at the range's current end time, with the same 12/24-hour choice
                        // as the start picker.
                        TimePickerDialog timePicker = new TimePickerDialog(activity, callBack, range.getEndHour(),
                                range.getEndMinute(), DateFormat.is24HourFormat(activity));
                        timePicker.show();
                    } catch (Exception ex) {
                        Logger.logError(ex);
                    }
                }
            });
            styleTimeButton(row.endButton, !settings.isAllDay());
            // This label follows the range's own isAllDay, not the panel-wide 24h setting handled
            // by styleTimeButton.
            if (range.isAllDay()) {
                row.hours24Label.setVisibility(View.VISIBLE);
            } else {
                row.hours24Label.setVisibility(View.GONE);
            }
            row.deleteIcon.setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View view) {
                    // The range, its view and its row are removed by object, so later rows and
                    // ranges both shift down one place and the refresh below rebinds them. If this
                    // empties the list while all-day is off, performClick runs the 24h listener
                    // and switches all-day on.
                    settings.getTimeRanges().remove(range);
                    hoursLayout.removeView(row.rowLayout);
                    timeRows.remove(row);
                    if (!settings.isAllDay() && timeRows.isEmpty()) {
                        all24hButton.performClick();
                    }
                    refreshTimeRows();
                }
            });
            i++;
        }
    }

    /**
     * Holds the views of one inflated time_range_row so refreshTimeRows and the delete handler can
     * reach them without repeated lookups.
     */
    public static class TimeRangeRow {
        ConstraintLayout rowLayout;
        ImageView conflictIcon;
        AppCompatButton startButton;
        AppCompatButton endButton;
        TextView hours24Label;
        ImageView deleteIcon;
    }
}
