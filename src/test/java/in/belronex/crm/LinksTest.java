/*
 * Tests CallerLink402.open from a signed-in MainActivity. Bad actions, phone values or links, or a
 * suspended UI, must show nothing. A valid link without an acceptable caller app installed shows
 * only the update dialog. A short check of WhatsAppShare142.business ends the file.
 */
package in.belronex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private static final String HOST = "https://nimbuscrm.example/clinic";
    private MainActivity activity;

    /**
     * Each test gets a fresh activity whose session passes Access139, so any stop must come from a
     * gate in CallerLink402.
     */
    @Before public void signIn() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Access139.accept(activity, AccessTest.session("derm1"));
    }

    private void assertNothingShown() {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertUpdateDialogOnly() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Nimbus Caller", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Resetting lets the next call's dialog be checked on its own.
        ShadowAlertDialog.reset();
    }

    private void installCaller(long version, Signature signer) {
        PackageInfo info = new PackageInfo();
        // Installs a package with one signer and a chosen long version code.
        info.packageName = "com.agentis.phone.ui";
        info.setLongVersionCode(version);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test public void eachGateStopsTheHandOff() {
        // Each call breaks one gate: the action dial, a phone with a letter, a null phone, http,
        // another host, a link with no path, and finally a suspended UI.
        CallerLink402.open(activity, "dial", "98765", HOST);
        CallerLink402.open(activity, "call", "98765 x", HOST);
        CallerLink402.open(activity, "call", null, HOST);
        CallerLink402.open(activity, "call", "98765", "http://nimbuscrm.example/clinic");
        CallerLink402.open(activity, "call", "98765", "https://other.example/clinic");
        CallerLink402.open(activity, "call", "98765", "https://nimbuscrm.example");
        Access139.suspendUi(activity);
        CallerLink402.open(activity, "call", "98765", HOST);
        assertNothingShown();
    }

    @Test public void untrustedCallerGetsTheUpdateDialog() {
        // A mixed-case host and a formatted phone still pass the gates, and with no caller
        // installed only the dialog appears.
        CallerLink402.open(activity, "call", "+91 (98765) 43210", "https://NimbusCRM.example/clinic");
        assertUpdateDialogOnly();
        // A caller with this signer still leads to the dialog at versions 401 and 402, so neither
        // being installed nor its version is enough on its own.
        installCaller(401, new Signature("0102"));
        CallerLink402.open(activity, "setup", "", HOST);
        assertUpdateDialogOnly();
        installCaller(402, new Signature("0102"));
        CallerLink402.open(activity, "calls", "98765", HOST);
        assertUpdateDialogOnly();
    }

    @Test public void whatsAppBusinessLinks() {
        // business accepts only https, ignoring case, on the two listed hosts, and nulls give
        // false.
        assertTrue(WhatsAppShare142.business("https", "wa.me"));
        assertTrue(WhatsAppShare142.business("HTTPS", "API.WhatsApp.com"));
        assertFalse(WhatsAppShare142.business("http", "wa.me"));
        assertFalse(WhatsAppShare142.business("https", "web.whatsapp.com"));
        assertFalse(WhatsAppShare142.business(null, null));
    }
}
