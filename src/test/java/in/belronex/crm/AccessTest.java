/*
 * Tests Access139 and AccessPolicy139 from the outside. Accepting a valid session grants access
 * and sets a context string and an epoch, and accepting the same context again keeps both. A
 * changed clinic renews the epoch and clears the current work state. Bad identity or missing
 * modules only turn off local phone use, while sign-out or a new login clears the grants.
 */
package in.belronex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a signed-in session for account 7 and staff 3 with both modules on; LinksTest reuses
     * it.
     */
    static JSONObject session(String clinic) throws Exception {
        return new JSONObject().put("authenticated", true).put("account_id", 7).put("staff_id", 3)
                .put("clinic", clinic).put("modules", new JSONObject().put("phone", true).put("crm", true));
    }

    @Test public void validSessionGrantsAndKeepsEpochUntilContextChanges() throws Exception {
        Access139.accept(app, session("derm1"));
        assertTrue(Access139.phone(app) && Access139.crm(app) && Access139.localPhone(app));
        assertEquals("a7:cderm1:s3", Access139.context(app));
        String epoch = Access139.epoch(app);
        assertFalse(epoch.isEmpty());

        // A current work state is selected so that the following steps show whether it survives
        // each accept.
        WorkState117.update(app, "room1", "{}", 1);
        Access139.accept(app, session("derm1"));
        assertEquals(epoch, Access139.epoch(app));
        assertEquals("room1", WorkState117.current(app));

        // Only the clinic changes, yet the epoch is renewed and the current state is cleared,
        // while the context string follows the new clinic.
        Access139.accept(app, session("derm2"));
        assertNotEquals(epoch, Access139.epoch(app));
        assertEquals("", WorkState117.current(app));
        assertEquals("a7:cderm2:s3", Access139.context(app));
    }

    @Test public void badIdentityOrMissingModulesOnlySuspends() throws Exception {
        Access139.accept(app, session("derm1"));
        // A clinic that starts with a digit is refused. phone and crm stay granted and the
        // previous context is kept, but local phone use turns off.
        Access139.accept(app, session("1derm"));
        assertFalse(Access139.localPhone(app));
        assertTrue(Access139.phone(app) && Access139.crm(app));
        assertEquals("a7:cderm1:s3", Access139.context(app));

        Access139.accept(app, session("derm1"));
        // Removing modules likewise turns off local phone use only.
        Access139.accept(app, session("derm1").put("modules", null));
        assertFalse(Access139.localPhone(app));
        assertTrue(Access139.phone(app));
    }

    @Test public void unauthenticatedWipesAndBroadcastsToOwnPackage() throws Exception {
        Access139.accept(app, session("derm1"));
        WorkState117.update(app, "room1", "{}", 1);
        Access139.accept(app, new JSONObject().put("authenticated", false));
        assertFalse(Access139.phone(app) || Access139.crm(app));
        // Concatenating the three values checks in one assertion that context, epoch and current
        // state are all empty.
        assertEquals("", Access139.context(app) + Access139.epoch(app) + WorkState117.current(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // The sign-out broadcast uses Access139.action and is limited to this package.
        assertEquals(Access139.action(app), last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
    }

    @Test public void beginLoginClearsGrantsWithFreshEpochAndNoBroadcast() throws Exception {
        Access139.accept(app, session("derm1"));
        String epoch = Access139.epoch(app);
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        Access139.beginLogin(app);
        assertFalse(Access139.phone(app) || Access139.crm(app));
        assertFalse(Access139.epoch(app).isEmpty());
        assertNotEquals(epoch, Access139.epoch(app));
        // An unchanged count shows that beginLogin sent no broadcast.
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }

    @Test public void policyRules() {
        assertTrue(AccessPolicy139.clinic("d1"));
        // By these cases a clinic has 2 to 64 characters and starts with a letter, and null is
        // refused.
        assertTrue(AccessPolicy139.clinic("d" + "x".repeat(63)));
        assertFalse(AccessPolicy139.clinic("d" + "x".repeat(64)));
        assertFalse(AccessPolicy139.clinic("d"));
        assertFalse(AccessPolicy139.clinic("_d1"));
        assertFalse(AccessPolicy139.clinic(null));

        // The context format is a<account>:c<clinic>:s<staff>. A negative account, staff 0 or a
        // colon in the clinic gives an empty string.
        assertEquals("a0:cderm1:s1", AccessPolicy139.context(0, 1, "derm1"));
        assertEquals("", AccessPolicy139.context(-1, 1, "derm1"));
        assertEquals("", AccessPolicy139.context(0, 0, "derm1"));
        assertEquals("", AccessPolicy139.context(0, 1, "d:1"));

        // visible needs two equal, non-empty values and the flag set.
        assertTrue(AccessPolicy139.visible("e1", "e1", true));
        assertFalse(AccessPolicy139.visible("e1", "e1", false));
        assertFalse(AccessPolicy139.visible("", "", true));
        assertFalse(AccessPolicy139.visible("e1", "e2", true));

        // fresh accepts a second time from the first up to 120_000 ms later, inclusive, and
        // refuses a first time of 0.
        assertTrue(AccessPolicy139.fresh(1000, 121_000));
        assertTrue(AccessPolicy139.fresh(1000, 1000));
        assertFalse(AccessPolicy139.fresh(1000, 121_001));
        assertFalse(AccessPolicy139.fresh(1000, 999));
        assertFalse(AccessPolicy139.fresh(0, 1));
    }
}
