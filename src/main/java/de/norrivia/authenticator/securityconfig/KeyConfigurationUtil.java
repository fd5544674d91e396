/*
 * Command-line options and certificate helpers for the fingerprint tools: createOptions and
 * showHelp cover the command line, while the other methods load a certificate from a server or a
 * stream and compute its checksum string.
 */
package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Kommandozeilen-Optionen und Zertifikatszugriff der Fingerprint-Werkzeuge.
 */
public final class KeyConfigurationUtil {

	private KeyConfigurationUtil() {
	}

	public static Options createOptions() {
		// All six options are plain flags that take no argument.
		Options options = new Options();
		options.addOption("file", false, "Zertifikate von www.norrivia.de und download.norrivia.de aus Dateien wählen");
		options.addOption("url", false, "Zertifikate von www.norrivia.de und download.norrivia.de abrufen");
		options.addOption("custom", false, "URL und Prüfsumme eingeben");
		options.addOption("batch", false, "Zertifikate aus dem Projektverzeichnis wählen, alle Produktions-Schlüssel");
		options.addOption("test", false, "Fingerprint-Datei für das Testsystem erzeugen");
		options.addOption("decrypt", false, "Fingerprint-Datei mit einem privaten Schlüssel (PEM) entschlüsseln");
		return options;
	}

	public static void showHelp(Class<?> mainClass, Options options) {
		// Prints usage headed by java and the main class's fully qualified name, followed by each
		// option and its description.
		new HelpFormatter().printHelp("java " + mainClass.getName(), options);
	}

	/**
	 * @return das Server-Zertifikat der URL
	 */
	public static Certificate getCertificateFromUrl(String url, CommandLine commandLine) {
		try {
			// The cast requires an https URL; any other scheme fails with ClassCastException.
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.connect();
			try {
				// connect runs the TLS handshake; index 0 of the returned chain is the server's
				// own certificate, not one of its issuers.
				return connection.getServerCertificates()[0];
			} finally {
				// Disconnecting in finally releases the connection also when getServerCertificates
				// throws.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Wrapped as unchecked so callers need no throws clause.
			throw new UncheckedIOException("Zertifikat von " + url + " nicht abrufbar", e);
		}
	}

	public static Certificate getCertificateFromInputStream(InputStream in) throws IOException {
		try {
			// The stream is not closed here; its owner closes it.
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (CertificateException e) {
			throw new IOException("Kein gültiges Zertifikat", e);
		}
	}

	public static String calculateCertificateHashString(X509Certificate certificate) {
		// Returns the string form of the Checksum computed for the certificate.
		return Checksum.fromCertificate(certificate).toString();
	}
}
