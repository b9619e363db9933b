/*
 * Exercises the sync path with Robolectric and a separate CRM server process. Rows serves call log
 * and recording folder rows from a static map keyed by authority. queue and queueReported store
 * calls through Store.put, and logRow and recording add rows. Each test runs Sync.run or SyncJob
 * and reads the stored call back. setUp clears the rows, registers both providers, grants both
 * permissions and sets the folder before every test, and tests change that state from there.
 */
package in.belronex.crm;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String DOCS = "in.belronex.crm.docs";
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DOCS, "root");
    private static Process server;
    private static String base;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calls are queued two minutes in the past. Log rows a few seconds after created then fall
     * inside the 15-minute window, and recordings modified shortly after the call are not later
     * than now.
     */
    private final long created = System.currentTimeMillis() - 120_000;

    // Serves the rows a test adds, by authority: the call log and the recording folder.
    public static final class Rows extends ContentProvider {
        /**
         * Static so tests can fill it without reaching the provider instance. setUp clears it
         * because it outlives each test.
         */
        static final Map<String, List<Object[]>> DATA = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are returned as added, so each test row must list its values in the same order
            // as the columns the querying code projects. Selection and sort order are ignored.
            MatrixCursor rows = new MatrixCursor(projection);
            for (Object[] row : DATA.getOrDefault(uri.getAuthority(), List.of())) rows.addRow(row);
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // The CRM server stand-in from stubs/, on a free port.
    @BeforeClass public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CrmServer.java", "0")
                .redirectErrorStream(true).start();
        // Only the first output line is read, and readLine blocks until the server prints it.
        String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        base = first.replaceAll(".*(http://[0-9.:]+).*", "$1");
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    @Before public void setUp() {
        Rows.DATA.clear();
        // One provider class answers both authorities, and the authority decides which list of
        // rows a query sees.
        Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Rows.class, DOCS);
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_PHONE_STATE);
        // The folder key holds the tree Uri of the documents authority, and recording builds
        // document Uris under it.
        app.getSharedPreferences("call96", Context.MODE_PRIVATE).edit().putString("folder", TREE.toString()).commit();
    }

    private JSONObject queue(String id, long since) throws Exception {
        // Every call has the same phone, a token and launched set, and its url points at the
        // server's per-call path.
        JSONObject call = new JSONObject().put("id", id).put("phone", "+91 98765 43210").put("created", since)
                .put("launched", true).put("url", base + "/calls/" + id).put("token", "t");
        Store.put(app, call);
        return call;
    }

    // A call whose result is reported and whose recording is still wanted.
    private void queueReported(String id) throws Exception {
        // started, duration and outcome are set as a matched call log row would set them, with
        // reported true, so only the recording stage is left.
        Store.put(app, queue(id, created).put("started", created + 5_000).put("duration", 65)
                .put("outcome", "connected").put("reported", true));
    }

    private JSONObject stored(String id) throws Exception {
        JSONArray calls = Store.read(app);
        for (int i = 0; i < calls.length(); i++) if (calls.getJSONObject(i).getString("id").equals(id)) return calls.getJSONObject(i);
        throw new AssertionError(id);
    }

    private void logRow(long id, String number, long date, long seconds) {
        // Values follow the call log column order these tests rely on: id, number, date, duration
        // in seconds.
        Rows.DATA.computeIfAbsent(CallLog.AUTHORITY, k -> new ArrayList<>()).add(new Object[]{id, number, date, seconds});
    }

    private void recording(String id, String name, long modified, long millis) {
        // Each recording is 3 bytes of audio/mp4. Its duration comes from the metadata shadow and
        // its bytes from a registered input stream.
        Rows.DATA.computeIfAbsent(DOCS, k -> new ArrayList<>()).add(new Object[]{id, name, "audio/mp4", modified, 3L});
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(TREE, id);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
    }

    @Test public void syncJobReportsAndUploadsTheQueuedCall() throws Exception {
        queue("c1", created);
        logRow(41, "09876543210", created + 5_000, 65);
        // The log row is 5 s after creation, the recording's 66 s is within 5 s of the call's 65
        // s, and the file name holds the phone's last ten digits. Both the report and the upload
        // should therefore succeed.
        recording("r1", "Call_9876543210.m4a", created + 71_000, 66_000);
        SyncJob job = Robolectric.setupService(SyncJob.class);
        job.onStartJob(new JobParameters(null, null, 960, null, null, null, 0, false, false, false, null, null, null));
        // Waits up to 30 s for the job's background work to call jobFinished.
        for (int i = 0; i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(100);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        JSONObject call = stored("c1");
        assertEquals(41, call.getLong("log_id"));
        assertEquals(created + 5_000, call.getLong("started"));
        assertEquals(65, call.getLong("duration"));
        assertEquals("connected", call.getString("outcome"));
        assertTrue(call.getBoolean("reported") && call.getBoolean("uploaded"));
        assertTrue(call.getString("summary").startsWith("Recording Call_9876543210.m4a (3 bytes) received"));
        assertEquals("Follow up the connected call of 65 s.", call.getString("next_action120"));
        assertEquals("Transcript, summary and next action saved in CRM", call.getString("recording_status120"));
        assertEquals("", call.getString("error"));
    }

    @Test public void callLogRules() throws Exception {
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        queue("c1", created);
        Sync.run(app);
        assertTrue(stored("c1").getString("error").startsWith("Allow Call log and Phone permissions"));

        shadowOf(app).grantPermissions(READ_CALL_LOG);
        logRow(41, "9876543210", created + 1_000, 30);
        // Rows 41 and 42 both match the phone inside the window, while 43 differs in its last
        // digit, so two matches give the ambiguity message.
        logRow(42, "+919876543210", created + 2_000, 40);
        logRow(43, "9876543211", created + 3_000, 50);
        Sync.run(app);
        assertEquals("Several matching calls found. Confirm the result in Calls.", stored("c1").getString("error"));

        Rows.DATA.clear();
        logRow(42, "+919876543210", created + 2_000, 0);
        // c0 already holds log_id 42, even though it is cancelled, so c1 cannot claim the only row
        // and gets no duration.
        Store.put(app, queue("c0", created).put("log_id", 42).put("duration", 40).put("cancelled", true));
        Sync.run(app);
        assertTrue(stored("c1").getString("error").startsWith("This phone call is already linked"));
        assertFalse(stored("c1").has("duration"));

        Rows.DATA.clear();
        // With no log rows, c2 at 230 s old gets no error but c3 at 250 s does, so the cutoff lies
        // between the two.
        queue("c2", System.currentTimeMillis() - 230_000);
        queue("c3", System.currentTimeMillis() - 250_000);
        Sync.run(app);
        assertFalse(stored("c2").has("error"));
        assertTrue(stored("c3").getString("error").startsWith("No matching call log yet."));
    }

    @Test public void serverErrorIsKeptOnTheCall() throws Exception {
        // An empty token makes the server refuse the report. Its error text is stored on the call
        // and reported stays false.
        Store.put(app, queue("c1", created).put("duration", 0).put("outcome", "not_connected").put("token", ""));
        Sync.run(app);
        assertEquals("Missing bearer token", stored("c1").getString("error"));
        assertFalse(stored("c1").optBoolean("reported"));
    }

    @Test public void recordingWaitsRetriesThenAsksTheUser() throws Exception {
        queueReported("c1");
        Sync.run(app);
        // With no recording in the folder the call waits and still counts as pending work.
        assertEquals("Waiting for the matching recording; import will retry", stored("c1").getString("recording_status120"));
        assertTrue(Sync.pendingWork120(app));

        // r1 and r2 both fit within 5 s of the 65 s call. With several candidates no record_uri is
        // picked, the user must choose, and the call stops counting as pending work.
        recording("r1", "9876543210-a.m4a", created + 71_000, 65_000);
        recording("r2", "9876543210-b.mp3", created + 72_000, 70_000);
        recording("r3", "9876543210-c.txt", created + 72_000, 65_000);
        Sync.run(app);
        assertEquals("Choose the correct recording in Calls", stored("c1").getString("recording_status120"));
        assertFalse(stored("c1").has("record_uri"));
        assertFalse(Sync.pendingWork120(app));
    }

    @Test public void stateForTheScreensAndPhoneProfile() throws Exception {
        queue("c1", created);
        // A new unreported call counts as both a pending result and pending work, and cancelling
        // it removes it from both.
        assertTrue(Sync.pendingResults(app) && Sync.pendingWork120(app));
        Store.put(app, stored("c1").put("cancelled", true));
        assertFalse(Sync.pendingResults(app) || Sync.pendingWork120(app));

        queueReported("c2");
        assertFalse(Sync.recordingNeedsFolder120(app));
        // Without a folder, a reported call that wants a transcript needs one, yet it no longer
        // counts as pending work.
        app.getSharedPreferences("call96", Context.MODE_PRIVATE).edit().remove("folder").commit();
        assertTrue(Sync.recordingNeedsFolder120(app));
        assertFalse(Sync.pendingWork120(app));
        Store.put(app, stored("c2").put("transcribe", false));
        assertFalse(Sync.recordingNeedsFolder120(app));

        Store.put(app, stored("c2").put("transcribe", true));
        // Sync still runs with phone state denied. The saved profile then shows phone_state false
        // and needs_folder true, so Sync.run also refreshes PhoneProfile121.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        Sync.run(app);
        assertEquals("Choose your recording folder in Phone setup", stored("c2").getString("recording_status120"));
        assertEquals("{\"call_log\":true,\"phone_state\":false,\"folder\":false,\"needs_folder\":true}",
                app.getSharedPreferences("phone121", Context.MODE_PRIVATE).getString("profile", ""));
    }

    @Test public void matchingRules() {
        assertEquals("", Sync.digits(null));
        // Ten-digit tails match. "12345" and "012345" have fewer than ten digits and differ, so
        // they do not.
        assertTrue(Sync.samePhone("+91 98765 43210", "09876543210"));
        assertFalse(Sync.samePhone("12345", "012345"));
        assertFalse(Sync.samePhone("", ""));
        // The window is inclusive: created 1_000 plus 900_000 is 901_000, which matches, while 999
        // comes before creation.
        assertTrue(CallResult119.matches(1_000, "12345", 901_000, "12345"));
        assertFalse(CallResult119.matches(1_000, "12345", 901_001, "12345"));
        assertFalse(CallResult119.matches(1_000, "12345", 999, "12345"));
        assertEquals("not_connected", CallResult119.outcome(0));

        assertTrue(Recording120.duration(100, 110) && Recording120.duration(20, 25));
        assertFalse(Recording120.duration(100, 111) || Recording120.duration(20, 26));
        // The digits are 59876543210, so the key is 9876543210, which the file name contains. A
        // modified time of 5_000 is exactly 5 s before creation.
        assertTrue(Recording120.candidate("x98765432100.m4a", "5 98765 43210", "", 5_000, 10_000, 20_000, 30_000));
        // The name match ignores case, and 140_000 is exactly two minutes after the call end of
        // 20_000.
        assertTrue(Recording120.candidate("Dr ANU.m4a", "", "anu", 140_000, 10_000, 20_000, 140_000));
        assertFalse(Recording120.candidate("Dr Anu.m4a", "", "", 10_000, 10_000, 20_000, 30_000));
        assertFalse(Recording120.candidate("9876543210.m4a", "9876543210", "", 4_999, 10_000, 20_000, 30_000));
        assertFalse(Recording120.candidate("9876543210.m4a", "9876543210", "", 140_001, 10_000, 20_000, 200_000));
        assertFalse(Recording120.candidate("9876543210.m4a", "9876543210", "", 20_000, 10_000, 20_000, 19_999));
        // retry still holds at exactly 600_000 ms after the conversation ended.
        assertTrue(Recording120.retry(601_000, 1_000, true, true, false));
        assertFalse(Recording120.retry(601_001, 1_000, true, true, false));
        assertFalse(Recording120.pending(true, "not_connected", true, false));
    }
}
