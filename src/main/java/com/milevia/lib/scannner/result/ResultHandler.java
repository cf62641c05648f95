/*
 * Turns the fields of a scanned contact card into the system's insert-contact screen. Single
 * values go into Insert extras. Repeated values become one ContentValues row each in Insert.DATA,
 * with the card's type labels mapped to contact types by type. The screen is started from the
 * activity given to the constructor.
 */
package com.milevia.lib.scannner.result;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Intents.Insert;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 处理扫码结果: 名片打开系统的新建联系人页面
 */
public class ResultHandler {

    private final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    public void addContact(String[] names, String[] nicknames, String pronunciation, String[] phoneNumbers,
                           String[] phoneTypes, String[] emails, String[] emailTypes, String note, String instantMessenger,
                           String[] addresses, String[] addressTypes, String org, String title, String[] urls,
                           String birthday, String[] geo) {
        Intent intent = new Intent(Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        // Only the first name is used; a null or empty array gives no name.
        intent.putExtra(Insert.NAME, names == null || names.length == 0 ? null : names[0]);
        intent.putExtra(Insert.PHONETIC_NAME, pronunciation);
        intent.putExtra(Insert.COMPANY, org);
        intent.putExtra(Insert.JOB_TITLE, title);
        intent.putExtra(Insert.IM_HANDLE, instantMessenger);
        String notes = note == null ? "" : note;
        // Geo coordinates are appended to the note. A null note with geo {"31.2","121.4"} gives
        // "31.2,121.4" after trim. Fewer than two values add nothing.
        if (geo != null && geo.length >= 2) notes = (notes + "\n" + geo[0] + ',' + geo[1]).trim();
        intent.putExtra(Insert.NOTES, notes);

        ArrayList<ContentValues> data = new ArrayList<>();
        // Each loop accepts a null array. Type arrays shorter than their values fall back to the
        // other type.
        for (int i = 0; phoneNumbers != null && i < phoneNumbers.length; i++) {
            data.add(row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phoneNumbers[i], Phone.TYPE,
                    type(phoneTypes, i, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_MOBILE, Phone.TYPE_OTHER)));
        }
        for (int i = 0; emails != null && i < emails.length; i++) {
            data.add(row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emails[i], Email.TYPE,
                    type(emailTypes, i, Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE, Email.TYPE_OTHER)));
        }
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            // Postal addresses have no mobile type, so TYPE_OTHER fills that slot as well.
            data.add(row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, addresses[i], StructuredPostal.TYPE,
                    type(addressTypes, i, StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_OTHER)));
        }
        for (int i = 0; urls != null && i < urls.length; i++) {
            // Web sites and nicknames carry a fixed type.
            data.add(row(Website.CONTENT_ITEM_TYPE, Website.URL, urls[i], Website.TYPE, Website.TYPE_OTHER));
        }
        for (int i = 0; nicknames != null && i < nicknames.length; i++) {
            data.add(row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, nicknames[i], Nickname.TYPE, Nickname.TYPE_DEFAULT));
        }
        // The birthday string is passed through unparsed.
        if (birthday != null) data.add(row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, birthday, Event.TYPE, Event.TYPE_BIRTHDAY));
        intent.putParcelableArrayListExtra(Insert.DATA, data);
        activity.startActivity(intent);
    }

    /**
     * Every row names its MIME type, so the contacts screen knows which kind of data the row
     * holds.
     */
    private static ContentValues row(String mimeType, String key, String value, String typeKey, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(key, value);
        values.put(typeKey, type);
        return values;
    }

    /**
     * 把名片中的类型(HOME, WORK, CELL...)转换为通讯录的类型
     */
    private static int type(String[] types, int index, int home, int work, int mobile, int other) {
        // Matching is a case-insensitive substring test, with mobile checked first. "work,cell"
        // becomes mobile, "WORK" becomes work and "home" becomes home. Anything else, including a
        // missing or null entry, becomes other.
        String type = types == null || index >= types.length || types[index] == null ? "" : types[index].toUpperCase(Locale.ROOT);
        if (type.contains("CELL") || type.contains("MOBILE")) return mobile;
        if (type.contains("WORK")) return work;
        if (type.contains("HOME")) return home;
        return other;
    }
}
