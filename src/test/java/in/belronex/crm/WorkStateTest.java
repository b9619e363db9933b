/*
 * Robolectric tests that drive WorkState117's static API against the test Application and check
 * the results through its visible effects. update stores one JSON state object per profile id,
 * select and current track the chosen profile, open builds a launch Intent, pending sums counts,
 * and clear resets everything. Each test seeds state with update before reading it back. Two tests
 * follow that state out to the CalendarWidget117 view and to the URL that MainActivity's WebView
 * loads.
 */
package in.belronex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the stored object for one profile, or null when that id was never accepted, because
     * optJSONObject gives null for a missing key.
     */
    private JSONObject state(String id) { return WorkState117.states(app).optJSONObject(id); }

    @Test public void updateFiltersClampsAndOrders() throws Exception {
        // The input has an unknown key, work above range, a negative unread and five mixed slot
        // strings, and it omits notifications and calendar.
        WorkState117.update(app, "room1", "{\"pending\":5,\"work\":2000000,\"unread\":-3,\"extra\":1,"
                + "\"date\":\"2026-12-16\",\"slots\":[\"09:30\",\"9:30\",\"11:00\",\"bad\",\"12:00\"]}", 100);
        // Expected result: known keys in a fixed order, missing counts filled with 0, work clamped
        // to 999999, unread raised to 0, only 09:30 and 11:00 left of the five slots, and the
        // update time stored as "at".
        assertEquals("{\"pending\":5,\"notifications\":0,\"work\":999999,\"unread\":0,\"calendar\":0,"
                + "\"date\":\"2026-12-16\",\"slots\":[\"09:30\",\"11:00\"],\"at\":100}", state("room1").toString());

        // Time 99 is older than the stored 100, so this update is expected to be ignored and
        // pending stays 5.
        WorkState117.update(app, "room1", "{\"pending\":1}", 99);
        assertEquals(5, state("room1").getInt("pending"));
        // An equal time of 100 is accepted. A date not written as year-month-day is expected to be
        // stored as an empty string.
        WorkState117.update(app, "room1", "{\"pending\":2,\"date\":\"16-12-2026\"}", 100);
        assertEquals(2, state("room1").getInt("pending"));
        assertEquals("", state("room1").getString("date"));

        // An id that starts with a digit and a body carrying a 3500-character value are both
        // expected to be rejected, leaving only room1.
        WorkState117.update(app, "1room", "{}", 100);
        WorkState117.update(app, "room2", "{\"x\":\"" + "y".repeat(3500) + "\"}", 100);
        assertEquals(1, WorkState117.states(app).length());
    }

    @Test public void firstProfileIsCurrentUntilSelected() {
        WorkState117.update(app, "room1", "{}", 1);
        WorkState117.update(app, "room2", "{}", 1);
        // With no select yet, the first profile that was updated counts as current.
        assertEquals("room1", WorkState117.current(app));
        WorkState117.select(app, "room2");
        // "2" was never updated, so selecting it is expected to change nothing.
        WorkState117.select(app, "2");
        assertEquals("room2", WorkState117.current(app));
        Intent open = WorkState117.open(app, "calls");
        // open is expected to record the profile when it is built, so selecting again afterwards
        // does not alter the Intent.
        WorkState117.select(app, "room1");
        assertEquals("calls", open.getStringExtra("route117"));
        assertEquals("room2", open.getStringExtra("notification_profile"));
    }

    @Test public void pendingCountsOnlyProfilesUpdatedWithinADay() {
        // Update times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        WorkState117.update(app, "room1", "{\"pending\":2}", now - 60);
        // Exactly 86400 seconds old is already treated as stale, so only room1's 2 is counted.
        WorkState117.update(app, "room2", "{\"pending\":3}", now - 86_400);
        assertEquals(2, WorkState117.pending(app));
    }

    @Test public void clearKeepsRemindersStopsFloatingAndCancelsNotifications() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts a notification so that clear has one to cancel.
        notifications.notify(1, new Notification());
        // Reminders are switched off before clear and are expected to stay off after it.
        WorkState117.reminders(app, false);
        WorkState117.update(app, "room1", "{}", 1);
        WorkState117.clear(app);
        assertEquals(0, WorkState117.states(app).length());
        assertEquals("", WorkState117.current(app));
        assertFalse(WorkState117.reminders(app));
        // clear is expected to request a stop of the Floating117 service.
        assertEquals(Floating117.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void widgetShowsCurrentStateAndOpensCalendar() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding id 5 to the provider lets a later update push its views to this widget.
        shadowOf(manager).bindAppWidgetId(5, new ComponentName(app, CalendarWidget117.class));
        WorkState117.update(app, "room1", "{\"calendar\":3,\"date\":\"2026-12-16\",\"slots\":[\"09:30\",\"11:00\"]}", 1);
        TextView view = (TextView) shadowOf(manager).getViewFor(5);
        // Expected text: the date, the calendar count, then the slots joined by spaces.
        assertEquals("2026-12-16 · 3 in calendar · 09:30 11:00", view.getText().toString());

        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("calendar", started.getStringExtra("route117"));

        WorkState117.clear(app);
        // clear is also expected to refresh bound widgets to their empty text.
        assertEquals("No calendar", ((TextView) shadowOf(manager).getViewFor(5)).getText().toString());
    }

    @Test public void mainActivitySelectsIntentProfileAndLoadsRoute() {
        WorkState117.update(app, "room1", "{}", 1);
        WorkState117.update(app, "room2", "{}", 1);
        WorkState117.select(app, "room2");
        Intent calls = WorkState117.open(app, "calls");
        WorkState117.select(app, "room1");
        Intent calendar = WorkState117.open(app, "calendar");

        // setup runs the activity through to resumed; the Intent is expected to switch the current
        // profile to room2.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, calls).setup();
        // The test assumes the WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("room2", WorkState117.current(app));
        assertEquals("https://nimbuscrm.example/calls", shadowOf(web).getLastLoadedUrl());

        // newIntent reaches the running activity, which is expected to select room1 and reload the
        // same WebView with the new route.
        controller.newIntent(calendar);
        assertEquals("room1", WorkState117.current(app));
        assertEquals("https://nimbuscrm.example/calendar", shadowOf(web).getLastLoadedUrl());
    }
}
