/*
 * Unchecked exception for a current applet version below the required minimum. It keeps both
 * versions and formats each with a pattern of two zero-padded two-digit numbers separated by a
 * dot.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.updater.AppletVersion;

public final class MinimalAppletVersionIncompatibleToCurrentAppletVersionException extends RuntimeException {
    private static final long serialVersionUID = -2265554103773492978L;

    final MinimalAppletVersion minimalAppletVersion;
    final AppletVersion appletVersion;

    public MinimalAppletVersionIncompatibleToCurrentAppletVersionException(
            MinimalAppletVersion minimalAppletVersion, AppletVersion appletVersion) {
        this.minimalAppletVersion = minimalAppletVersion;
        this.appletVersion = appletVersion;
    }

    public String getMinimalAppletVersion() {
        return minimalAppletVersion.format("%02d.%02d");
    }

    public String getAppletVersion() {
        // The current version is null when the token reported no version, and then an empty string
        // is returned.
        if (appletVersion == null) {
            return "";
        }
        return appletVersion.format("%02d.%02d");
    }

}
