package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;

/**
 * Repräsentiert eine Interaktion mit dem Benutzer (ein Use Case) auf Ebene des Presentation (Controller) Layer.
 */
public final class UseCaseState {
    /**
     * Zur Aktivierung eines Use Case wird der korrekte Screen angezeigt.
     */
    public static ControlledScreen activateUseCase(UseCase<?> useCase) {
        // A use case that does not apply to the current token gets wrongtoken(), and no screen is
        // shown. Callers must handle the null result.
        if (!useCase.isApplicableForCurrentToken()) {
            useCase.wrongtoken();
            return null;
        }
        return UiState.activateScreen(useCase.getScreenSpec(), useCase);
    }

}
