/*
 * Pure decisions for the recording step. pending says whether a call still needs its recording,
 * and candidate filters folder files by name and time. duration compares the two lengths, and
 * retry limits how long a missing recording is still sought.
 */
package in.belronex.crm;

import java.util.Locale;

/**
 * Rules for finding and uploading a call's recording.
 */
public final class Recording120 {
    private Recording120() {}

    // Only a reported, connected call that wants a transcript waits for its recording.
    public static boolean pending(boolean reported, String outcome, boolean transcribe, boolean uploaded) {
        return reported && "connected".equals(outcome) && transcribe && !uploaded;
    }

    // The lengths may differ by 5 s or a tenth of the call, whichever is more.
    public static boolean duration(long callSeconds, long fileSeconds) {
        // Example: a 100 s call allows 10 s, so 110 matches and 111 does not. A 20 s call falls
        // back to the 5 s floor, so 25 matches and 26 does not.
        return Math.abs(callSeconds - fileSeconds) <= Math.max(5.0, callSeconds / 10.0);
    }

    /**
     * The file name holds the phone's last ten digits (all of them when fewer), or the call's
     * non-empty name in any case. It was modified from 5 s before creation to 2 minutes after the
     * call ended, and not after now.
     */
    public static boolean candidate(String fileName, String phone, String name, long modified, long created,
                                    long callEnd, long now) {
        String digits = CallResult119.digits(phone);
        // The key is empty when the phone has no digits, and then only the name can select a file.
        String key = digits.substring(Math.max(0, digits.length() - 10));
        boolean named = !key.isEmpty() && fileName.contains(key)
                || !name.isEmpty() && fileName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        // Example: with created 10_000 and callEnd 20_000, modification times from 5_000 to
        // 140_000 pass, provided they are not later than now.
        return named && modified >= created - 5_000L && modified <= callEnd + 120_000L && modified <= now;
    }

    // Retried for at most 10 minutes after the conversation ended, and only while the user is not
    // asked to choose among several recordings.
    public static boolean retry(long now, long conversationEnd, boolean pending, boolean folderChosen, boolean choosing) {
        return pending && folderChosen && !choosing && now - conversationEnd <= 600_000L;
    }
}
