/*
 * Checks message texts and how exceptions become messages. It covers a text filled with an
 * argument, a format pattern returned unformatted, an exception's message taken from the catalogue
 * and a default title. It also covers the order in which Message.fromThrowable picks title,
 * details and text.
 */
package de.codecentric.messages;

import static org.junit.Assert.assertEquals;

import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.exceptions.EmptyPinException;
import de.norrivia.authenticator.javafx.exceptions.RegistrierungAbgebrochenException;
import de.norrivia.authenticator.server.exceptions.DecryptFileException;

import java.net.ConnectException;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void texteMitUndOhneParameter() {
		assertEquals("Der NORRIVIA Authenticator wird in 5 Sekunden minimiert.", Messages.get().d_MinimierenDesEA("5"));
		// String.format-Muster behalten ihr %s
		assertEquals("Version 2.1.0", String.format(Messages.get().m_downloadInfo_version(), "2.1.0"));
		// An EmptyPinException built without arguments carries exactly the enterNewPin text.
		assertEquals(Messages.get().enterNewPin(), new EmptyPinException().getMessage());
		assertEquals("Fehler", MessageType.ERROR.getDefaultTitle());
	}

	@Test
	public void fehlermeldungAusExceptionKlasseDannMeldungDannStandard() {
		// An exception class with its own catalogue entries supplies both the title and the
		// details.
		Message abgebrochen = Message.fromThrowable(new RegistrierungAbgebrochenException());
		assertEquals("Registrierung abgebrochen", abgebrochen.getTitle());
		assertEquals("Die Beantragung der Zertifikate wurde abgebrochen.", abgebrochen.getDetails());
		// Klassenhierarchie aufwärts: ConnectException -> IOException
		assertEquals("Ein- und Ausgabefehler", Message.fromThrowable(new ConnectException("x")).getTitle());
		// ohne Text der Klasse zählt die eigene Meldung
		assertEquals("Datei kaputt", Message.fromThrowable(new DecryptFileException("Datei kaputt")).getText());
		// With no entry for the class or its superclasses and no own message, the details fall
		// back to a generic sentence naming the simple class name.
		assertEquals("Es ist ein Fehler aufgetreten (IllegalStateException).", Message.fromThrowable(new IllegalStateException()).getDetails());
	}
}
