/*
 * Collects static helpers shared across the app: the logging gate and named LogWriter instances,
 * crash reporting through Crashlytics, string trimming and HTML styling, serialization-based
 * copying, typed shared-preference access, and queries about intents and running services.
 * initLoggers must run first: it starts Fabric and creates the six writers, and the debug helpers
 * dereference mainLog whenever loggingEnabled is true. loggingEnabled starts false and is switched
 * by applySettings or by direct assignment; userId is read by initLoggers and replaced by
 * applySettings. All preferences live in one private file named com.lorrovex.SHARED_PREFS.
 */
package com.lorrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class Logger {
    /**
     * Starts false; writeLine and the debug helpers check it, so nothing is written until it is
     * set.
     */
    public static boolean loggingEnabled;
    public static LogWriter mainLog;
    public static LogWriter errorLog;
    public static LogWriter newMessagesLog;
    public static LogWriter sbnLog;
    public static LogWriter exceptionLog;
    public static LogWriter testLog;
    public static String userId ="";
    /**
     * Matches runs of one or more characters that are not Unicode letters, so ", 42!" is one
     * match.
     */
    public static Pattern nonLetterPattern = Pattern.compile("[^\\p{L}]+");

    public static void initLoggers(Context context) {
            // logError reports to Crashlytics only once this has run, since it checks
            // Fabric.isInitialized.
            Fabric.with(context, new Crashlytics());
        // Each writer appends to its own file named after it in the external files directory, for
        // example errors.txt.
        Logger.mainLog = new LogWriter(context, "mylogcat0");
        Logger.errorLog = new LogWriter(context, "errors");
        Logger.newMessagesLog = new LogWriter(context, "new_messages");
        Logger.testLog= new LogWriter(context, "tests");
        Logger.sbnLog = new LogWriter(context, "sbns");
        Logger.exceptionLog = new LogWriter(context, "exceptions");

        // An empty id is not sent here, while applySettings sends whatever it receives.
        if(!userId.isEmpty()) {
            Crashlytics.setUserIdentifier(userId);
        }
    }

    public static void logError(Exception e){
        // Before initLoggers exceptionLog is null and the file and toast step is skipped; after
        // it, logException still writes nothing unless loggingEnabled is true.
        if(exceptionLog!=null) {
            exceptionLog.logException("", e);
        }
        if(Fabric.isInitialized())
            Crashlytics.logException(e);
    }

    public static void logDebug(Object obj, String s) {
        if(loggingEnabled) {
            // The tag is the caller's simple class name with mlg- in front, and writeLine adds
            // mlg- again for logcat, so a call from class Foo shows as mlg-mlg-Foo.
            mainLog.log("mlg-" + obj.getClass().getSimpleName(), s);
        }
    }

    public static void logDebugTag(String tag, String s) {
        if(loggingEnabled) {
            mainLog.log("mlg-" + tag, s);
        }
    }

    public static void logCreated(Object obj) {
        if(loggingEnabled) {
            // Records the object's toString plus the current thread id in parentheses, so entries
            // from different threads can be told apart.
            mainLog.log(obj.getClass().getSimpleName(), "Created " + obj + " (" + Thread.currentThread().getId() + ")");
        }
    }

    public static String getLanguageCode (String s){
        // Only the first two characters are used and Locale lower-cases the language, so "EN-gb"
        // gives "en".
        Locale locale = new Locale(truncate(s, 2));
        return locale.getLanguage();
    }


    /**
     * Unicode format characters (category Cf), such as zero-width joiners and direction marks.
     */
    private static Pattern invisibleCharPattern = Pattern.compile("\\p{Cf}");

    public static String stripInvisible(String s){return invisibleCharPattern.matcher(s).replaceAll("");}

    /**
     * The caller must ensure the tag is non-null; invisible marks are removed before trimming, so
     * spaces hidden behind them are also cut.
     */
    public static String tagOf(StatusBarNotification sbn){return stripInvisible(sbn.getTag()).trim();}

    public static String abbreviateArray(Object[] array, int maxLength) {
        String result = Arrays.toString(array);
        // Arrays.toString gives "[a, b]"; the brackets are cut off and the rest limited, so
        // ["Text", "Photo"] with maxLength 50 becomes "Text, Photo".
        return truncateWithEllipsis(result.substring(1, result.lastIndexOf(']')), maxLength);
    }

    public static String truncate(String text, int charLimit){
        // Null passes through and text at or under the limit is returned as is; "abcdef" with
        // limit 2 gives "ab".
        return text!=null && text.length()>charLimit  ? text.substring(0,charLimit) : text;
    }

    public static String truncateWithEllipsis(String text, int charLimit){
        // The result is charLimit characters including the ellipsis: "abcdef" with limit 4 gives
        // "abc…".
        return text!=null && text.length()>charLimit  ? text.substring(0,charLimit-1)+"\u2026" : text;
    }

    public static String styledString(int resId, String tags, int color)
    {
        // resId is a string resource, resolved through the application context before wrapping.
        return wrapTags(App.getInstance().getString(resId), tags, color);
    }

    public static String wrapTags(String text,  String tags, int color)
    {
        // tags is comma-separated and each tag wraps around the previous result, so "b,i" yields
        // "<i><b>text</b></i>".
        if(!tags.isEmpty()) {
            for (String styleTag : tags.split(",")) {
                text = "<" + styleTag + ">" + text + "</" + styleTag + ">";
            }
        }
        if(color!=0) {
            // color is a color resource id, 0 meaning none; the resolved ARGB value is masked to
            // its low 24 bits, dropping alpha, before being formatted as hex.
            text = "<font color=\"" + String.format("#%08x", ContextCompat.getColor(App.getInstance(), color) & 0xffffff) + "\">" + text + "</font>";
        }
        return text;
    }

    public static Spanned htmlStyled(String text,  String tags, int color)
    {
        String html = wrapTags(text, tags, color);
        return fromHtml(html);
    }

    public static Spanned fromHtml(String s)
    {
        // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines, matching the
        // older Html.fromHtml behaviour.
        return HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Copies by writing the object through Java serialization into a byte array and reading it
     * back, so the object and everything it references must be Serializable, and transient fields
     * come back at their default values. Any failure is passed to logError and the method returns
     * null.
     */
    public static Object deepCopy(Object object) {
        ByteArrayOutputStream b = null;
        ObjectOutputStream o = null;
        ByteArrayInputStream b2=null;
        ObjectInputStream o2=null;

        try {
            b = new ByteArrayOutputStream();
            o = new ObjectOutputStream(b);

            o.writeObject(object);

            byte[] bytes = b.toByteArray();

            b2 = new ByteArrayInputStream(bytes);
            o2 = new ObjectInputStream(b2);

            return o2.readObject();
        } catch (Exception e) {
            logError(e);
        }finally{
            try {
                if (b != null) {
                    b.close();
                }
                if (o != null) {
                    o.close();
                }
                if (b2 != null) {
                    b2.close();
                }
                if (o2 != null) {
                    o2.close();
                }
            }catch (Exception e) {
                logError(e);
            }
        }
        return null;
    }

    // type: 0 boolean, 1 int, 2 long, 3 float, 4 string
    public static void putPref(int type, String key, Object value){
        SharedPreferences preferences = App.getInstance().getSharedPreferences("com.lorrovex.SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        switch (type){
            case 0:
                // value must already be of the matching boxed type: putPref(2, key, 5) passes an
                // Integer and the cast to long throws ClassCastException, so pass 5L.
                prefEditor.putBoolean(key,(boolean)value);
                break;
            case 1:
                prefEditor.putInt(key,(int)value);
                break;
            case 2:
                prefEditor.putLong(key,(long)value);
                break;
            case 3:
                prefEditor.putFloat(key,(float)value);
                break;
            case 4:
                prefEditor.putString(key,(String)value);
                break;
        }
        // commit writes synchronously; with a type outside 0 to 4 nothing is put, but commit still
        // runs.
        prefEditor.commit();
    }

    /**
     * Missing keys yield false, 0, 0L, 0f or the empty string, and a type outside 0 to 4 returns
     * null; callers cast the result, e.g. (int) getPref(1, key).
     */
    public static Object getPref(int type, String key){
        SharedPreferences preferences = App.getInstance().getSharedPreferences("com.lorrovex.SHARED_PREFS", Context.MODE_PRIVATE);
        switch (type){
            case 0:
                return preferences.getBoolean(key, false);
            case 1:
                return preferences.getInt(key, 0);
            case 2:
                return preferences.getLong(key, 0);
            case 3:
                return preferences.getFloat(key, 0f);
            case 4:
                return preferences.getString(key, "");
        }
        return null;
    }

    /**
     * loggingMode 1 turns logging on, 2 turns it off, and any other value leaves it as it was. userId
     * is always replaced, even by an empty string.
     */
    public static void applySettings(ChannelIdSet settings){
        int loggingMode = settings.getLoggingMode();
        if(loggingMode==1)
            loggingEnabled=true;
        else if(loggingMode==2)
            loggingEnabled=false;
        userId = settings.getUserId();
        // Sent to Crashlytics on every call, including when the id is empty.
        Crashlytics.setUserIdentifier(userId);
    }

    public static Intent intentFor(Class<?> cls){
        // Starting from the launch intent keeps its action and category. The component is then
        // pointed at com.lorrovex plus the simple class name, so cls must be a top-level class of
        // that package.
        Intent intent = App.getInstance().getPackageManager().getLaunchIntentForPackage("com.lorrovex");
        // Without a launch intent a bare Intent with no component is returned.
        if(intent==null)
            return new Intent();
        intent.setComponent(new ComponentName("com.lorrovex","com.lorrovex." + cls.getSimpleName()));
        return intent;
    }

    public static boolean isServiceRunning(Class<?> serviceClass ) {
        ActivityManager manager = (ActivityManager)App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager is treated as a hard error rather than as not running.
        if(manager==null)
            throw new RuntimeException("ActivityManager=null");
        // getRunningServices takes a maximum count, so MAX_VALUE asks for every entry; names are
        // compared fully qualified, so serviceClass.getName() must match the declared service
        // class.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceForeground(Class<?> serviceClass ) {
        ActivityManager manager = (ActivityManager)App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if(manager==null)
            throw new RuntimeException("ActivityManager=null");
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                // The first entry with that class name decides; a service that is not running
                // counts as not foreground.
                return runningServiceInfo.foreground;
            }
        }
        return false;
    }

    /**
     * Probes a fixed list of vendor-specific autostart or battery settings activities in order and
     * returns the first one that resolves on this device, or null when none does.
     */
    public static Intent findAutostartIntent() {
        try {
            Intent[] intents = {
                    new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                    new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
                    new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
                    new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")),
                    new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                    new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                    new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
                    new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
                    new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
                    new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
                    new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
                    new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
                    new Intent().setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")),
                    new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"))
            };
            Context context = App.getInstance();

            for(Intent intent : intents) {
                // MATCH_DEFAULT_ONLY limits the check to activities that accept the default
                // category, as startActivity requires.
                if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!=null){
                    // NEW_TASK lets the intent be started from a non-activity context such as the
                    // application; CLEAR_TASK clears any existing task of that activity first.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    return intent;
                }
            }
        }catch (Exception e){
            // A failure while building or resolving ends the whole search, and null is returned.
            logError(e);
        }
        return null;
    }


    /**
     * Built for the default locale at class load; the PRIMARY strength set below makes it ignore
     * case and accents, so "resume" and "Résumé" compare equal.
     */
    public static Collator collator = Collator.getInstance(Locale.getDefault());
    static {
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Mutable boolean box: a final reference to it can be captured, for example by an anonymous
     * class, and its value changed later through set and read through get.
     */
    public static class FlagHolder{
        boolean b;
        public FlagHolder(boolean b){
            this.b=b;
        }
        void set(boolean a) {
            b=a;
        }
        boolean get(){
            return b;
        }
    }

}
