package de.norrivia.authenticator.javafx.ui;

import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.SettingsController;

/**
 * This interface is used to define that all the screen used in this application needs to have a reference to
 * screenPage
 */
public interface ControlledScreen {

	/**
	 * This method will set the screenPage so that this page can have a reference to screenPage. Also each page will be
	 * able to call methods of control class - screenPage
	 */
	void setScreenController(ScreensController screenPage);

	/**
	 * Wenn eine unerwartete exception geworfen wird
	 */
	void cancelForUnhandledThrowable(Throwable e);

	/** Called before a new screen is displayed - allows any screen-wide initialization */
	void onDisplay();

	/**
	 * Enable screen and clearInputsAndMessages
	 */
	default void enable() {
		// reEnable() runs first, then clearInputsAndMessages(). enable() therefore always discards
		// the user's input; call reEnable() directly to keep it.
		reEnable();
		clearInputsAndMessages();
	}

	/**
	 * Enable screen
	 */
	void reEnable();

	/**
	 * Disable screen
	 */
	void disable();

	/** Den onAction - Button-Status zu Beginn der aktionStart() -Aktion aktualisieren */
	void resetOnActionStart();


	/** Die Fenster-Aktion wurde explizit oder implizit via "Escape" gestoppt */
	void cancel();


	/**
	 * Reset inputs and messages of this screen
	 */
	void clearInputsAndMessages();

	/** Label für die Statusanzeige, enthält auch die Spinner- resp. OK-Bildchen */
	StatusLabel getStatusLabel();


	void showMessage(final Message message);

	/** Zeigt ein OK-Image neben den Button an */
	void showFinishedIcon();


	/** Warnung im Status-Label anzeigen */
	void showWarning(String msg);


	void showError(String s);


	/**
	 * @param onOk
	 *            wird aufgerufen, wenn die Card hinreichend initialisiert ist.
	 * @param onNotOk
	 *            wird aufgerufen, wenn die Card *nicht* hinreichend initialisiert ist.
	 */
	void checkTokenIsInitialized(final Runnable onOk, final Runnable onNotOk);

	/**
	 * Gibt an, ob die Token-Initialisierung Zertifikate erzwingt
	 */
	boolean tokenInitializationForcesCertificates();

	void addDisposeListener(final Runnable listener);

	void fireDisposed();

	/** Liefert den Controller des HeaderContents. */
	SettingsController getHeaderContentController();

}
