/*
 * Lists the application's screens, each tied to an FXML resource path. The constructor prefixes
 * every given path with "/fxml", so MAIN resolves to "/fxml/main.fxml", and fxml() returns that
 * full path.
 */
package de.norrivia.authenticator.javafx.ui;

public enum ScreenSpec {
    MAIN("/main.fxml"),

    REQUEST_CERTS("/BeantrageZertifikate.fxml"),

    RENEW("/renew.fxml"),

    REGISTER_CERTS("/RegistriereZertifikate.fxml"),

    BEANTRAGE_ZERTIFIKATE_PERSONALAUSWEIS("/BeantrageZertifikatePersonalAusweis.fxml"),

    IMPORTIERE_ZERTIFIKATE_PERSONALAUSWEIS("/ImportiereZertifikatePersonalAusweis.fxml"),

    LOGIN("/login.fxml"),

    VERKNUEPFE_HANDELNDE_PERSON("/verknuepfe_handelnde_person.fxml"),

    SIGN_XML("/sign_xml.fxml"),

    DECRYPT("/decrypt.fxml"),

    LOAD_TASKS("/lade_aufgabe.fxml"),

    NORRIVIA_FIT("/norrivia_fit.fxml"),

    TOKEN_SELECTION("/token_selection.fxml"),

    SAVE_DOCUMENTS("/save_docs.fxml"),

    /**
     * The constant name and the file name differ here; callers get "/fxml/header.fxml".
     */
    SETTINGS("/header.fxml"),

    CONFIG("/config.fxml"),

    CHANGE_PIN("/change_pin.fxml"),

    FORGOT_PIN("/forgot_pin.fxml"),

    FIRST_USAGE("/first_usage.fxml"),

    INFO("/info.fxml"),

    GENERIC_MESSAGE("/GenericMessage.fxml"),

    UPDATE_INFO("/update_info.fxml");

    private final String fxml;

    ScreenSpec(final String fxml) {
        // The stored path starts with a slash, which marks it as absolute for
        // Class.getResource-style lookups.
        this.fxml = "/fxml" + fxml;
    }

    public String fxml() {
        return fxml;
    }
}
