/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Ein Sicherheitsgerät (Softtoken, Sicherheitsstick, Signaturkarte) mit seinen Operationen.
 */
public interface SecurityDevice {

    /** Schlüssel der Angaben von {@link #getSecurityDeviceInfo(Map)}. */
    enum SecurityDeviceInfos {
        AppletVersion, AppletId
    }

    RegistrationInfo registerNorriviaMemberTokenBinding(byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin) throws SecurityDeviceException, IOException;

    RegistrationInfo registerNorriviaMemberTokenBinding(byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException;

    byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin, String commonName, String accountId) throws SecurityDeviceException, IOException, de.norrivia.client.shared.exceptions.UnsupportedOperationException;

    byte[] registerNorriviaMember(String pin) throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId, String pin, String commonName, String accountId) throws SecurityDeviceException, IOException;

    RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId, String pin, String commonName, String accountId, RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException;

    RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMember2(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException;

    byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException;

    String getFingerPrint(byte[] asn1Chain);

    byte[] generateCertRequests(String pin) throws SecurityDeviceException;

    void importReply(byte[] pkcs7Reply, String pin) throws SecurityDeviceException, IOException;

    int needsPinDialog();

    int getSecurityDeviceInfo(Map<String, String> infos) throws SecurityDeviceException;

    int getPinStatus() throws SecurityDeviceException;

    int getSoPinStatus() throws SecurityDeviceException;

    int init(TokenParamSpec device) throws SecurityDeviceException, IOException;

    void release() throws SecurityDeviceException;

    byte[] getEncrCert(String pin) throws SecurityDeviceException;

    byte[] getSignCert(String pin) throws SecurityDeviceException;

    long getMaxKeySize();

    byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

    byte[] ofdXmlSign(byte[] baXmlToSign, String mStrSignaturePin, String tagToSign, int i, X509Certificate[] certStore, String abrufCode) throws WrongParameterException, SecurityDeviceException;

    DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

    List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore, String abrufCode) throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

    byte[] pkcs7Sign(byte[] dataToSign, String pin) throws SecurityDeviceException;

    byte[] pkcs7Sign(byte[] dataToSign, String pin, LocalDateTime signingTime) throws SecurityDeviceException;

    byte[] pkcs7Sign(byte[] dataToSign, byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin, LocalDateTime signingTime) throws SecurityDeviceException;

    void changePin(String oldPin, String newPin) throws SecurityDeviceException, IOException;

    void resetPin(String soPin, String newPin) throws SecurityDeviceException, IOException;

    byte[] decrypt(byte[] cryptedData, String pin) throws RecipientNotFoundException, SecurityDeviceException;

    Map<String, byte[]> decrypt(Map<String, byte[]> postfachnachrichtMap, String pin) throws MassenentschluesselungException;

    byte[] encryptRSA(byte[] clearData, X509Certificate cert) throws GeneralSecurityException;

    byte[] encryptAES(byte[] clearData, X509Certificate cert) throws GeneralSecurityException;

    byte[] getContentEncryptionKey(byte[] recipientInfoList, String pin) throws SecurityDeviceException, GeneralSecurityException;

    boolean resetToken();
}
