/*
 * Wraps a raw input string unchanged; the factory parseUseCaseParameter is the only way to create
 * one and applies no checks.
 */
package de.norrivia.authenticator.domain.valueobjects;

public class UseCaseParameter {

  private final String value;

  private UseCaseParameter(final String value) {
    this.value = value;
  }

  public String asString() {
    return this.value;
  }

  public static UseCaseParameter parseUseCaseParameter(final String insecureInput) {
    return new UseCaseParameter(insecureInput);
  }
}
