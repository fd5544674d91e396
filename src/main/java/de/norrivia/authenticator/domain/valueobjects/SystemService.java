/*
 * Value object for an operating-system service. It holds a technical name, a display name and a
 * state. The state lives in a JavaFX observable property, so bound UI elements follow changes made
 * through stateProperty(). The nested State enum supplies German labels used by toString. equals
 * and hashCode include the current state, so two instances match only while their states agree.
 */
package de.norrivia.authenticator.domain.valueobjects;

import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemService.class);
    private final String displayName;
    private final String technicalName;

    /**
     * Each constant carries the German label shown after the service name in toString.
     */
    public enum State {
        RUNNING("gestartet"),
        STOPPED("gestoppt"),
        START_PENDING("Start ausstehend"),
        STOP_PENDING("Stop ausstehend"),
        UNKNOWN("Status unbekannt");
        private final String displayName;

        State(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

    }

    /**
     * Starts as UNKNOWN, but the constructor immediately replaces it with the required non-null
     * state passed in.
     */
    private final SimpleObjectProperty<State> stateProperty = new SimpleObjectProperty<>(State.UNKNOWN);

    public SimpleObjectProperty<State> stateProperty() {
        return stateProperty;
    }

    public SystemService(String technicalName, String displayName, State state) {
        this.displayName = displayName;
        this.technicalName = technicalName;
        stateProperty().set(Objects.requireNonNull(state));
    }

    public String getTechnicalName() {
        return technicalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public State getState() {
        return stateProperty().getValue();
    }

    @Override
    public String toString() {
        return getDisplayName() + " (" + stateProperty().get().getDisplayName() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemService that = (SystemService) o;
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(technicalName, that.technicalName) &&
                stateProperty.get() == that.stateProperty().get();
    }

    /**
     * The hash depends on the mutable state. An instance stored in a hash-based collection must
     * not have its state changed while there, or lookups will miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(displayName, technicalName, stateProperty.getValue());
    }
}
