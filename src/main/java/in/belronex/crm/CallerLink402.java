/*
 * Hands a phone-related route from this app to a separate companion caller app. It first checks
 * the route name, a fresh phone session, the number's characters, the host link and the stored
 * session context. The clinic id is taken from the context string and sent in an explicit intent
 * together with the configured host, not the supplied one. If the installed companion fails the
 * version and certificate check, a dialog offering a download is shown instead. If no activity
 * answers the intent, a short notice is shown.
 */
package in.belronex.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CallerLink402 {
    private static final String PACKAGE = "com.agentis.phone.ui";
    private static final String CERT = "4a54b8a1f4ce5827b98894332818cd1278ba7d373d9d259e8a6588d41109944d";

    private CallerLink402() {}

    // Accepts the caller app only at version 402 or later and signed with the expected certificate.
    private static boolean trusted(Activity activity) {
        try {
            // API 28 and later expose signing info and long version codes; older releases fall
            // back to the signatures array and the int versionCode.
            boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE,
                    modern ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            long version = modern ? info.getLongVersionCode() : info.versionCode;
            if (version < 402) return false;
            Signature[] values;
            if (modern) {
                // Multiple current signers are refused; otherwise the whole rotation history is
                // checked, so a match with any past or current certificate passes.
                if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
                values = info.signingInfo.getSigningCertificateHistory();
            } else {
                values = info.signatures;
                if (values == null || values.length != 1) return false;
            }
            for (Signature value : values) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray());
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, and Locale.ROOT keeps the output the
                // same in every locale.
                for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                if (CERT.equals(hex.toString())) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void open(Activity activity, String route, String number, String host) {
        if (!Arrays.asList("call", "calls", "setup", "support175").contains(route)) return;
        if (!Access139.localPhone(activity)) return;
        if (number == null || !number.matches("[+0-9 ()-]{0,32}")) return;
        try {
            Uri validatedHost = Uri.parse(host);
            // The host only has to parse as an https link on a host InstallConfig.host accepts,
            // with at least one path segment; it is never forwarded.
            if (!"https".equals(validatedHost.getScheme()) || !InstallConfig.host(validatedHost.getHost())
                    || validatedHost.getPathSegments().isEmpty()) return;
        } catch (Exception ignored) {
            return;
        }
        // This is the same shape AccessPolicy139.context builds, and group 1 is the clinic id.
        Matcher matcher = Pattern.compile("^a[0-9]+:c([A-Za-z][A-Za-z0-9_-]{1,63}):s[0-9]+$")
                .matcher(Access139.context(activity));
        if (!matcher.matches()) return;
        String clinic = matcher.group(1);
        if (!trusted(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Update Nimbus Caller")
                    .setMessage("Call tracking and recording sync now run in Nimbus Caller. Install the latest Caller update, connect it to this clinic and enable tracking there. CRM history stays available here.")
                    .setPositiveButton("Download Caller", (d, w) -> activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://nimbuscrm.example/downloads/caller402.html"))))
                    .setNegativeButton("Close", null)
                    .show();
            return;
        }
        Intent intent = new Intent("com.agentis.phone.ui.CRM402")
                .setComponent(new ComponentName(PACKAGE, "com.example.phonecompanion.MainActivity"))
                .putExtra("crm402_route", route)
                .putExtra("crm402_clinic", clinic)
                .putExtra("crm402_host", InstallConfig.HOST)
                .putExtra("crm402_number", number);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(activity)
                    .setMessage("Open Nimbus Caller to check its connection.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
