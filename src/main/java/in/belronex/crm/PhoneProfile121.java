/*
 * Saves a snapshot of the phone setup as one JSON string under the "profile" key. It records
 * whether call log and phone state permissions are granted, whether Store holds a recording
 * folder, and the result of Sync.recordingNeedsFolder120. Any failure is swallowed and leaves the
 * previous value in place.
 */
package in.belronex.crm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * Records this phone's setup for the Phone setup screen in the private "phone121" preferences.
 */
public final class PhoneProfile121 {
    private PhoneProfile121() {}

    public static void run(Context c) {
        try {
            JSONObject profile = new JSONObject()
                    .put("call_log", c.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
                    .put("phone_state", c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    .put("folder", !Store.folder(c).isEmpty())
                    .put("needs_folder", Sync.recordingNeedsFolder120(c));
            // apply writes to disk asynchronously, unlike the commit in Store.put, but the
            // in-memory preferences change at once.
            c.getSharedPreferences("phone121", Context.MODE_PRIVATE).edit().putString("profile", profile.toString()).apply();
        } catch (Exception ignored) {}
    }
}
