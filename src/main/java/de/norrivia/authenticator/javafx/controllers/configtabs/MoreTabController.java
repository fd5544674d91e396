/*
 * Backs the advanced settings tab with three checkboxes: minimize to tray, automatic updates and
 * OS autostart. The constructor rejects null checkboxes and then calls init. init loads each box
 * from Config and adapts the autostart box to what the autostart manager reports. The save methods
 * store the tray and update states as "true" or "false" strings. Autostart is never written to
 * Config; its action handler applies the change directly through the autostart manager.
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.utils.UiHelper;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoreTabController extends AbstractConfigTabController {

	private static final Logger log = LoggerFactory.getLogger(MoreTabController.class);

	private final CheckBox minimizeToTrayCheckbox;
	private final CheckBox doAutoUpdatesCheckbox;
	private final CheckBox autostartCheckbox;
	private final VBox tabMoreVBox;

	public MoreTabController(Config config, VBox tabMoreVBox, Tab tab, CheckBox minimizeToTrayCheckbox, CheckBox autostartCheckbox, CheckBox doAutoUpdatesCheckbox) {
		super(config, tab);
		this.tabMoreVBox = tabMoreVBox;
		if (minimizeToTrayCheckbox == null) {
			throw new IllegalArgumentException("minimizeToTrayCheckbox darf nicht null sein.");
		}
		if (autostartCheckbox == null) {
			throw new IllegalArgumentException("autostartCheckbox darf nicht null sein.");
		}
		if (doAutoUpdatesCheckbox == null) {
			throw new IllegalArgumentException("doAutoUpdatesCheckbox darf nicht null sein.");
		}
		this.minimizeToTrayCheckbox = minimizeToTrayCheckbox;
		this.autostartCheckbox = autostartCheckbox;
		this.doAutoUpdatesCheckbox = doAutoUpdatesCheckbox;
		init();	
	}

	@Override
	public void validateInput() {
		// TODO implementation missing
	}


	@Override
	public void init() {
		log.debug("Initializing More settings tab");
		// minimize to tray
		final Boolean minimizeToTray = getConfig().getBoolean(Config.Property.minimize_to_tray);
		minimizeToTrayCheckbox.setSelected(minimizeToTray);
		// do auto-updates
		final Boolean doAutoUpdates = getConfig().getDoAutoUpdates();
		doAutoUpdatesCheckbox.setSelected(doAutoUpdates);
		// autostart the application at OS startup
		autostartCheckbox.setSelected(getConfig().getAutostartManager().isAutostart());
		if (getConfig().getAutostartManager().isAutostartSupported()) {
			// Autostart is supported but the user may not change it, as with an administrator
			// preset. The box is relabelled, gets an explanatory tooltip and is made to look
			// disabled through UiHelper.fakeDisable, while still showing the real state.
			if (!getConfig().getAutostartManager().userCanSetAutostart()) {
				autostartCheckbox.setText("Autostart (Administrator-Vorgabe)");
				autostartCheckbox.setTooltip(new Tooltip(Messages.get().m_autostartPresetMsg()));
				UiHelper.fakeDisable(autostartCheckbox, true);
			}
		} else {
			// When autostart is unsupported, the box is shown as indeterminate, because the real
			// state may be handled outside the application, and it is fake-disabled as well.
			autostartCheckbox.setIndeterminate(true);
			autostartCheckbox.setText("Autostart (ggf. extern)");
			autostartCheckbox.setTooltip(new Tooltip(Messages.get().m_manualAutostartMsg()));
			UiHelper.fakeDisable(autostartCheckbox, true);
		}
		
	}

	// events

	public void onActionMinimizeToTray() {
		final Boolean minimize = minimizeToTrayCheckbox.isSelected();
		if (minimize) {
			log.info("In System-Tray minimieren aktiviert.");
		} else {
			log.info("In System-Tray minimieren deaktiviert.");
		}
	}

	public void onActionDoAutoUpdates() {
		final Boolean doAutoUpdates = doAutoUpdatesCheckbox.isSelected();
		if (doAutoUpdates) {
			log.info("Authenticator Updates werden ab sofort automatisch heruntergeladen und installiert.");
			// Unlike minimize to tray, this pushes the flag into Config immediately;
			// saveDoAutoUpdates later writes the property string as well.
			getConfig().setDoAutoUpdates(true);
		} else {
			log.info("Es werden keine Authenticator Updates automatisch heruntergeladen und installiert. " +
					"Es finden auch keine Pr\u00fcfungen auf neuere Versionen statt.");
			getConfig().setDoAutoUpdates(false);
		}
	}

	// save

	public void saveMinimizeToTray() {
		final Boolean minimize = minimizeToTrayCheckbox.isSelected();
		log.info("Erweiterte Einstellungen MinimizeToTray werden uebernommen.");
		getConfig().put(Config.Property.minimize_to_tray, minimize.toString());
	}

	public void saveDoAutoUpdates() {
		final Boolean doAutoUpdates = doAutoUpdatesCheckbox.isSelected();
		log.info("Erweiterte Einstellungen doAutoUpdates werden uebernommen.");
		getConfig().put(Config.Property.do_auto_updates, doAutoUpdates.toString());
	}

	public void onActionSetAutostart() {
		if (getConfig().getAutostartManager().isAutostartSupported()) {
			// Toggles from the manager's own state rather than from the checkbox, then reads the
			// state back so the box matches what the manager holds. If setAutostart did not take
			// effect, the box flips back. On unsupported systems the handler does nothing.
			getConfig().getAutostartManager().setAutostart(!getConfig().getAutostartManager().isAutostart());
			autostartCheckbox.setSelected(getConfig().getAutostartManager().isAutostart());
		}
	}

}
