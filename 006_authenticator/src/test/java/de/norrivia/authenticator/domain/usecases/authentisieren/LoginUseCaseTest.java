package de.norrivia.authenticator.domain.usecases.authentisieren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.domain.usecases.UseCaseTestUmgebung;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginUseCaseTest {

    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();

    @Test
    public void signierteZufallszahlDerLoginAnfragePasstZumZertifikatDesTokens() throws Exception {
        TestUmgebung.registrierterSoftToken(new File(ordner.getRoot(), "neu.p12"));
        LoginUseCase useCase = UseCaseTestUmgebung.useCase(BaseConfiguration.getConfig(), "/Login");

        useCase.execute(TestUmgebung.PIN.toCharArray(), null, null, null);
        Element formular = Jsoup.parse(useCase.awaitResult().renderToHtml()).selectFirst("form");

        assertEquals(UseCaseTestUmgebung.REDIRECT_URL, formular.attr("action"));
        JSONObject json = new JSONObject(formular.selectFirst("input[name=json]").val());
        CMSSignedData signatur = new CMSSignedData(Base64.getDecoder().decode(json.getString("signedTrustedRandom")));
        assertArrayEquals(Base64.getDecoder().decode(json.getString("trustedRandom")), (byte[]) signatur.getSignedContent().getContent());
        SignerInformation signer = signatur.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder zertifikat = (X509CertificateHolder) signatur.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(zertifikat)));
        X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(zertifikat);
        assertEquals("CN=" + TestUmgebung.AKTIVIERUNGS_ID, x509.getSubjectX500Principal().getName());
        assertTrue(x509.getKeyUsage()[0]);
    }
}
