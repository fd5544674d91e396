/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.updater.VersionCheckResult;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

/**
 * Beobachtbarer Zustand der Update-Prüfung und des Downloads.
 */
public class DownloadInfo {

    public enum State {
        CHECKING("Suche nach Updates ..."),
        CHECKING_COMPLETE_NONE("Kein Update vorhanden"),
        CHECKING_COMPLETE_NEW_VERSION("Update vorhanden"),
        DOWNLOADING("Update wird heruntergeladen ..."),
        DOWNLOAD_COMPLETE("Update heruntergeladen"),
        ERROR("Fehler bei der Update-Prüfung"),
        NONE("");

        private final String defaultText;

        State(String defaultText) {
            this.defaultText = defaultText;
        }
    }

    /** Wird vom Authenticator gesetzt, um die Update-Informationen anzuzeigen. */
    public static Runnable dirtyAction;

    private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<>(State.NONE);
    private final DoubleProperty progress = new SimpleDoubleProperty(-1);
    private final ReadOnlyObjectWrapper<Message> message = new ReadOnlyObjectWrapper<>(new Message().withText(""));
    private final BooleanBinding visible = state.isNotEqualTo(State.NONE).and(state.isNotEqualTo(State.CHECKING_COMPLETE_NONE));
    private final BooleanBinding stateActive = Bindings.createBooleanBinding(
            () -> state.get() == State.CHECKING || state.get() == State.DOWNLOADING, state);
    private volatile VersionCheckResult versionCheckResult;

    /**
     * @return false, solange eine Prüfung oder ein Download läuft
     */
    public synchronized boolean resetValues() {
        if (stateActive.get()) {
            return false;
        }
        versionCheckResult = null;
        progress.set(-1);
        setStateWithDefaultMessage(State.NONE);
        return true;
    }

    public void setStateWithDefaultMessage(State newState) {
        setStateWithMessage(newState, new Message().withText(newState.defaultText)
                .withMessageType(newState == State.ERROR ? MessageType.ERROR : MessageType.INFORMATION));
    }

    public void setStateWithMessage(State newState, Message newMessage) {
        message.set(newMessage);
        state.set(newState);
    }

    public State getState() {
        return state.get();
    }

    public ReadOnlyObjectProperty<State> stateProperty() {
        return state.getReadOnlyProperty();
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    public ReadOnlyObjectProperty<Message> messageProperty() {
        return message.getReadOnlyProperty();
    }

    public ObservableValue<Boolean> visibleProperty() {
        return visible;
    }

    public ObservableBooleanValue getStateActiveBinding() {
        return stateActive;
    }

    public void setVersionCheckResult(VersionCheckResult versionCheckResult) {
        this.versionCheckResult = versionCheckResult;
    }

    public VersionCheckResult getVersionCheckResult() {
        return versionCheckResult;
    }
}
