/*
 * Reports whether a link uses HTTPS and one of two fixed messaging hosts, ignoring case.
 */
package in.belronex.crm;

public final class WhatsAppShare142 {
    private WhatsAppShare142() {}

    public static boolean business(String scheme, String host) {
        return "https".equalsIgnoreCase(scheme) &&
                ("wa.me".equalsIgnoreCase(host) || "api.whatsapp.com".equalsIgnoreCase(host));
    }
}
