package de.norrivia.authenticator.javafx.ui;

import javafx.scene.control.Hyperlink;

/**
 * A hyperlink with the style class "link-label".
 */
public class LinkLabel extends Hyperlink {

    /**
     * Stylesheets can target these hyperlinks through the "link-label" style class.
     */
    public LinkLabel () {
        getStyleClass().add("link-label");
    }

}
