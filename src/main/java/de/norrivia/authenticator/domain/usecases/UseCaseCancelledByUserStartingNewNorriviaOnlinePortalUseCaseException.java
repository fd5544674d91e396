package de.norrivia.authenticator.domain.usecases;

/**
 * Checked exception raised when a use case is cancelled because the user started a new Norrivia
 * Online Portal use case; it records the class of the cancelled use case.
 */
public class UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException extends Exception {
	private static final long serialVersionUID = 8978880566309866343L;
	
	private final Class<? extends UseCase> useCaseClass;
	
	public UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException(Class<? extends UseCase> useCaseClass) {
		super("The use case " + useCaseClass + " has been cancelled by the user starting a new Norrivia Online Portal use case.");
		
		this.useCaseClass = useCaseClass;
	}
	
	public Class<? extends UseCase> getUseCaseClass() {
		return (this.useCaseClass);
	}
}
