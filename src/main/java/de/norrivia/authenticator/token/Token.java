package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javafx.scene.image.Image;

/**
 * Ein Token stellt alle relevanten Funktionen zur Verwendung eines Tokens als Sicherheitsmechanismus zur Verfuegung.
 *
 * Das Ermöglichen der Kommunikation mit einem Zertifikations-Server (CA) mittels des Token wird dabei ebenso vorgesehen
 * wie die Signatur von Client/Server-Nachrichten.
 */
public interface Token {

    /**
     * Values of the JSON "type" field. The loader compares them case-insensitively and rejects any
     * other type unless the subtype or name matches a special case.
     */
    public String ELSTERSOFTTOKEN = "ELSTERSOFTTOKEN";
    public String ELSTERHARDTOKEN = "ELSTERHARDTOKEN";
    public String EXTERNHARDTOKEN = "EXTERNHARDTOKEN";

    String getType();

    String getSubType();

    String setSubType(String subtyp);

    Driver getDriver(OS os, JvmArc jvmArc);

    /**
     * The loader drops a configured token when this returns false for the detected OS and JVM
     * architecture, so that token never appears in any list.
     */
    boolean isSuitableForOs(OS os, JvmArc jvmArc);

    /**
     * Used as the sort key for token lists. A null name logs an error and compares equal to
     * everything.
     */
    String getName();

    String getDescription(Config config);

    RegistrationInfo doGetCsr_tokenBinding(String tokenBindingVerifierString,
                                           String tokenBindingChallengeDigestAlgorithm, String commonName, String accountId, String pinString,
                                           RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException;

    /**
     * Set from the JSON flag "nur-authentisierung", or false when the flag is absent.
     */
    boolean isDeprecated();

    /**
     * Set from the JSON "hint" field, or an empty string when the field is absent.
     */
    String getHint();

    RegistrationInfo createCSR(char[] pin, EsiclCSRInfo csrInfo, Config config,
                               RegistrationStepListener registrationStepListener);

    /**
     * Lists by display type match this value exactly, including case.
     */
    String getDisplayType();

    SecurityDevice initSecurityDevice(boolean create, boolean reset, byte[] certHash)
            throws DeviceInitializationFailedException, SecurityDeviceException;

    Image getImage();

    Boolean checkNorriviaCertificateExists(char[] pin);

    boolean supportsPinCaching();

    String getUniqueIdentifier();

    byte[] sign(byte[] data, char[] pin);

    byte[] cmsAuthenticateCertificates(char[] pin, EsiclCSRInfo csrInfo);

    List<byte[]> cmsAuthenticateCertificates_tokenBinding(char[] pin, EsiclCSRInfo csrInfo);

    DsigSignatureInfo signNorriviaXml(byte[] xml, char[] pin);

    /**
     * @param pin Passwort
     * @return gibt das erzeugte CSR in PEM serialisiert zurueck
     */
    byte[] createCertificateSigningRequest(char[] pin) throws Exception;

    void saveCertificates(byte[] p12File, char[] pin);

    X509Certificate getEncryptionX509Certificate(String pin) throws CertificateException;

    byte[] decrypt(byte[] cipher, char[] pin);

    /*
     * Diese Methode bewirkt das selbe wie signNorriviaXml, liefert aber anstatt der detaillierten Info über die Signatur
     * nur ein XML zurück, das die *completed* file Norrivia XML Nachricht enthält.
     */
    byte[] signNorriviaXmlWithXmlResult(byte[] xmlSourceData, char[] pin);


    byte[] getContentEncryptionKey(byte[] keyData, char[] pin) throws SecurityDeviceException, GeneralSecurityException;


    boolean requiresPinFieldForDecryption();
    boolean requiresPinField();
    boolean requiresPinFieldForSignature();


    /**
     * Löscht die Caches von aggregierten, internen states, die sich auf die zuletzt eingegebene
     * PIN bzw. den letzten Vorgang beziehen, der explizit den Medientreiber mit der PIN bestückt hat.
     * Damit wird sichergestellt dass bei nächster Gelegenheit der Medientreiber sicher nochmals zum
     * PIN-Eintrag angestossen wird.
     */
    void clearPasswordStatusCaches();
    void updatePin(final String pin);
    
}
