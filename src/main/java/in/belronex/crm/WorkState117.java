/*
 * Keeps per-profile work counters in the "work117" preferences as one JSON string under "states",
 * keyed by profile id, along with the "current" profile id and a reminders flag. update cleans
 * incoming JSON into bounded counters, a date, up to four time slots and a timestamp, skips stale
 * updates, then refreshes the calendar widget and sends a package-only WORK117 broadcast. pending
 * totals fresh counters, open builds a launch intent for the current profile, and clear wipes
 * states and current, stops Floating117 and cancels every notification.
 */
package in.belronex.crm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkState117 {
    private static final String PREF = "work117";

    /**
     * Clamps to 0..999999; a missing or non-numeric value reads as 0, so -5 gives 0 and 1,200,000
     * gives 999999.
     */
    public static int number(JSONObject object, String key) {
        return Math.max(0, Math.min(999999, object.optInt(key)));
    }

    /**
     * Rejects ids that do not start with a letter or fall outside 2 to 64 characters, and JSON
     * over 3,500 characters. The whole map is read, changed and written back, so the method is
     * synchronized to keep concurrent updates from losing each other.
     */
    public static synchronized void update(Context c, String id, String json, long updated) {
        if (id == null || !id.matches("[A-Za-z][A-Za-z0-9_-]{1,63}") || json == null || json.length() > 3500)
            return;
        try {
            SharedPreferences pref = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(pref.getString("states", "{}"));
            JSONObject current = all.optJSONObject(id);
            // An update older than the stored one is dropped; an equal timestamp replaces it.
            if (current != null && current.optLong("at") > updated)
                return;
            JSONObject incoming = new JSONObject(json);
            JSONObject value = new JSONObject();
            for (String key : new String[]{"pending", "notifications", "work", "unread", "calendar"})
                value.put(key, number(incoming, key));
            String date = incoming.optString("date");
            value.put("date", date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ? date : "");
            JSONArray slots = new JSONArray();
            JSONArray incomingSlots = incoming.optJSONArray("slots");
            // Only the first four entries are checked, and malformed ones are dropped rather than
            // replaced, so fewer than four slots may remain.
            if (incomingSlots != null) for (int i = 0; i < Math.min(4, incomingSlots.length()); i++) {
                String slot = incomingSlots.optString(i);
                if (slot.matches("[0-2][0-9]:[0-5][0-9]")) slots.put(slot);
            }
            value.put("slots", slots)
                 .put("at", updated);
            all.put(id, value);
            SharedPreferences.Editor editor = pref.edit().putString("states", all.toString());
            // A profile stored while none is current becomes current.
            if (pref.getString("current", "").isEmpty()) editor.putString("current", id);
            editor.apply();
            CalendarWidget117.refresh(c);
            c.sendBroadcast(new Intent(c.getPackageName() + ".WORK117")
                    .setPackage(c.getPackageName()));
        } catch (Exception ignored) {}
    }

    public static JSONObject states(Context c) {
        try {
            return new JSONObject(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("states", "{}"));
        } catch (Exception error) { return new JSONObject(); }
    }

    public static void select(Context c, String id) {
        if (id != null && id.matches("[A-Za-z][A-Za-z0-9_-]{1,63}"))
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("current", id).apply();
    }

    public static String current(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("current", "");
    }

    /**
     * Adds "pending" across profiles updated within the last 86,400 seconds: profiles at 5 and 7
     * updated an hour ago give 12, while one updated 25 hours ago adds nothing.
     */
    public static int pending(Context c) {
        JSONObject all = states(c);
        Iterator<String> keys = all.keys();
        int total = 0;
        long now = System.currentTimeMillis() / 1000;
        while (keys.hasNext()) {
            JSONObject state = all.optJSONObject(keys.next());
            if (state != null && now - state.optLong("at") < 86_400) total += number(state, "pending");
        }
        return Math.min(total, 999999);
    }

    public static boolean reminders(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("reminders", true);
    }

    public static void reminders(Context c, boolean enabled) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("reminders", enabled).apply();
    }

    public static void clear(Context c) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("states").remove("current").apply();
        c.stopService(new Intent(c, Floating117.class));
        CalendarWidget117.refresh(c);
        c.getSystemService(NotificationManager.class).cancelAll();
    }

    public static Intent open(Context c, String route) {
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("route117", route)
                .putExtra("notification_profile", current(c));
    }
}
