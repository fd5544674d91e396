/*
 * Computes a message digest of a byte array on a background task and exposes it as uppercase hex
 * for comparison. The static factories read the bytes from a stream, file, certificate or key and
 * fix the algorithm. The constructor hands the hashing to ThreadHelper.run, and getHash waits for
 * the Future once and caches the result. toString and isValid build on getHash, so the first call
 * to either blocks until the digest is ready.
 */
package de.norrivia.authenticator.securityconfig;

import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Checksum {

    private static Logger logger = LoggerFactory.getLogger(Checksum.class);

    /**
     * Algorithm names go straight to MessageDigest.getInstance, so they must be names the
     * installed JCA providers recognise.
     */
    public static final String SHA3_512 = "SHA3-512";
    public static final String SHA3_256 = "SHA3-256";
    public static final String SHA_512 = "SHA-512";
    public static final String SHA_256 = "SHA-256";
    public static final String SHA_1 = "SHA-1";
    public static final String MD5 = "MD5";

    /**
     * Cached digest, null until getHash has fetched it from hashFuture.
     */
    private byte[] hash;
    private final Future<byte[]> hashFuture;

    /**
     * The lambda captures the caller's array itself, so changing that array before hashing ends
     * changes the digest.
     */
    private Checksum(byte[] bytes, String algorithm) {
        this.hashFuture = ThreadHelper.run(() -> calculateByteArrayHashRaw(bytes, algorithm));
    }

    private byte[] getHash() {
        if (this.hash == null && this.hashFuture != null) {
            this.hash = ThreadHelper.get(this.hashFuture);
        }
        return this.hash;
    }

    /**
     * Always MD5; the whole stream is buffered in memory first, and an IOException is rethrown
     * unchecked.
     */
    public static Checksum fromInputStream(InputStream inputStream) {
        try {
            return new Checksum(IOUtils.toByteArray(inputStream), MD5);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The stream is closed by try-with-resources once the full content has been read into memory;
     * hashing starts afterwards.
     */
    public static Checksum fromFile(File file, String algorithm) throws IOException {

        Path tmp= file.toPath();
        //get inputstream from file with Files

        try (InputStream inputStream= Files.newInputStream(tmp)) {
            return new Checksum(IOUtils.toByteArray(inputStream), algorithm);
        }
    }

    /**
     * Hashes the certificate's encoded form with SHA-256.
     */
    public static Checksum fromCertificate(Certificate certificate) {
        try {
            return new Checksum(certificate.getEncoded(), SHA_256);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Checksum fromKey(Key key) {
        return new Checksum(key.getEncoded(), SHA_256);
    }

    /**
     * The exception and its message are built even when the checksum matches.
     */
    public void validate(String checkSumString) {
        validate(checkSumString, new RuntimeException("Die Prüfsumme stimmt nicht: " + checkSumString));
    }

    /**
     * The caller's exception instance is thrown unchanged, so its stack trace shows where it was
     * created, not this check.
     */
    public <E extends Exception> void validate(String checkSumString, E exteption) throws E {
        if (!isValid(checkSumString)) {
            throw exteption;
        }
    }

    /**
     * Colons, spaces and case are ignored: expected "0a:ff" and hash bytes {0x0A, 0xFF} both
     * become "0AFF". A null argument makes unify throw NullPointerException.
     */
    public boolean isValid(String checkSumString) {
        String actual = unify(this.toString());
        String expected = unify(checkSumString);
        boolean result = actual.equals(expected);
        logger.debug("Checksum-Match: {} vs. {} : {}", actual, expected, result);
        return result;
    }

    @Override
    public String toString() {
        return toString("");
    }

    public String toString(String byteSeparator) {

        byte[] hash = getHash();
        if (hash == null) {
            return "";
        }

        // Masking with 0xFF turns a negative byte into 0..255 so no sign-extended digits appear,
        // and leftPad keeps two digits: byte 10 gives "a", then "0A"; byte -1 gives "FF".
        return IntStream.range(0, hash.length)
                .map(i -> hash[ i])
                .boxed()
                .map(b -> {
                    String hex = Integer.toHexString(0xFF & b);
                    return StringUtils.leftPad(hex, 2, "0");
                })
                .map(String::toUpperCase)
                .collect(Collectors.joining(byteSeparator));

    }

    /**
     * Only ':' and ' ' are dropped; other separators such as '-' stay and make the comparison
     * fail.
     */
    private static String unify(String input) {
        return input
                .replaceAll(":", "")
                .replaceAll(" ", "")
                .toUpperCase();
    }

    /**
     * The whole array goes through one update. An unknown algorithm name is rethrown unchecked
     * with the same message.
     */
    private static byte[] calculateByteArrayHashRaw(byte[] bytes, String algo) {

        try {

            MessageDigest md = MessageDigest.getInstance(algo);
            md.update(bytes);

            return md.digest();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
