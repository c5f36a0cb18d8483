/*
 * Appends timestamped diagnostic text both to logcat and to a per-writer text file in the app's
 * external files directory. Every output path ends in writeLine, which opens the file in append
 * mode, writes one entry plus the platform line separator, and closes it again. log puts the
 * current time in front of the text, and the notification, match-rule and exception helpers first
 * format their objects into text and then hand it on. All writes are gated by the shared
 * Logger.loggingEnabled flag, and file errors are swallowed so a failed write does not reach the
 * caller.
 */
package com.lorrovex;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogWriter{
    /**
     * Directory from Context.getExternalFilesDir(null), fixed at construction; the file name is
     * logName + logSuffix + ".txt".
     */
    private File logDir;
    private String logName="";
    private String logSuffix="";

    public LogWriter(Context c, String name){
        logDir = c.getExternalFilesDir(null);
        logName = name;
    }

    public static String formatTime(final Date date) {
        // A new SimpleDateFormat is built per call, and the pattern has no month or year, so 5
        // March at 14:03:07.250 prints as "05-14:03:07.250".
        final SimpleDateFormat format = new SimpleDateFormat("dd-HH:mm:ss.SSS");
        return format.format(date);
    }
    /**
     * Converts epoch milliseconds, as from getPostTime or Notification.when, into the same
     * day-and-time format.
     */
    public static String formatTimeMillis(final long timeInMillis) {
        return formatTime(new Date(timeInMillis));
    }

    public static String now (){
        return formatTime(Calendar.getInstance().getTime());
    }

    public void writeLine(String tag, String text){
        // Checked here as well as in the callers, so even a direct call honours the flag.
        if(!Logger.loggingEnabled) return;
        if (text == null){
            text = "null" ;}
        // Logcat receives the text even when the file write below fails.
        Log.i("mlg-" + tag, text);
        File file = new File(logDir, logName + logSuffix + ".txt");
        FileOutputStream outputStream = null;
        try {
            // true opens in append mode; the file is reopened and closed for each entry, so each
            // entry is complete in the file once writeLine returns.
            outputStream = new FileOutputStream(file, true);
            // getBytes uses the platform default charset, and the separator comes from the
            // line.separator property rather than a literal.
            outputStream.write(text.getBytes());
            outputStream.write(System.getProperty("line.separator").getBytes());
        } catch (Exception e) {
        } finally{ try{
            // The stream stays null when the constructor threw, so only an opened stream is
            // closed; errors on close are ignored as well.
            if(outputStream!=null)
                outputStream.close();
        } catch (Exception e) {
        }    }
    }

    public void log(String tag, String s ){
        // Example: log("t", "start") at that same moment writes "05-14:03:07.250:start".
        writeLine(tag, now() + ":" + s);
    }

    public void logNotification(String tag, StatusBarNotification sbn ){
        if(!Logger.loggingEnabled) return;
        Notification ntf = sbn.getNotification();
        Bundle extras = ntf.extras;
        CharSequence tickerText = ntf.tickerText;
        CharSequence title = extras.getCharSequence("android.title");
        CharSequence text = extras.getCharSequence("android.text");
        CharSequence[] textLines = extras.getCharSequenceArray("android.textLines");
        CharSequence bigText = extras.getCharSequence("android.bigText");
        long post = sbn.getPostTime();
        // The whole report is built as one string, so it lands as a single file entry and logcat
        // line: header with time, package, cleaned tag, post and when times, title and text, then
        // one line per message.
        String s = "-----prntntf " + now() + "\n";
        s = s + "Pack: " + sbn.getPackageName() + "\n";
        // tagOf needs a non-null tag, hence the check before calling it.
        s = s + "Tag: " + (sbn.getTag()!=null ?  Logger.tagOf(sbn) : "null") + "\n" ;
        s = s + "Post:" + formatTimeMillis(post) + "\n";
        s = s + "When:" + formatTimeMillis(ntf.when) + "\n";
        if (title != null) { s = s + "Title: " + title + "\n"; } else { s = s + "Title: null\n"; }
        if (text != null) { s = s + "Text: " + text + "\n"; } else { s = s + "Text: null\n"; }
        // Null when the notification carries no messaging style, in which case only the marker
        // line is added.
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
        if (style==null)  {
            s = s + "Messsages=null\n";
        } else {
            s = s + "Messsages:\n";
            for(NotificationCompat.MessagingStyle.Message message : style.getMessages()) {
                try {
                    Person sender = message.getPerson();
                    // the line is appended only when all of its parts could be read
                    s = s + formatTimeMillis(message.getTimestamp())
                            + "/" + sender.getName().toString()
                            + "/" + Logger.truncate(message.getText().toString(), 40)
                            + "/" + Arrays.toString(message.getExtras().keySet().toArray())
                            + "/" + message.getDataUri()
                            + "/" + message.getDataMimeType()
                            + "\n";
                } catch (Exception e){
                    // logError also writes the exceptions log and shows a toast, so this happens
                    // once per failing message before the loop moves on.
                    Logger.logError(e);
                }
            }
        }
        writeLine(tag, s);
    }

    public void logNotifications(String tag, String s, List<MatchRule> list) {
        // A header line with the caption between dashes, then one entry per rule in list order; an
        // empty list gives just the header.
        log(tag,"---" + s + "---");
        for (MatchRule info : list)
        {
            logNotificationLine(tag, info);
        }
    }

    public void logNotificationLine(String tag, final MatchRule info ) {
        // Cut to 50 characters without an ellipsis; getText must not be null.
        String text = info.getText().length()>50 ? info.getText().substring(0,50) : info.getText();
        // The entry holds a newline, so it spans two lines: time, display name and cut text, then
        // matchLabel and matchDetail.
        writeLine(tag, formatTime(new Date(info.getPostTime())) + " " + info.getDisplayName() + "-" + text + "\n" + info.matchLabel + " - " + info.matchDetail);
    }

    public void logMessage(String tag, MatchRule message) {
        logMessageDetails(tag,message,0);
    }

    public void logMessageDetails(String tag, MatchRule message , int i){
        if(!Logger.loggingEnabled) return;
        // Each field is its own writeLine call, so each opens the file and logs to logcat
        // separately; i of 0 omits the counter, while i of 3 gives ">>>printMessage (3) " followed
        // by the time.
        writeLine(tag, ">>>printMessage " + (i!=0 ? "(" + i + ") " : "") + now());
        writeLine(tag, "Id:" + message.getId() );
        writeLine(tag, "Post:" + formatTime(new Date(message.getPostTime())));
        writeLine(tag, "Session:" + formatTime(new Date(message.getSessionTime())));
        writeLine(tag, "When:" + formatTime(new Date(message.getWhen())));
        writeLine(tag, "Pack:" + message.getPackageName());
        writeLine(tag, "Tag:" + message.getTag());
        writeLine(tag, "Type:" + message.getType());
        // (C) marks a private chat and (N) any other.
        writeLine(tag, "S:" + (message.isPrivateChat()?"(C)":"(N)") + message.getSender());
        writeLine(tag, "G:" + message.getGroup() );
        writeLine(tag, "M:" + message.getText());
    }

    public void logException(String tag, Exception e){
        if(!Logger.loggingEnabled) return;
        // The trace goes three ways: standard error here, the log file as a timestamp line then
        // the trace, and a long toast through ToastHelper.
        e.printStackTrace();
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        writeLine(tag, now());
        writeLine(tag, writer.toString());
        (new ToastHelper(App.getInstance())).showToast(writer.toString(), Toast.LENGTH_LONG);
    }
}
