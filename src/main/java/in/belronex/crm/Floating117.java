/*
 * A Service with no binding interface, since onBind returns null for every intent.
 */
package in.belronex.crm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The floating work-state service. Nothing starts it yet; WorkState117.clear stops it.
 */
public class Floating117 extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
