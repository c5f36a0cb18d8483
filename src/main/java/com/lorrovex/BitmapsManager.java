package com.lorrovex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

//manages the access to the bitmaps files
public class BitmapsManager {
    private Context context = null;
    /**
     * Written on the worker thread and polled by the thread in lockBitmaps, so it must stay
     * volatile.
     */
    private volatile boolean locked = false;
    private Handler dbHandler = null;
    private Handler workerHandler = null;
    private HandlerThread handlerThread = null;

    public BitmapsManager() {
        context = App.getAppContext();
        dbHandler = DbManager.getHandler();

        //here we set the worker thread
        handlerThread = new HandlerThread("BitmapsManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), null) {
            @Override
            public void handleMessage(Message nMessage) {
                try {
                    // Only replies 8 and 10 change the flag; any other code is ignored.
                    switch (nMessage.what) {
                        //with these we manage the access to the Bitmaps files
                        //permits or denies the access
                        case 8: {
                            //lock granted
                            locked = true;
                            break;
                        }
                        case 10: {
                            //lock released
                            locked = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                } finally {
                    super.handleMessage(nMessage);
                }
            }
        };
    }

    //here we send the lock permission request (message 7) to the MANAGER
    public boolean lockBitmaps(int timeout) {
        Message requestMessage = Message.obtain(dbHandler, 7);
        // The worker handler travels in obj so the reply (8 or 10) comes back to this instance's
        // thread.
        requestMessage.obj = workerHandler;
        requestMessage.sendToTarget();
        //here we wait for the response in locked variable
        for (int i = 1; i < (timeout / 10); i++) {
            if (locked) {
                return true;
            }
            if ((i % 10) == 0) {
                requestMessage = Message.obtain(dbHandler, 7);
                requestMessage.obj = workerHandler;
                requestMessage.sendToTarget();
            }
            SystemClock.sleep(10);
        }
        Logger.logError(new Exception("LOCK_BITMAPS_REQUEST timedout! (" + timeout + "ms)"));
        return false;
    }

    //here we send the unlock permission request (message 9) to the MANAGER
    public void unlockBitmaps() {
        locked = false;
        Message requestMessage = Message.obtain(dbHandler, 9);
        requestMessage.obj = workerHandler;
        requestMessage.sendToTarget();
        // The worker looper stops here, so later lock replies cannot reach this instance. Another
        // lock needs a new BitmapsManager.
        handlerThread.quitSafely();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Empty folder or id is skipped. An existing file with the same id is overwritten. PNG is
     * lossless, so the quality value 100 has no effect on the output.
     */
    public void saveBitmap(Bitmap image, String folder, String id) {
        if (image == null || folder == null || id == null) return;
        if (folder.isEmpty() || id.isEmpty()) return;
        File path = context.getDir(folder, Context.MODE_PRIVATE);
        File file = new File(path, id);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public Bitmap loadBitmap(File file) {
        Bitmap b = null;
        if (file == null) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }
        return b;
    }

    // This method executes the lockBitmaps asynchronously and unlocks it automatically after the operation.
    public void lockBitmapsAsync(final LockCallback callback, final int timeout) {
        Thread lockThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (lockBitmaps(timeout)) callback.onLocked();
                } catch (Exception e) {
                    Logger.logError(e);
                } finally {
                    try {
                        unlockBitmaps();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }
        };
        lockThread.start();
    }

    public interface LockCallback {
        //this method is called when the bitmaps are locked for the usage
        void onLocked();
    }

    public HashMap<String, File> getIconFilesById() {
        //here we get a map of existing bitmap icons in the appropriate directory, the key is the ICON KEY
        HashMap<String, File> map = new HashMap<>();
        // Renaming first lets phone-keyed icons that now match a contact show up under the contact
        // name.
        renameContactIcons();
        for (File child : getDirFiles(context, "icons_contacts")) {
            String[] str = child.getName().split("-");
            if (str.length == 2) {
                map.put(str[0], child);
            }
        }
        // Groups are read after contacts, so a group key equal to a contact key replaces the
        // contact entry. Only names with exactly one '-' are kept.
        for (File child : getDirFiles(context, "icons_groups")) {
            String[] str = child.getName().split("-");
            if (str.length == 2) {
                map.put(str[0], child);
            }
        }
        return map;
    }

    private void renameContactIcons() {
        //icon files keyed by a phone ("ncidp_" prefix) are renamed to the
        //matching contact name, if one is found for that phone
        var map = Contact.getPhoneNameMap();
        var path = context.getDir("icons_contacts", Context.MODE_PRIVATE);
        for (String child : path.list()) {
            String[] str = child.split("-");
            if (str.length == 2) {
                if (str[0].startsWith("ncidp_")) {
                    // The phone part after the first '_' is passed through Contact.lastDigits(7,
                    // ...) before the name lookup. A name equal to "0" is not used.
                    String name = map.get(Contact.lastDigits(7, str[0].split("_")[1]));
                    if (name != null && !name.contentEquals("0")) {
                        //here we have found a matching contact NAME (not phone) for the icon
                        var oldFile = new File(path, child);
                        var newFile = new File(path, sanitizeFileName(name) + "-" + str[1]);
                        oldFile.renameTo(newFile);
                    }
                }
            }
        }
    }

    private File[] getDirFiles(Context context, String dirName) {
        return context.getDir(dirName, Context.MODE_PRIVATE).listFiles();
    }

    public static String getIconKey(MatchRule match) {
        //for a contact we use the contact NAME, otherwise the tag
        if (match.isPrivateChat()) return sanitizeFileName(Contact.findIdByName(match.getContactKey()));
        else return sanitizeFileName(match.getTag());
    }

    /**
     * '-' is removed too, so a sanitized key keeps "<key>-<day>" splitting into exactly two parts.
     * For example "a/b-c" becomes "abc".
     */
    private static Pattern invalidCharsPattern = Pattern.compile("[\\\\/:*?\"<>|-]");

    public static String sanitizeFileName(String fileName) {
        return invalidCharsPattern.matcher(fileName).replaceAll("");
    }

    public String updateIconFile(String dir, String name, long timestamp) {
        //icon files are named "<key>-<day from EPOCH>", so the age of an icon
        //can be read from the file name without loading the file.
        //here the existing file for the given key gets the new date in its name.
        String newDate = "" + TimeRange.toEpochDay(timestamp);
        String newName = name + "-" + newDate;
        var path = context.getDir(dir, Context.MODE_PRIVATE);
        for (String child : path.list()) {
            String[] str = child.split("-");
            if (str.length == 2 && str[0].contentEquals(name)) {
                if (!str[1].contentEquals(newDate)) {
                    File oldFile = new File(path, child);
                    //in this case the substitution is requested, we rename the file... (should be 1 file..)
                    oldFile.renameTo(new File(path, newName));
                }
                //stop at the first file with this key
                break;
            }
        }
        // The new name is returned even when no file with this key exists.
        return newName;
    }

    public boolean isIconExpired(String name, int ttl) {
        //this method is useful to avoid to add too much icon in the program files dir.
        int newDate = TimeRange.toEpochDay(System.currentTimeMillis());
        String[] str = name.split("-");
        // A name without exactly one '-' keeps day 0, so it counts as expired for any realistic
        // ttl. A non-numeric day makes parseInt throw.
        int oldDate = 0;
        if (str.length == 2) oldDate = Integer.parseInt(str[1]);
        // Example: today 100, file day 94, ttl 5 gives 6 > 5, so it is expired. File day 95 is not
        // expired.
        return ((newDate - oldDate) > ttl);
    }

    public void cleanOldIcons() {
        //this method is useful to avoid to add too much icon in the program files dir.
        renameContactIcons();
        var path = context.getDir("icons_contacts", Context.MODE_PRIVATE);
        for (File child : path.listFiles()) {
            if (child.isFile()) {
                String key = child.getName();
                if (key.startsWith("ncidp_")) {
                    //if this is a PHONE pick the right lifetime
                    if (isIconExpired(key, 5)) {
                        child.delete();
                    }
                } else {
                    if (isIconExpired(key, 45)) {
                        child.delete();
                    }
                }
            }
        }
        path = context.getDir("icons_groups", Context.MODE_PRIVATE);
        for (File child : path.listFiles()) {
            if (!child.isFile()) continue;
            String key = child.getName();
            if (isIconExpired(key, 45)) child.delete();
        }
    }

    public static void setTextAvatar(TextView view, String name) {
        Drawable draw = App.getAppContext().getDrawable(R.drawable.circle);
        if (draw != null) {
            // mutate keeps the tint from changing other users of the same drawable.
            draw.mutate();
            // The top byte is forced to ff so the color is fully opaque. The same name always gets
            // the same color.
            draw.setTint(name.hashCode() | 0xff000000);
            view.setBackground(draw);
        }
        String nameLetter = name;
        if (!name.isEmpty()) nameLetter = "" + name.charAt(0);
        if (!name.isEmpty()) view.setText(nameLetter);
        else view.setText("-");
    }

}
