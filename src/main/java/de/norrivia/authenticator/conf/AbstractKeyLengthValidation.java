package de.norrivia.authenticator.conf;

/**
 * Base for key length checks; each subclass decides which lengths isValid accepts.
 */
public abstract class AbstractKeyLengthValidation {
	private final String name;

	public AbstractKeyLengthValidation(String name) {
		this.name = name;
	}

	/**
	 * Abstract method to validate the key length
	 * @param keyLength key length
	 * @return true if key length is valid
	 */
	abstract boolean isValid(int keyLength);
}
