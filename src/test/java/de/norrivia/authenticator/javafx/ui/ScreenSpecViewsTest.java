/*
 * Checks JavaFX views without starting the program. Each ScreenSpec's FXML must load with the text
 * bundle and give a controller and a Region root. A StatusLabel showing a message with a title
 * must show the title and the details link. javaFxStarten sets up a test configuration and starts
 * the FX toolkit once per JVM. Nodes are built on the FX thread via Platform.runLater, and the
 * test thread waits up to 30 seconds on a CompletableFuture for the result.
 */
package de.norrivia.authenticator.javafx.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.util.ThreadHelper;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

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
        // Read through a UTF-8 reader, so the properties file is decoded as UTF-8 whatever the
        // platform encoding is.
        ResourceBundle bundle = new PropertyResourceBundle(new InputStreamReader(
                getClass().getResource("/bundles/text.properties").openStream(), StandardCharsets.UTF_8));
        // Every ScreenSpec is loaded except the two PERSONALAUSWEIS specs.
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
                    // Any Throwable becomes an AssertionError naming the FXML path. get then
                    // rethrows it wrapped in an ExecutionException, and the test fails with that
                    // path.
                    geladen.completeExceptionally(new AssertionError(spec.fxml(), t));
                }
            });
            // Times out after 30 seconds if the FX thread never runs the task.
            FXMLLoader loader = geladen.get(30, TimeUnit.SECONDS);
            assertNotNull(spec.fxml(), loader.getController());
            assertTrue(spec.fxml(), loader.getRoot() instanceof Region);
            if (spec == ScreenSpec.GENERIC_MESSAGE) {
                // die Meldung steht nur einmal da (im TextFlow), ihre Schattenkopie bleibt unsichtbar
                Node schatten = ((Region) loader.getRoot()).lookup("#shadowText");
                // Fails if the shadow text is visible or still managed, that is, if it would still
                // take part in layout. If no node has the id shadowText, lookup gives null and
                // this line throws a NullPointerException.
                assertFalse(schatten.isVisible() || schatten.isManaged());
            }
        }
    }

    /** Eine Meldung mit Titel zeigt im Status-Label den Titel und daneben den Link „Details“. */
    @Test
    public void titelUndDetailsLinkImStatusLabel() throws Exception {
        // Puts a StatusLabel into a VBox 370 pixels wide in a shown stage, so real layout happens.
        // It then sets an error message whose text holds a title and a detail separated by a
        // vertical bar.
        CompletableFuture<StatusLabel> angelegt = new CompletableFuture<>();
        Platform.runLater(() -> {
            StatusLabel statusLabel = new StatusLabel();
            VBox ansicht = new VBox(statusLabel);
            ansicht.setPrefWidth(370);
            Stage stage = new Stage();
            stage.setScene(new Scene(new Group(ansicht)));
            stage.show();
            statusLabel.setMessage(new Message().withMessageType(MessageType.ERROR)
                    .withText("Registrierung abgebrochen|Die Beantragung wurde abgebrochen."));
            angelegt.complete(statusLabel);
        });
        StatusLabel statusLabel = angelegt.get(30, TimeUnit.SECONDS);
        // ohne Platz für Titel und Link läuft die Wartezeit ab
        Labeled titel = statusLabel.getLabel();
        // Passes once the link is visible, the title label has at least its preferred height for
        // its current width, and the visible text is only the part before the bar.
        ThreadHelper.waitFor(() -> statusLabel.isHyperLinkVisible() && titel.getHeight() >= titel.prefHeight(titel.getWidth())
                && "Registrierung abgebrochen".equals(statusLabel.getVisibleText()), Duration.ofSeconds(10));
    }
}
