/*
 * Pure checks behind the session store: the clinic id format, the context string built from
 * account, clinic and staff, epoch matching, and a two-minute freshness window.
 */
package in.belronex.crm;

public final class AccessPolicy139 {
    private AccessPolicy139() {}

    public static boolean clinic(String value) { return value != null && value.matches("[A-Za-z][A-Za-z0-9_-]{1,63}"); }

    public static String context(long account, long staff, String clinic) {
        if (account < 0 || staff <= 0 || !clinic(clinic)) return "";
        // For example, account 7, clinic x1 and staff 3 give a7:cx1:s3.
        return "a" + account + ":c" + clinic + ":s" + staff;
    }

    public static boolean visible(String sessionEpoch, String currentEpoch, boolean authenticated) {
        return authenticated && sessionEpoch != null && !sessionEpoch.isEmpty() && sessionEpoch.equals(currentEpoch);
    }

    public static boolean fresh(long verifiedAt, long now) {
        return verifiedAt > 0 && now >= verifiedAt && now - verifiedAt <= 120_000;
    }
}
