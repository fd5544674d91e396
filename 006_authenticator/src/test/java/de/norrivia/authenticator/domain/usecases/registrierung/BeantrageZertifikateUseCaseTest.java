package de.norrivia.authenticator.domain.usecases.registrierung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.domain.usecases.UseCaseTestUmgebung;
import de.norrivia.client.shared.RegistrationInfo;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeantrageZertifikateUseCaseTest {

    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();

    @Test
    public void zertifikateDerErsatzCaWerdenImSofttokenGespeichert() throws Exception {
        Config config = TestUmgebung.konfiguration(new File(ordner.getRoot(), "neu.p12"));
        BeantrageZertifikateUseCase useCase = UseCaseTestUmgebung.useCase(config, "/BeantrageZertifikate");
        char[] pin = TestUmgebung.PIN.toCharArray();

        RegistrationInfo antraege = useCase.erzeugeSchluessel(pin, TestUmgebung.AKTIVIERUNGS_ID, TestUmgebung.AKTIVIERUNGS_CODE, null);
        useCase.pruefeAktivierungsdaten(TestUmgebung.AKTIVIERUNGS_ID, TestUmgebung.AKTIVIERUNGS_CODE);
        useCase.beantrageZertifikateUndErstmaligerLogin(pin, TestUmgebung.AKTIVIERUNGS_ID, antraege);

        X509Certificate zertifikat = config.getCurrentToken().getEncryptionX509Certificate(TestUmgebung.PIN);
        assertNotNull(zertifikat);
        assertEquals("CN=" + TestUmgebung.AKTIVIERUNGS_ID, zertifikat.getSubjectX500Principal().getName());
        assertEquals("CN=NORRIVIA Ersatz-CA", zertifikat.getIssuerX500Principal().getName());
    }
}
