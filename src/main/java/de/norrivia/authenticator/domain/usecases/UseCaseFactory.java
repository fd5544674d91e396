/*
 * Creates use case instances by reflection. The factory finds the single public constructor of the
 * requested class, caching it per class in a synchronized map. It then fills each constructor
 * parameter by its exact type, taking values from the parameter adapter or from
 * AuthenticatorConfiguration, and invokes the constructor. AbstractUseCase instances receive the
 * adapter after construction. A wrong constructor count, an unsupported parameter type or a
 * reflective failure all surface as UnsupportedOperationException.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.crypto.Crypto;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.RedirectUrl;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.RequestToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class UseCaseFactory {
	/**
	 * get and put are not combined into one atomic step, so two threads that miss at the same time
	 * both look up and store the same constructor.
	 */
	private static final Map<Class<? extends UseCase>, Constructor<? extends UseCase>> cache =
		Collections.synchronizedMap(new HashMap<>());
	
	public static UseCase createUseCase(Class<? extends UseCase> useCaseClass, UseCaseParameterAdapter useCaseParameterAdapter) {
		Constructor<? extends UseCase> constructor = cache.get(useCaseClass);
		
		if (constructor == null) {
			// getConstructors returns only public constructors, so a class with one public and
			// several non-public constructors still passes the count check.
			Constructor<?>[] constructors = useCaseClass.getConstructors();
			
			if (constructors.length != 1) {
				String pattern = "Could not create an instance of class %s. Use case implementations must have exactly one constructor";
				String message = String.format(pattern, useCaseClass.getCanonicalName());
				
				throw new UnsupportedOperationException(message);
			}
			
			constructor = (Constructor<? extends UseCase>) constructors[0];
			cache.put(useCaseClass, constructor);
		}
		
		// Types are matched with equals, not assignability, so a parameter declared as a supertype
		// or subtype of a supported class is rejected. For example, a constructor taking
		// (RedirectUrl, Token) receives the adapter's redirect URL and the configuration's current
		// token.
		Class<?>[] parameterTypes = constructor.getParameterTypes();
		Object[] initArgs = new Object[parameterTypes.length];
		
		for (int i = 0; i < parameterTypes.length; ++i) {
			Class<?> parameterType = parameterTypes[i];
			
			if (RedirectUrl.class.equals(parameterType)) {
				initArgs[i] = useCaseParameterAdapter.getRedirectUrl();
			} else if (RequestToken.class.equals(parameterType)) {
				initArgs[i] = useCaseParameterAdapter.getRequestToken();
			} else if (NorriviaOnlinePortalUrl.class.equals(parameterType)) {
				initArgs[i] = useCaseParameterAdapter.getNorriviaOnlinePortalUrl();
			}  else if (Crypto.class.equals(parameterType)) {
				initArgs[i] = AuthenticatorConfiguration.getCrypto();
			}  else if (NorriviaOnlinePortal.class.equals(parameterType)) {
				initArgs[i] = AuthenticatorConfiguration.getPortal();
			} else if (Token.class.equals(parameterType)) {
				// The current token is read on every call rather than cached, so each instance
				// gets whichever token is current at creation time.
				initArgs[i] = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
			} else {
				String pattern = "Could not create an instance of class %s using the constructor %s - unsupported constructor argument %s";
				String message = String.format(pattern, useCaseClass.getCanonicalName(), constructor, parameterType);
				
				throw new UnsupportedOperationException(message);
			}
		}
		
		try {
			UseCase useCase = constructor.newInstance(initArgs);
			
			// The adapter is set only after the constructor returns, so it is not yet available
			// while the constructor runs.
			if (useCase instanceof AbstractUseCase) {
                var abstractUseCase = ((AbstractUseCase<?>) useCase);
                abstractUseCase.setUseCaseParameterAdapter(useCaseParameterAdapter);
            }
			
			return (useCase);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			String pattern = "Could not create an instance of class %s using the constructor %s: ";
			String message = String.format(pattern, useCaseClass.getCanonicalName(), constructor);
			
			throw new UnsupportedOperationException(message + e.getMessage(), e);
		}
	}
}
