/*
 * Hands out ready-made self-signed RSA certificates with their private keys, so callers do not
 * wait for key generation. A daemon thread started in the static initializer refills a shared
 * queue up to ten entries, and each getter takes one entry from that queue. The queue is the only
 * shared state, and every read or write of it holds its monitor. Entries past their one-hour
 * validity are dropped when a caller asks, and the rest are handed out oldest first. Helpers also
 * parse DER certificate bytes and format keys as PEM text.
 */
package de.norrivia.authenticator.helper;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.Queue;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateFactory.class);

    /**
     * Shared between the producer thread and the getters; all access is guarded by synchronizing
     * on this queue.
     */
    private static final Queue<KeyStore.PrivateKeyEntry> privateKeyEntries = new ArrayDeque<>();

    static {
        // Registered first, because key generation, signing and conversion below all ask for the
        // "BC" provider by name.
        Security.addProvider(new BouncyCastleProvider());
        LOGGER.info("Certificate generation started...");
        final Thread thread = new Thread(() -> {
            //noinspection InfiniteLoopStatement
            while (true) {
                final boolean needsEntry;
                synchronized (privateKeyEntries) {
                    // Only the size check holds the lock, so callers can take entries while a slow
                    // key pair is being generated outside it.
                    needsEntry = privateKeyEntries.size() < 10;
                }
                if (needsEntry) {
                    final KeyStore.PrivateKeyEntry entry = generateX509Certificate();
                    synchronized (privateKeyEntries) {
                        privateKeyEntries.add(entry);
                    }
                } else {
                    try {
                        // When the queue is full, the thread polls every millisecond instead of
                        // being woken by a notify.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupt ends the producer thread, and the queue is not refilled
                        // after that.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // As a daemon, the endless loop does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private CertificateFactory() {
        // prevent instantiation
    }

    public static synchronized byte[] getNextCertificateBytes() {
        try {
            return getNextCertificate().getEncoded();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized X509Certificate getNextCertificate() {
        final X509Certificate[] certificateChain = getNextCertificateChain();
        // Each chain holds exactly one self-signed certificate, so the last element is that
        // certificate.
        return certificateChain[certificateChain.length - 1];
    }

    public static X509Certificate createCertificateFromBytes(byte[] bytes) {
        try {
            final java.security.cert.CertificateFactory certificateFactory = java.security.cert.CertificateFactory.getInstance("X.509");
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            // The bytes must be one DER or PEM encoded X.509 certificate; parse errors come back
            // wrapped in a RuntimeException.
            return (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized KeyStore.PrivateKeyEntry getEntry() {
        synchronized (privateKeyEntries) {
            // Removes every entry whose notAfter is now or earlier, so a returned entry is still
            // valid for part of its hour.
            privateKeyEntries.removeIf(entry -> !((X509Certificate) entry.getCertificate()).getNotAfter().after(new Date()));
            while (privateKeyEntries.isEmpty()) {
                try {
                    // wait releases the queue's monitor so the producer can add. With no notify,
                    // this caller checks again after at most 10 ms.
                    privateKeyEntries.wait(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Takes the oldest entry, which will reach its expiry first.
            return privateKeyEntries.remove();
        }
    }

    public static X509Certificate[] getNextCertificateChain() {
        return (X509Certificate[]) getEntry().getCertificateChain();
    }

    public static String getPemString(PrivateKey privateKey) {
        return getPemString(privateKey, "PRIVATE KEY");
    }

    public static String getPemString(PublicKey publicKey) {
        return getPemString(publicKey, "PUBLIC KEY");
    }

    private static String getPemString(Key key, String type) {
        // Splits the Base64 of the key's encoding into 64-character lines. For example, a 294-byte
        // RSA-2048 public key becomes 392 characters, giving six full lines and one line of 8.
        return Lists.newArrayList(Splitter.fixedLength(64).split(Base64.getEncoder().encodeToString(key.getEncoded())))
                .stream()
                .collect(Collectors.joining("\n", "-----BEGIN " + type + "-----\n", "\n-----END " + type + "-----\n"));
    }

    private static KeyStore.PrivateKeyEntry generateX509Certificate() {
        // Every pooled entry gets the same fixed subject attributes and differs only in its key,
        // serial and validity window.
        return generateSelfSignedCertificateEntry("cert@mail.example", "examplecorp", "exampleunit", "examplecorp", "berlin", "berlin", "DE");
    }

    private static KeyStore.PrivateKeyEntry generateSelfSignedCertificateEntry(String email, String domain, String organizationUnit, String organization, String city, String state, String country) {
        try {
            // create key pair
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
            // Generating a 2048-bit RSA key pair is the slow step that the pooled queue keeps away
            // from callers.
            keyGen.initialize(2048, new SecureRandom());
            KeyPair keyPair = keyGen.generateKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();

            // set certificate attribute
            X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
            nameBuilder.addRDN(BCStyle.CN, domain);
            nameBuilder.addRDN(BCStyle.EmailAddress, email);
            nameBuilder.addRDN(BCStyle.ST, state);
            nameBuilder.addRDN(BCStyle.L, city);
            nameBuilder.addRDN(BCStyle.O, organization);
            nameBuilder.addRDN(BCStyle.OU, organizationUnit);
            nameBuilder.addRDN(BCStyle.C, country);
            // The same name is passed as both issuer and subject below, which together with
            // signing by its own key makes the certificate self-signed.
            X500Name issuer = nameBuilder.build();

            // set serial number
            BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

            // sleep so that consecutive serial numbers differ
            Thread.sleep(5);

            // time validity
            final Date notBefore = new Date();
            final long validity = Duration.ofHours(1).toMillis();
            // notAfter is set after the 5 ms sleep, so the validity runs one hour from then.
            final Date notAfter = new Date(System.currentTimeMillis() + validity);

            // create certificate
            JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, issuer, publicKey);
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey);
            X509CertificateHolder certHolder = certBuilder.build(signer);
            // Converts Bouncy Castle's holder into a standard JCA X509Certificate for use with
            // KeyStore entries.
            X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
            return new KeyStore.PrivateKeyEntry(privateKey, new Certificate[]{cert});
        } catch (Exception e) {
            // Checked failures from the provider, the signer or the sleep are rethrown unchecked,
            // so the producer thread stops on any of them.
            throw new RuntimeException(e);
        }
    }
}
