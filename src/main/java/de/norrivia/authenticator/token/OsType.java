/*
 * Classifies the running system from the os.name property into one of five types, each with a
 * driver prefix and display name. The result is cached statically until clearChache.
 */
package de.norrivia.authenticator.token;

import org.apache.commons.lang3.StringUtils;

public enum OsType {

    WINDOWS_CLIENT("win", "Windows"),
    WINDOWS_SERVER("win", "Windows Server"),
    MACOS("mac", "macOS"),
    LINUX("linux", "Linux"),
    /**
     * UNKNOWN carries null for both prefix and display name.
     */
    UNKNOWN(null, null);

    private final String driverPrefix;
    private final String displayName;

    OsType(String driverPrefix, String displayName) {
        this.driverPrefix = driverPrefix;
        this.displayName = displayName;
    }

    public String getDriverPrefix() {
        return driverPrefix;
    }

    public String getDisplayName() {
        return displayName;
    }

    private static OsType osType;

    public static OsType detect() {
        if (osType == null) {
            // Order matters: a name containing windows is checked for server first, then mac or
            // darwin, then nux. Mac OS X gives MACOS and Linux gives LINUX; anything else,
            // including a missing property, gives UNKNOWN.
            String osName = System.getProperty("os.name", "unknown");

            if (StringUtils.containsIgnoreCase(osName, "windows")) {
                if (StringUtils.containsIgnoreCase(osName, "server")) {
                    osType = OsType.WINDOWS_SERVER;
                }
                else {
                    osType = OsType.WINDOWS_CLIENT;
                }
            }
            else if (StringUtils.containsIgnoreCase(osName, "mac") || StringUtils.containsIgnoreCase(osName, "darwin")) {
                osType = OsType.MACOS;
            }
            else if (StringUtils.containsIgnoreCase(osName, "nux")) {
                osType = OsType.LINUX;
            }
            else {
                osType = OsType.UNKNOWN;
            }
        }

        return osType;
    }

    public static void clearChache() {
        osType = null;
    }

    public boolean isWindowsFamily() {
        return this == WINDOWS_CLIENT || this == WINDOWS_SERVER;
    }

    public boolean isLinux() {
        return this == LINUX;
    }

}
