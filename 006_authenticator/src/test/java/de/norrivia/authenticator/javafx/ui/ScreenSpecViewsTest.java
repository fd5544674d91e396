package de.norrivia.authenticator.javafx.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenSpecViewsTest {

    @BeforeClass
    public static void javaFxStarten() throws Exception {
        TestUmgebung.konfiguration(new File("egal.p12"));
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException schonGestartet) {
            // Toolkit läuft bereits
        }
    }

    /** Lädt jede Ansicht wie ScreensController.setScreen: mit ihrem Controller und dem Textbündel. */
    @Test
    public void jedeAnsichtLaedtMitControllerUndTextbuendel() throws Exception {
        ResourceBundle bundle = new PropertyResourceBundle(new InputStreamReader(
                getClass().getResource("/bundles/text.properties").openStream(), StandardCharsets.UTF_8));
        for (ScreenSpec spec : EnumSet.complementOf(EnumSet.of(ScreenSpec.BEANTRAGE_ZERTIFIKATE_PERSONALAUSWEIS,
                ScreenSpec.IMPORTIERE_ZERTIFIKATE_PERSONALAUSWEIS))) {
            URL fxml = ScreensController.class.getResource(spec.fxml());
            assertNotNull(spec.fxml(), fxml);
            CompletableFuture<FXMLLoader> geladen = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = new FXMLLoader(fxml, bundle);
                    loader.load();
                    geladen.complete(loader);
                } catch (Throwable t) {
                    geladen.completeExceptionally(new AssertionError(spec.fxml(), t));
                }
            });
            FXMLLoader loader = geladen.get(30, TimeUnit.SECONDS);
            assertNotNull(spec.fxml(), loader.getController());
            assertTrue(spec.fxml(), loader.getRoot() instanceof Region);
            if (spec == ScreenSpec.GENERIC_MESSAGE) {
                // die Meldung steht nur einmal da (im TextFlow), ihre Schattenkopie bleibt unsichtbar
                Node schatten = ((Region) loader.getRoot()).lookup("#shadowText");
                assertFalse(schatten.isVisible() || schatten.isManaged());
            }
        }
    }
}
