/*
 * Decorates a SecurityDevice so that each SecurityDevice method it implements hands the device
 * call, as a lambda or method reference, to the instance's own TaskQueue. Methods with a result
 * use taskQueue.call and return its value; the void ones use taskQueue.run. The wrapper adds no
 * device logic and keeps no state besides the queue and the wrapped device. Nothing is shared
 * between instances, so two wrappers around one device use separate queues. getTarget and toString
 * are the only members that reach the device without the queue.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.util.TaskQueue;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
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
import java.util.Objects;

public class SingleThreadSecurityDeviceWrapper implements SecurityDevice {

    /**
     * One queue per wrapper; it is cancelled in finalize.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    /**
     * Package-private and final; set once in the constructor and never null afterwards.
     */
    final SecurityDevice securityDevice;

    public SingleThreadSecurityDeviceWrapper(final SecurityDevice securityDevice) {
        // A null device fails here with NullPointerException, which is why SignaturkarteToken
        // skips null entries before wrapping.
        this.securityDevice = Objects.requireNonNull(securityDevice);
    }

    public SecurityDevice getTarget() {
        // Returns the wrapped device itself; calls made on it do not pass through the queue.
        return securityDevice;
    }

    @Override
    protected void finalize() throws Throwable {
        // Cancels the queue when the garbage collector finalizes the wrapper, then defers to the
        // superclass finalization.
        taskQueue.cancel();
        super.finalize();
    }

    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(final byte[] tokenBindingVerifier, final AlgorithmID algorithmID, final String pin) throws SecurityDeviceException, IOException {
        // Arguments are captured by the lambda and passed on unchanged; the device's result is
        // what taskQueue.call returns.
        return taskQueue.call(() -> securityDevice.registerNorriviaMemberTokenBinding(tokenBindingVerifier, algorithmID, pin));
    }

    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(final byte[] tokenBindingVerifier, final AlgorithmID algorithmID, final String pin, final RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException {
        // The listener is passed through as is, so its callbacks are made from inside the queued
        // task.
        return taskQueue.call(() -> securityDevice.registerNorriviaMemberTokenBinding(tokenBindingVerifier, algorithmID, pin, registrationStepListener));
    }

    @Override
    public byte[] registerNorriviaMemberActivationId(final String activationCode, final String activationId, final String pin, final String commonName, final String accountId) throws SecurityDeviceException, IOException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMemberActivationId(activationCode, activationId, pin, commonName, accountId));
    }

    @Override
    public byte[] registerNorriviaMember(final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMember(pin));
    }

    @Override
    public RegistrationInfo registerNorriviaMemberActivationId2(final String activationCode, final String activationId, final String pin, final String commonName, final String accountId) throws SecurityDeviceException, IOException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId));
    }

    @Override
    public RegistrationInfo registerNorriviaMemberActivationId2(final String activationCode, final String activationId, final String pin,
                                                              final String commonName, final String accountId,
                                                              final RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId, registrationStepListener));
    }

    @Override
    public RegistrationInfo registerNorriviaMember2(final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMember2(pin));
    }

    @Override
    public RegistrationInfo registerNorriviaMember2(final String pin, final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.registerNorriviaMember2(pin, registrationStepListener));
    }

    @Override
    public byte[] authenticateCertificates(final String activationCode, final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.authenticateCertificates(activationCode, pin));
    }

    @Override
    public String getFingerPrint(final byte[] asn1Chain) {
        // Queued like the card operations, although it takes only the chain bytes and no PIN.
        return taskQueue.call(() -> securityDevice.getFingerPrint(asn1Chain));
    }

    @Override
    public byte[] generateCertRequests(final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.generateCertRequests(pin));
    }

    @Override
    public void importReply(final byte[] pkcs7Reply, final String pin) throws SecurityDeviceException, IOException {
        // run gives no result; the catch rethrows a SecurityDeviceException or IOException
        // unchanged and wraps anything else in RuntimeException, so an IllegalStateException would
        // arrive inside a new RuntimeException.
        try {
            taskQueue.run(() -> securityDevice.importReply(pkcs7Reply, pin));
        } catch (Exception e) {
            if (e instanceof SecurityDeviceException) {
                throw (SecurityDeviceException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public int needsPinDialog() {
        // Simple queries use method references but go through the queue like every other device
        // call.
        return taskQueue.call(securityDevice::needsPinDialog);
    }

    @Override
    public int getSecurityDeviceInfo(final Map<String, String> infos) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.getSecurityDeviceInfo(infos));
    }

    @Override
    public int getPinStatus() throws SecurityDeviceException {
        return taskQueue.call(securityDevice::getPinStatus);
    }

    @Override
    public int getSoPinStatus() throws SecurityDeviceException {
        return taskQueue.call(securityDevice::getSoPinStatus);
    }

    @Override
    public int init(final TokenParamSpec device) throws SecurityDeviceException, IOException {
        return taskQueue.call(() -> securityDevice.init(device));
    }

    @Override
    public void release() throws SecurityDeviceException {
        // Releasing goes through run with no catch, unlike importReply, so exceptions propagate as
        // run throws them.
        taskQueue.run(securityDevice::release);
    }

    @Override
    public byte[] getEncrCert(final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.getEncrCert(pin));
    }

    @Override
    public byte[] getSignCert(final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.getSignCert(pin));
    }

    @Override
    public long getMaxKeySize() {
        return taskQueue.call(securityDevice::getMaxKeySize);
    }

    @Override
    public byte[] ofdXmlSign(final byte[] xmlDataToSign, final String pin, final String tagSigData, final int tagSigDataNum, final X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore));
    }

    @Override
    public byte[] ofdXmlSign(final byte[] baXmlToSign, final String mStrSignaturePin, final String tagToSign, final int i, final X509Certificate[] certStore, final String abrufCode) throws WrongParameterException, SecurityDeviceException {
        // Variant with abrufCode; the extra argument is forwarded as given.
        return taskQueue.call(() -> securityDevice.ofdXmlSign(baXmlToSign, mStrSignaturePin, tagToSign, i, certStore, abrufCode));
    }

    @Override
    public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(final byte[] xmlDataToSign, final String pin, final String tagSigData, final int tagSigDataNum, final X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore));
    }

    @Override
    public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(final byte[] xmlDataToSign, final String pin, final String tagSigData, final int tagSigDataNum, final X509Certificate[] certStore, final String abrufCode) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        // One queued device call returns the whole list of signature infos.
        return taskQueue.call(() -> securityDevice.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode));
    }

    @Override
    public byte[] pkcs7Sign(final byte[] dataToSign, final String pin) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.pkcs7Sign(dataToSign, pin));
    }

    @Override
    public byte[] pkcs7Sign(final byte[] dataToSign, final String pin, final LocalDateTime signingTime) throws SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.pkcs7Sign(dataToSign, pin, signingTime));
    }

    @Override
    public byte[] pkcs7Sign(final byte[] dataToSign, final byte[] tokenBindingVerifier, final AlgorithmID algorithmID, final String pin, final LocalDateTime signingTime) throws SecurityDeviceException {
        // Token-binding signing variant; all five arguments reach the device unchanged.
        return taskQueue.call(() -> securityDevice.pkcs7Sign(dataToSign, tokenBindingVerifier, algorithmID, pin, signingTime));
    }

    @Override
    public void changePin(final String oldPin, final String newPin) throws SecurityDeviceException, IOException {
        try {
            // Same narrowing as importReply: SecurityDeviceException and IOException pass through,
            // anything else is wrapped in RuntimeException.
            taskQueue.run(() -> securityDevice.changePin(oldPin, newPin));
        } catch (Exception e) {
            if (e instanceof SecurityDeviceException) {
                throw (SecurityDeviceException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public void resetPin(final String soPin, final String newPin) throws SecurityDeviceException, IOException {
        try {
            // Same narrowing; soPin and newPin are only captured by the lambda, not stored by the
            // wrapper.
            taskQueue.run(() -> securityDevice.resetPin(soPin, newPin));
        } catch (Exception e) {
            if (e instanceof SecurityDeviceException) {
                throw (SecurityDeviceException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(final byte[] cryptedData, final String pin) throws RecipientNotFoundException, SecurityDeviceException {
        return taskQueue.call(() -> securityDevice.decrypt(cryptedData, pin));
    }

    @Override
    public Map<String, byte[]> decrypt(final Map<String, byte[]> postfachnachrichtMap, final String pin) throws MassenentschluesselungException {
        // Batch variant: the whole map goes to the device in one queued task.
        return taskQueue.call(() -> securityDevice.decrypt(postfachnachrichtMap, pin));
    }

    @Override
    public byte[] encryptRSA(final byte[] clearData, final X509Certificate cert) throws GeneralSecurityException {
        // Encryption takes only the certificate, no PIN, but is still queued.
        return taskQueue.call(() -> securityDevice.encryptRSA(clearData, cert));
    }

    @Override
    public byte[] encryptAES(final byte[] clearData, final X509Certificate cert) throws GeneralSecurityException {
        return taskQueue.call(() -> securityDevice.encryptAES(clearData, cert));
    }

    @Override
    public byte[] getContentEncryptionKey(final byte[] recipientInfoList, final String pin) throws SecurityDeviceException, GeneralSecurityException {
        return taskQueue.call(() -> securityDevice.getContentEncryptionKey(recipientInfoList, pin));
    }

    @Override
    public boolean resetToken() {
        // Token reset is queued too, through the same queue as signing and decryption calls on
        // this wrapper.
        return taskQueue.call(securityDevice::resetToken);
    }

    @Override
    public String toString() {
        // Not queued: the text is built on the caller's thread from the wrapped device's own
        // toString.
        return "SingleThreadSecurityDeviceWrapper{" +
                "securityDevice=" + securityDevice +
                '}';
    }
    
}
