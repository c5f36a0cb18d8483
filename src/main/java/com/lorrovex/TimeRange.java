/*
 * Stores a daily time window as minutes since midnight, along with per-day flags. isActiveAt and
 * isOnDayOfWeek shift epoch milliseconds by the default time zone's offset, then derive hour,
 * minute and weekday by plain division. An end of 0 means midnight at the close of the day:
 * getEndMinutes reports it as 1440, and isActiveAt treats it as running until midnight. Ordering
 * through compareTo uses start minutes only.
 */
package com.lorrovex;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/////////////////////////////////////////////////////////////////////////////////
// Description: Holds Time Range information
/////////////////////////////////////////////////////////////////////////////////
public class TimeRange implements Serializable, Comparable
    {
    /**========================================= Data ===============================================*/
    static final long serialVersionUID = 1L;
    /**
     * Eight flags, all initially true. isActiveAt clears index 0 for ranges marked wrapsDay.
     */
    private boolean[] dayFlags= {true, true, true, true, true, true, true, true};

    private int startMinutes;
    private int endMinutes;
    private boolean wrapsDay;

    /**
     * The cast throws ClassCastException if the argument is not a TimeRange.
     */
    @Override
    public int compareTo(Object o){ return compareStartTo( (TimeRange)o); }
    /**=================================== Helpers ===============================================*/
    public boolean isActiveAt(long timeInMillisToCompare)
        {
        // Adding the zone offset turns UTC milliseconds into local wall-clock milliseconds, so the
        // divisions below give local time; for example, 10:30 local gives 630 minutes.
        long timeInDefaultTimeZone= timeInMillisToCompare + TimeZone.getDefault().getOffset(timeInMillisToCompare);
        int hour= hourOfDay(timeInDefaultTimeZone);
        int minute= minuteOfHour(timeInDefaultTimeZone);
        int minutesSinceMidnight= hour * 60 + minute;
        // With an end of 0, any minute at or after the start matches; for example, a start of 1320
        // (22:00) matches 1400.
        if (this.startMinutes <= minutesSinceMidnight && this.endMinutes==0) // Runs until midnight
            return true;
        // Ranges that wrap past midnight clear the first day flag
        if (wrapsDay && this.dayFlags[0])
            this.dayFlags[0]= false;
        // Otherwise the start is inclusive and the end exclusive; for example, the range 540 to
        // 1020 matches 540 but not 1020.
        return  this.startMinutes <= minutesSinceMidnight && minutesSinceMidnight < this.endMinutes;
        }

    public static boolean isOnDayOfWeek(long timeInMillisToCompare, int requestedDayOfWeek)
        {
        long timeInDefaultTimeZone= timeInMillisToCompare + TimeZone.getDefault().getOffset(timeInMillisToCompare);
        int currentDay= dayOfWeek(timeInDefaultTimeZone);
        return requestedDayOfWeek == currentDay;
        }
    public boolean overlaps(TimeRange timeRange)
        {
        return (this.startMinutes <= timeRange.getStartMinutes() && timeRange.getStartMinutes() < this.getEndMinutes())
                || (this.startMinutes <= timeRange.getEndMinutes() && timeRange.getEndMinutes() < this.getEndMinutes());
        }
    private static int dayOfWeek(long timeInMillis)
        {
        // For example, epoch day 3 gives (3+4)%7 = 0, which is returned as 1, Sunday.
        int epochDay= (int) (timeInMillis / 86400000L);
        int epochDayOfWeek= (epochDay+4)%7; // +4 is needed because in 1970, Jan 1st was Thursday == 4
        // 0==sun, 1==mon, 2==tue  ...  6== sat
        // we want 1==sun, ... 7==sat
        return epochDayOfWeek+1;
        }
    /**
     * Whole hours since the epoch, modulo 24, give the hour of the day; the caller must already
     * have applied the zone offset.
     */
    private int hourOfDay(long timeInMillis)
        { return (int) ((timeInMillis / 3600000L) % 24); }

    private int minuteOfHour(long timeInMillis)
        { return (int) ((timeInMillis / 60000L) % 60); }

    public static int toEpochDay(long timeInMillis)
        { return (int) (timeInMillis / 86400000L); }

    public String formatRange(Context context)
        {
        return formatStart(context) + " > " + formatEnd(context);
        }
    public String formatStart(Context context)
        {
        // Takes the current calendar with hour and minute replaced. DateFormat.getTimeFormat
        // follows the context's 12- or 24-hour setting.
        Calendar now= Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, getStartHour());
        now.set(Calendar.MINUTE, getStartMinute());
        java.text.DateFormat format= DateFormat.getTimeFormat(context);
        return format.format(now.getTime());
        }
    public String formatEnd(Context context)
        {
        Calendar now= Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, getEndHour());
        now.set(Calendar.MINUTE, getEndMinute());
        java.text.DateFormat format= DateFormat.getTimeFormat(context);
        return format.format(now.getTime());
        }
    // Getters and setters
    public int getStartHour() {return this.startMinutes / 60;}
    public int getStartMinute() {return this.startMinutes % 60;}
    public int getEndHour() {return this.endMinutes / 60;}
    public int getEndMinute() {return this.endMinutes % 60;}

    public void setStart(int hour, int minute)
        { this.startMinutes = hour * 60 + minute; }
    public void setEnd(int hour, int minute)
        { this.endMinutes = hour * 60 + minute; }

    public int getStartMinutes() { return startMinutes; }
    /**
     * An end of 0 reads as 1440 so that comparisons treat it as the end of the day. isAllDay is
     * true only when both stored values are 0.
     */
    public int getEndMinutes() { return endMinutes==0 ? 1440 : endMinutes; }
    public boolean isAllDay() { return startMinutes ==0 &&  endMinutes ==0; }
    /**
     * Start minutes lie between 0 and 1439 when set from valid hours and minutes, so the
     * subtraction cannot overflow.
     */
    public int compareStartTo(TimeRange timeRange)
        { return this.getStartMinutes() - timeRange.getStartMinutes(); }
    }
