package de.norrivia.authenticator.javafx.ui;

import javafx.scene.control.Tooltip;

/**
 * Tooltip für Warnungen an Eingabefeldern (Stilklasse "warning-tooltip").
 */
public class WarningTooltip extends Tooltip {

    public WarningTooltip(String text) {
        super(text);
        // add keeps Tooltip's default style classes and appends warning-tooltip for CSS.
        getStyleClass().add("warning-tooltip");
    }
}
