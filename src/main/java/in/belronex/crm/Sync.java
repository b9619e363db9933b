/*
 * Works through the persisted queue of CRM call records from Store.read: for each launched,
 * uncancelled call it links one outgoing call-log row, posts a report of start, duration and
 * outcome with Net.post, then finds and uploads one matching audio file from the document tree in
 * Store.folder. Each stage writes its result or error into the same JSON record and saves it with
 * Store.put, so later runs resume where the last one stopped: "duration" skips the log lookup,
 * "reported" skips the report and "record_uri" skips the folder scan. pendingResults,
 * recordingNeedsFolder120 and pendingWork120 read the same queue to tell callers whether another
 * run is needed.
 */
package in.belronex.crm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.DocumentsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("MissingPermission")
public final class Sync {
    public static String digits(String phone) { return CallResult119.digits(phone); }

    public static boolean samePhone(String submitted, String log) { return CallResult119.samePhone(submitted, log); }

    /**
     * Synchronized on the class, so two concurrent runs never walk the queue together. A failure
     * in one record saves its message, or "Sync pending" when there is none, as that record's
     * "error", and the loop goes on. A failure reading the queue is swallowed, and
     * PhoneProfile121.run still follows.
     */
    public static synchronized void run(Context c) {
        try {
            JSONArray calls = Store.read(c);
            for (int i = 0; i < calls.length(); i++) {
                // A record without "created" reads as 0, so it counts as older than seven days.
                JSONObject call = calls.getJSONObject(i);
                // Calls older than seven days are no longer synced.
                if (System.currentTimeMillis() - call.optLong("created") > 604_800_000L) continue;
                try { syncCall(c, call); } catch (Exception error) {
                    call.put("error", error.getMessage() == null ? "Sync pending" : error.getMessage());
                    Store.put(c, call);
                }
            }
        } catch (Exception ignored) {}
        PhoneProfile121.run(c);
    }

    // Whether a launched, uncancelled call from the last 20 minutes still waits
    // for its result. Reads only the persisted sync queue.
    public static boolean pendingResults(Context c) {
        try {
            JSONArray calls = Store.read(c);
            long now = System.currentTimeMillis();
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                // A record stops counting once syncCall has posted its report and set "reported".
                if (call.optBoolean("launched") && !call.optBoolean("cancelled")
                        && !call.optBoolean("reported")
                        && now - call.optLong("created") < 1_200_000L) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Recording120.pending decides; "transcribe" defaults to true, so a record without that key is
     * treated as wanting its recording.
     */
    public static boolean recordingPending120(JSONObject call) {
        return Recording120.pending(call.optBoolean("reported"), call.optString("outcome"),
                call.optBoolean("transcribe", true), call.optBoolean("uploaded"));
    }

    /**
     * A chosen folder ends the check at once; otherwise this is true while any queued record still
     * waits for its recording.
     */
    public static boolean recordingNeedsFolder120(Context c) {
        if (!Store.folder(c).isEmpty()) return false;
        try {
            JSONArray calls = Store.read(c);
            for (int i = 0; i < calls.length(); i++) {
                if (recordingPending120(calls.getJSONObject(i))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Also true when Recording120.retry says a record's recording import should run again. The
     * conversation end is the start time (or the creation time) plus the duration in seconds:
     * started 1,000,000 ms with duration 90 gives 1,090,000.
     */
    public static boolean pendingWork120(Context c) {
        if (pendingResults(c)) return true;
        try {
            JSONArray calls = Store.read(c);
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                long conversationEnd = call.optLong("started", call.optLong("created"))
                        + call.optLong("duration") * 1000;
                if (Recording120.retry(System.currentTimeMillis(), conversationEnd,
                        recordingPending120(call), !Store.folder(c).isEmpty(),
                        "Choose the correct recording in Calls".equals(call.optString("recording_status120"))))
                    return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Saves only on a change, so repeated runs with the same status do not rewrite the queue.
     */
    private static void recordingStatus120(Context c, JSONObject call, String status) throws Exception {
        if (status.equals(call.optString("recording_status120"))) return;
        call.put("recording_status120", status);
        Store.put(c, call);
    }

    /**
     * Stages run in a fixed order: gating, call-log match, server report, recording upload. Data
     * problems save an "error" and return early; thrown exceptions reach run, which stores their
     * message.
     */
    private static void syncCall(Context c, JSONObject call) throws Exception {
        if (!call.optBoolean("launched") || call.optBoolean("cancelled")) return;
        // Nothing is synced while a call is ringing or active.
        if (c.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Without READ_PHONE_STATE this idle check is skipped, and the next check decides
            // whether to go on.
            TelephonyManager telephony = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) return;
        }
        // The permissions are required only while the duration is unknown; a record that already
        // has one goes on without them.
        if (!call.has("duration")
                && (c.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                        != PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED)) {
            call.put("error", "Allow Call log and Phone permissions in More → This phone → Phone setup for automatic results.");
            Store.put(c, call);
            return;
        }
        // Searches outgoing call-log rows dated from creation to 15 minutes later, oldest first
        // (created at 10:00:00 searches to 10:15:00). It keeps the rows CallResult119.matches
        // accepts, as id, date and duration from projection columns 0, 2 and 3.
        if (!call.has("duration")) {
            ArrayList<long[]> matches = new ArrayList<>();
            long start = call.getLong("created");
            try (Cursor rows = c.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                            CallLog.Calls.DURATION},
                    CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.DATE + ">=? AND "
                            + CallLog.Calls.DATE + "<=?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(start),
                            String.valueOf(start + 900_000L)}, CallLog.Calls.DATE + " ASC")) {
                while (rows != null && rows.moveToNext())
                    if (CallResult119.matches(start, call.getString("phone"), rows.getLong(2), rows.getString(1)))
                        matches.add(new long[]{rows.getLong(0), rows.getLong(2), rows.getLong(3)});
            }
            // Only a single row is linked; its duration in seconds also yields the outcome.
            if (matches.size() == 1) {
                long[] match = matches.get(0);
                // A call log row already linked to another CRM call is not reused.
                JSONArray links = Store.read(c);
                for (int i = 0; i < links.length(); i++) {
                    JSONObject existing = links.getJSONObject(i);
                    if (!existing.optString("id").equals(call.optString("id"))
                            && existing.optLong("log_id", -1L) == match[0]) {
                        call.put("error", "This phone call is already linked to another CRM call. Review it manually.");
                        Store.put(c, call);
                        return;
                    }
                }
                call.put("log_id", match[0]).put("started", match[1]).put("duration", match[2])
                        .put("outcome", CallResult119.outcome(match[2])).put("source119", "android_call_log");
                Store.put(c, call);
            } else if (matches.size() > 1) {
                call.put("error", "Several matching calls found. Confirm the result in Calls.");
                Store.put(c, call);
                return;
            } else if (System.currentTimeMillis() - start > 4 * 60_000L) {
                call.put("error", "No matching call log yet. Check permissions or confirm the result in Calls.");
                Store.put(c, call);
                return;
            }
        }
        // Posted once per record: "started" goes in seconds (1,700,000,000,123 ms becomes
        // 1,700,000,000), and log_id119 is -1 when no call-log row was linked. If Net.post throws,
        // "reported" stays false and the next run posts again.
        if (call.has("duration") && !call.optBoolean("reported")) {
            JSONObject payload = new JSONObject().put("action", "report")
                    .put("started", call.optLong("started", call.getLong("created")) / 1000)
                    .put("duration", call.getLong("duration"))
                    .put("outcome", call.getString("outcome"))
                    .put("confirmed", call.optBoolean("confirmed"))
                    .put("source119", call.optString("source119"))
                    .put("log_id119", call.optLong("log_id", -1L))
                    .put("log_type119", CallLog.Calls.OUTGOING_TYPE)
                    .put("log_phone119", call.optString("phone"));
            JSONObject report = Net.post(call, payload);
            call.put("reported", true).put("error", "").put("server_note", report.optString("note"));
            Store.put(c, call);
        }
        // The folder scan runs only until a file is linked; later runs reuse the saved record_uri,
        // record_name and record_size.
        if (recordingPending120(call)) {
            if (!call.has("record_uri")) findRecording(c, call);
            if (call.has("record_uri")) {
                // Saved before the upload, so this status is what the record shows while the
                // upload runs or after it fails.
                recordingStatus120(c, call, "Transcribing Tamil/English and preparing summary");
                JSONObject response = Net.upload(c, call, Uri.parse(call.getString("record_uri")),
                        call.getString("record_name"), call.getLong("record_size"));
                call.put("uploaded", true).put("error", "")
                        .put("recording_status120", "Transcript, summary and next action saved in CRM")
                        .put("summary", response.optString("summary"))
                        .put("next_action120", response.optString("next_action", response.optString("note")))
                        .put("server_note", response.optString("note"));
                Store.put(c, call);
            }
        }
    }

    /**
     * Keeps audio files that are not linked to other records, that Recording120.candidate accepts,
     * and whose media duration Recording120.duration accepts against the call's. Only a unique
     * survivor is linked; otherwise the status asks for a folder or a choice, or says a retry will
     * follow.
     */
    private static void findRecording(Context c, JSONObject call) throws Exception {
        String folder = Store.folder(c);
        if (folder.isEmpty()) {
            recordingStatus120(c, call, "Choose your recording folder in Phone setup");
            return;
        }
        Uri root = Uri.parse(folder);
        ArrayList<JSONObject> files = new ArrayList<>();
        // Files modified more than five seconds before creation are dropped during the scan:
        // created at 12:00:00 admits files from 11:59:55.
        scan(c, root, DocumentsContract.getTreeDocumentId(root), 0, files, call.getLong("created") - 5_000L);
        ArrayList<JSONObject> matches = new ArrayList<>();
        long callEnd = call.optLong("started", call.getLong("created")) + call.optLong("duration") * 1000;
        // Recordings already linked to other CRM calls are skipped.
        HashSet<String> claimed = new HashSet<>();
        JSONArray saved = Store.read(c);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject row = saved.getJSONObject(i);
            if (!row.optString("id").equals(call.optString("id")) && row.has("record_uri"))
                claimed.add(row.optString("record_uri"));
        }
        for (JSONObject file : files) {
            if (claimed.contains(file.getString("uri"))
                    || !Recording120.candidate(file.getString("name"), call.getString("phone"),
                        call.optString("name"), file.getLong("modified"), call.getLong("created"),
                        callEnd, System.currentTimeMillis()))
                continue;
            // Each file gets its own retriever, released in finally; unreadable files are skipped.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(c, Uri.parse(file.getString("uri")));
                String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Duration metadata is in milliseconds, cut to whole seconds: "95400" becomes 95.
                if (raw != null && Recording120.duration(call.getLong("duration"), Long.parseLong(raw) / 1000))
                    matches.add(file);
            } catch (Exception ignored) {
            } finally { retriever.release(); }
        }
        if (matches.size() == 1) {
            JSONObject file = matches.get(0);
            call.put("record_uri", file.getString("uri")).put("record_name", file.getString("name"))
                    .put("record_size", file.getLong("size")).put("error", "");
            Store.put(c, call);
        } else if (matches.size() > 1) {
            recordingStatus120(c, call, "Choose the correct recording in Calls");
        } else {
            recordingStatus120(c, call, "Waiting for the matching recording; import will retry");
        }
    }

    // Depth and file count are capped so a large shared folder cannot turn into
    // an unbounded SAF metadata walk.
    private static void scan(Context c, Uri root, String id, int depth, ArrayList<JSONObject> files, long minimumModified)
            throws Exception {
        // depth starts at 0, so the root and three levels below it are listed. The file list is
        // shared by every recursive call, so the 1,500 cap covers the whole walk.
        if (depth > 3 || files.size() > 1500) return;
        try (Cursor rows = c.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(root, id),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE},
                null, null, null)) {
            while (rows != null && rows.moveToNext() && files.size() < 1500) {
                String childId = rows.getString(0);
                // Folders are entered whatever their age. Files need a modified time at or after
                // the minimum and a lower-cased name ending in a listed extension, and they keep a
                // document URI built under the tree.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(rows.getString(2)))
                    scan(c, root, childId, depth + 1, files, minimumModified);
                else if (rows.getLong(3) >= minimumModified && rows.getString(1) != null
                        && rows.getString(1).toLowerCase().matches(".*\\.(m4a|mp3|mp4|wav|ogg|flac|webm|mpeg|mpga)$"))
                    files.add(new JSONObject().put("uri", DocumentsContract.buildDocumentUriUsingTree(root, childId).toString())
                            .put("name", rows.getString(1)).put("modified", rows.getLong(3)).put("size", rows.getLong(4)));
            }
        }
    }
}
