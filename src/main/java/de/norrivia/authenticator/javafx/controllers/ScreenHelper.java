package de.norrivia.authenticator.javafx.controllers;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;

/**
 * This is a helper class that does styling etc. ... that is common to
 * different screens
 */
public class ScreenHelper {
   
    public static final String CSS_STYLE_CLASS_infoLabel = "infoLabel";
    public static final String CSS_STYLE_CLASS_warningLabel = "warningLabel";
    public static final String CSS_STYLE_CLASS_errorLabel = "errorLabel";
    public static final String CSS_STYLE_CLASS_waitingLabel = "waitingLabel";

	public static void setDefaulStyle(Labeled statusLabel) {
		clearLabelStyle(statusLabel);
	}

	public static void setDefaulStyle(Hyperlink hyperlink) {
		clearLabelStyle(hyperlink);
	}

	/**
	 * Removes all four status classes, so each setter below leaves at most one of them applied. A
	 * null label is ignored here.
	 */
	public static void clearLabelStyle(Labeled labeled) {
	    if (labeled != null) {
            labeled.getStyleClass().remove(CSS_STYLE_CLASS_infoLabel);
            labeled.getStyleClass().remove(CSS_STYLE_CLASS_warningLabel);
            labeled.getStyleClass().remove(CSS_STYLE_CLASS_errorLabel);
            labeled.getStyleClass().remove(CSS_STYLE_CLASS_waitingLabel);
	    }
	}

    /**
     * Unlike clearLabelStyle, the set*Style methods need a non-null label: the add after clearing
     * dereferences it.
     */
    public static void setInfoStyle(Labeled statusLabel) {
        clearLabelStyle(statusLabel);
        statusLabel.getStyleClass().add(CSS_STYLE_CLASS_infoLabel);
    }

    public static void setWarningStyle(Labeled statusLabel) {
        clearLabelStyle(statusLabel);
        statusLabel.getStyleClass().add(CSS_STYLE_CLASS_warningLabel);
    }

    public static void setErrorStyle(Labeled statusLabel) {
        clearLabelStyle(statusLabel);
        statusLabel.getStyleClass().add(CSS_STYLE_CLASS_errorLabel);
    }
    
    public static void setWaitingStyle(Labeled statusLabel) {
        clearLabelStyle(statusLabel);
        statusLabel.getStyleClass().add(CSS_STYLE_CLASS_waitingLabel);
    }



    /**
     * Binds the managed property of the node to its {@link Node#visibleProperty()}, so that the node takes no
     * space in the layout while it is invisible.
     */
    public static void makeRemovable(Node node) {
        // Once bound, managed cannot be set directly; it follows visibility until unbound.
        node.managedProperty().bind(node.visibleProperty());
    }

}
