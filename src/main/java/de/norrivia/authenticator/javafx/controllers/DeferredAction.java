/*
 * Stores the value it receives rather than acting on it; invoke() later runs the wrapped action
 * with the stored value, and does nothing if no value or null was received.
 */
package de.norrivia.authenticator.javafx.controllers;

import java.util.function.Consumer;

public class DeferredAction<E> implements Consumer<E> {

    private final Consumer<E> action;
    private E screen;

    public DeferredAction(Consumer<E> action) {
        this.action = action;
    }

    @Override
    public void accept(E screen) {
        this.screen = screen;
    }

    public void invoke() {
        if (screen != null) {
            action.accept(screen);
        }
    }
}
