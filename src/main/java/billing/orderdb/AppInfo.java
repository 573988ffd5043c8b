/*
 * Static fields holding app and device identifiers for the whole process; each stays null until
 * assigned.
 */
package billing.orderdb;

/** The app and device facts sent with every verification request; OrderVerifier.init fills them. */
public class AppInfo {
    public static String platform;
    public static String language;
    public static String country;
    public static String osv;
    public static String model;
    public static String packageName;
    public static String appVersion;
    public static String appsflyerId;
    public static String gaid;
    public static String adjustId;
}
