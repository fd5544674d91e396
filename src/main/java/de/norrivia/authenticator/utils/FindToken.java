package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.SignaturkarteSimulationToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.SoftToken;
import de.norrivia.authenticator.token.Token;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erstellt Meldungen für einen fehlgeschlagenen Token-Zugriff
 *
 */
public class FindToken {


    private static final Logger LOGGER = LoggerFactory.getLogger(FindToken.class);

    /**
     * The display names are inserted into the message about a plugged-in but unsupported token.
     */
    private static final String DISPLAY_NAME_SUT = "StarSign USB Token";
    private static final String DISPLAY_NAME_CUT = "StarSign Crypto USB Token";

    /**
     * Liefert Message mit Warnungsart und dem gewünschten String für den User zurück. Dabei wird der eigentliche
     * Text erst bei Bedarf erzeugt.
     *
     * @param e Exception
     * @return Message
     */
    public Message user_Msg_Property(final Exception e) {
        // The text is built only when requested. Configuration and OS state are therefore read at
        // that moment, not when the Message is created.
        return new Message()
                .withMessageType(MessageType.WARNING)
                .withDelayedText(() -> user_Msg(e));
    }

    /**
     * Das eigentliche Message für den User String erstellen
     *
     * @param e Exception
     * @return Fehlermeldung für den User zum gescheiterten Token-Zugriff
     */
    public String user_Msg(Exception e) {

        //Konfigurierten Token ermitteln
        Token currentToken;
        // If reading the configuration fails, its error text is returned instead. The log records
        // the original exception e.
        try {
            currentToken = MainApp.getConfig().getCurrentToken();
        } catch (Exception ex) {
            LOGGER.error("Fehler beim Erstellen der Meldung für die eigentliche Exception", e);
            return Messages.fromException(ex);
        }

        //wenn kein Token konfiguriert wurde, ist zumindest die Ursache des Fehlschlags klar
        if (currentToken == null) {
            // Without a configured token, OS detection and all hardware checks are skipped.
            return StringHelper.messageFormat("Token-Zugriff gescheitert|Kein Token konfiguriert");
        }

        //OS-Type ermitteln
        OS<?> os;
        try {
            os = OS.detect();
        } catch (Exception ex) {
            LOGGER.error("Fehler beim Erstellen der Meldung für die eigentliche Exception", e);
            return Messages.fromException(ex);
        }

        //SoftToken oder Signaturkarte-Simulationstoken?
        if ((currentToken instanceof SoftToken) || (currentToken instanceof SignaturkarteSimulationToken)) {

            //bei einem SoftToken bzw. einem Signaturkarte-Simulationstoken, ist Fehlschlag
            //nur über die RWX-Rechte der P12-Datei o.ä. zu erklären
            File p12File = MainApp.getConfig().getP12File();

            //Prüfe ob Datei das richtige Format hat, wenn nicht, dann Abbruch mit Erklärung.
            if (p12File == null || StringUtils.isBlank(p12File.getName())) {
                // Every path through this branch returns, so the slot messages below are only
                // built for hardware tokens.
                return StringHelper.messageFormat("Token-Zugriff gescheitert|Die Zertifikatsdatei wurde nicht konfiguriert.");
            } else {
                List<String> validExtensions = List.of(".p12");

                // The extension check ignores case, so "key.P12" is accepted.
                boolean isSupported = validExtensions.stream().anyMatch(validExtension -> p12File.getName().toLowerCase().endsWith(validExtension));

                if (!isSupported) {
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nwird nicht unterstützt.\n\nUnterstütze Dateitypen: {1}",
                            p12File.getAbsolutePath(),
                            StringUtils.join(validExtensions, ", ")
                    );
                }
            }


            //Prüfe ob Datei existiert und lesbar ist, wenn nicht, dann Abbruch mit Erklärung.
            if (p12File.exists()) {
                // From here on, p12File is non-null, because the null case returned above.
                if (p12File.isDirectory()) {
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nist ein Verzeichnis.", p12File.getAbsolutePath());
                } else if (!p12File.canRead()) {
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nkann nicht gelesen werden.", p12File.getAbsolutePath());
                } else if (!p12File.canWrite()) {
                    // Write access is required as well, so a readable but read-only file is
                    // reported.
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nist schreibgeschützt.", p12File.getAbsolutePath());
                } else if (e == null) { // Die P12-Datei exisitert, kann gelesen und auch geschrieben werden, es liegt aber keine Exception vor.
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nist ungültig.", p12File.getAbsolutePath());
                } else { // Fehlermeldung aus der Exception mit ausgeben.
                    LOGGER.error("Fehler aufgetreten", e);
                    return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nist ungültig.\n\n{1}", p12File.getAbsolutePath(), e.toString());
                }
            } else {
                return MessageFormat.format("Token-Zugriff gescheitert|Die Zertifikatsdatei\n\n{0}\n\nexistiert nicht.", p12File.getAbsolutePath());
            }
        }

        //Grundlegende Fehlermeldung
        String msg = Messages.get()
                .noSlot()
                + addInfo();


        //Individuelle Fehlermeldung für jeweiliges Betriebssystem, wenn kein Slot gefunden wurde
        if (os.isLinux()) {

            if (!os.isSmartcardServiceRunning()) {
                //pcscd nicht installiert oder nicht laufend - Linux
                msg = Messages.get().noSlotNoServiceLinux()
                        + addInfo();
            } else if (currentToken instanceof SignaturkarteToken) { //Zugriff auf Signaturkarte nicht möglich?
                //konfigurierter Token ist für das OS nicht unterstützt
                msg = Messages.get().noSlotKonfigurierterTokenAufDiesemOSNichtUnterstuezt()
                        + addInfo();
            } else if (currentToken instanceof GdStarSignCryptoUsbToken) {

                // The checks run in this order, so with several tokens plugged in, the SUT message
                // wins. If none is present, the base message stays.
                if (os.isSutPresent()) {
                    //falscher Token gefunden
                    msg = unsupportedTokenPresent(DISPLAY_NAME_SUT);

                } else if (os.isCUTPresent()) {
                    //falscher Token gefunden
                    msg = unsupportedTokenPresent(DISPLAY_NAME_CUT);
                } else if (os.isCUTSPresent()) {
                    msg = Messages.get().noSlotCUTSKonfiguriert()
                        + addInfo();
                }
            }
        }
        if (os.isWindowsFamily()) {

            if (!os.isSmartcardServiceRunning()) {
                msg = Messages.get().noSlotNoServiceWindows()
                        + addInfo();
            } else {
                // A null result from getAllToken is treated as "no terminals".
                if (os.getAllToken() == null) {
                    //keine terminals
                    msg = Messages.get().noSlot()
                            + addInfo();
                } else if (currentToken instanceof SignaturkarteToken) {
                    if (os.isSignaturkartePresent()) {
                        msg = noSlotSignaturkarteKonfiguriert();
                    } else {
                        msg = Messages.get().noSlotSignaturkarteHardware()
                                + addInfo();
                    }
                } else if (currentToken instanceof GdStarSignCryptoUsbToken) {
                    boolean isCUTgesteckt = os.isCUTPresent();
                    boolean isCUTSgesteckt = os.isCUTSPresent();
                    boolean isSUTgesteckt = os.isSutPresent();
                    //unsupported token gesteckt?
                    if (isSUTgesteckt) {
                        msg = unsupportedTokenPresent(DISPLAY_NAME_SUT);

                    } else if (isCUTgesteckt) {
                        // On Windows, a plugged-in CUT gets the configuration hint without
                        // addInfo. On Linux and macOS, the same token is reported as unsupported.
                        msg = Messages.get().noSlotCUTKonfiguriert();
                    } else if (isCUTSgesteckt) {
                        msg = Messages.get().noSlotCUTSKonfiguriert()
                                + addInfo();
                    } else {
                        msg = Messages.get().noSlotWindows()
                                + addInfo();
                    }
                }
            }
        }
        if (os.isMacOS()) {

            if (!os.isSmartcardServiceRunning()) {
                msg = Messages.get().noSlotNoServiceMac()
                        + addInfo();
            } else if (currentToken instanceof SignaturkarteToken) { //Zugriff auf Signaturkarte nicht möglich?
                //konfigurierter Token ist für das OS nicht unterstützt
                msg = Messages.get().noSlotKonfigurierterTokenAufDiesemOSNichtUnterstuezt()
                        + addInfo();
            } else if (currentToken instanceof GdStarSignCryptoUsbToken) {

                if (os.isSutPresent()) {
                    //falscher Token gefunden
                    msg = unsupportedTokenPresent(DISPLAY_NAME_SUT);

                } else if (os.isCUTPresent()) {
                    //falscher Token gefunden
                    msg = unsupportedTokenPresent(DISPLAY_NAME_CUT);
                } else {
                    // On macOS, the CUTS hint is also the fallback when no matching token is
                    // detected.
                    msg = Messages.get().noSlotCUTSKonfiguriert()
                        + addInfo();
                }
            }
        }
        return msg;
    }

    private String noSlotSignaturkarteKonfiguriert() {
        // The current token is read from the configuration again, not taken from the caller.
        String tokenHint = MainApp.getConfig().getCurrentToken().getHint();
        // A blank hint is replaced by "", so no empty lines are added to the message.
        if (StringUtils.isNotBlank(tokenHint)) {
            tokenHint = "\n\n" + tokenHint;
        } else {
            tokenHint = "";
        }
        return Messages.get().noSlotSignaturkarteKonfiguriert(tokenHint)
                + addInfo();
    }

    /**
     * Nähere Infos ergänzen
     *
     * @return
     */
    private String addInfo() {
        // The manual path and FAQ URL are read from the configuration on every call.
        return Messages.get().noSlotAdditionalInfos(
                MainApp.getConfig().getBenutzerhandbuch().toURI().toString(),
                MainApp.getConfig().getFaqUrl());
    }

    private String unsupportedTokenPresent(String tokenName) {
        return Messages
                .get()
                .noSlotErkannterTokenNichtUnterstuezt(tokenName)
                + addInfo();
    }
} //class
