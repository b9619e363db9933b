/*
 * Hosts a JavaScript-enabled WebView and sends every launch, first or repeated, through show. show
 * selects the intent's profile before it loads the route on the fixed host.
 */
package in.belronex.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The launcher activity: the CRM in a WebView, opened at the route the intent carries.
 */
public class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // Set before show runs, so the first page already loads with scripts enabled.
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        show(getIntent());
    }

    // WorkState117.open reuses a running activity, so each new intent is shown here.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just shown, for any code that reads it
        // later.
        setIntent(intent);
        show(intent);
    }

    // Selects the profile fixed in the intent, then loads its route. The launcher gives no route.
    private void show(Intent intent) {
        WorkState117.select(this, intent.getStringExtra("notification_profile"));
        String route = intent.getStringExtra("route117");
        web.loadUrl("https://" + InstallConfig.HOST + "/" + (route == null ? "" : route));
    }
}
