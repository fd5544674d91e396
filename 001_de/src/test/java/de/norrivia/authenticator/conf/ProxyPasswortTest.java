package de.norrivia.authenticator.conf;

import static org.junit.Assert.assertEquals;

import de.norrivia.authenticator.TestUmgebung;

import java.io.File;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.junit.Test;

public class ProxyPasswortTest {

	@Test
	public void proxyPasswortWirdVerschluesseltGespeichertUndWiederGelesen() throws Exception {
		Config config = TestUmgebung.konfiguration(new File("egal.p12"));
		// so speichert es der Proxy-Reiter der Einstellungen
		config.set(Config.Property.http_proxy_type, "MANUAL");
		config.set(Config.Property.use_proxy_authentication, "true");
		config.set(Config.Property.proxy_username, "anna");
		config.set(Config.Property.proxy_password, new EasySymmetricCryptHelper().encrypt("gehe:im"));
		config.save();

		Config neuGeladen = Config.loadConfiguration();
		HttpHost proxy = new HttpHost("proxy.example", 3128);
		String passwort = neuGeladen.getCredentialsProvider(proxy)
				.getCredentials(new AuthScope("proxy.example", 3128, AuthScope.ANY_REALM, "Basic")).getPassword();

		assertEquals("gehe:im", passwort);
		assertEquals("", new EasySymmetricCryptHelper().decrypt("kein-chiffrat"));
	}
}
