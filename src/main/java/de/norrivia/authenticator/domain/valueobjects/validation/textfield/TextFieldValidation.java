/*
 * Base for validations of a single TextField, which is handed to the parent as a fixed supplier
 * together with the default message.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.textfield;

import de.norrivia.authenticator.domain.valueobjects.validation.InputValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.adapter.TextFieldAdapter;
import de.norrivia.authenticator.domain.valueobjects.validation.adapter.UiElementAdapter;

import javafx.scene.control.TextField;

public abstract class TextFieldValidation extends InputValidation<TextField> {

    protected TextFieldValidation(TextField textField, String defaultMessage) {
        super(() -> textField, defaultMessage);
    }

    @Override
    public void setValidationManager(ValidationManager validationManager) {
        super.setValidationManager(validationManager);
        // Each text change or focus change triggers revalidation; every call to this method
        // registers another pair of listeners, and none are removed.
        getUiElement().textProperty()
                .addListener((observable, oldText, newText) -> validateManager());
        getUiElement().focusedProperty()
                .addListener((observable, wasFocused, isFocused) -> validateManager());
    }

    @Override
    protected UiElementAdapter getUiElementAdapter_internal() {
        // Returns a new adapter on each call.
        return new TextFieldAdapter(getUiElement());
    }
}
