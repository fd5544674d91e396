package de.codecentric.messages;

/**
 * Marker-Interface.
 */
public interface Displayable {

}
