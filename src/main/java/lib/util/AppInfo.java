package lib.util;

/**
 * Facts about this installation of the program.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The name of this unit (shop, office) that notifications carry, from the setting
     * -Dsecurity.unit; null when unset.
     */
    public static String getUnitName() {
        return System.getProperty("security.unit");
    }
}
