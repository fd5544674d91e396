/*
 * Declares no fields or methods, so its instances carry no data.
 */
package de.norrivia.authenticator.domain.valueobjects;

public class Nothing {
}
