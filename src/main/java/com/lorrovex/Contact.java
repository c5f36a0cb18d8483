/*
 * Caches the device's contacts as a map from display name to a sorted set of phone-number strings,
 * built from the contacts provider by refreshContacts under one shared lock. It also keeps three
 * lists of names that contain " @ ", ": " or "(". The lookup methods (findIdByName,
 * getAllContacts, getContactMap, getPhoneNameMap) each rebuild the cache first when it is empty.
 * Each name is then represented by the smallest string in its set. The separator helpers test a
 * title against one of the three lists. Contact objects are equal by id, are ordered by collated
 * name, and are rendered as a truncated summary by describeContacts.
 */
package com.lorrovex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Contact implements Serializable, Comparable {
    static final long serialVersionUID = 1;

    @Override
    public int compareTo(Object o) {
        // Ordering is by collated name, not by id, so a TreeSet of Contacts keeps only one entry
        // among names the collator ranks equal. Passing anything other than a Contact throws
        // ClassCastException.
        return compareName( (Contact) o );
    }

    /**
     * Keys are display names and values are phone-number strings in string order. refreshContacts
     * replaces this map with a new one rather than clearing it, so a reader holding the old map
     * keeps a complete snapshot.
     */
    private static HashMap<String, TreeSet<String>> contactsByName = new HashMap<>();
    /**
     * Guards the rebuild in refreshContacts and the reads of the cache. Java monitors are
     * reentrant, so findIdByName can call refreshContacts while it already holds this lock.
     */
    private static final Object lock = new Object();
    /**
     * These lists are cleared in place on each refresh. A name is added once per matching row, so
     * the same name can appear more than once.
     */
    private static List<String> namesWithAt = new ArrayList<>();
    private static List<String> namesWithColon = new ArrayList<>();
    private static List<String> namesWithParen = new ArrayList<>();

    String id = "";
    String name = "";

    public Contact () {}

    public Contact(String id) {
        this.id = id;
    }

    public Contact(String id, String name) {
        this.id = id;
        // The name is trimmed, so a null name throws NullPointerException.
        this.name = name.trim();
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at id. This lets describeContacts find its marker entries by
        // building a Contact with just the marker id.
        return  o instanceof Contact && id.equals(((Contact) o).id);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // The id is parsed as a base-10 int, so hashing a Contact whose id is not such a number
        // throws NumberFormatException. List.contains uses only equals.
        return Integer.parseInt(id);
    }

    public static String describeContacts(Context context, List<Contact> contacts, int maxTruncate) {

        // An empty list yields the "none" text. The "all" marker anywhere in the list wins over
        // every other entry.
        if (contacts.isEmpty())
                return context.getString(R.string.contacts_none);
        if (contacts.contains(new Contact("MContact.all")))
                return context.getString(R.string.contacts_All);

        StringBuilder contactList = new StringBuilder();

        // startValue counts the marker entries found, and the loop skips that many leading
        // positions. The markers are therefore expected at the front of the list, with "all my
        // contacts" before "all non-my contacts".
        int startValue = 0;
        if (contacts.contains(new Contact("MContact.all_my_contacts"))) {
            contactList.append(context.getString(R.string.contacts_All_my_contacts));
            startValue++;
        }
        if (contacts.contains(new Contact("MContact.all_non_my_contacts"))) {
            if (startValue > 0)
                contactList.append(", ");
            contactList.append(context.getString(R.string.contacts_All_not_my_contacts));
            startValue++;
        }
        int contactsSize = contacts.size();
        for (int index = startValue; index < contactsSize; index ++) {
            // The size test ignores the ", " separator. Example with maxTruncate 10 and names Ann,
            // Bob, Carla: 0+3 fits, giving "Ann". Then 3+3 fits, giving "Ann, Bob" (length 8).
            // Then 8+5 = 13 does not fit, giving "Ann, Bob… +1.".
            if (contactList.length() + contacts.get(index).name.length() <= maxTruncate) {
                // When markers were written, index is already above 0, so the first name still
                // gets a comma after the marker text. With no markers, the first name gets none.
                if (index > 0)
                    contactList.append(", ");
                contactList.append(contacts.get(index).name);
            }
            else {
                contactList.append('…');
                contactList.append(" +");
                // The count includes the name that did not fit and every name after it.
                contactList.append(contactsSize - index);
                contactList.append(".");
                break;
            }
        }
        return contactList.toString();
    }

    public static void refreshContacts() {
        Context context = App.getAppContext();

        // Without the permission the cache is left as it was, so an empty cache stays empty and
        // each lookup tries again.
        if (! hasContactsPermission())
            return;

        Logger.logDebugTag("", "updateContactsMapsAndLists");
        synchronized (lock) {
            contactsByName = new HashMap<>(contactsByName.size());
            namesWithAt.clear();
            namesWithColon.clear();
            namesWithParen.clear();

            // Reads data rows of accounts whose type matches the LIKE pattern, ordered by display
            // name. try-with-resources closes the cursor even if reading throws.
            try (Cursor mWACursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, ContactsContract.RawContacts.ACCOUNT_TYPE + " LIKE ?", new String[]{"%com.whatsapp%"}, ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
                if (mWACursor != null && mWACursor.getCount() > 0) {
                    // iterate through results and set them into a list
                    int nameIdx = mWACursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int numberIdx = mWACursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeIdx = mWACursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                    while (mWACursor.moveToNext()) {
                        // The phone NUMBER column is what gets stored as the contact's id.
                        String rawId = mWACursor.getString(numberIdx);
                        String name = mWACursor.getString(nameIdx);
                        String type = mWACursor.getString(typeIdx);
                        // Rows are kept only when the name is non-null and the TYPE text contains
                        // the marker string. Other rows of the same account are ignored.
                        if (name != null && type != null && type.contains("WhatsApp")) {
                            TreeSet<String> ids = contactsByName.get(name);
                            if (ids==null) {
                                ids = new TreeSet<>();
                                contactsByName.put(name, ids);
                            }
                            // The TreeSet drops repeated numbers and sorts as strings, so first()
                            // elsewhere returns the lexicographically smallest number.
                            ids.add(rawId);
                            if (name.contains(" @ ")) {
                                namesWithAt.add(name);
                            }
                            if (name.contains(": ")) {
                                namesWithColon.add(name);
                            }
                            if (name.contains("(")) {
                                namesWithParen.add(name);
                            }
                        }
                    }
                }
            }
            Logger.logDebugTag("", "contacts=" + contactsByName.size());
        } // sync
    }

    /**
     * Returns the smallest number stored for the exact name. An unknown name gets the name back
     * with a fixed prefix, so the result is never null.
     */
    public static String findIdByName(String name) {
        synchronized (lock) {
            if (contactsByName.isEmpty())
                refreshContacts();

            TreeSet<String> ids = contactsByName.get(name);
            if (ids == null)
                return "ncidp_" + name;
            else
                return ids.first();
        }
    }

    public static Set<Contact> getAllContacts() {
        if (contactsByName.isEmpty())
            refreshContacts();

        Set<Contact> contacts = new TreeSet<>();
        synchronized (lock) {
            for (Map.Entry<String, TreeSet<String>> entry : contactsByName.entrySet()) {
                // Each name becomes one Contact whose id is its smallest number. The names come
                // out sorted by compareName.
                contacts.add(new Contact(entry.getValue().first(), entry.getKey()));
            }
        }
        return contacts;
    }

    public static HashMap<String, Contact> getContactMap() {
        if (contactsByName.isEmpty())
            refreshContacts();

        HashMap<String, Contact> result = new HashMap<>(300);
        synchronized (lock) {
            for (Map.Entry<String, TreeSet<String>> entry : contactsByName.entrySet()) {
                // The map is keyed by id. If two names share the same smallest number, the entry
                // iterated later replaces the earlier one.
                result.put(entry.getValue().first(), new Contact(entry.getValue().first(), entry.getKey()));
            }
        }
        return result;
    }

    // Maps the last 7 digits of each WhatsApp phone number to the first value stored for that contact name

    public static HashMap<String, String> getPhoneNameMap() {
        if (contactsByName.isEmpty())
            refreshContacts();

        HashMap<String, String> contactList = new HashMap<>(contactsByName.size());
        Context context = App.getAppContext();

        // refreshContacts above also returns quietly without permission, so in that case this
        // returns an empty map.
        if (! hasContactsPermission())
            return contactList;

        // This second query reads phone rows of the same account pattern, unordered and without
        // the TYPE filter used by refreshContacts.
        Cursor mPhoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.RawContacts.ACCOUNT_TYPE + " LIKE ?", new String[] {"%com.whatsapp%"}, null);
        if (mPhoneCursor != null) {
            int idx = mPhoneCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int numIdx = mPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (mPhoneCursor.moveToNext()) {
                String name = mPhoneCursor.getString(idx); //contact's name
                // Only names already in the cache are kept, so rows with unknown names are
                // skipped.
                TreeSet<String> ids = contactsByName.get(name);
                if (ids==null)
                    continue;
                // Numbers that end in the same seven digits share one key, and the row read last
                // wins.
                contactList.put(lastDigits(7, mPhoneCursor.getString(numIdx)), ids.first());
            }
            mPhoneCursor.close();
        }
        return contactList;
    }

    public static String lastDigits(int digits, String input) {
        // all kind of separators are dropped, only digits are kept
        String result = input.replaceAll("[^0-9]", "");
        if (result.length() > digits)
            return result.substring( result.length() - digits );
        else
            return result;
    }

    public static List<String> getSeparatorList(String option) {
        // Returns the live cached list itself, which the next refresh clears and refills. Any
        // other option gets a new empty list.
        switch (option) {
            case " @ ":
                return namesWithAt;
            case ": ":
                return namesWithColon;
            case "(":
                return namesWithParen;
        }
        return new ArrayList<>();
    }

    public static String findSeparator(String title, String option) {
        // Lists are in cursor order, that is, by display name, so the first contained name in that
        // order is returned. The result is "" when none matches.
        List<String> names = getSeparatorList(option);
        for (String name : names) {
            if (title.contains(name))
                return name;
        }
        return "";
    }

    public static boolean matchesSeparator(String title, String option) {
        List<String> names = getSeparatorList(option);
        for (String name : names) {
            // Requires an exact match of the whole title. findSeparator accepts a match anywhere
            // and startsWithSeparator only at the start.
            if (title.contentEquals(name))
                return true;
        }
        return false;
    }

    public static String startsWithSeparator (String title, String option) {
        List<String> names = getSeparatorList(option);
        for (String name : names) {
            if (title.startsWith(name))
                return name;
        }
        return "";
    }

    public static boolean hasContactsPermission() {
        Context context = App.getAppContext();

        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public int compareName(Contact other) {
        // Compares with the shared collator from Logger, so ordering follows its locale and
        // strength rather than raw char order.
        return Logger.collator.compare(name, other.name);
    }
}
