/*
 * Calls the static evaluateValues by reflection with a null target and checks the result type.
 * Matching values despite colons and case give INFORMATION_MESSAGE, one differing character gives
 * ERROR_MESSAGE, and a blank value gives PLAIN_MESSAGE.
 */
package de.norrivia.authenticator.fingerprintgenerator;

import static org.junit.Assert.assertEquals;

import de.norrivia.authenticator.helper.TestHelper;

import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

public class FingerprintComparisonDialogTest {

	private static int vergleich(String berechnet, String vergleichswert) throws Exception {
		FingerprintComparisonDialog.Result ergebnis = TestHelper.invokeMethod(FingerprintComparisonDialog.class, null, "evaluateValues",
				List.of(String.class, String.class), List.of(berechnet, vergleichswert));
		return ergebnis.type();
	}

	@Test
	public void vergleichIgnoriertDoppelpunkteUndGrossschreibung() throws Exception {
		assertEquals(JOptionPane.INFORMATION_MESSAGE, vergleich("AB12CD", "ab:12:cd"));
		assertEquals(JOptionPane.ERROR_MESSAGE, vergleich("AB12CD", "ab:12:ce"));
		assertEquals(JOptionPane.PLAIN_MESSAGE, vergleich("AB12CD", " "));
	}
}
