/*
 * Checks SyncJob.schedule and TrackingRetirement402.stop against Robolectric's job scheduler,
 * notification manager, content resolver and preferences. Each test starts from a fresh
 * application, so jobs and preferences carry over only within one test.
 */
package in.belronex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    @Test public void scheduleKeepsOneJobOfEachKind() {
        // Scheduling the fast kind twice must not add a job, so a total of two shows that each
        // kind replaces its own id.
        SyncJob.schedule(app, false);
        SyncJob.schedule(app, false);
        SyncJob.schedule(app, true);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(2, jobs.size());
        // Ids 960 and 961 are the fast and periodic jobs. The fast one runs 6 to 60 s after
        // scheduling with a 15 s initial backoff, and the periodic one every 15 minutes.
        JobInfo fast = scheduler.getPendingJob(960), periodic = scheduler.getPendingJob(961);
        assertEquals(6_000, fast.getMinLatencyMillis());
        assertEquals(60_000, fast.getMaxExecutionDelayMillis());
        assertEquals(15_000, fast.getInitialBackoffMillis());
        assertFalse(fast.isPeriodic());
        assertTrue(periodic.isPeriodic());
        assertEquals(900_000, periodic.getIntervalMillis());
        assertEquals(SyncJob.class.getName(), periodic.getService().getClassName());
    }

    @Test public void stopRetiresTrackingAndMarksExistingBrokerFolder() throws Exception {
        SyncJob.schedule(app, false);
        SyncJob.schedule(app, true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification is posted so that the empty list afterwards shows stop cleared it.
        notifications.notify(160, new Notification());
        SharedPreferences call96 = app.getSharedPreferences("call96", Context.MODE_PRIVATE);
        Uri folder = Uri.parse("content://docs/tree/root");
        // A persisted read grant on the folder and the source156 flag set up the state that stop
        // must undo.
        app.getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        call96.edit().putString("folder", folder.toString()).putBoolean("source156", true).commit();
        app.getSharedPreferences("support175", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        // The recording-source156 folder under the app's external files exists beforehand, and
        // stop must write a stop file into it.
        File broker = new File(app.getExternalFilesDir(null), "recording-source156");
        assertTrue(broker.mkdirs());

        TrackingRetirement402.stop(app);
        assertEquals(0, scheduler.getAllPendingJobs().size());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(app.getSharedPreferences("support175", Context.MODE_PRIVATE).getBoolean("enabled", true));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(call96.contains("folder"));
        assertFalse(call96.getBoolean("source156", true));
        assertTrue(new File(broker, "stop").isFile());
    }

    /**
     * When that folder is absent, stop must not create it just to leave the marker.
     */
    @Test public void stopMakesNoBrokerFolder() {
        TrackingRetirement402.stop(app);
        assertFalse(new File(app.getExternalFilesDir(null), "recording-source156").exists());
    }
}
