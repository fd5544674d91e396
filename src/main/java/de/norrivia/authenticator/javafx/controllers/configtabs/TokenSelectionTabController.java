/*
 * Drives the token selection tab of the configuration screen. Choosing a token type fills the name
 * combo box with that type's tokens and selects the first one. Choosing a name starts a background
 * check that the device can be reached. onTokenNameSelected builds a VerifyTokenService, a
 * 60-second watchdog timer that cancels it, and handlers for failure, cancellation and success;
 * each handler reports on the config screen and clears the processing flag. The service's task
 * opens the device in its own thread and collects any translated error in an AtomicReference,
 * which the task then rethrows. Both combo boxes stay disabled while a check runs and for a
 * minimum time after each selection.
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Config.Property;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.controllers.ConfigScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.token.SoftToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.token.TokenConfigLoader;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.token.exceptions.NoDeviceDriverConfiguredException;
import de.norrivia.authenticator.token.exceptions.UnsupportedTokenSubTypeException;
import de.norrivia.authenticator.updater.AppletVersion;
import de.norrivia.client.shared.cardlayer.CardException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.NoSlotException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the tab's controls, the loaded token catalogue and the watchdog timer of the current
 * check. The constructor ends by calling init, so every control passed in must already exist.
 */
public class TokenSelectionTabController extends AbstractConfigTabController {
	
    private static final Logger log = LoggerFactory.getLogger(TokenSelectionTabController.class);
    
	private final ComboBox<String> tokenTypeComboBox;
	
	private final ComboBox<String> tokenNameComboBox; 

	/**
	 * Set to true on each name selection and reset by a one-shot timer, so the combo boxes stay
	 * disabled for at least Constants.buttonMinDisabledDuration.
	 */
	private final BooleanProperty comboBoxMinBlocker = new SimpleBooleanProperty(false);
	
	/**
	 * True from the start of a verification until one of the failed, cancelled or succeeded
	 * handlers resets it on the FX thread.
	 */
	private final BooleanProperty verifyTokenServiceProcessing = new SimpleBooleanProperty(false);
	
	/**
	 * Both combo boxes bind their disable property to this OR, so either flag alone keeps them
	 * disabled.
	 */
	private final BooleanBinding comboBoxDisabler = comboBoxMinBlocker.or(verifyTokenServiceProcessing);
	
	private final ImageView imageView;

	private final Label tokenDiscription;

	private final CheckBox pinCachingCheckbox;
	
	private final ConfigScreen configScreen;

	PinCachingController pinCachingController = new PinCachingController();
	

	/**
	 * Built in init from TokenConfigLoader. setCurrentTokenFromConfig looks tokens up here by the
	 * configured token_name.
	 */
	private Map<String, AbstractToken> supportedTokens;

	/**
	 * Watchdog task of the most recent verification. It is replaced on every selection and
	 * cancelled through cancelTimer.
	 */
	private TimerTask tt;

	/**
	 * Timer that owns tt. cancelTimer stops it, and its thread with it, once the verification
	 * ends.
	 */
	private Timer timer;
	
	
	public TokenSelectionTabController(Config config, 
			Tab tab, 
			ComboBox<String> tokenTypeComboBox, 
			ComboBox<String> tokenNameComboBox, 
			ImageView imageView, 
			Label tokenDiscription, 
			CheckBox pinCachingCheckbox, 
			ConfigScreen configScreen) {
		super(config, tab);
		this.tokenTypeComboBox = tokenTypeComboBox;
		this.tokenNameComboBox = tokenNameComboBox;
		this.imageView = imageView;
		this.tokenDiscription = tokenDiscription;
		this.pinCachingCheckbox = pinCachingCheckbox;
		this.configScreen = configScreen;
		init();
	}
	
	
	/**
	 * Nothing to check, because both combo boxes only offer values taken from the token catalogue.
	 */
	@Override
	public void validateInput() {
	}
	
	/**
	 * Only logs. The token choice is put into the config while verification runs, and the p12 file
	 * is saved as soon as it is chosen.
	 */
	@Override
	public void saveConfig() {
		log.info("Token-Konfigurationsaenderungen werden übernommen.");
	}
	
	/**
	 * Runs on the verification worker thread. It writes the name first, so the current token read
	 * back from the config reflects the new selection.
	 */
	private void setNewTokenInConfig(AbstractToken newToken) {
		getConfig().put(Property.token_name, newToken.getName());
		if (newToken instanceof GdStarSignCryptoUsbToken) {
			getConfig().put(Property.token_sub_type, newToken.getSubType());
		} else {
			// Only GdStarSign tokens carry a subtype. Any other token clears it, so a subtype left
			// over from an earlier token is not kept.
			getConfig().put(Property.token_sub_type, "");
		}
		log.info("Neukonfigurierter Token: " + getConfig().getCurrentToken().getName());
	}
	
	@Override
	public void init() {
		// first bind combo box disabler
		tokenTypeComboBox.disableProperty().bind(comboBoxDisabler);
		tokenNameComboBox.disableProperty().bind(comboBoxDisabler);

		// check if there is a configured token in property 'token_name'
		// if so, preselect the combobox for the token's type
		log.debug("Initializing token settings tab");
		
		// The type list must be filled before setCurrentTokenFromConfig, which selects a value in
		// it.
		supportedTokens = TokenConfigLoader.getSupportedTokens(getConfig());
		ObservableList<String> items = FXCollections.observableArrayList(getTokenTypesForDisplay());
		tokenTypeComboBox.setItems(items);
		String token_name = getConfig().get(Property.token_name);

		// With no configured token both combo boxes stay empty and the name combo box keeps its
		// initial visibility.
		if (token_name != null && !token_name.isEmpty()) {
			setCurrentTokenFromConfig();
		} else {
			// nothing to do if no token is configured
			log.info("Kein token konfiguriert.");
		}
		// Mirrors the stored pin_caching flag in the checkbox. Changes go through
		// onActionPinCaching and savePinCaching.
		Boolean doPinCaching = getConfig().getBoolean(Property.pin_caching);
		pinCachingCheckbox.setSelected(doPinCaching);
	}
	
	/**
	 * Synchronized so that two quick selections cannot interleave their timer and service setup. A
	 * null name, as when onTokenTypeSelected clears the value, skips verification but still resets
	 * the applet version and cached token.
	 */
	synchronized public void onTokenNameSelected() {
		AbstractToken lastToken = AuthenticatorConfiguration.getConfig().getCurrentToken();
		// A watchdog left from a previous selection must not cancel the service created below.
		cancelTimer();
		final String name = tokenNameComboBox.getValue();
		configScreen.clearMessage();
		
		if (name == null) {
			log.debug("Kein Token ausgewählt.");
		} else {
			log.info(Thread.currentThread().getId() + ": Token-Name ausgewaehlt: "	+ name);

			// Set before the service starts, so the combo boxes are disabled at once and stay
			// disabled until a handler resets the flag.
			verifyTokenServiceProcessing.setValue(true);
			configScreen.showMessage(new Message().withText("Prüfe Token...")
					.withMessageType(MessageType.WAITING));

			AbstractToken newToken = TokenConfigLoader.forName(name, getConfig());
			// Compares against the token active before this call. Re-selecting the same type and
			// name never opens the p12 file dialog.
			optionallyConfigureSoftPSE(lastToken, newToken);
	
			updateTokenInfo();
			
			final VerifyTokenService verifyTokenService = new VerifyTokenService(newToken);

			// The returned timer is stored in the field, so the handlers' cancelTimer calls stop
			// this watchdog.
			timer = setTimer(verifyTokenService);
			
			// All three handlers are registered before start, so no end state of the service can
			// go unhandled.
			createOnFailedEventHandler(verifyTokenService);
			
			createOnSucceededEventHandler(verifyTokenService);
			
			createOnCancelledEventHandler(verifyTokenService);

			comboBoxMinBlocker.setValue(true);

			// One-shot timer. After Constants.buttonMinDisabledDuration milliseconds it clears the
			// min blocker; the processing flag may still keep the boxes disabled.
			new java.util.Timer().schedule(
					new java.util.TimerTask() {
						@Override
						public void run() {
							comboBoxMinBlocker.setValue(false);
						}
					}, Constants.buttonMinDisabledDuration);

			verifyTokenService.start();

			log.trace(Thread.currentThread().getId() + ": VerifyTokenService: " + verifyTokenService.getState());
		}
		// Runs on every call, including a null name. Any applet version read from the previous
		// token is dropped and the cached token is rebuilt on next access.
		MainApp.getConfig().putAppletVersion("");
		AuthenticatorConfiguration.getConfig().clearCachedToken();
		AbstractToken currentToken = AuthenticatorConfiguration.getConfig().getCurrentToken();
		// With no name selected, the comparison is made against the token the config resolves
		// after its cache was cleared.
		if (name == null) {
			optionallyConfigureSoftPSE(lastToken, currentToken);
		}
	}


	/**
	 * Tokens are compared by the text "type/name", and a null token becomes "null". For example,
	 * old "Soft/A" and new "Soft/A" return at once, and two null tokens also match.
	 */
	private synchronized void optionallyConfigureSoftPSE(AbstractToken oldToken, AbstractToken newToken) {
		String oldTokenString = oldToken == null ? "null" : oldToken.getType() + "/" + oldToken.getName();
		String newTokenString = newToken == null ? "null" : newToken.getType() + "/" + newToken.getName();
		
		if (StringUtils.equals(oldTokenString, newTokenString)) {
			return;
		}
		if (newToken instanceof SoftToken) {
			System.err.println("Triggered!");
			SoftToken softToken = (SoftToken) newToken;
			// The dialog opens only when the soft token has no p12 file or its file no longer
			// exists on disk.
			if (softToken.getP12File() == null || !softToken.getP12File().exists()) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("SoftPSE auswählen");
				// The dialog starts in the process working directory. The p12 filter is
				// preselected and "all files" is offered as a second choice.
				fileChooser.setInitialDirectory(new File("."));
				ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("Zertifikatsdateien (*.p12)", "*.p12");
				ExtensionFilter noneFilter = new FileChooser.ExtensionFilter("Alle Dateien", "*");
				fileChooser.getExtensionFilters().add(extensionFilter);
				fileChooser.getExtensionFilters().add(noneFilter);
				fileChooser.setSelectedExtensionFilter(extensionFilter);
				File file = fileChooser.showOpenDialog(MainApp.screenController.getStage());
				// Cancelling the dialog gives null and leaves the token and config unchanged. The
				// verification still goes ahead.
				if (file != null) {
					softToken.setP12File(file);
					MainApp.getConfig().setP12File(file);
					MainApp.getConfig().save();
				}
			}
		}
	}


	/**
	 * Service handlers run on the FX thread. The message text comes from the exception that the
	 * task rethrew from its AtomicReference.
	 */
	private void createOnFailedEventHandler(final VerifyTokenService verifyTokenService) {
		verifyTokenService.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				Throwable t1 = verifyTokenService.getException();
				// Reset puts the service back to READY. The failed service is never started again,
				// because each selection creates a new one.
				verifyTokenService.reset();
				cancelTimer();
				log.debug(Thread.currentThread().getId() + ": VerifyTokenService: " + verifyTokenService.getState());
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						configScreen.showWarning(t1.getMessage());
						verifyTokenServiceProcessing.setValue(false);
					}
				});
			}
		});
	}
	
	
	/**
	 * Cancellation only comes from the watchdog in setTimer, so it is always reported as a
	 * timeout.
	 */
	private void createOnCancelledEventHandler(final VerifyTokenService verifyTokenService) {
		verifyTokenService.setOnCancelled(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent we) {
				log.debug(Thread.currentThread().getId() + ": VerifyTokenService: " + "Timeout beim Zugriff auf den Token");
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						configScreen.showMessage(new Message().withText("Timeout beim Zugriff auf den Token").withMessageType(MessageType.ERROR));
						verifyTokenServiceProcessing.setValue(false);
					}
				});
			}
		});
	}


	/**
	 * Success means the task found no error in its AtomicReference. That includes a worker thread
	 * that outlived the 60-second join.
	 */
	private void createOnSucceededEventHandler(final VerifyTokenService verifyTokenService) {
		verifyTokenService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				log.debug(Thread.currentThread().getId() + ": VerifyTokenService: " + verifyTokenService.getState());
				cancelTimer();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						configScreen.clearMessage();
						verifyTokenServiceProcessing.setValue(false);
					}
				});
			}
		});
	}

	
	/**
	 * Schedules a one-shot task 60000 ms ahead. It runs on the Timer thread and moves the cancel
	 * onto the FX thread, where the service state may be read.
	 */
	private Timer setTimer(final VerifyTokenService verifyTokenService) {
		Timer timer = new Timer();
		tt = new java.util.TimerTask() {
			@Override
			public void run() {
				log.debug(Thread.currentThread().getId() + ": Set Timer for canceling TokenService");
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						log.trace(Thread.currentThread().getId() + ": Cancelling verifyTokenService");
						if (verifyTokenService != null) {
							// The service may already have failed or succeeded by the time the
							// watchdog fires, and then there is nothing to cancel.
							if (verifyTokenService.isRunning()) {
								verifyTokenService.cancel();
							} else {
								log.trace(Thread.currentThread().getId() + ": verifyTokenService is not running! Nothing to cancel!");
							}
						} else {
							log.debug(Thread.currentThread().getId() + ": verifyTokenService is null");
						}
					}
				});
			}
		};
		timer.schedule(tt, 60000);
		return timer;
	}
	

	/**
	 * Safe to call repeatedly: the first call on a new timer is always reached from the handlers
	 * or the next selection. Cancelling tt keeps a pending watchdog from firing, and cancelling
	 * timer ends its thread.
	 */
	private void cancelTimer() {
		if (timer == null) {
			log.debug("timer is null");
			return;
		}
		if (tt != null) {
			tt.cancel();
			log.debug(Thread.currentThread().getId() + ": TimerTask canceled");
			timer.cancel();
			log.debug(Thread.currentThread().getId() + ": Timer canceled");
		} else {
			log.debug(Thread.currentThread().getId() + ": TimerTask is null");
		}
	}
	

	/**
	 * Handles a cause of type InitializationErrorException or CardException. The nested cause
	 * picks the message: a CardException one level deeper means the token is absent or
	 * unreachable, anything else means a card or driver fault.
	 */
	private void handleInitializationErrorOderCardException(final DeviceInitializationFailedException ex, AtomicReference<Exception> ar) {
		if (ex.getCause() instanceof InitializationErrorException || ex.getCause() instanceof CardException) {
			log.debug("InitializationErrorException");
			Throwable e1 = ex.getCause();
			String msg = "";
			if (e1.getCause() instanceof CardException) {
				log.info(Thread.currentThread().getId() + ": Token nicht angeschlossen oder ansprechbar");
				msg = "Token nicht angeschlossen oder ansprechbar";
			} else {
				log.info(Thread.currentThread().getId() + ": Karte oder Treiber fehlerhaft");
				msg = "Karte oder Treiber fehlerhaft";  
			}
			ar.set(new Exception(msg));
			return;
		}
	}
	

	/**
	 * Unlike the other two translators, this one keeps the original exception as the cause of the
	 * new one.
	 */
	private void handleNoSlotException(final DeviceInitializationFailedException ex, AtomicReference<Exception> ar) {
		if (ex.getCause() instanceof NoSlotException) {	
			log.info(Thread.currentThread().getId() + ": Kein Token gefunden");
			ar.set(new Exception("Kein Token gefunden", ex));
		}
	}


	/**
	 * An IOException cause is given an OS-specific hint. If no OS check matches, the message stays
	 * empty, and onFailed then shows an empty warning.
	 */
	private void handleFehlenderPSCSOderSmartcardDienst(final DeviceInitializationFailedException ex, AtomicReference<Exception> ar) {
		if (ex.getCause() instanceof IOException) {
			String msg = "";
			if (MainApp.os.isLinux() || MainApp.os.isMacOS()) { 
				msg = "PCSC ist nicht gestartet oder installiert";
				log.info(Thread.currentThread().getId() + ": PCSC ist nicht gestartet oder installiert");
			}
			if (MainApp.os.isWindowsFamily()) {
				log.info(Thread.currentThread().getId() + ": Fehlender Treiber oder nicht gestarteter Smartcard Dienst");
				msg = "Fehlender Treiber oder nicht gestarteter Smartcard Dienst";
			}
			ar.set(new Exception(msg));
		}
	}
	

	/**
	 * Selecting a type always selects the first token of that type and verifies it at once through
	 * onTokenNameSelected.
	 */
	public void onTokenTypeSelected() {
		String tokenType = tokenTypeComboBox.getValue();
		if (tokenType == null) {
			log.debug("Kein Tokentyp ausgewählt.");
		} else {
			log.info("Token-Typ ausgewaehlt: " + tokenTypeComboBox.getValue());
			
			List<AbstractToken> found = TokenConfigLoader.getSupportedTokensForTypeName(getConfig(), tokenType);
			if (found == null || found.isEmpty()) {
				log.error("Kein Token gefunden mit Typ " + tokenTypeComboBox.getValue());
			}
			tokenNameComboBox.setVisible(true);
			// Clearing the value before replacing the items keeps the old selection from being
			// matched against the new list.
			tokenNameComboBox.valueProperty().set(null);
			tokenNameComboBox.setItems(getTokenNamesForDisplay(found));
			tokenNameComboBox.setValue(tokenNameComboBox.getItems().get(0));
			onTokenNameSelected();
		}
		// Drops the applet version, application ID and cached token, so details of the previous
		// token are not carried over.
		MainApp.getConfig().putAppletVersion("");
		MainApp.getConfig().putApplicationID("");
		AuthenticatorConfiguration.getConfig().clearCachedToken();
	}

	/**
	 * Forwards only the checkbox state. Persisting it is left to savePinCaching.
	 */
	public void onActionPinCaching() {
		Boolean doPinCaching = pinCachingCheckbox.isSelected();
		pinCachingController.setPINChachingStatus(doPinCaching);
	}

	public void savePinCaching() {
		pinCachingController.savePinCaching(getConfig(), pinCachingCheckbox.isSelected());
	}
		
	
	private ObservableList<String> getTokenNamesForDisplay(List<AbstractToken> tokens) {
		// Stream.toList gives an unmodifiable list, so it is copied into a new ObservableList that
		// the combo box can hold.
		List<String> tokenNames = tokens.stream().map(Token::getName).toList();
		return FXCollections.observableArrayList(tokenNames);
	}
	
	
	/**
	 * Collects distinct display types in the map's iteration order. Three tokens with display
	 * types A, B and A give [A, B].
	 */
	private List<String> getTokenTypesForDisplay() {
		List<String> x = new ArrayList<>(); 
		for (String key : supportedTokens.keySet()) {
			String typename = supportedTokens.get(key).getDisplayType();
			if (!x.contains(typename)) {
				x.add(typename);
			}
		}
		return x;
	}
	
	/**
	 * Restores both combo boxes from the stored token_name and token_sub_type, and fills the name
	 * list with tokens of the same display type.
	 */
	private void setCurrentTokenFromConfig() {
		Config config = getConfig();
		String token_name = config.get(Property.token_name, "");
		String token_sub_type = config.get(Property.token_sub_type, "");
		log.debug("Setting current token to : {} [{}]", token_name, token_sub_type);
		
		// An unknown stored name returns right away and leaves both combo boxes unselected.
		AbstractToken currentToken = supportedTokens.get(token_name);
		
		if (currentToken == null) {
			return;
		} 
		
		List<AbstractToken> found = TokenConfigLoader.getSupportedTokensForTypeName(config, currentToken.getDisplayType());
		tokenNameComboBox.setItems(getTokenNamesForDisplay(found));
		
		if (currentToken != null) {
			// A stored subtype is applied only to a GdStarSign token and only when it is not
			// empty.
			if (! token_sub_type.isEmpty() && currentToken instanceof GdStarSignCryptoUsbToken) {
				currentToken.setSubType(token_sub_type);
			}
			token_name = currentToken.getName();
			token_sub_type = currentToken.getName();
			tokenTypeComboBox.setValue(currentToken.getDisplayType());
			tokenNameComboBox.setValue(currentToken.getName());
			updateTokenInfo();
		} else {
			config.set(Property.token_name, "");
			config.save();
			tokenTypeComboBox.setValue(null);
			tokenNameComboBox.setValue(null);
		}
		tokenNameComboBox.setVisible(true);
	}
	
	/**
	 * The token is read on the calling thread, which may be the verification worker. Only the UI
	 * changes are posted to the FX thread.
	 */
	private void updateTokenInfo() {
		final AbstractToken currentToken = getConfig().getCurrentToken();
		 
		Platform.runLater(() -> { 
			setImage(currentToken); 
			if (currentToken == null) {
				tokenDiscription.setText("Bitte wählen Sie Ihr Token aus!"); 
			} else { 
				tokenDiscription.setText(currentToken.getDescription(getConfig())); 
				// The PIN caching checkbox is shown only for tokens that need a PIN field.
				pinCachingCheckbox.setVisible(currentToken.requiresPinField()); 
			} 
		});  
	}

	private void checkUnsupportedToken(AtomicReference<Exception> ar) {
		Token currentToken = getConfig().getCurrentToken();
		if (currentToken != null && currentToken instanceof GdStarSignCryptoUsbToken) {
			String appletVersionString = AuthenticatorConfiguration.getOldConfig().getAppletVersion();
			AppletVersion appletVersion = new AppletVersion(StringUtils.defaultIfBlank(appletVersionString, "0.0"));
			if (appletVersion.isLowerThan(GdStarSignCryptoUsbToken.minimum3KVersion)) {
				log.debug("Applet-Version: {}", appletVersion);
				String msg = "Der angeschlossene Token wird nicht mehr unterstützt.";
				log.warn("{}: {}", Thread.currentThread().getId(), "Der angeschlossene Token wird nicht mehr unterstützt.");
				ar.set(new UnsupportedTokenSubTypeException(msg));
			}
		}
	}

	
	/**
	 * A token without an image gets the bundled empty placeholder, and the view is hidden.
	 */
	private void setImage(final Token token) {
		if (token != null && token.getImage() != null ) {
			imageView.setImage(token.getImage());
			imageView.setVisible(true);
		} else {
			Image emptyImage = new Image(getClass().getResourceAsStream("/images/empty.png"));
			imageView.setImage(emptyImage);
			imageView.setVisible(false);
		}
	}
	
	
    /**
     * Inner class, so its task can use the enclosing controller's config, translators and
     * updateTokenInfo. Each name selection creates one instance for one run.
     */
    public class VerifyTokenService extends Service<Void> {

    	/**
    	 * The token the user chose. It is written into the config only inside the worker thread.
    	 */
    	final AbstractToken selected;
    	
    	public VerifyTokenService(AbstractToken selected) {
			this.selected = selected;
		}

		@Override
    	/**
	     * You have to do all the work that needs to be done in a background thread inside this method.
	     * On any UI interaction, implement Platform.runlater()
	     */
	    protected synchronized Task<Void> createTask() {

			return new Task<Void>() {
	
	    		@Override
				protected Void call() throws Exception {
	    			// The worker thread writes at most one translated error here, and call reads
	    			// it after join returns.
	    			final AtomicReference<Exception> ar = new AtomicReference<Exception>();
	    			
		    		// verify a new token within a thread
	    			findTokenInOwnThread(ar);
	    		
	    			// Rethrowing moves the service to FAILED, so the onFailed handler shows this
	    			// error's message.
	    			if (ar.get() != null) {
	    				throw ar.get();
	    			}
					return null;
				}

				/**
				 * start a new thread to search for the device that represents
				 * the security token. If the thread did not finish after
				 * 60 seconds, it's assumed it waits eternally on open communication
				 * channel. Therefore it is no longer waited for.
				 * 
				 * @param ar
				 * 			: the corresponding exception
				 * @throws InterruptedException
				 */
				private void findTokenInOwnThread(AtomicReference<Exception> ar) throws InterruptedException {
					// If the worker thread is still running when the join gives up, call returns
					// with no error. Anything the thread stores later is never read.
					Thread t = new Thread(() -> {
					   
						try  {
							getConfig().clearCachedToken();
							setNewTokenInConfig(selected);
							// Only called to open the device; the returned object is unused. A
							// failure arrives as NoDeviceDriverConfiguredException or
							// DeviceInitializationFailedException.
							AuthenticatorConfiguration.getConfig().getCurrentToken().getSecurityDevice();
							updateTokenInfo();
						} catch (NoDeviceDriverConfiguredException ex) {
							log.error(Thread.currentThread().getId() + ": " +	"Keine passende Token-Konfiguration gefunden!");
							ar.set(new Exception("Keine passende Token-Konfiguration gefunden!"));
							return;
						} catch (DeviceInitializationFailedException ex) {
							// Each translator checks a different cause type. If the cause matches
							// none of them, ar stays empty and the check counts as succeeded.
							handleFehlenderPSCSOderSmartcardDienst(ex, ar);
							handleNoSlotException(ex, ar);
							handleInitializationErrorOderCardException(ex, ar);
							return;
						} catch (Throwable ex) {
							log.error("Unbehandelter Fehler", ex);
							ar.set(new Exception("Unbehandelter Fehler"));
						} finally {
							// Also runs after the early returns in the catch blocks, so the tab
							// shows the selected token even when opening the device failed.
							updateTokenInfo();
						}
					});
					
					t.start();
					t.join(60 * 1000);
				}
	    	};
    	}
	}
}
