/*
 * Reads each contact's display name through the content resolver of the engine's activity and
 * returns the names as a JSON array string. Any failure is logged to Crashlytics, and the names
 * read up to that point are still returned, down to "[]".
 */
package in.mellavo.common;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONArray;

import io.flutter.plugin.common.MethodCall;

/**
 * Dart's contacts call: the names of the device's contacts, as a JSON array.
 */
public class PSContacts {
    public static String handleDartCall(MethodCall call) {
        JSONArray names = new JSONArray();
        // A null cursor ends the loop at once, and try-with-resources closes the cursor.
        try (Cursor cursor = PSUtil.getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) names.put(cursor.getString(0));
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return names.toString();
    }
}
