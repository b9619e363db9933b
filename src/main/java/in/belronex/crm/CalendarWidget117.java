/*
 * Renders the home-screen widget from the current work state. onUpdate and any direct caller of
 * refresh build one RemoteViews for every placed instance. Its text comes from the JSON entry that
 * WorkState117.current selects in WorkState117.states, and a tap fires the intent built by
 * WorkState117.open. text formats that entry and falls back to a fixed label when there is none.
 */
package in.belronex.crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen widget with the current profile's date, calendar count and slots.
 */
public class CalendarWidget117 extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager manager, int[] ids) { refresh(c); }

    /**
     * Updates every placed widget of this provider. Tapping one opens the calendar route.
     */
    public static void refresh(Context c) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        int[] ids = manager.getAppWidgetIds(new ComponentName(c, CalendarWidget117.class));
        // With no widget placed, nothing is built, so no layout is inflated and no PendingIntent
        // is created.
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.calendar_widget117);
        // optJSONObject gives null when the current key has no entry, and text then returns the
        // fallback label.
        views.setTextViewText(R.id.calendar117, text(WorkState117.states(c).optJSONObject(WorkState117.current(c))));
        // A fixed request code of 117 with FLAG_UPDATE_CURRENT makes repeated refreshes reuse one
        // PendingIntent and replace its extras instead of adding new ones.
        views.setOnClickPendingIntent(R.id.calendar117, PendingIntent.getActivity(c, 117,
                WorkState117.open(c, "calendar"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }

    // For example "2026-12-16 · 3 in calendar · 09:30 11:00", or "No calendar" with no current state.
    private static String text(JSONObject state) {
        if (state == null) return "No calendar";
        StringBuilder text = new StringBuilder(state.optString("date")).append(" · ")
                .append(WorkState117.number(state, "calendar")).append(" in calendar");
        JSONArray slots = state.optJSONArray("slots");
        // The loop guard also covers a missing slots array. The first slot gets a separator before
        // it, and later slots get a single space.
        for (int i = 0; slots != null && i < slots.length(); i++) text.append(i == 0 ? " · " : " ").append(slots.optString(i));
        return text.toString();
    }
}
