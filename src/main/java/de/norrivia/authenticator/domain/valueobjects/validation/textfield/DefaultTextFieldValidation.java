/*
 * Requires a text field to be non-empty and reports the default message as BLOCKING_TRIVIAL when
 * it is empty.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.textfield;

import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;

import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

public class DefaultTextFieldValidation extends TextFieldValidation {

    public DefaultTextFieldValidation(TextField norriviaPasswordField, String message) {
        super(norriviaPasswordField, message);
    }

    @Override
    public void validate() {
        String text = getUiElement().getText();

        // isEmpty is true only for null or ""; whitespace such as " " counts as filled and yields
        // OK.
        setValidationResult((StringUtils.isEmpty(text) ?
                ValidationResult.of(ValidationStatus.BLOCKING_TRIVIAL, getDefaultMessage()) : ValidationResult.OK));
    }

}
