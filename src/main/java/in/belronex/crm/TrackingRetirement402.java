/*
 * Shuts down local call tracking. It cancels both sync jobs and one notification, disables a
 * support flag, and gives up the persisted read grant on the chosen folder. It then clears the
 * source flag and folder, and drops a stop marker into a recording directory if that directory
 * exists. Each step tolerates a missing service or a failed call, so the method can run more than
 * once.
 */
package in.belronex.crm;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class TrackingRetirement402 {
    private TrackingRetirement402() {}

    public static void stop(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) { scheduler.cancel(SyncJob.FAST_ID); scheduler.cancel(SyncJob.PERIODIC_ID); }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) notifications.cancel(160);
        context.getSharedPreferences("support175", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        SharedPreferences preferences = context.getSharedPreferences("call96", Context.MODE_PRIVATE);
        String grant = preferences.getString("folder", "");
        if (!grant.isEmpty()) {
            try {
                context.getContentResolver().releasePersistableUriPermission(Uri.parse(grant),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) { }
        }
        preferences.edit().putBoolean("source156", false).remove("folder").apply();
        File files = context.getExternalFilesDir(null);
        if (files != null) {
            File broker = new File(files, "recording-source156");
            if (broker.isDirectory()) {
                // Marker file that tells the recording source to stop.
                try { new File(broker, "stop").createNewFile(); } catch (IOException ignored) { }
            }
        }
    }
}
