/*
 * Checks that after CertificateFactory.getNextCertificate returns a certificate, no non-daemon
 * thread has CertificateFactory in its stack, so such threads cannot keep the JVM from exiting.
 */
package de.norrivia.authenticator.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class CertificateFactoryTest {

    @Test(timeout = 60000)
    public void vorratsThreadHaeltDasEndeDerJvmNichtAuf() {
        assertNotNull(CertificateFactory.getNextCertificate());

        assertFalse(Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(CertificateFactory.class.getName())))
                .anyMatch(e -> !e.getKey().isDaemon()));
    }
}
