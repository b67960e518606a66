/*
 * Reads every phone entry from the device contacts provider, sorted by the primary sort key. Each
 * non-empty number becomes a Contact with its display name and a one-letter sort group. Numbers
 * are normalized by removing dashes and spaces and a leading country prefix. The cursor is closed
 * in finally, and an error keeps whatever contacts were read before it.
 */
package com.sysato.me.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sysato.me.model.vo.Contact;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;

public class ContactsLoader {

    /**
     * Column order matters, because loadContacts reads the name and sort key by indexes 0 and 1.
     */
    private static final String[] PROJECTION = {
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    
    /**
     * Returns a list, possibly empty, rather than null when nothing is found or the query fails.
     * One Contact is created per phone row, so a contact with several numbers appears several
     * times.
     */
    public static ArrayList<Contact> loadContacts(final Context context) {

        final ArrayList<Contact> contacts = new ArrayList<Contact>();
        
        Cursor phone = null;
        try {
            Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; 
            phone = context.getContentResolver().query(
                    phoneContentUri, PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            
            if (phone.moveToFirst()) {
                do {
                    String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    if (!TextUtils.isEmpty(number)) {
                        LogManager.warn("", number);
                        // Separators are removed before the length checks, so the counts apply to
                        // the bare digits plus any plus sign. A 14-character "+86" number and a
                        // 13-character "86" number each leave 11 digits.
                        number = number.replace("-", "");
                        number = number.replace(" ", "");
                        // strip the China country code from full-length numbers
                        if (number.startsWith("+86") && 14 == number.length()) {
                            number = number.replaceFirst("\\+86", "");
                        }
                        // After the first strip the number has 11 characters, so this check cannot
                        // strip a second time.
                        if (number.startsWith("86") && 13 == number.length()) {
                            number = number.replaceFirst("86", "");
                        }
                        LogManager.warn("", number);
                        String name = phone.getString(0);
                        String sortKey = getSortLetter(phone.getString(1));
                        
                        Contact contact = new Contact(number, name);
                        contact.setSortKey(sortKey);

                        contacts.add(contact);
                    }

                } while (phone.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phone != null) {
                phone.close();
            }
        }

        return contacts;
    }

    
    /**
     * Takes the first character of the sort key, uppercased, and groups anything outside A to Z,
     * such as a digit or a non-Latin character, under "#". For example, "abc" gives "A" and "9x"
     * gives "#".
     */
    private static String getSortLetter(final String displayName) {
        String letter = displayName.substring(0, 1).toUpperCase();
        
        if (!letter.matches("[A-Z]"))
            letter = "#";
        
        return letter;
    }
}
