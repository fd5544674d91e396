/*
 * Pairs each return code string with a German text for display and finds the constant for a given
 * code string.
 */
package de.norrivia.authenticator.conf;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum NorriviaReturnCode {
	ALLGEMEINER_FEHLER("506001000", "Allgemeiner Fehler"),
	KONFIGURATION_UNVOLLSTAENDIG("506005001", "Konfiguration unvollständig"),
	ABBRUCH_DURCH_FEHLER("506005004", "Abbruch mit Fehler"),
	/**
	 * Some texts use the HTML entity &uuml; instead of ü, so they read correctly only where HTML
	 * is interpreted.
	 */
	DECRYPT_FILE_FEHLER("506005008", "Fehler bei der Entschl&uuml;sselung"),
	PASSWORT_LOCKED("506005012", "Passwort gesperrt"),
	ACTION_CANCELT_BY_USER("506005013", "Aktion durch Anwender abgebrochen"),
	WRONG_TOKEN("506005014", "Falsches Token"),
	NO_PA_CERTIFICATE_REQUEST("506005015", "Zertifikatsbeantragung mit einem Personalausweis nicht unterst&uuml;tzt"),
	NO_PA_CERTIFICATE_IMPORT("506005016", "Zertifikatsimport mit einem Personalausweis nicht unterst&uuml;tzt"),
	ACTION_IS_DEPRECATED("506005017", "Aktion veraltet"),
	APPLET_VERSION_NOT_SUPPORTED("506005018", "Applet-Version nicht unterst&uuml;tzt"),
    NORRIVIA_FIT_SIGNATUREFAILED("506005021", "Elsterfit Signatur Failed"),
	EA_VERSION_NOT_SUPPORTED("506005019", "EOP-Version nicht unterst&uuml;tzt"),
	NETWORK_ERROR("506005020", "Netzwerkfehler"),
	PKCS11_EXCEPTION("506005022", "PKCS11 Fehler"),
	CRYPTOPROVIDER_EXCEPTION("506005023", "Crypto Provider Exception"),
	INVALID_DEVICE_EXCEPTION("506005024", "Invalid Device Exception"),
	CEAID_EXCEPTION("506005025", "ContentEncryptionAlgorithmID Exception");

	private final String value;
	private final String humanReadable;

	/**
	 * Gibt die Enum-Konstante für den String-Wert zurück.
	 *
	 * @param value Der String-Wert, für den die Enum-Konstante erhalten werden soll.
	 * @return Die Enum-Konstante, wenn sie gefunden wurde, oder Optional.empty(), wenn nicht gefunden.
	 */
	public static Optional<NorriviaReturnCode> forValue(String value) {
		// Scans the constants in declaration order; all codes are distinct, so at most one
		// matches. StringUtils.equals is null-safe, so null or an unknown code gives an empty
		// Optional rather than an exception.
		return Stream.of(values())
				.filter(returnCode -> StringUtils.equals(value, returnCode.getValue()))
				.findFirst();
	}

	NorriviaReturnCode(String value, String humanReadable) {
		this.value = value;
		this.humanReadable = humanReadable;
	}

	public String getValue() {
		return value;
	}

	public String getHumanReadable() {
		return humanReadable;
	}
}
