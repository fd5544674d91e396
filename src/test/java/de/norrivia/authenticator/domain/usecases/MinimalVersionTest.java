/*
 * Checks that a request's minVersion passes when it is at or below the running version and throws
 * when it is above it.
 */
package de.norrivia.authenticator.domain.usecases;

import static org.junit.Assert.assertThrows;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.domain.valueobjects.MinimalVersionIncompatibleToCurrentVersionException;

import java.io.File;

import org.junit.Test;

public class MinimalVersionTest {

    /** Die laufende Version steht in conf/intern.properties: 54.0.0. */
    @Test
    public void mindestversionDerAnfrageGegenLaufendeVersion() throws Exception {
        // Installs a fresh global configuration before the use-case parameters are built; the p12
        // file is not opened by this test.
        TestUmgebung.konfiguration(new File("egal.p12"));

        // With 54.0.0 running, 35.0 is lower and 54.0.0 is equal, so both pass; 54.1 is higher and
        // throws.
        UseCaseParameterAdapter.forRequest(UseCaseTestUmgebung.anfrage("/Login", "35.0")).getMinVersion().ensureCompatibleWithCurrentVersion();
        UseCaseParameterAdapter.forRequest(UseCaseTestUmgebung.anfrage("/Login", "54.0.0")).getMinVersion().ensureCompatibleWithCurrentVersion();
        assertThrows(MinimalVersionIncompatibleToCurrentVersionException.class,
                () -> UseCaseParameterAdapter.forRequest(UseCaseTestUmgebung.anfrage("/Login", "54.1")).getMinVersion()
                        .ensureCompatibleWithCurrentVersion());
    }
}
