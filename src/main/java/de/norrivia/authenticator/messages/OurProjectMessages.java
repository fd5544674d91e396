/*
 * Declares one String-returning method per text the program shows or logs, so callers fetch each
 * text by calling a method rather than by writing a literal. Methods with parameters take the
 * values a caller supplies for that text. Every method is implicitly abstract, so adding one here
 * obliges each implementing class to add it as well. Comment headers group the methods under the
 * names of screens, tasks and helpers.
 */
package de.norrivia.authenticator.messages;

public interface OurProjectMessages {

	public String konnteConfigDialogNichtLaden();

	public String noSlot();

	public String noSlotWindows();

	/**
	 * Takes the token name as its only argument; the noSlot methods just around it take none.
	 */
	public String noSlotSignaturkarteKonfiguriert(String tokenName);

	public String noSlotSignaturkarteHardware();

	public String noSlotKonfigurierterTokenAufDiesemOSNichtUnterstuezt();

	/**
	 * Takes a candidate name, the same parameter that noSlotAdditionalInfos receives second.
	 */
	public String noSlotErkannterTokenNichtUnterstuezt(String candidateName);

	public String noSlotCUTSKonfiguriert();

	public String noSlotCUTKonfiguriert();

	/**
	 * Both parameters are String, so a call with the two arguments swapped still compiles; callers
	 * must keep the declared order of software token first, candidate name second.
	 */
	public String noSlotAdditionalInfos(String softwareToken, String candidateName);

	public String passwortWrongOnChangeMsg();

	public String pinLocked();

	public String fewAttemptsLeft();

	public String pukIncorrect();

	public String pukLocked();

	public String geheZurPUKSeite();

	public String errorNoActiveUseCase();

	/**
	 * Despite the get prefix, this is declared like its neighbours: it takes no arguments and
	 * returns a String.
	 */
	public String getRandom();

	public String challengeSigned();

	public String startRequest();

	public String createCSR();

	public String trayHeadline();


	public String trayInformation();

	public String trayOpen();

	public String trayTerminate();


	// SystemTrayHelper
	public String i_systemTrayUnterstuetzt();

	public String i_anwendungAusSystemTraygeoeffnet();

	public String i_ausSystemTrayBeendet();

	public String i_systemTrayNichtUnterstuezt();

	public String i_inSystemTrayMinimiert();

	public String i_BenutzerHatAnwendungBeendet();

	public String i_ausSystemTrayMitDoppelklickGeoeffnet();

	public String i_FehlerBeimMinimierenInSystemTray();

	public String i_dockUnterstuetzt();

	public String i_dockNichtUnterstuezt();

	public String i_inTaskbarMinimiert();

	public String i_inDockMinimiert();

	public String i_anwendungAusDockGeoeffnet();

	public String enterPin();

	public String pinTooShort();

	public String pinTooLong();

	public String pinInvalidChars();

	public String enterCurrentPin();

	public String enterNewPin();

	public String enterNewPinConfirmation();

	public String pinPolicyFailed();

	public String pinPolicyWindowMsg();

	public String newPinMismatch();

	public String newAndOldPinMatch();

	public String newPinTooShort();

	public String newPinTooLong();

	public String oldPinTooShort();

	public String oldPinTooLong();

	public String oldPinInvalidChars();

	public String newPinInvalidChars();

	public String pinConfirmationTooShort();

	public String pinConfirmationTooLong();

	public String pinDifferentFromConfirmation();

	public String pinConfirmationInvalidChars();

	public String pinLength();

	public String pukDefault();

	public String pukLength();

	public String changePinSuccess();

	public String changePinSuccessWait();

	public String changePinFailed();

	public String changePinFailedWithException();


	// Strings für den LoginScreen
	public String signNorriviaXml();

	public String submitNorriviaXmlSignature();

	public String activationCode_help();

	public String activationCode_default();

	public String activationId_help();

	public String activationId_default();

	public String error_506001000();

	public String error_506001001();

	public String portAlreadyInUse();

	public String internerWebserverFehler();

	public String fatalAlertHeader();

	public String fatalAlertTitle();

	/**
	 * Takes one name argument.
	 */
	public String enterPinOnCardReader(String name);

	public String pinEingabeErfolgtAusMiddleware();

	public String pinEingabeErfolgtUeberEA();

	public String directoryChooserTitle();

	public String saveSuccessful();

	public String openNotSuccessful();

	public String saveNotSuccessful();

	public String fileExists();

	/**
	 * Takes two String parameters, passwort then file; swapped arguments would still compile, so
	 * the order has to be kept by hand.
	 */
	public String decrpytFailedWithFilenames(String passwort, String file);

	public String downloadFailed();

	public String updateCheckFailed();

	public String updateDownloadError();


	public String pinEmpty();

	public String pukEmpty();

	public String pinCached();

	public String proxyOk();

	public String proxyUrlInvalid();

	public String proxyHostUnknown();

	public String proxyUnreachable();

	public String proxyNoRoute();

	public String proxyNotOk();

	public String proxyNeedsAuthentication();

	public String connectionFailed();

	// Strings für DebugScreen
	public String festelltasteIstAktiviert();

	public String certificatesRenewing();

	public String certificatesRenewed();

	public String debugKeinZertifikat();

	public String beantrageZertifikateEnde();

	public String beantragungMitPersonalAusweiss();

	public String importVonZertifikatenMitPersonalausweis();

	// LizenzVereinbarung
	/** Info, dass die Lizenz angezeigt wird */
	public String lizenzvereinbarung_anzeigen();

	/** Info, dass die Lizenz angezeigt wird */
	public String lizenzvereinbarung_wird_angezeigt();

	/** Info, dass es geöffnet wird */
	public String lizenzvereinbarung_oeffne_unter();

	public String lizenzvereinbarung_nicht_gefunden();

	/** Fehler */
	public String lizenzvereinbarung_Fehler_beim_oeffnen_von();

	/** Fehler */
	public String lizenzvereinbarung_konnte_nicht_gefunden_werden();

	/** Fehler */
	public String lizenzvereinbarung_nicht_gefunden_unter();

	// InfoScreen

	public String schliesse_Info_Screen();

	// EntschluesseleDokumenteTask

	public String entschluesseleDokumenteStart();

	public String entschluesseleDokumenteDokumenteSpeichern();

	public String entschluesseleDokumenteEnde();

	public String entschluesseleDokumenteGespeichert();

	public String entschluesseleDokumenteAbgebrochen();

	public String registriereZertifikateStart();

	public String registriereZertifikateEnde();

	public String norriviaFitSigniereChallengeStart();

	public String norriviaFitEntschluesseleTestdaten();

	public String norriviaFitSigniereDummyNorriviaXml();

	public String norriviaFitErfolgreich();

	public String ladeAufgabeStart();

	public String ladeAufgabeEnde();

	public String entschluesseleDokumenteScreenBetreffDateiOeffnen();

	public String entschluesseleDokumenteScreenButtonOeffnen();

	public String entschluesseleDokumenteScreenBetreffDateienSpeichern();

	public String entschluesseleDokumenteScreenButtonSpeichern();

	//LoginScreen
	public String requireAuthenticatorUpdate(); // technische Anforderung leigt an, dass ebine höhere Version installiert sein muss

	/**
	 * Takes the document version as a String.
	 */
	public String mayRequireAuthenticatorUpdate(String dokumentVersion);

	/**
	 * Takes two String parameters, authenticator version then admin info line; as with the other
	 * two-String methods, the compiler cannot catch them swapped.
	 */
	public String updateInfoAdmin(String authenticatorVersion, String adminInfoLine);

	public String startProxyTest();

	public String pinIncorrectTooltip();

	public String pinCorrectTooltip();

	/**
	 * This method and versionshistorieNichtGefunden take the application directory as a String,
	 * while their NichtGeladen counterparts take nothing.
	 */
	public String betriebshandbuchNichtGefunden(String anwendungsverzeichnis);

	public String betriebshandbuchNichtGeladen();

	public String versionshistorieNichtGefunden(String anwendungsverzeichnis);

	public String versionshistorieNichtGeladen();

	// Debug

	public String ProxyInBrowserEintragen();

	// AuthenticatorApplet

	public String e_AppletVersionNotSupported();

	public String m_AppletNotSupported();

	public String m_falschePIN_DateienKonntenNichtEntschluesseltWerden();

	public String e_pinLastFail();

	public String e_pinWrongZweiVersuche();

	public String e_pinWrongEinVersuch();

	public String zuOeffnendeDokumente();

	public String tooltipCapsLock();

	public String tooltipViewPin();

	public String updaterPopupTitle();

	public String updaterCloseButton();

	public String updaterCancelButton();

	public String updaterPopupNachricht();

	/**
	 * A method of this name is called on Messages.get() in MessageType for the default titles of
	 * NONE and INFORMATION, and the three methods below are called the same way for WAITING,
	 * WARNING and ERROR.
	 */
	public String dialogTitleInfo();

	public String dialogTitleWaiting();

	public String dialogTitleWarning();

	/**
	 * The same-named call in MessageType gives ERROR its default title, which Message.getTitle
	 * returns for an error message whose text is not encoded and that has no title set.
	 */
	public String dialogTitleError();

	public String diagnosetoolGestartet();

	public String diagnoseBtnShort();

	public String dialogButtonOK();

	public String dialogButtonConfirm();

	public String dialogButtonClose();

	public String dialogButtonCancel();
	public String dialogButtonRetry();

	public String dialogButtonQuit();
	public String dialogButtonContinue();


	// ZertifikateBeantragungTask

	public String registriereZertifikateNurNochUnterstuetzt(String ticket);

	public String m_beantrageZertifikateMitSUT();

	public String registriereZertifikateCancelt();

	// NorriviaFit

	public String unbehandelterFehlerAufgettreten();

	// AuthenticatorTask
	public String certificateNotFoundMessage(String name);
	public String certificatesRenewingFailedBecauseSecurityDeviceCouldNotBeInitialized();

	public String fehlerBeimSignierenDerZufallszahl();
	public String m_elsterfitFehlerBeimSignieren();

	//InvalidDeviceException
	public String invalidDeviceException();


	//Nutzungshinweise
	public String libPcscdNotFound();

	public String libPcscdFoundSuccesMsg();

	public String libPcscdNotFoundErrorMsg();

	public String pcscdNotFoundErrorMsg();

	// CopyPcscd

	public String d_linux_NehmeAnEsIstEinLinuxx64();

	public String d_KonnteBSNichtErkennen();

	public String b_KopierenPcscd();

	public String i_CopySkriptNachExportiert();

	public String e_FehlerBeimExportDesCopySkripts();

	public String e_FehlerBeimAusfuehrenCopySkripts();

	public String d_AufrufErfolgt();

	public String e_CopySkriptKonnteNichtExportiertWerden();

	public String proxyUsernameTooLong();

	public String proxyPasswordTooLong();
	public String pinWithUmlauten();

	/**
	 * Takes a hash String.
	 */
	public String m_altesPasswortVerwendet(String hash);

	public String test_URLFuerWTSServer();

	public String m_passwortGesperrt();

	public String konnteBetriebssystemNichtErmitteln();

	public String fehlerBeimPruefenObEAInstanzLaeuft();

	public String sucheEAInProzessListe();

	public String eaInProzesslisteGefunden();

	public String eaNichtInProzesslisteGefunden();

	public String fehlerBeimVersuchLaufendeInstanzZuOeffnen();

	public String d_MaximierenDesEA();

	/**
	 * Takes the current version as a String, while its counterpart d_MaximierenDesEA takes none.
	 */
	public String d_MinimierenDesEA(String aktuelleVersion);

	public String m_downloadInfo_version();

	public String m_downloadInfo_securityhint();

	public String e_FehlerBeimErmittelnDesAnzuzeigendenTextes();

	public String d_ProzessBeendetNachSekunden();


	public String i_executingInSubprocess();

	public String i_StarteInstallationUnter();

	/**
	 * Takes a username String.
	 */
	public String b_loginMessage(String username);

	/**
	 * Takes a token name String, like noSlotSignaturkarteKonfiguriert.
	 */
	public String m_registerQuestion(String tokenname);

	public String m_PinEinGabeZeitueberschreitung();

	public String m_manualAutostartMsg();

	public String m_autostartPresetMsg();

	public String cb_minimizeToTray();

	public String cb_minimizeToDock();

	public String cb_minimizeToTaskbar();

	/**
	 * There is one noSlotNoService method each for Linux, Mac and Windows, and none of them takes
	 * arguments.
	 */
	public String noSlotNoServiceLinux();

	public String noSlotNoServiceMac();

	public String noSlotNoServiceWindows();

	public String m_powerShellInactive();

	public String m_nichtErneutAnzeigen();

	public String m_authorizedRepresentativeAuthorized();
}
