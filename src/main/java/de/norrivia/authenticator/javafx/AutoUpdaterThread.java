/*
 * Runs a background loop that periodically asks the portal for the latest published version,
 * compares it with the running version, and downloads and verifies a matching installer. Results
 * and progress for the UI go into a shared DownloadInfo object rather than being returned. The
 * target version and installer path are persisted in Config, so a restart can detect a finished
 * update and a later check can reuse an installer already downloaded. The installer thread is only
 * built by a check and is started later, from the close button of showPopupCloseAuthenticator.
 */
package de.norrivia.authenticator.javafx;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.updater.ChecksumMatcher;
import de.norrivia.authenticator.updater.LogHelper;
import de.norrivia.authenticator.updater.UpdateOsMatcher;
import de.norrivia.authenticator.updater.Version;
import de.norrivia.authenticator.updater.VersionCheckOsResult;
import de.norrivia.authenticator.updater.VersionCheckResult;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.utils.UiHelper;
import de.norrivia.portal.DownloadInfo;
import de.norrivia.portal.Portal;
import de.norrivia.portal.exceptions.PortalConnectionException;
import de.norrivia.portal.exceptions.UnexpectedServerResponseException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns the whole check, download and install cycle until halt clears shouldRun.
 */
public class AutoUpdaterThread extends Thread {

	protected static Logger logger = LoggerFactory
			.getLogger(AutoUpdaterThread.class);

	/**
	 * The operating system is detected once at construction and decides whether a newer version is
	 * downloaded or only announced.
	 */
	private final OS<?> thisOs;
	boolean shouldRun;
	private final Config config;
	private final Portal portal;
	private final ChecksumMatcher checksumMatcher;
	/**
	 * Set by the cancel button of the popup; within this class it is otherwise only read for a log
	 * message.
	 */
	private boolean doNotShowPopupAgain = false;
	/**
	 * Builds the installer thread from the installer path and the updater directory.
	 */
	private BiFunction<String, File, AutoInstallerThread> autoInstallerThreadFactory = AutoInstallerThread::new;
	/**
	 * Stays null until a check with automatic updates finds or downloads an installer.
	 */
	private Thread installThread = null;
	private final DownloadInfo downloadInfo = new DownloadInfo();

	/**
	 * Written on the updater thread and read when the popup text is built, possibly from another
	 * thread, hence the atomic holder; empty until a version is downloaded or reused.
	 */
	final AtomicReference<String> gedownloadete_Version = new AtomicReference<String>("");

	AutoUpdaterThread(Config config, Portal portal) {
		this(config, portal, new ChecksumMatcher());
	}

	/**
	 * The portal is required non-null; config and checksumMatcher are stored without a check.
	 */
	AutoUpdaterThread(Config config, Portal portal, ChecksumMatcher checksumMatcher) {
		super();
		this.config = config;
		this.portal = Objects.requireNonNull(portal);
		this.checksumMatcher = checksumMatcher;
		this.thisOs = OS.detect();
		this.shouldRun = true;
	}

	/**
	 * Each round checks only while automatic updates are enabled, then sleeps, so a changed
	 * setting takes effect on the next round.
	 */
	@Override
	public void run() {
		while (shouldRun) {

			if(config.getDoAutoUpdates()) {
				checkForUpdatesAndDownloadAndInstall();
			}

			waitForNextCheck();
		}
	}

	/**
	 * An interrupt ends the sleep early and is only logged; the loop then exits only if shouldRun
	 * was cleared, otherwise it checks again at once.
	 */
	private void waitForNextCheck() {
		try {
			int timeout = config.getUpdateIntervall();
			logger.debug("Warte [" + timeout + "] Millisekunden bis zum n\u00e4chsten Versionscheck");
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			logger.debug(e.getMessage(), e);
		}
	}

	/**
	 * Also stores the result in DownloadInfo, so the UI sees what the portal offered even if later
	 * steps stop early.
	 */
	private VersionCheckResult createVersionCheckResult() {

		String versionCheckURL = config.getUpdateUrl();

		logger.debug("Pr\u00fcfe URL: " + versionCheckURL);

		final JSONObject versionJson = getVersionJsonFromServer(versionCheckURL);
		VersionCheckResult versionCheckResult = createVersionCheckResultFromVersionJson(versionJson);
		getDownloadInfo().setVersionCheckResult(versionCheckResult);

		return versionCheckResult;
	}

	private VersionCheckResult createVersionCheckResultFromVersionJson(final JSONObject jsonObject) {

		// A missing JSON object is reported as a connection problem, the same as an unreachable
		// portal.
		if (jsonObject == null) {
			final String msg = "Konnte letzte bereitgestellte NorriviaAuthenticator Version nicht ermitteln";
			logger.warn(msg);
			throw new PortalConnectionException(msg, null);
		}

		try {
			final VersionCheckResult versionCheckResult = VersionCheckResult.fromJson(jsonObject);
			logger.debug("Letzte durch das EOP bereitgestellte Authenticator Version: \n{}", versionCheckResult);
			return versionCheckResult;
		} catch (JSONException e) {
			// Malformed version data is reported as a connection problem with the parse error as
			// cause.
			throw new PortalConnectionException(null, e);
		}
	}

	/**
	 * Sets the CHECKING state first, so the UI shows progress even when the call then fails.
	 */
	private JSONObject getVersionJsonFromServer(final String versionCheckURL) {
		getDownloadInfo().setStateWithDefaultMessage(DownloadInfo.State.CHECKING);
		try {
			// Only in test mode does the error explain which property must be set; otherwise a
			// bare PortalConnectionException is thrown.
			if (versionCheckURL == null) {
				if (BaseConfiguration.isTestMode()) {
					throw new PortalConnectionException("Die Update-URL ist nicht verf\u00fcgbar.\n\n"
							+ "In den app.properties muss der Parameter " + Config.Property.update_url
							+ " entsprechend angepasst werden!\n\n"
							+ "ACHTUNG: Die Anpassung muss bei geschlossenem NorriviaAuthenticator vorgenommen werden, da sonst der Parameter nicht \u00fcbernommen wird!");
				} else {
					throw new PortalConnectionException();
				}
			}

			final String versionTxt = portal.getVersionTxt(new URL(versionCheckURL));

			// An empty or whitespace-only answer counts as no data at all, not as a parse error.
			if (versionTxt == null || versionTxt.isBlank()) {
				final String errDetails = "Es konnte keine Informationen \u00fcber Versions-Updates bezogen werden";
				logger.warn(errDetails);
				throw new PortalConnectionException(errDetails, null);
			}

			try {
				// A body that is not valid JSON is reported as an unexpected server response
				// rather than a connection problem.
				final JSONObject result = new JSONObject(versionTxt);
				return result;
			} catch (final JSONException e) {
				logger.error("Das JSON-Fragment konnte nicht geparst werden", e);
				throw new UnexpectedServerResponseException(null, e);
			}
		} catch (final PortalConnectionException e) {
			throw e;
		} catch (final UnexpectedServerResponseException e) {
			throw e;
		} catch (final Exception e) {
			logger.error("Fehler bei der Kommunikation mit Mein NORRIVIA", e);
			logger.debug("Es ist ein unerwarteter Fehler aufgetreten bei der Verbindung zu: {}", versionCheckURL);
			throw new PortalConnectionException(null, e);
		}
	}

	/**
	 * Returns the portal version only when isHigher rates it above the running version; for
	 * example 2.3.0 against a running 2.3.0 yields null and "no update".
	 */
	private Version checkVersionHigher(final VersionCheckResult versionCheckResult, final Version currentVersion) {

		final Version eopLatestVersion = new Version(versionCheckResult.getVersion());
		if (!eopLatestVersion.isHigher(currentVersion)) {
			logger.info("Keine neue Authenticator Version vorhanden.");
			return null;
		}
		return eopLatestVersion;
	}

	/**
	 * Besides parsing the configured version, this logs the start of a check, so it is called once
	 * per round.
	 */
	public Version getCurrentVersion() {
		logger.debug(
				"Beginne mit Updater Checks... Aktuelle Authenticator Version ist: " + config.getAppVersionWithVersionInfo());
		return new Version(config.getAppVersion());
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	/**
	 * Synchronized so that a call from outside cannot overlap the loop's own call on the same
	 * instance and shared state.
	 */
	public synchronized void checkForUpdatesAndDownloadAndInstall() {

		// An unsupported system only gets a warning here; the check continues and ends in the
		// notice branch at the bottom.
		if (!thisOs.supportsAutomaticUpdates()) {
			logger.warn(
					"Der Authenticator unterstuetzt keine automatischen Updates fuer dieses Betriebssystem, es werden lediglich Hinweise angezeigt");
		}

		// When the reset of DownloadInfo reports false, this round is skipped entirely.
		if (!getDownloadInfo().resetValues()) {
			return;
		}

		// Log vom Update Vorgang einlesen und in Logger schreiben, danach in
		// neuem File gesammelt weiterschreiben
		logger.info("Lese Logs von vorherigen Installationsprozessen...");

		LogHelper.transferInstallationsLogs(logger, config.getUpdaterDirectory());

		// Wenn der Updater gerade erst gelaufen ist, wird in den Properties
		// geschrieben, von welcher auf welche Version geupdated werden soll
		// ("update_zielversion")
		// Ebenso wird dort das Pfad zur Instalationsdatei gespeichert
		// ("update_installer_path")

		// Mit der hier lokal ermittelbaren Version kann somit ermittelt werden,
		// ob der Update gerade gelaufen ist.
		Version currentVersion = getCurrentVersion();

		// Wenn die aktuelle Version nicht mehr höher ist als die
		// Zielversion, so wurde vor dem Neustart ein Update durchgeführt
		if (StringUtils.isNotBlank(config.getUpdateZielversion())) {
			// Example: stored target 2.4.0 and running 2.4.0 means the installer has run, so its
			// files and both properties are cleared; a running 2.3.0 leaves them for a later
			// restart.
			if (!(new Version(config.getUpdateZielversion()).isHigher(currentVersion))) {
				logger.info("Der Authenticator wurde erfolgreich auf die Version {} geupdatet.",
						config.getUpdateZielversion());
				// Updaterdirectory leeren
				cleanUpdaterDirectory();
				// Zielversion loeschen
				config.putUpdateZielversion("");
				// Installerpfad loeschen
				config.putUpdateInstallerPath("");
			}
		}

		VersionCheckResult versionCheckResult;

		// Wenn beim UpdateCheck ein Fehler auftritt, diesen im DownloadInfo abspeichern, sonst wird er nirgendwo angezeigt

		String installerFilename = "";
		// Any failure of the version request ends the round with an ERROR state instead of leaving
		// the thread.
		try {
			versionCheckResult = createVersionCheckResult();

		} catch (final Exception e) {
			getDownloadInfo().setStateWithMessage(DownloadInfo.State.ERROR,
					Message.fromThrowable(e).withTitle(Messages.get().updateCheckFailed()));
			return;
		}

		if (versionCheckResult == null) {
			logger.warn("Konnte letzte bereitgestellte NorriviaAuthenticator Version nicht ermitteln");

			getDownloadInfo().setStateWithMessage(DownloadInfo.State.ERROR,
					new Message()
							.withTitle(Messages.get().updateCheckFailed())
							.withDetails("Es konnten keine Informationen \u00fcber eine neue Version bezogen werden.")
							.withMessageType(MessageType.ERROR));
			return;
		}

		logger.debug("Letzte durch das EOP bereitgestellte Authenticator Version: " + versionCheckResult.toString());

		// A null result means nothing newer exists, reported as state NONE with an information
		// text.
		final Version eopLatestVersion = checkVersionHigher(versionCheckResult, currentVersion);

		if(eopLatestVersion == null) {
			getDownloadInfo().setStateWithMessage(DownloadInfo.State.NONE,
					new Message()
							.withText("Kein Update vorhanden")
							.withMessageType(MessageType.INFORMATION));
			return;
		}

		// Picks the entry for this system from the version data; without one the round ends with
		// NONE.
		final VersionCheckOsResult toInstall = UpdateOsMatcher.getVersionCheckOsResult(versionCheckResult);

		if (toInstall == null) {
			logger.error("Es wurde keine passende Authenticator Version gefunden.");
			getDownloadInfo().setStateWithDefaultMessage(DownloadInfo.State.NONE);
			return;
		}

		// Wenn eine andere als die im EOP dargebotene Version bereits
		// heruntergeladen wurde, diese loeschen
		if(!config.getUpdateZielversion().equals(versionCheckResult.getVersion())) {
			logger.info("Eine zuvor heruntergeladene Version ["
					+ config.getUpdateZielversion() + "] wird verworfen da eine neuere Version ["
					+ versionCheckResult.getVersion() + "] zur Verf\u00fcgung steht");

			cleanUpdaterDirectory();

			config.set(Config.Property.update_installer_path, "");
			config.set(Config.Property.update_zielversion, "");
		}

		// Only systems with automatic updates download; others get a notice with the link enabled.
		if (thisOs.supportsAutomaticUpdates()) {

			// Reached with automatic updates off only when this method is called from outside the
			// loop; it then only announces the version, with the link disabled.
			if (!config.getDoAutoUpdates()) {
				logger.info(
						"Es wurde in den Konfigurationseinstellungen festgelegt, dass keine automatischen Updates gemacht werden.");
				getDownloadInfo().setStateWithMessage(DownloadInfo.State.CHECKING_COMPLETE_NEW_VERSION,
						new Message()
								.withText("Update vorhanden: Neue Version " + versionCheckResult.getVersion())
								.withMessageType(MessageType.INFORMATION)
								.withLinkEnabled(false));
			} else {

				// Wenn noch kein Installer vorhanden ist, wird er heruntergeladen

				if (!StringUtils.isNotBlank(config.getUpdateInstallerPath())) {
					// Runs only when no installer path is stored, so a verified installer from an
					// earlier round is not downloaded again.
					logger.info("Pruefe ob neue Authenticator Version am EOP vorhanden ist");
					try {
						installerFilename = downloadEAAndSetProperties(versionCheckResult, toInstall);
						// Null comes from a failed download or a failed checksum, and each has
						// already set DownloadInfo.
						if (installerFilename == null) {
							return;	// already handled in downloadEAAndSetProperties
						}
					} catch(final Exception ex) {
						logger.error(Messages.get().updateDownloadError(), ex);
						getDownloadInfo().setStateWithMessage(DownloadInfo.State.ERROR,
								Message.fromThrowable(ex).withTitle(Messages.get().updateDownloadError()));
						return;
					}
				} else {
					logger.info("Authenticator Version wurde bereits heruntergeladen, nutze Installationsdatei {}.",
							config.getUpdateInstallerPath());
					installerFilename = config.getUpdateInstallerPath();

					// Keeps the popup text in line with the stored target version when nothing was
					// downloaded this round.
					this.gedownloadete_Version.set(config.getUpdateZielversion());

					getDownloadInfo().setStateWithDefaultMessage(DownloadInfo.State.DOWNLOAD_COMPLETE);
				}

				if(doNotShowPopupAgain) {
					logger.info(
							"Benutzer wird bis nach einem Authenticator Neustart nicht mehr gestoert mit Update Popups, nachdem er einmal auf Abbrechen geklickt hat");
				}

				// The thread is only created here; it starts when the user confirms the close
				// popup, and each round replaces the previous instance.
				installThread = autoInstallerThreadFactory.apply(installerFilename, config.getUpdaterDirectory());

				// Der AutoInstaller wird vorbereitet und im Header eine Info über das Update angezeigt
				UiHelper.<ControlledScreen>whenAvailable(MainApp.screenController::getCurrentScreen,
						sc -> sc.getHeaderContentController().showUpdateInfo());
			}
		} else {
			// Neue Version verfuegbar aber OS unterstuetzt keine Updates
			getDownloadInfo().setStateWithMessage(DownloadInfo.State.CHECKING_COMPLETE_NEW_VERSION,
					new Message()
							.withMessageType(MessageType.INFORMATION)
							.withText(Messages.get().updateInfoAdmin(config.getAppVersionWithVersionInfo(), versionCheckResult.getVersion()))
							.withLinkEnabled(true));
		}
	}

	/**
	 * Returns the verified installer path, or null after a reported failure, in which case nothing
	 * is persisted and the next round downloads again.
	 */
	private String downloadEAAndSetProperties(final VersionCheckResult versionCheckResult,
											  final VersionCheckOsResult toInstall) throws MalformedURLException {
		String installerFilename;
		final String toInstallDownloadUrlString = toInstall.getUrl();
		logger.info("Lade Authenticator Update mit der Version {} fuer das Betriebssystem {} herunter von der URL {}.",
				versionCheckResult.getVersion(), toInstall.getOsName(), toInstallDownloadUrlString);

		// Set before the download, so it already holds the new version even if the download or
		// checksum then fails.
		this.gedownloadete_Version.set(versionCheckResult.getVersion());

		// Datei herunterladen und speichern

		installerFilename = downloadEAFromServer(toInstallDownloadUrlString);

		if(installerFilename == null) {
			return null;
		}

		// A mismatch is reported inside checkChecksum, which also deletes the download.
		if(!checkChecksum(toInstall, installerFilename)) {
			return null;
		} else {
			logger.info("Checksummen-Vergleich erfolgreich [" + toInstall.getChecksum() + "]");
		}

		// Wenn nun der Download erfolgreich war, werden neue Version und
		// Dateipfad abgespeichert
		saveVersionAndInstallerfilenameInConfig(versionCheckResult, installerFilename);

		return installerFilename;
	}

	/**
	 * Progress is reported by handing the shared DownloadInfo to the portal; a null name means the
	 * download failed and is only logged here.
	 */
	private String downloadEAFromServer(final String toInstallDownloadUrlString) throws MalformedURLException {
		final URL toInstallDownloadUrl = new URL(toInstallDownloadUrlString);
		final String installerFilename = portal.downloadNorriviaAuthenticator(toInstallDownloadUrl, downloadInfo);
		if (installerFilename == null) {
			logger.error("NorriviaAuthenticator konnte nicht heruntergeladen werden.");
		} else {
			logger.info("[{}] erfolgreich heruntergeladen.", installerFilename);
		}
		return installerFilename;
	}

	private void saveVersionAndInstallerfilenameInConfig(final VersionCheckResult versionCheckResult,
			final String installerFilename) {
		config.putUpdateZielversion(versionCheckResult.getVersion());
		config.putUpdateInstallerPath(installerFilename);
		// Saved together and only after the checksum passed, so the stored path names a file that
		// was verified when stored.
		config.save();
	}

	/**
	 * On a mismatch this sets an ERROR state, shows an overlay and empties the whole updater
	 * directory, not just this file.
	 */
	private boolean checkChecksum(final VersionCheckOsResult toInstall, final String installerFilename) {
		final File file = new File(installerFilename);
		if (!this.checksumMatcher.hasChecksum(file, toInstall.getChecksum())) {

			final String msg = "Der Pr\u00fcfsummenabgleich hat ergeben, dass eine ung\u00fcltige Installationsdatei heruntergeladen wurde."
					+ "\n\nErwartete Pr\u00fcfsumme:\n" + toInstall.getChecksum()
					+ "\n\nHeruntergeladen:\n" + this.checksumMatcher.calcChecksumString(file)
					+ "\n\nBitte wiederholen Sie den Download zu einem sp\u00e4terem Zeitpunkt und wenden Sich an den Mein\u00a0NORRIVIA Support, wenn das Problem weiterhin besteht.";

			logger.warn(msg);

			final Message message = new Message()
					.withTitle("Ung\u00fcltige Installationsdatei")
					.withDetails(msg)
					.withMessageType(MessageType.ERROR);
			getDownloadInfo().setStateWithMessage(DownloadInfo.State.ERROR, message);
			UiState.showMessageInOverlay(message, ScreensController.getCloseBtn(false, false));

			logger.info("L\u00f6sche geladene Datei: " + installerFilename);
			cleanUpdaterDirectory();
			return false;
		}
		// Success moves the state to DOWNLOAD_COMPLETE for the UI.
		getDownloadInfo().setStateWithDefaultMessage(DownloadInfo.State.DOWNLOAD_COMPLETE);
		return true;
	}

	boolean popup_active = false;

	/**
	 * Offers a choice between postponing and closing for installation; the close action starts
	 * installThread, so a check must have created it first.
	 */
	public void showPopupCloseAuthenticator() {

		// Cancel sets the flag that makes later rounds log that popups are suppressed until the
		// next start.
		ButtonAction cancel = new ButtonAction(Messages.get().updaterCancelButton(), new IExecutable() {
			@Override
			public boolean execute() {
				logger.info("Benutzer klickte auf Abbrechen und wird nicht mehr mit Popups gestoert bis zum naechsten Authenticator Start");
				doNotShowPopupAgain = true;
				popup_active = false;
				return true;
			}
		}).setCancelAction(true);

		// The close action clears every screen but the main one before it starts the installer.
		ButtonAction disposition = new ButtonAction(Messages.get().updaterCloseButton(), new IExecutable() {
			@Override
			public boolean execute() {
				MainApp.getMainContainer().clearScreenStackExceptMainScreen();
				logger.info("Benutzer klickte auf Schliessen und moechte das Update Installieren.");
				installThread.start();
				return true;
			}
		}).setDefaultAction(true);

		// The message is built on the calling thread from the downloaded version, while the
		// overlay itself is shown on the JavaFX thread.
		String message = String.format(Messages.get().updaterPopupNachricht(),
					config.getAppVersionWithVersionInfo(), gedownloadete_Version.get());

		Platform.runLater(() ->
			UiState.showMessageInOverlay(
					new Message().withText(message).withMessageType(MessageType.INFORMATION),
				cancel,
				disposition
			)
		);
	}

	/**
	 * Deletes each top-level entry of the updater directory; listFiles gives null when the
	 * directory is missing or unreadable, and then nothing happens.
	 */
	private void cleanUpdaterDirectory() {
		logger.debug("Entferne alte Dateien im Updater Ordner.");
		// Versuche alte Files zu löschen
		File updaterDir = config.getUpdaterDirectory();
		File[] filesToDelete = updaterDir.listFiles();
		if (filesToDelete != null) {
	    	for (File fileToDelete: filesToDelete) {
	    		if(fileToDelete != null) {
	    			FileHelper.delete(fileToDelete);
	    		}
	    	}
		}
	}

	/**
	 * Only clears the flag; the loop ends after its current check and sleep, or sooner if the
	 * thread is interrupted while sleeping.
	 */
	protected void halt() {
		shouldRun = false;
	}
}
