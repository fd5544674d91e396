package de.codecentric.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(Messages.get().enterNewPin(), new EmptyPinException().getMessage());
		assertEquals("Fehler", MessageType.ERROR.getDefaultTitle());
	}

	@Test
	public void fromExceptionSuchtKlasseDannMeldungDannStandard() {
		assertTrue(Messages.fromException(new RegistrierungAbgebrochenException()).startsWith("Registrierung abgebrochen|"));
		// Klassenhierarchie aufwärts: ConnectException -> IOException
		assertEquals(Messages.fromException(java.io.IOException.class), Messages.fromException(new ConnectException("x")));
		// ohne Text der Klasse zählt die eigene Meldung
		assertEquals("Datei kaputt", Messages.fromException(new DecryptFileException("Datei kaputt")));
		assertEquals("Unerwarteter Fehler|Es ist ein Fehler aufgetreten (IllegalStateException).",
				Messages.fromException(new IllegalStateException()));
	}
}
