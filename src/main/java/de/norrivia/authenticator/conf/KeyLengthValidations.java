/*
 * Maps dotted algorithm object identifiers to key-length rules and answers whether a key length is
 * allowed for an identifier. The static initializer fills the table once. Its
 * VariableKeyLengthValidation entries are built from a name and two bounds, and its
 * FixedKeyLengthsValidation entries list exact lengths. isValid looks up the identifier and
 * delegates to that entry's own isValid; identifiers missing from the table impose no restriction.
 */
package de.norrivia.authenticator.conf;

import java.util.HashMap;
import java.util.Map;

public class KeyLengthValidations {

    /**
     * Written only by the static initializer and read afterwards by isValid; a second put for the
     * same identifier would replace the earlier rule.
     */
    private static final Map<String, AbstractKeyLengthValidation> keyLengthValidations = new HashMap<>();

    static {
        keyLengthValidations.put("1.2.840.113549.1.1.1", new VariableKeyLengthValidation("RSA-ENCRYPTION", 0, 4096));
        keyLengthValidations.put("1.2.840.113549.3.2", new VariableKeyLengthValidation("RC2-CBC", 0, 2048));
        keyLengthValidations.put("1.2.840.113549.3.3", new VariableKeyLengthValidation("RC2-EBC", 40, 128));
        keyLengthValidations.put("1.2.840.113549.3.4", new VariableKeyLengthValidation("RC4", 40, 2048));
        keyLengthValidations.put("1.2.840.113549.3.5", new VariableKeyLengthValidation("RC4-WITH-MAC", 40, 2048));
        // Fixed entries accept only their listed lengths in bits, so each single-value entry here
        // accepts exactly one length.
        keyLengthValidations.put("1.2.840.113549.3.6", new FixedKeyLengthsValidation("DESX-CBC", 184));
        keyLengthValidations.put("1.2.840.113549.3.7", new FixedKeyLengthsValidation("DES-EDE3-CBC", 168));
        keyLengthValidations.put("1.2.840.113549.3.8", new VariableKeyLengthValidation("RC5-CBC", 0, 2040));
        keyLengthValidations.put("1.2.840.113549.3.9", new VariableKeyLengthValidation("RC5-CBC-PAD", 0, 2040));
        keyLengthValidations.put("1.2.840.113549.3.10", new FixedKeyLengthsValidation("DES-CDMF", 40));
        keyLengthValidations.put("1.2.840.113549.3.17", new FixedKeyLengthsValidation("DES-EDE3", 168));

        // AES
        keyLengthValidations.put("2.16.840.1.101.3.4.1", new FixedKeyLengthsValidation("AES", 128, 160, 192, 224, 256));
        // Each identifier below allows exactly one length, while the parent identifier above
        // accepts any of its five listed lengths; lookup uses the full string, so a child
        // identifier never falls back to its parent's rule.
        keyLengthValidations.put("2.16.840.1.101.3.4.1.1", new FixedKeyLengthsValidation("AES128-ECB", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.2", new FixedKeyLengthsValidation("AES128-CBC-PAD", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.3", new FixedKeyLengthsValidation("AES128-OFB", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.4", new FixedKeyLengthsValidation("AES128-CFB", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.5", new FixedKeyLengthsValidation("AES128-WRAP", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.6", new FixedKeyLengthsValidation("AES128-GCM", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.7", new FixedKeyLengthsValidation("AES128-CCM", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.8", new FixedKeyLengthsValidation("AES128-WRAP-PAD", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.9", new FixedKeyLengthsValidation("AES128-GMAC", 128));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.21", new FixedKeyLengthsValidation("AES192-ECB", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.22", new FixedKeyLengthsValidation("AES192-CBC-PAD", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.23", new FixedKeyLengthsValidation("AES192-OFB", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.24", new FixedKeyLengthsValidation("AES192-CFB", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.25", new FixedKeyLengthsValidation("AES192-WRAP", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.26", new FixedKeyLengthsValidation("ID-AES192-GCM", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.27", new FixedKeyLengthsValidation("ID-AES192-CCM", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.28", new FixedKeyLengthsValidation("AES192-WRAP-PAD", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.29", new FixedKeyLengthsValidation("AES192-GMAC", 192));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.41", new FixedKeyLengthsValidation("AES256-ECB", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.42", new FixedKeyLengthsValidation("AES256-CBC-PAD", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.43", new FixedKeyLengthsValidation("AES256-OFB", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.44", new FixedKeyLengthsValidation("AES256-CFB", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.45", new FixedKeyLengthsValidation("ID-AES256-WRAP", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.46", new FixedKeyLengthsValidation("AES256-GCM", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.47", new FixedKeyLengthsValidation("AES256-CCM", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.48", new FixedKeyLengthsValidation("AES256-WRAP-PAD", 256));
        keyLengthValidations.put("2.16.840.1.101.3.4.1.49", new FixedKeyLengthsValidation("AES256-GMAC", 256));
    }

    /**
     * Example: isValid("2.16.840.1.101.3.4.1.2", 192) finds the entry fixed to 128, and 192 is not
     * in its list, so it returns false; with 128 it returns true.
     */
    public static boolean isValid(String oid, int aktualKeyLength) {
        if (keyLengthValidations.containsKey(oid)) {
            return keyLengthValidations.get(oid).isValid(aktualKeyLength);
        } else {
            // Unknown identifiers, including null since HashMap permits a null key lookup, return
            // true without checking the length.
            return true;
        }
    }
}
