/*
 * Single-method callback returning a boolean, usable as a lambda for button actions.
 */
package de.norrivia.authenticator.ui;

@FunctionalInterface
public interface IExecutable {
    public boolean execute();
}
