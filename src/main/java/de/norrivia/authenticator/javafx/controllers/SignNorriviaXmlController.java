/*
 * Signs XML documents with the user's PIN. Each enable lists the use case's document names.
 * signNorriviaXML validates the input, runs the use case on a background Service, stores the PIN
 * only after execute returns normally, and marks the use case successful. onDisplay installs a
 * caps-lock handler on the border pane for the password field and sets up exception clearing on
 * it.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.authentisieren.SigniereNorriviaXmlUseCase;
import de.norrivia.authenticator.token.Token;

import java.util.List;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SignNorriviaXmlController
		extends AbstractPinUsageUseCaseScreen<SigniereNorriviaXmlUseCase> {

    @FXML private BorderPane signXMLBorderPane;

    @FXML private VBox filenamesVBox;

	@FXML private ListView<Text> filenamesListView;

	public SignNorriviaXmlController() {
		super(SigniereNorriviaXmlUseCase.class);
	}

	@Override
	public void enable() {
		super.enable();
		// The file list is rebuilt on every enable, so it follows the documents the use case holds
		// at that time.
		showFilenamesOfDocumentsInListView();
	}

	public void signNorriviaXML() {
        performMinimalDeactivationOfAllRegisteredNodes();
	    // Invalid input ends the action after the minimal deactivation, without changing the
	    // use-case state.
	    if (validationManager.isValid()) {
	        getUseCase().setState(State.PROCESSING_PLEASE_WAIT);

	        resetOnActionStart();
	        // The PIN text is read on the FX thread before the background task starts.
	        String pin = norriviaPasswordField.getPinField().getText();
	        Service<Void> service = new Service<Void>() {
	            protected Task<Void> createTask() {
	                return new Task<Void>() {
	                    @Override
	                    protected Void call() throws Exception {
	                        char[] pinChars = pin.toCharArray();
	                        // This message reaches the UI through the bindServiceMessages call
	                        // below.
	                        updateMessage(Messages.get().signNorriviaXml());
	                        getUseCase().execute(pinChars);
	                        // An exception from execute skips both PIN storage and the success
	                        // state, and the service fails instead.
	                        AuthenticatorConfiguration.getCrypto().updatePin(pin);
	                        getUseCase().setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().submitNorriviaXmlSignature()));
	                        return null;
	                    }
	                };
	            }
	        };
	        bindServiceMessages(service);
	        // Handlers are registered before start, so success shows the finished icon and failure
	        // uses the default handler.
	        service.setOnSucceeded(event -> showFinishedIcon());
	        service.setOnFailed(getDefaultOnFailed());
	        service.start();
	    }
	}

	@Override
	public void onDisplay() {
		super.onDisplay();
		installCapsLockEventHandler(signXMLBorderPane, getNorriviaPasswortField());
		setClearExceptionBehavior(getNorriviaPasswortField());
	}

	@Override
	Predicate<Token> getPinUsage() {
		return Token::requiresPinFieldForSignature;
	}

	private void showFilenamesOfDocumentsInListView() {
		ObservableList<Text> data = FXCollections.observableArrayList();
		List<String> filenames = getUseCase().getDocumentNames();

		for (String filename : filenames) {
			Text text = new Text(filename);
			data.add(text);
		}

		this.filenamesListView.setItems(data);
		// With zero document names, both the list and its surrounding box are hidden rather than
		// shown empty.
		this.filenamesListView.setVisible(filenames.size() > 0);
		this.filenamesListView.setEditable(false);
		// The list still takes mouse input, for example for scrolling, but keyboard focus skips
		// it.
		this.filenamesListView.setMouseTransparent(false);
		this.filenamesListView.setFocusTraversable(false);
		this.filenamesVBox.setVisible(filenames.size() > 0);
	}
}
