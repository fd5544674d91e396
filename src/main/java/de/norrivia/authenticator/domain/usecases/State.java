/*
 * Represents the status of a use case as a StateType tag held in a read-only JavaFX property, a
 * flag for whether the state ends the use case, and optional detail text. None of the three can be
 * changed after construction. StateType links each tag to a UI message kind, to a matching JavaFX
 * Worker state where one exists, and to a passive flag. The shared constants and the same-named
 * factory methods build the common states. Equality and hashing look only at the StateType, so
 * states with different details or isFinal values count as equal.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.javafx.controllers.MessageType;

import java.util.Objects;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Worker;

public class State {
    /**
     * PROCESSING is the only type whose passive flag is false. SUCCESS and both cancel types have
     * no Worker.State counterpart, so they cannot be reached through fromWorkerState.
     */
    public enum StateType {
        WAITING(MessageType.NONE, Worker.State.READY, true),
        PROCESSING(MessageType.WAITING, Worker.State.RUNNING, false),
        ERROR(MessageType.ERROR, Worker.State.FAILED, true),
        SUCCESS(MessageType.INFORMATION, null, true),
        CANCELED_BY_USER(MessageType.INFORMATION, null, true),
        CANCELED_BY_ERROR(MessageType.ERROR, null, true),
        ;

        private final MessageType messageType;

        private final Worker.State workerState;

        private final boolean passive;

        StateType(MessageType messageType, Worker.State workerState, boolean passive) {
            this.messageType = messageType;
            this.workerState = workerState;
            this.passive = passive;
        }

        public MessageType getMessageType() {
            return messageType;
        }

        public Worker.State getWorkerState() {
            return workerState;
        }

        /**
         * Returns the first type whose worker state matches the argument by identity, so FAILED
         * maps to ERROR and RUNNING maps to PROCESSING. SUCCEEDED, CANCELLED and SCHEDULED match
         * no type and return null. The null guard is needed: without it a null argument would
         * match SUCCESS, the first type whose worker state is null.
         */
        public static StateType fromWorkerState(Worker.State workerState) {
            if (workerState == null) {
                return null;
            }
            return Stream.of(values()).filter(stateType -> stateType.getWorkerState() == workerState).findFirst().orElse(null);
        }

        public boolean isPassive() {
            return passive;
        }
    }

    /**
     * Unlike the other shared states, this field is not final.
     */
    public static final State WAITING_FOR_USER = new State(StateType.WAITING, false, null);
    public static final State PROCESSING_PLEASE_WAIT = PROCESSING("Bitte warten...");

    public static State PROCESSING(final String message) {
        return new State(StateType.PROCESSING, false, message);
    }

    /**
     * The field and the factory method share the name ERROR, which Java allows because fields and
     * methods live in separate namespaces.
     */
    public static final State ERROR = ERROR(null);

    public static State ERROR(String errorDetails) {
        return new State(StateType.ERROR, false, errorDetails);
    }

    public static final State CANCELED_BY_USER = CANCELED_BY_USER(null);

    public static State CANCELED_BY_USER(String errMsg) {
        return new State(StateType.CANCELED_BY_USER, true,errMsg);
    }

    /**
     * Built with the constructor directly, which gives the same values as CANCELED_BY_ERROR(null).
     */
    public static final State CANCELED_BY_ERROR = new State(StateType.CANCELED_BY_ERROR, true, null);

    public static State CANCELED_BY_ERROR(String errMsg) {
        return new State(StateType.CANCELED_BY_ERROR, true,errMsg);
    }

    public static final State SUCCESS = SUCCESS(null);

    public static State SUCCESS(String stateDetails) {
        return new State(StateType.SUCCESS, true, stateDetails);
    }

    private final ReadOnlyObjectWrapper<StateType> stateTypeProperty;

    private final boolean isFinal;

    private final String stateDetails;

    public State(StateType stateType, boolean isFinal, String stateDetails) {
        this.stateTypeProperty = new ReadOnlyObjectWrapper<>();
        this.stateTypeProperty.set(stateType);
        this.isFinal = isFinal;
        this.stateDetails = stateDetails;
    }

    /**
     * Only the type is compared, so State.ERROR.equals(State.ERROR("timeout")) is true even though
     * the details differ.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if(other == null || (this.getClass() != other.getClass())) {
            return false;
        }
        State otherState = (State) other;

        return this.getStateType() == otherState.getStateType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStateType());
    }

    public boolean isFinal() {
        return isFinal;
    }

    public ReadOnlyObjectProperty<StateType> stateTypeProperty() {
        return stateTypeProperty.getReadOnlyProperty();
    }

    public StateType getStateType() {
        return stateTypeProperty.get();
    }

    public String getStateDetails() {
        return stateDetails;
    }

    @Override
    public String toString() {
        return "State{" + "stateType=" + getStateType() + ", isFinal=" + isFinal + ", stateDetails='" + stateDetails + '\''
               + '}';
    }

    /**
     * Delegates to the type, so a State built with a null StateType throws NullPointerException
     * here.
     */
    public boolean isPassive() {
        return getStateType().isPassive();
    }
}
