/*
 * Stores the signed-in session in one private preferences file and answers feature checks from it.
 * accept writes a context derived from the server session, module flags, a verification time and
 * an epoch id; beginLogin and revoke wipe that file, the push sign-in flag and work state. phone
 * and crm read the stored flags, and localPhone also needs the verification time to be at most two
 * minutes old. A changed context or a new login gets a new epoch, and revoke broadcasts that the
 * session ended.
 */
package in.belronex.crm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

public final class Access139 {
    private static final String PREF = "access139";
    private Access139() {}

    public static String action(Context context) { return context.getPackageName() + ".SESSION139_ENDED"; }

    public static boolean phone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // accept never stores an empty context, so an empty one means no session has been accepted
        // yet.
        return preferences.getBoolean("authenticated", false) && preferences.getBoolean("phone", false) && !preferences.getString("context", "").isEmpty();
    }

    public static boolean crm(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return preferences.getBoolean("authenticated", false) && preferences.getBoolean("crm", false);
    }

    public static boolean localPhone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing stamp reads as 0, which fresh rejects; suspendUi zeroes it so this check fails
        // while phone stays true.
        return phone(context) && AccessPolicy139.fresh(preferences.getLong("verified", 0), System.currentTimeMillis());
    }

    public static String context(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("context", ""); }

    public static String epoch(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("epoch", ""); }

    public static void suspendUi(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong("verified", 0).apply();
    }

    public static void accept(Context context, JSONObject session) {
        if (!session.optBoolean("authenticated")) { revoke(context); return; }
        // A missing account_id defaults to -1 and a missing staff_id to 0, and both are rejected,
        // so the context comes back empty.
        String next = AccessPolicy139.context(session.optLong("account_id", -1), session.optLong("staff_id"), session.optString("clinic"));
        JSONObject modules = session.optJSONObject("modules");
        // An authenticated but incomplete answer only suspends freshness instead of signing out.
        if (next.isEmpty() || modules == null) { suspendUi(context); return; }
        String previous = context(context);
        boolean changed = !previous.equals(next);
        if (changed) WorkState117.clear(context);
        String currentEpoch = epoch(context);
        // The same context keeps its epoch; a changed context or no stored epoch gets a fresh
        // random one.
        String sessionEpoch = changed || currentEpoch.isEmpty() ? UUID.randomUUID().toString() : currentEpoch;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("context", next)
                .putString("epoch", sessionEpoch)
                .putBoolean("authenticated", true)
                .putBoolean("phone", modules.optBoolean("phone", false))
                .putBoolean("crm", modules.optBoolean("crm", false))
                .putLong("verified", System.currentTimeMillis())
                .commit();
        context.getSharedPreferences("push107", Context.MODE_PRIVATE).edit().putBoolean("signed_in", true).apply();
    }

    public static void beginLogin(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().putString("epoch", UUID.randomUUID().toString()).commit();
        context.getSharedPreferences("push107", Context.MODE_PRIVATE).edit().putBoolean("signed_in", false).apply();
        WorkState117.clear(context);
    }

    public static void revoke(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("push107", Context.MODE_PRIVATE).edit().putBoolean("signed_in", false).apply();
        WorkState117.clear(context);
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(action(context)).setPackage(context.getPackageName()));
    }
}
