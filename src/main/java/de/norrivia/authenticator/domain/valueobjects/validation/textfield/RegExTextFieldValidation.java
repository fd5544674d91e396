/*
 * Checks a text field against a required regular expression and leaves empty input unchecked.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.textfield;

import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;

import java.util.Objects;

import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

public class RegExTextFieldValidation extends TextFieldValidation {

    private final String regex;

    public RegExTextFieldValidation(TextField norriviaPasswordField, String regex, String message) {
        super(norriviaPasswordField, message);
        this.regex = Objects.requireNonNull(regex);
    }

    @Override
    public void validate() {

        String currentPin = getUiElement().getText();

        // Empty or null text is accepted, so this check only applies once something is typed.
        if (StringUtils.isEmpty(currentPin)) {
            setValidationResult(ValidationResult.OK);
        } else if (currentPin.matches(regex)) {
            setValidationResult(ValidationResult.OK);
        } else {
            setValidationResult(getDynamicValidationResultTrivialError());
        }
    }

}
