/*
 * Drives one run end to end and prints what happened instead of asserting it: the WebView's last
 * URL, whether the job finished or asked for a retry, and the queue afterwards. Queued calls are
 * written through Store.put before the job is scheduled, so SyncJob finds them.
 */
package in.belronex.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as the host: MainActivity from the launcher
 * (or WorkState117.open with -Droute=), then the queued calls of -Dcalls= synced by SyncJob as
 * the job scheduler runs it. Run with: mvn test -Dtest=Start -Dcalls=FILE [-Droute=ROUTE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String route = System.getProperty("route");
        // Without -Droute the intent is the launcher's, which carries no route, so the root page
        // loads.
        Intent intent = route == null ? Intent.makeMainActivity(new ComponentName(app, MainActivity.class))
                : WorkState117.open(app, route);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The WebView is the content view's only child, because MainActivity passes it straight to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());

        String calls = System.getProperty("calls");
        JSONArray queued = new JSONArray(calls == null ? "[]" : Files.readString(Path.of(calls)));
        for (int i = 0; i < queued.length(); i++) Store.put(app, queued.getJSONObject(i));
        SyncJob.schedule(app, false);
        // The first pending job's id is reused, so the job runs under the id that schedule gave
        // it.
        int id = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId();
        SyncJob job = Robolectric.setupService(SyncJob.class);
        job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        // Polls every 100 ms for up to two minutes until the shadow records jobFinished. A timeout
        // only prints false.
        for (long end = System.currentTimeMillis() + 120_000; !shadowOf(job).getIsJobFinished()
                && System.currentTimeMillis() < end; ) Thread.sleep(100);
        System.out.println("SyncJob " + id + " finished: " + shadowOf(job).getIsJobFinished()
                + ", retry asked: " + shadowOf(job).getIsRescheduleNeeded());
        System.out.println("Queued calls:\n" + Store.read(app).toString(2));
    }
}
