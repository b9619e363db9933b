/*
 * Pure helpers for pairing a queued call with a call log row. digits strips everything except 0-9,
 * samePhone compares the results, matches adds the 15-minute window after creation, and outcome
 * maps a logged duration to the stored outcome string.
 */
package in.belronex.crm;

/**
 * Matches a queued call to its call log row and names the outcome.
 */
public final class CallResult119 {
    private CallResult119() {}

    public static String digits(String phone) { return phone == null ? "" : phone.replaceAll("[^0-9]", ""); }

    /**
     * Where both numbers hold ten or more digits only the last ten are compared, so +91 and 0
     * prefixes match. Shorter numbers must be equal.
     */
    public static boolean samePhone(String submitted, String log) {
        String a = digits(submitted), b = digits(log);
        if (a.isEmpty() || b.isEmpty()) return false;
        // Example: "+91 98765 43210" and "09876543210" both end in 9876543210, so they match.
        if (a.length() >= 10 && b.length() >= 10) return a.substring(a.length() - 10).equals(b.substring(b.length() - 10));
        return a.equals(b);
    }

    // The log row is dated from creation up to 15 minutes (900_000 ms) later.
    public static boolean matches(long created, String phone, long logDate, String logNumber) {
        return logDate >= created && logDate <= created + 900_000L && samePhone(phone, logNumber);
    }

    public static String outcome(long durationSeconds) { return durationSeconds > 0 ? "connected" : "not_connected"; }
}
