/*
 * Drives the settings menu shared by the screens. It shows or hides entries depending on the
 * current token and whether the OS is a Windows server. It opens the manual, version history, FAQ
 * and WTS links, and forwards PIN-change and info navigation to the parent screen given through
 * setParentController. The constructor registers showUpdateInfo as DownloadInfo's dirty action, so
 * update state changes can lead to an overlay message, the update-info screen or a close prompt.
 * onDisplay ties the download button's disabled state to the menu button.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.valueobjects.OpenURL;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.DownloadButton;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.DownloadInfo;

import java.io.File;
import java.util.List;

import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController extends AbstractScreen {

	private static final Logger log = LoggerFactory
			.getLogger(SettingsController.class);

	/**
	 * Needed by changePin and showInfo; showUpdateInfo copes with null because instanceof is false
	 * for null.
	 */
	private AbstractScreen parentController;

    @FXML private DownloadButton downloadButton;

	@FXML
	Menu menuButton;

	@FXML private MenuItem spaceItem;

	@FXML
	MenuItem wtsLogin;
	@FXML
	MenuItem wtsKonto;
	@FXML
	MenuItem wtsZertwechsel;

	@FXML
	SeparatorMenuItem wts_seperator;
	@FXML SeparatorMenuItem wts_seperator2;
	@FXML
	SeparatorMenuItem wts_seperator3;

    public SettingsController() {
		log.debug("<><><><><><><><><> INSTANTIATING " + this.getClass().getSimpleName());
        // The assignment goes to a static field, so the most recently constructed controller is
        // the one that receives update callbacks.
        DownloadInfo.dirtyAction = this::showUpdateInfo;
	}

    @Override
	public void enableMenuButton() {
		// setDisable on a bound property throws, so the flag is only changed while unbound; the
		// debug line is logged in both the null and the bound case.
		if (menuButton != null && !menuButton.disableProperty().isBound()) {
			menuButton.setDisable(false);
		} else {
			log.debug("Konfigurationsmenu Button is null");
		}
	}

    @Override
	public void disableMenuButton() {
		if (menuButton != null && !menuButton.disableProperty().isBound()) {
			menuButton.setDisable(true);
		} else {
			log.debug("Konfigurationsmenu Button is null");
		}
	}

	public Button getOkButton() {
		return null;
	}

	public Button getCancelButton() {
		return null;
	}

	public VBox getVBox() {
		return null;
	}

	@Override
	public Label getPinLabel() {
		return null;
	}

	public void einstellungen() {
		MainApp.getMainContainer().showConfig();
	}

	public void changePin() {
		this.parentController.goToChangePinScreen();
	}

	public void setParentController(AbstractScreen parentController) {
		this.parentController = parentController;
	}

	@Override
	public StatusLabel getStatusLabel() {
		return null;
	}

	@Override
	public void clearInputsAndMessages() {
	}

	@FXML
	public void menuOnShowing() {
	}

	@FXML
	public void onMenuValidation() {
		// The token may be null, and then the PIN entries are hidden.
		final Token token = AuthenticatorConfiguration.getOldConfig().getCurrentToken();

		// Filter out elements intended to change pin
		final FilteredList<MenuItem> changePinMenuEntries = this.menuButton.getItems()
				.filtered(menuItem -> "pinItem".equals(menuItem.getId()) || "pinItemSeparator".equals(menuItem.getId()));
		// If PIN is not needed, don't show option to change it
		final boolean showChangePinMenuEntry = token != null && !"EXTERNHARDTOKEN".equals(token.getType());
		// The filtered list is a view of the menu's own items, so this changes their visibility
		// directly. For a token of type EXTERNHARDTOKEN both pinItem and pinItemSeparator become
		// invisible.
		changePinMenuEntries.forEach(menuItem -> menuItem.setVisible(showChangePinMenuEntry));

		hideElementsForWTS();
	}

	/**
	 * Hides the WTS menu entries when not running on a Windows server.
	 */
	private void hideElementsForWTS() {
		// Entries are only ever hidden here, never shown again. Each one is null-checked, so menus
		// that lack some of them are handled.
		if (!MainApp.os.isWindowsServer()) {
			log.debug("Deaktiviere WTS funktionen...");
			if (wts_seperator != null) {
				wts_seperator.setVisible(false);
			}
			if (wts_seperator2 != null) {
				wts_seperator2.setVisible(false);
			}
			if (wtsZertwechsel != null) {
				wtsZertwechsel.setVisible(false);
			}
			if (wts_seperator3 != null) {
				wts_seperator3.setVisible(false);
			}
			if (wtsLogin != null) {
				wtsLogin.setVisible(false);
			}
			if (wtsKonto != null) {
				wtsKonto.setVisible(false);
			}
		}
	}

	@Override
	public void onDisplay() {
		// The download button is disabled while this controller's minimal deactivation is active
		// or the menu button is disabled; rebinding on each display replaces the previous binding.
		this.downloadButton.disableProperty().bind(minimalDeactivatedProperty(this.downloadButton).or(this.menuButton.disableProperty()));
		this.downloadButton.setDownload(MainApp.getAutoUpdaterThread().getDownloadInfo());
	}

	public void showInfo() {
		this.parentController.goToShowInfoScreen();
	}

	public void showManual() {
		File benutzerhandbuch = AuthenticatorConfiguration.getOldConfig().getBenutzerhandbuch();
		try {
			// A missing file produces a warning naming its absolute path. Any exception while
			// opening it is logged and replaced by a generic warning.
			if (benutzerhandbuch.exists()) {
				AuthenticatorConfiguration.getSystemHelper().openFileInDefaultViewer(benutzerhandbuch);
			} else {
				warningOccured(Messages.get().betriebshandbuchNichtGefunden(benutzerhandbuch.getAbsolutePath()), true);
			}
		} catch (Exception e) {
			log.warn("Benutzerhandbuch konnte nicht geöffnet werden: " + e.getMessage(), e);
			warningOccured(Messages.get().betriebshandbuchNichtGeladen(), true);
		}
	}

	public void showVersionshistorie() {
	    File versionshistorie = AuthenticatorConfiguration.getOldConfig().getVersionshistorie();
        try {
            if (versionshistorie.exists()) {
            	AuthenticatorConfiguration.getSystemHelper().openFileInDefaultViewer(versionshistorie);
            } else {
            	warningOccured(Messages.get().versionshistorieNichtGefunden(versionshistorie.getAbsolutePath()), true);
            }
        } catch (Exception e) {
            log.warn("Versionshistorie konnte nicht geöffnet werden: " + e.getMessage(), e);
            warningOccured(Messages.get().versionshistorieNichtGeladen(), true);
        }
	}

	public void showFaq() {
		OpenURL.openFaqLink(MainApp.getMainContainer());
	}

	public void wtsLogin() {
		OpenURL.openLoginLink(MainApp.getMainContainer());
	}

	public void wtsZertwechsel(final ActionEvent actionEvent) {
		// The item is marked as running before the link is opened.
		indicateRunning(wtsZertwechsel);
		OpenURL.openZertwechselLink(MainApp.getMainContainer());
	}

	public void wtsKontoAktivierung() {
		indicateRunning(wtsKonto);
		OpenURL.openKontoAktivierungLink(MainApp.getMainContainer());
	}

	@Override
	public void cancel() {
	}

	@Override
	public NorriviaPasswordField getNorriviaPasswortField() {
		return null;
	}

	/**
	 * States in which download progress gets its own screen or prompt instead of an overlay
	 * message.
	 */
	private static final List<DownloadInfo.State> detailStates = List.of(DownloadInfo.State.DOWNLOADING, DownloadInfo.State.DOWNLOAD_COMPLETE);

    public void showUpdateInfo() {

        // The early return happens when the parent already is the update-info screen or a use case
        // is in a non-passive state, so update notices never interrupt a running operation.
        performMinimalDeactivationOfAllRegisteredNodes();
        UseCase<?> currentUsecase = MainApp.screenController.getCurrentUsecase();
        if ((this.parentController instanceof UpdateInfoScreen) || (currentUsecase != null && !currentUsecase.getState().isPassive())) {
            return;
        }

        DownloadInfo downloadInfo = MainApp.getAutoUpdaterThread().getDownloadInfo();
        DownloadInfo.State state = downloadInfo.getState();
        // For other states the download's current message is shown in an overlay.
        if (!detailStates.contains(state)) {
            showMessageInOverlay(downloadInfo.messageProperty().get(), false, false);
        } else {
            // Progress is a double truncated by intValue. At 0.6 the value is 0, which opens the
            // update-info screen. At 1.0 the value is 1, which asks to close the authenticator. An
            // indeterminate -1 also opens the screen.
            if (downloadInfo.progressProperty().intValue() < 1) {
                MainApp.getMainContainer().setScreen(ScreenSpec.UPDATE_INFO);
            } else {
                MainApp.getAutoUpdaterThread().showPopupCloseAuthenticator();
            }
        }
    }

    @FXML Label norriviaLabel;

    @Override
    protected void clearFocus() {
        // Moving focus to the label leaves no input control focused.
        this.norriviaLabel.requestFocus();
    }
}
