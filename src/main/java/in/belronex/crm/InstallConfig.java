/*
 * Holds the single host that page URLs are built on and that incoming hosts are compared against,
 * ignoring case.
 */
package in.belronex.crm;

/**
 * The install's CRM host, shared by MainActivity and the caller hand-off.
 */
public final class InstallConfig {
    public static final String HOST = "nimbuscrm.example";
    private InstallConfig() {}

    /**
     * Case-insensitive match on the install's host. Null gives false.
     */
    public static boolean host(String value) { return HOST.equalsIgnoreCase(value); }
}
