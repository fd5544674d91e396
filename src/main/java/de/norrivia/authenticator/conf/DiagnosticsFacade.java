package de.norrivia.authenticator.conf;

/**
 * Diese Klasse kennt den Infos, um das externe Diagnostics Tool zu starten
 */
public class DiagnosticsFacade {

    public static void startDiagnosticsTool() {
        // Launched by class name only, so this class needs no compile-time reference to the
        // diagnostics code.
        ExternalJarHelper.callExternalClass(null, "de.norrivia.authenticator.diagnostics.MainApp");
    }

}
