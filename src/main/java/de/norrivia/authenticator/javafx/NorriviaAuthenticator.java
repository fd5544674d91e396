package de.norrivia.authenticator.javafx;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.ui.Splashscreen;

/**
 * Startet den NORRIVIA Authenticator: Splash, Konfiguration, dann {@link MainApp}.
 * Keine Unterklasse von Application, damit die JVM sie auch mit JavaFX im Klassenpfad startet. Der Klassenname steht in der
 * Befehlszeile des Prozesses; daran erkennt RunningEAHelper unter Linux eine laufende Instanz.
 */
public final class NorriviaAuthenticator {

    /** Fortschrittsschritte: einer hier, fünf in MainApp.start. */
    private static final int SCHRITTE = 6;

    private NorriviaAuthenticator() {
    }

    public static void main(String[] args) throws Exception {
        Splashscreen splashscreen = new Splashscreen(SCHRITTE, "NORRIVIA Authenticator wird gestartet ...");
        splashscreen.setVisible(true);

        Config config = Config.loadConfiguration();
        // Set before MainApp.main runs, so the configuration exists when the UI starts.
        BaseConfiguration.setConfig(config);
        splashscreen.logProgress("Konfiguration geladen");

        // The version is appended to the name passed on, e.g. version 2.4 gives
        // "NorriviaAuthenticator_2.4".
        MainApp.main(args, "NorriviaAuthenticator_" + config.getAppVersion(), splashscreen);
    }
}
