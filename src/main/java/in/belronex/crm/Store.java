/*
 * Keeps the call queue as one JSON array string under "calls". read parses it, with an empty array
 * when the key is absent. put rewrites the whole array, so every change is a read-modify-write.
 */
package in.belronex.crm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of calls and the chosen recording folder, in the private "call96" preferences. The
 * folder key holds the folder's tree Uri.
 */
public final class Store {
    private static final String PREF = "call96";
    private Store() {}

    private static SharedPreferences preferences(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    public static JSONArray read(Context c) throws JSONException { return new JSONArray(preferences(c).getString("calls", "[]")); }

    /**
     * Replaces the stored call with the same id in place, or appends it. commit writes
     * synchronously, so the next read sees it.
     */
    public static synchronized void put(Context c, JSONObject call) throws JSONException {
        // The class-level lock serialises puts, so two concurrent puts cannot overwrite each
        // other's change.
        JSONArray calls = read(c);
        int i = 0;
        while (i < calls.length() && !calls.getJSONObject(i).optString("id").equals(call.optString("id"))) i++;
        // i is the first index with an equal id, or calls.length() when there is none, where put
        // appends. A missing id compares as the empty string, so calls without an id replace each
        // other.
        calls.put(i, call);
        preferences(c).edit().putString("calls", calls.toString()).commit();
    }

    public static String folder(Context c) { return preferences(c).getString("folder", ""); }
}
