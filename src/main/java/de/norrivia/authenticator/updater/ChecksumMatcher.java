/*
 * Computes a file's digest with a chosen MessageDigest algorithm, SHA-256 by default, as bytes or
 * lowercase hex, and compares the hex with a given checksum. Any failure is logged and reported as
 * null, which hasChecksum turns into false.
 */
package de.norrivia.authenticator.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecksumMatcher {

    private static Logger log = LoggerFactory.getLogger(ChecksumMatcher.class);

    public static final String SHA_256 = "SHA-256";
    public static final String MD5 = "MD5";


    public boolean hasChecksum(File input, String givenChecksum) {
        String calculatedChecksumString = calcChecksumString(input);
        // The comparison is exact and case-sensitive against lowercase hex, so an uppercase
        // checksum does not match; a null given checksum gives false.
        return calculatedChecksumString != null && calculatedChecksumString.equals(givenChecksum);
    }

    public String calcChecksumString(File input) {
        return calcChecksumString(input, SHA_256);
    }

    public String calcChecksumString(File input, String algorithm) {
        byte[] calculatedChecksum = calcChecksum(input, algorithm);
        return calculatedChecksum == null ? null : Hex.encodeHexString(calculatedChecksum);

    }

    public byte[] calcChecksum(File input) {
        return calcChecksum(input, SHA_256);
    }

    public byte[] calcChecksum(File input, String algorithm) {
        // Reads in 4096-byte blocks with the stream closed by try-with-resources; the loop ends
        // when read returns -1 at end of file.
        try (InputStream in = new FileInputStream(input)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] block = new byte[4096];
            int length;
            while ((length = in.read(block)) > 0) {
                digest.update(block, 0, length);
            }
            return digest.digest();
        } catch (Exception e) {
            log.error("Fehler bei der Berechnung der Checksumme: " + e.getMessage(), e);
        }
        return null;
    }

}
