package de.norrivia.authenticator.domain.usecases;

/**
 * Checked exception signalling that a use case timed out; it keeps the use case class, which also
 * appears in its message.
 */
public class UseCaseTimeoutException extends Exception {
	private static final long serialVersionUID = 8978880566309866343L;

	private final Class<? extends UseCase> useCaseClass;
	
	public UseCaseTimeoutException(Class<? extends UseCase> useCaseClass) {
		super("The use case handled by class " + useCaseClass + " timed out.");
		
		this.useCaseClass = useCaseClass;
	}
	
	public Class<? extends UseCase> getUseCaseClass() {
		return (this.useCaseClass);
	}
}
