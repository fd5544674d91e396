package de.norrivia.authenticator.javafx.ui;

/**
 * Allgemeine Schnittstelle, um den Fortschritt anzuzeigen, die in den Controllern eingesetzt werden kann.
 *
 */
public interface ProgressIndicator {

    /**
     * Mit der Methode wird der Fortschritt dokumentiert.
     *
     * @param progress
     *            Text, der darauf hinweisen soll, wie der Fortschritt ist.
     */
	void logProgress( String progress );

    /**
     * Steuerung der Sichtbarkeit der Instanz.
     *
     * @param isVisible
     *            mit Wert «true» wird die Instanz sichtbar, mit Wert «false» unsichtbar.
     */
	void setVisible( boolean isVisible );

}
