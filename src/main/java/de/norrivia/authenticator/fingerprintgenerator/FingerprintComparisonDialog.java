/*
 * Shows a modal Swing form for checking a certificate fingerprint. It displays the computed
 * fingerprint with the certificate's CN, issuer and serial number in read-only fields, plus an
 * editable field for the reference value. The button compares both values via evaluateValues and
 * reports the outcome in a message box without closing the form. OK returns the entered reference
 * text, and any other outcome returns null. setContextMenu gives every field a German right-click
 * menu matched to whether the field is editable.
 */
package de.norrivia.authenticator.fingerprintgenerator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.TextAction;

public class FingerprintComparisonDialog {


    /**
     * Blocks until the user closes the form. The file only supplies the window title, and the
     * certificate is dereferenced directly, so both must be non-null. The returned text is exactly
     * what was typed, colons included.
     */
    public static String showDialog(Component parent, final File file, String calculatedFingerprint, X509Certificate certificate) {
        // Komponenten
        JLabel calculatedFingerprintLabel = new JLabel("Berechneter Fingerprint: ");
        JLabel cnLabel = new JLabel("CN: ");
        JLabel issuerLabel = new JLabel("Issuer: ");
        JLabel serialLabel = new JLabel("Serial: ");

        JTextField calculatedFingerprintTextField = new JTextField(calculatedFingerprint, 50);
        calculatedFingerprintTextField.setEditable(false);
        // setContextMenu reads isEditable when it builds the menu, so setEditable(false) must come
        // first. Otherwise the read-only field would get the editable menu.
        setContextMenu(calculatedFingerprintTextField);

        JTextField cnTextField = new JTextField(getCommonName(certificate), 50);
        cnTextField.setEditable(false);
        setContextMenu(cnTextField);

        JTextField issuerTextField = new JTextField(certificate.getIssuerX500Principal().getName(), 50);
        issuerTextField.setEditable(false);
        setContextMenu(issuerTextField);

        JTextField serialTextField = new JTextField(certificate.getSerialNumber().toString(), 50);
        serialTextField.setEditable(false);
        setContextMenu(serialTextField);

        JLabel comparisonLabel = new JLabel("Vergleichs-Fingerprint:");
        // This field stays editable, so its menu gets Cut, Copy, Paste and Select all.
        JTextField comparisonTextField = new JTextField(50);
        setContextMenu(comparisonTextField);

        JButton actionBtn = new JButton("Fingerprints vergleichen");

        // Layout mit GridBagLayout
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every component. This works because GridBagLayout
        // copies the constraints at each add, so later edits do not affect components already
        // placed.
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Labels and read-only fields get no horizontal weight. Only the comparison field later
        // receives weightx 1, which gives its column all extra width when the window grows.
        gbc.weightx = 0;

        // Label und TextField in einer Reihe
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        panel.add(calculatedFingerprintLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        panel.add(calculatedFingerprintTextField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        panel.add(cnLabel, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        panel.add(cnTextField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        panel.add(issuerLabel, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        panel.add(issuerTextField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        panel.add(serialLabel, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        panel.add(serialTextField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        panel.add(comparisonLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(comparisonTextField, gbc);

        // Button
        gbc.gridx = 0;
        gbc.gridy++;
        // The button spans both columns, is centred and keeps its preferred size instead of
        // stretching.
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(actionBtn, gbc);

        // Button-Aktion
        actionBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String calculatedFingerprintText = calculatedFingerprintTextField.getText();
                final String comparisonText = comparisonTextField.getText();

                final Result result = evaluateValues(calculatedFingerprintText, comparisonText);

                JOptionPane.showMessageDialog(panel, result.message(), "Ergebnis der Aktion",
                        result.type());
            }


        });

        // Nach dem Klicken auf "OK" den Wert aus `comparisonTextField` zurückgeben
        int option = JOptionPane.showConfirmDialog(parent, panel, file.getName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Cancel and closing the window both land in the null branch, since only OK_OPTION returns
        // the text.
        if (option == JOptionPane.OK_OPTION) {
            // Rückgabewert des Vergleichs-Fingerprints
            return comparisonTextField.getText();
        } else {
            return null; // Abgebrochen
        }
    }


    /**
     * Parses the subject DN and returns the value of the first CN in getRdns order. LdapName
     * indexes from the rightmost RDN, so with several CNs the rightmost one wins. For
     * "CN=Server,O=Example" the result is "Server". Without any CN, a German placeholder text
     * comes back, and an unparsable name surfaces as a RuntimeException.
     */
    public static String getCommonName(X509Certificate cert) {
        try {
            String dn = cert.getSubjectX500Principal().getName();
            LdapName ldapDN = new LdapName(dn);
            for (Rdn rdn : ldapDN.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return (String) rdn.getValue();
                }
            }
            return "kein CN gefunden";
        } catch (InvalidNameException e) {
            throw new RuntimeException(e);
        }
    }


    // Methode, um das Kontextmenü für ein Textfeld zu erstellen
    private static void setContextMenu(JTextField textField) {
        JPopupMenu popup = new JPopupMenu();
        Action cutAction = new DefaultEditorKit.CutAction();
        // Read-only fields copy their whole content, selecting all first, so no manual selection
        // is needed. Editable fields copy only the current selection.
        Action copyAction = textField.isEditable() ? new DefaultEditorKit.CopyAction() : new AbstractAction() {
            // If textField is not editable, select all before copy
            private static final long serialVersionUID = -7820323187158053648L;

            @Override
            public void actionPerformed(ActionEvent e) {
                textField.selectAll();
                textField.copy();
            }
        };
        Action pasteAction = new DefaultEditorKit.PasteAction();
        Action selectAllAction = new TextAction("Alles auswählen") {
            private static final long serialVersionUID = -7820323187158053648L;

            @Override
            public void actionPerformed(ActionEvent e) {
                textField.selectAll();
            }
        };
        cutAction.putValue(Action.NAME, "Ausschneiden");
        copyAction.putValue(Action.NAME, "Kopieren");
        pasteAction.putValue(Action.NAME, "Einfügen");
        selectAllAction.putValue(Action.NAME, "Alles auswählen");

        // Read-only fields show only Copy. Editable fields show Cut, Copy, Paste and Select all in
        // that order.
        if (textField.isEditable()) {
            popup.add(cutAction);
        }
        popup.add(copyAction);
        if (textField.isEditable()) {
            popup.add(pasteAction);
            popup.add(selectAllAction);
        }

        textField.addMouseListener(new MouseAdapter() {
            private void maybeShowPopup(MouseEvent e) {
                // The check runs on both press and release because platforms differ in which event
                // is the popup trigger. Enablement is recomputed each time: Cut needs a selection,
                // Copy needs a selection only when editable, and Paste needs clipboard contents.
                if (e.isPopupTrigger()) {
                    cutAction.setEnabled(textField.isEditable() && textField.getSelectionStart() != textField.getSelectionEnd());
                    copyAction.setEnabled(!textField.isEditable() || textField.getSelectionStart() != textField.getSelectionEnd());
                    pasteAction.setEnabled(textField.isEditable() && textField.getToolkit().getSystemClipboard().getContents(null) != null);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
    }


    /**
     * Pairs the message text with a JOptionPane message-type constant, which sets the icon of the
     * result box.
     */
    public record Result(String message, int type) {
    }

    /**
     * The computed value is checked first, then the reference value; blank counts as missing for
     * both. Colons are removed only from the reference value, and the comparison ignores case.
     * Example: reference "AB:CD:EF" against computed "abcdef" becomes "ABCDEF" and matches, giving
     * an information message. Surrounding spaces are not trimmed, so " abcdef" would not match.
     */
    private static Result evaluateValues(String calculatedFingerprint, String comparisonValue) {
        if ((calculatedFingerprint == null) || calculatedFingerprint.isBlank()) {
            return new Result("Es wurde kein Fingerprint berechnet", JOptionPane.PLAIN_MESSAGE);
        } else if ((comparisonValue == null) || comparisonValue.isBlank()) {
            return new Result("Bitte den Vergleichswert aus dem Confluence eintragen!", JOptionPane.PLAIN_MESSAGE);
        } else {
            // Doppelpunkte aus dem Vergleichswert entfernen
            final String bereinigterWert = comparisonValue.replace(":", "");

            if (bereinigterWert.equalsIgnoreCase(calculatedFingerprint)) {
                return new Result("Die Prüfsummen sind gleich",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                return new Result("Die Prüfsummen sind unterschiedlich.\n\n" +
                        "Bitte neue Fingerprints erzeugen und anschließend\n" +
                        "die generierte Prüfsumme im Confluence dokumentieren!",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
