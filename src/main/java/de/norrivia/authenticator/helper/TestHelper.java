package de.norrivia.authenticator.helper;

import de.norrivia.authenticator.util.ThrowingConsumer;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.mockito.AdditionalAnswers;
import org.mockito.Mockito;
import org.mockito.internal.util.MockUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Hilfe für JUnit Tests
 * </p>
 *
 */
public class TestHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(TestHelper.class);
	
	/**
	 * Alphabets for getRandomString. ALPHANUMERIC holds digits and upper-case letters only (36
	 * characters). ALPHANUMERIC_FULL adds the lower-case ones (62 characters).
	 */
	public static final String NUMBERS = "0123456789";
	public static final String LETTERS_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String LETTERS_LOWER = "abcdefghijklmnopqrstuvwxyz";
	public static final String LETTERS = LETTERS_UPPER + LETTERS_LOWER;	
	public static final String ALPHANUMERIC = NUMBERS + LETTERS_UPPER;	
	public static final String ALPHANUMERIC_FULL = ALPHANUMERIC + LETTERS_LOWER;
    
    /**
     * Injeziert ein Objekt in eine statische finale Klassenvariable (egal ob öffentlich oder privat)
     * 
     * @param <T>
     *            Der Klassentyp des Wertes
     * @param clazz
     *            Die Klasse, die das finale Feld enthält
     * @param fieldName
     *            Der Name des Feldes aus der angegebenen Klasse
     * @param fieldValue
     *            Der Wert, der im finalen Feld gesetzt werden soll
     */
    public static <T> void injectObjectToFinalField(final Class<?> clazz, final String fieldName, final T fieldValue) {
    	// A null instance works only for static fields, because getFieldValue then reads from the
    	// static field base and ignores the instance.
    	injectObjectToFinalField(clazz, null, fieldName, fieldValue);
    }

    /**
     * Injeziert ein Objekt in ein finales Feld einer Instanz (egal ob öffentlich oder privat)
     * 
     * @param <T>
     *            Der Klassentyp des Wertes
     * @param clazz
     *            Die Klasse, die das finale Feld enthält
     * @param object
     *            Die Instanz der Klasse, die das finale Feld enthält
     * @param fieldName
     *            Der Name des Feldes aus der angegebenen Klasse
     * @param fieldValue
     *            Der Wert, der im finalen Feld gesetzt werden soll
     */
    public static <T> void injectObjectToFinalField(final Class<?> clazz, final Object object, final String fieldName, final T fieldValue) {
    	// The operator ignores the old value and always writes fieldValue. This path registers no
    	// restorable, so restoreRestorables never touches the change.
    	assignFinalField(object, clazz, fieldName, (oldValue) -> fieldValue);
    }

	/**
	 * Holds every change handed to addRestorable until restoreRestorables runs. addRestorable
	 * keeps at most one matching entry per target, so a duplicate never adds a second entry.
	 */
	private static final List<AbstractRestorable<?>> restorables = new ArrayList<>();

	/**
	 * Goes through addRestorable, which calls apply() on first registration and keeps the entry
	 * for restoreRestorables.
	 */
	public static PropertyChange<Object, Object> setSystemProperty(final Object key, final Object value) {
		return addRestorable(new PropertyChange<>(System.getProperties(), key, value));
	}
	
	public static <E, V> Injection<E, V> injectObject(final Class<E> clazz, final E object, final String field, final V newValue) {
		return addRestorable(new Injection<>(clazz, object, field, newValue));
	}

	/**
	 * No match registers and applies newRestorable. One matching Injection takes over the new
	 * value, and the existing object is returned instead of the argument. One matching
	 * ExternalReference is returned as is. A mixed pair or more than one match throws.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <R extends AbstractRestorable<?>> R addRestorable(final R newRestorable) {
		final List<AbstractRestorable<?>> existingMatchingRestorables = restorables.stream().filter(newRestorable::matches).toList();
		if (existingMatchingRestorables.isEmpty()) {
			restorables.add(newRestorable);
			// The entry is added before apply(), so even if apply() throws it stays listed and
			// restoreRestorables still calls restore on it.
			newRestorable.apply();
			return newRestorable;
		} else if (existingMatchingRestorables.size() == 1) {
			if (newRestorable instanceof Injection && existingMatchingRestorables.get(0) instanceof Injection) {
				final Injection existingInjection = (Injection) existingMatchingRestorables.get(0);
				final Injection newInjection = (Injection) newRestorable;
				// The earlier Injection stays the single entry for this target and only receives
				// the new value. newRestorable itself is never applied.
				existingInjection.update(newInjection.getNewValue());
				return (R) existingInjection;
			} else if (newRestorable instanceof ExternalReference && existingMatchingRestorables.get(0) instanceof ExternalReference) {
				return (R) existingMatchingRestorables.get(0);
			} else {
				existingMatchingRestorables.forEach(AbstractRestorable::showCreationLocation);
				newRestorable.showCreationLocation();
				throw new RuntimeException("Es existiert bereits eine inkompatible Referenz auf dieses Feld für " + newRestorable);
			}
		} else {
			// Prints every registered entry, not only the matching ones, so the origin of each
			// duplicate can be traced.
			restorables.stream().forEach(AbstractRestorable::showCreationLocation);
			throw new RuntimeException("Ungültige Anzahl ClassBasedRestorable gefunden für " + newRestorable + ": " + existingMatchingRestorables.size());
		}
	}

	/**
	 * Restores in registration order and then empties the list, so a later addRestorable for the
	 * same target starts a fresh entry.
	 */
	public static synchronized void restoreRestorables() {
		restorables.forEach(AbstractRestorable::restore);
		restorables.clear();
	}

	/**
	 * Setzt den Wert des finalen Feldes
	 * <p>
	 * Vorsicht bei primitiven Datentypen! Dies werden intern zu Objekten geboxed und man kann nicht mehr den Original-Wert auslesen!
	 * <p>
	 * Die Verarbeitung kann entweder durch eine Lambda-Funktion <br>
	 * genauso wie 
	 * <br>
	 * <code>
	 * TestHelper.assignFinalField(object, Clazz.class, "privateField", (oldValue) -> {return newValue;});
	 * </code>
	 * <br>
	 * oder durch eine herkömmliche anonyme Klasse<br>
	 * genauso wie
     * <br>
     * <code>
     * TestHelper.assignFinalField(object, Clazz.class, "privateField", new UnaryOperator&lt;Long&gt;() {<br>
     * &nbsp;public Long apply(final Long oldValue) {<br>
     * &nbsp&nbsp;return newValue;<br>
     * &nbsp;}<br>
     * });
     * </code>
     * <br>
	 * geschehen.
	 * <p>
	 * 
	 * @param object
	 *            Die Instanz, welches das finale Feld enthält. Ist dieses Feld statisch, so darf die Instanz null sein.
	 * @param clazz
	 *            Die Klasse, die das finale Feld enthält
	 * @param fieldName
	 *            Der Name des finalen Feldes. Kann auch private sein!
	 * @param newValueFunction
	 *            Die Funktion, welche für den neuen Wert sorgt.
	 * @return Der alte Wert, welches vor dieser Methode im finalen Feld gesetzt war
	 */
	@SuppressWarnings("unchecked")
	private static <T> T assignFinalField(final Object object, Class<?> clazz, final String fieldName, final UnaryOperator<T> newValueFunction) {
		Field field = null;
		try {
			// getDeclaredField finds only fields declared on clazz itself; an inherited field
			// needs its declaring class here. Every failure, including NoSuchFieldException,
			// leaves this method wrapped in RuntimeException.
			field = clazz.getDeclaredField(fieldName);
			// Get Value
			T result = getFieldValue(object, field);
			// Set Value
			assignFinalField(object, field, newValueFunction);
			// This is the value read before the write took place.
			return result;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Liest einen Wert aus einem Offset in der Instanz aus. <br>
	 * Dies funktioniert auch bei finalen Feldern!
	 * 
	 * @param <T>
	 *            Die Klasse des Attributs
	 * @param object
	 *            Die Instanz des Objektes oder null
	 * @param ourField
	 *            Das {@link Field} des Attributs
	 * @return Der Wert des Attributs
	 */
	@SuppressWarnings("restriction")
	public static <T> T getFieldValue(final Object object, final Field ourField) {
		// Reads through sun.misc.Unsafe rather than Field.get, so the final and private modifiers
		// and access checks play no part. For an instance field, object must be an instance of the
		// declaring class.
		try {
			// Tricky way to support final fields
			Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
			long fieldOffset;
			Object fieldBase;
			if (Modifier.isStatic(ourField.getModifiers())) {
				// A static field sits at an offset within a base object supplied by the JVM, not
				// within any instance, which is why object is ignored here.
				fieldBase = unsafe.staticFieldBase(ourField);
				fieldOffset = unsafe.staticFieldOffset(ourField);
			} else {
				fieldBase = object;
				fieldOffset = unsafe.objectFieldOffset(ourField);
			}
			return (T) unsafe.getObject(fieldBase, fieldOffset);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Setzt die Instanzvariable direkt in die Instanz.<br>
	 * Dies funktioniert ebenfalls auf finalen Variablen NACHDEM die Konstruktoren durchgelaufen sind!
	 * 
	 * @param <T>
	 *            Der Typ des zu ändernden Attributs
	 * @param object
	 *            Die Instanz des Objektes oder null
	 * @param ourField
	 *            Das Feld der Instanz
	 * @param newValueFunction
	 *            Die neue Wertfunktion
	 */
	@SuppressWarnings("restriction")
	public static <T> void assignFinalField(final Object object, final Field ourField, final UnaryOperator<T> newValueFunction) {
		try {
			// Tricky way to support final fields
			final Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			final sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
			// The old value is read first and given to newValueFunction, so the new value can be
			// derived from it.
			final Object oldValue = getFieldValue(object, ourField);
			final T newValue = newValueFunction.apply((T) oldValue);
			if (Modifier.isStatic(ourField.getModifiers())) {
				final Object fieldBase = unsafe.staticFieldBase(ourField);
				final long fieldOffset = unsafe.staticFieldOffset(ourField);
				// putObject writes a reference, so this path suits fields of reference type.
				unsafe.putObject(fieldBase, fieldOffset, newValue);
			} else {
				unsafe.putObject(object, unsafe.objectFieldOffset(ourField), newValue);
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Schlägt fehl, wenn keine Exception geworfen wurde
	 */
	public static void failNoException() {
		Assert.fail("Eine erwartete Exception wurde nicht ausgelöst");
	}

	/**
	 * Schlägt fehl, wenn keine Exception geworfen wurde
	 * 
	 * @param exceptionText
	 *            Erwarteter Exception-Text
	 */
	public static void failNoException(final String exceptionText) {
		Assert.fail("Eine erwartete Exception wurde nicht ausgelöst: " + exceptionText);
	}

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Initialsiert das Logging für die JUnit-Test auf dem übergebenen Level
	 */
	public static void initConsoleLogging(final Level level) {
		// This only changes levels on the loaded Log4j configuration. No appender is added, so
		// where output goes depends on that configuration.
		setLogLevel(level);
	}

	private static void setLogLevel(final Level level) {
		Configurator.setRootLevel(level);
		// setRootLevel leaves loggers with their own configured level untouched, so
		// org.apache.http is set explicitly to follow the same level.
		Configurator.setLevel("org.apache.http", level);
	}

	private static void initConsoleLoggingLog4J(Level level) {
		final Configuration configuration = new DefaultConfiguration();
		final LoggerConfig rootLoggerConfig = configuration.getRootLogger();
		ConsoleAppender consoleAppender = ConsoleAppender
				.newBuilder()
				.setName("ConsoleLogger")
				.setLayout(PatternLayout
						.newBuilder()
						.withPattern("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n")
						.build())
				.setImmediateFlush(true)
				.build();
		// Drops every appender the default configuration attached to the root, so only the console
		// appender added below writes.
		rootLoggerConfig.getAppenders().forEach((k, v) -> rootLoggerConfig.removeAppender(k));
		rootLoggerConfig.addAppender(consoleAppender, level, null);
		rootLoggerConfig.setLevel(level);
		Configurator.reconfigure(configuration);
		LogManager.getLogger(TestHelper.class).log(level, "log4j wurde für JUnit initialisiert ab Level: " + level.name());
	}

	private static void initConsoleLoggingLog4J_old(Level level) {
		final ConfigurationBuilder<BuiltConfiguration> configurationBuilder = ConfigurationBuilderFactory.newConfigurationBuilder();
		// The status level governs Log4j's own internal status output. Application loggers take
		// their level from newRootLogger(level).
		configurationBuilder.setStatusLevel(level);
		configurationBuilder.setConfigurationName("DefaultLogger");
		final AppenderComponentBuilder appenderBuilder = configurationBuilder
				.newAppender("Console", "CONSOLE")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
		appenderBuilder.add(configurationBuilder.newLayout("PatternLayout")
				.addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n"));
		final RootLoggerComponentBuilder rootLogger = configurationBuilder.newRootLogger(level);
		rootLogger.add(configurationBuilder.newAppenderRef("Console"));
		configurationBuilder.add(appenderBuilder);
		configurationBuilder.add(rootLogger);
		final BuiltConfiguration configuration = configurationBuilder.build();

		Configurator.reconfigure(configuration);

		LogManager.getLogger(TestHelper.class).info("Log4J wurde initialisiert.");
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Gibt den Wert aus einem Feld ('field') aus dem Objekt ('entity') aus.
	 * <p>
	 * <b>WICHTIG</b>: die Methode führt keine Prüfungen durch!
	 * </p>
	 * 
	 * @param <E>
	 *            Der Typ der Klassen Attribute
	 * @param <V>
	 *            Der Rückgabewert des Feldes
	 * @param entityClazz
	 *            Die Klasse des Objektes
	 * @param entity
	 *            Die Instanz des Objektes
	 * @param fieldName
	 *            Der Name des Feldes
	 * @param ignoreRestore
	 *            Ob der Wert nicht für die Wiederherstellung gemerkt werden soll
	 * @return Der Wert des Feldes
	 */
	public static <E, V> V get(Class<E> entityClazz, E entity, final String fieldName, final boolean ignoreRestore) {
		// With ignoreRestore the reference is never registered. Otherwise addRestorable may return
		// an earlier ExternalReference for the same target, and that one's value is returned.
		final ExternalReference<E, V> restorable = new ExternalReference<>(entityClazz, entity, fieldName, !ignoreRestore);
		if (ignoreRestore) {
			return restorable.getCurrentValue();
		} else {
			return addRestorable(restorable).getCurrentValue();
		}
	}

	/**
	 * Führt die Methode aus ('methodName')
	 * <p>
	 * <b>WICHTIG</b>: die Methode führt keine Prüfungen durch!
	 * </p>
	 * 
	 * @param <E>
	 *            Der Typ der Klasse für den Methodenaufruf.
	 * @param <R>
	 *            Der Rückgabewert der Methode
	 * @param clazz
	 *            Die Klasse, in der sich die Methode befindet
	 * @param instance
	 *            die Instanz auf der die Methode ausgeführt wird
	 * @param methodName
	 *            Der Name der Methode
	 * @param argTypes
	 *            Die Typen der übergebenen Parameter
	 * @param arguments
	 *            Die übergebenen Argumente
	 * @return Der Rückgabewert der Methode
	 * @throws Exception
	 *             Wenn bei der Ausführung ein Fehler auftritt
	 */
	@SuppressWarnings("unchecked")
	public static <E, R> R invokeMethod(final Class<E> clazz, E instance, final String methodName, final List<Class<?>> argTypes, final List<Object> arguments) throws Exception {
		try {
			// Only methods declared on clazz itself are found, matched exactly by argTypes.
			// argTypes and arguments must have the same length and order.
			final Method method = clazz.getDeclaredMethod(methodName, argTypes.toArray(new Class<?>[0]));
			method.trySetAccessible();
			return (R) method.invoke(instance, arguments.toArray());
		} catch (final InvocationTargetException e) {
			// Rethrows the exception raised inside the invoked method itself, so tests can assert
			// on its type directly.
			throw (Exception) e.getCause();
		} catch (final Exception e) {
			throw new RuntimeException("Fehler bei der Ausführung der Methode \"" + methodName + "\" auf \"" + clazz.getCanonicalName() + "\" für Instanz \"" + instance + "\"", e);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Erzeugt ein neues Mock-File
	 * 
	 * @param path
	 *            Der absolute Pfad des Files
	 * @param exists
	 *            Ob die Datei existieren soll
	 * @param isDirectory
	 *            Ob das Verzeichnis ein Verzeichnis ist
	 * @param isReadable
	 *            Ob das Verzeichnis lesbar sein soll
	 * @param isWritable
	 *            Ob das Verzeichnis schreibbar sein soll
	 * @return Das Mock-File für diesen Test-Pfad
	 */
	public static File createFile(final String path, final boolean exists, final boolean isDirectory, final boolean isReadable, final boolean isWritable) {
		// This is a mock, not a real file. Only the six stubbed methods return the given values,
		// and every other File method returns Mockito defaults (null, false, 0).
		final File file = Mockito.mock(File.class);
		Mockito.doReturn(path).when(file).getAbsolutePath();
		Mockito.doReturn(StringUtils.stripEnd(path, File.pathSeparator)).when(file).getName();
		Mockito.doReturn(exists).when(file).exists();
		Mockito.doReturn(isDirectory).when(file).isDirectory();
		Mockito.doReturn(isReadable).when(file).canRead();
		Mockito.doReturn(isWritable).when(file).canWrite();
		return file;
	}

	/**
	 * Zufälliger Übergabeparameter für Test
	 * <p>
	 * Diese Methode erzeugt einen neuen String für einen Testparameter für Tests.<br>
	 * Der String wird eindeutig in diesem Testfall erzeugt und keine mit den übergebenen {@link List} kollidieren.<br>
	 * Kollidiert ein String, so wird ein neuer gesucht.
	 * </p>
	 * 
	 * @param length
	 *            Die Länge des Strings
	 * @param alphabet
	 *            Das Alphabet, welches verwendet werden soll (zB {@link #ALPHANUMERIC} oder {@link #LETTERS} )
	 * @param uniqueList
	 *            Eine Liste bereits vergebener Strings, die dazu führt, dass ein Wert nicht akzeptiert wird
	 * @return Der erstellte String
	 */
	public static String getUniqueRandomString(int length, String alphabet, List<String> uniqueList) {
		Objects.requireNonNull(uniqueList, "Keine Liste angegeben");
		// The predicate rejects every string already in the list, and the accepted one is added to
		// it. Calls sharing one list therefore never hand out the same value twice.
		String randomString = getUniqueRandomString(length, alphabet, (str) -> !uniqueList.contains(str));
		uniqueList.add(randomString);
		return randomString;
	}

	/**
	 * Draws a new candidate recursively until the predicate accepts one. Length 3 over NUMBERS
	 * gives only 1000 possible strings, so the rejected set must leave room.
	 */
	public static String getUniqueRandomString(int length, String alphabet, Predicate<String> uniquePredicate) {
		String randomString = getRandomString(length, alphabet);
		if (uniquePredicate.test(randomString)) {
			return randomString;
		} else {
			return getUniqueRandomString(length, alphabet, uniquePredicate);
		}
	}

	/**
	 * Characters are drawn independently and uniformly from alphabet, with repetition. A length of
	 * 0 or less gives an empty string, and an empty alphabet makes nextInt throw
	 * IllegalArgumentException.
	 */
	public static String getRandomString(int length, String alphabet) {
		StringBuilder result = new StringBuilder();
		while (result.length() < length) {
			int index = (new Random()).nextInt(alphabet.length());
			result.append(alphabet.toCharArray()[index]);
		}
		return result.toString();
	}

	/**
	 * Gibt ein File anhand des relativen Pfades der Testklasse zurück.
	 * 
	 * @param name Der relative Pfad der Datei zur Klasse
	 * @return Das gefundene Objekt
	 */
	public static File getFile(final String name) {
		// A name without a leading slash resolves relative to this class's package,
		// de/norrivia/authenticator/helper. A name with a leading slash resolves from the
		// classpath root.
		final URL resource = TestHelper.class.getResource(name);
		if (resource == null) {
			throw new RuntimeException(new FileNotFoundException(name));
		} else {
			return new File(resource.getFile());
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	public static Logger getSpiedLogger(Class<?> clazz) {
		// Exactly one field of type slf4j Logger must be declared directly on clazz. It is read
		// with a null instance, so it must be static.
		final List<Field> loggerFields = Stream
				.of(clazz.getDeclaredFields())
				.filter(candidate -> Logger.class == candidate.getType())
				.toList();
		if (loggerFields.size() < 1) {
			throw new RuntimeException("Es gibt keinen Logger in " + clazz);
		} else if (loggerFields.size() > 1) {
			throw new RuntimeException("Es gibt " + loggerFields.size() + " Logger in " + clazz);
		} else {
			final Field field = loggerFields.get(0);
			try {
				field.setAccessible(true);
				final Logger logger = Logger.class.cast(field.get(null));
				// The delegate forwards every call to the real logger, so output stays the same
				// while Mockito can verify calls. A second call for the same field reuses the
				// registered Injection with this new delegate.
				final Logger delegate = createDelegate(Logger.class, logger);
				addRestorable(new Injection<>(field, null, delegate));
				return delegate;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Logger getSpiedLogger(Object object, Class<?> treatmentClass) {
		final List<Field> loggerFields = Stream
				.of(treatmentClass.getDeclaredFields())
				.filter(candidate -> Logger.class == candidate.getType())
				.toList();
		if (loggerFields.size() < 1) {
			throw new RuntimeException("Es gibt keinen Logger in " + object);
		} else if (loggerFields.size() > 1) {
			throw new RuntimeException("Es gibt " + loggerFields.size() + " Logger in " + object);
		} else {
			final Field field = loggerFields.get(0);
			try {
				field.setAccessible(true);
				final Logger logger;
				final Logger delegate;
				// A static logger is shared by all instances, so the injection targets the class
				// (null instance) even though an object was given.
				if (Modifier.isStatic(field.getModifiers())) {
					logger = Logger.class.cast(field.get(null));
					delegate = createDelegate(Logger.class, logger);
					addRestorable(new Injection<>(field, null, delegate));
				} else {
					logger = Logger.class.cast(field.get(object));
					delegate = createDelegate(Logger.class, logger);
					addRestorable(new Injection<>(field, object, delegate));
				}
				return delegate;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static <E> E createDelegate(Class<? extends E> clazz, final E target) {
		// delegatesTo forwards each unstubbed call to target itself, so the target's own state
		// sees those calls.
		final E delegate = Mockito.mock(clazz, Mockito.withSettings().defaultAnswer(AdditionalAnswers.delegatesTo(target)));
		final String name = "Delegate " + ObjectUtils.identityToString(delegate) + " auf " + ObjectUtils.identityToString(target);
		// toString is stubbed so messages name both identities in the form "Delegate
		// ClassName@hash auf ClassName@hash".
		Mockito.doReturn(name).when(delegate).toString();
		return delegate;
	}

	public static <E> E createNamedSpy(final E original, final BiFunction<E, E, String> nameRenderer) {
		// Spying on an existing mock or spy is rejected up front. nameRenderer receives the
		// original first and the spy second.
		Assert.assertThat(MockUtil.isMock(original), CoreMatchers.is(false));
		Assert.assertThat(MockUtil.isSpy(original), CoreMatchers.is(false));
		final E result = Mockito.spy(original);
		Mockito.doReturn(nameRenderer.apply(original, result)).when(result).toString();
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <E> E getOriginal(final E object) {
		// Only a spy has a spied instance. A plain mock, such as one from createDelegate, yields
		// null, and a non-mock object throws.
		if (object == null) {
			return null;
		} else if (MockUtil.isMock(object)) {
			return (E) MockUtil.getMockSettings(object).getSpiedInstance();
		} else {
			throw new RuntimeException("Unknown Mock: " + object);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	public static void assertDirectoryIsWriteProtected(File directory, boolean expectWriteProtected) {
		Assert.assertThat(isWriteProtectedDirectory(directory), CoreMatchers.is(expectWriteProtected));
	}
	
	public static boolean isWriteProtectedDirectory(File directory) {
		MatcherAssert.assertThat(directory, CoreMatchers.is(CoreMatchers.notNullValue()));
		MatcherAssert.assertThat(directory.isDirectory(), CoreMatchers.is(true));
		// Probes by really creating a file with a random 20-character name. An IOException on
		// create counts as write-protected, while a failed delete is rethrown instead.
		File file = new File(directory, getRandomString(20, ALPHANUMERIC) + ".txt");
		try {
			file.createNewFile();
			try {
				Files.delete(file.toPath());
			} catch (final IOException ex) {
				throw new RuntimeException("Die Testdatei konnte nicht entfernt werden: " + file.getAbsolutePath(), ex);
			}
			return false;
		} catch (final IOException e) {
			return true;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Implementierung des Lösch-Verhaltens für den TestHelper.<br/>
	 * Es werden nur Dateien im temporären Verzeichnis gelöscht.
	 */
	public final static ThrowingConsumer<Path, IOException> SANDBOX_DELETION_STRATEGY = (path) -> {
		if (path == null) {
			throw new NullPointerException("Keine Datei angegeben");
		}
		File file = path.toFile();
		// This check runs before Files.delete, so if it throws, nothing is deleted.
		FileHelper.assertIsFileInTempDirectory(file);
		Files.delete(path);
	};

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Öffnet die übergebene Datei zum Lesen und versucht sie zu löschen. <br />
	 * Wird die übergebene Methode ausgeführt, so ist <em>die Datei weiterhin geöffnet</em>. <br />
	 *
	 * @param fileToBlock
	 *            Datei zu sperren / blockieren
	 * @param runnable
	 *            Die Methode, welche während der Blockierung ausgeführt wird.
	 */
	public static void doWhileFileIsBlocked(final File fileToBlock, final Runnable runnable) {
		// The stream stays open for the whole runnable; that is what blocks the file. Whether
		// delete() succeeds meanwhile depends on the platform. An IOException, including a missing
		// file, is printed and swallowed, and the runnable is then not run.
		try (FileInputStream fis = new FileInputStream(fileToBlock)) {
			LOGGER.trace("Die Datei '{}' wurde durch Öffnen blockiert.", fileToBlock.getAbsolutePath());

			if (fileToBlock.delete()) {
				System.out.println("Datei wurde gelöscht.");
			} else {
				System.out.println("Datei konnte nicht gelöscht werden.");
			}

			runnable.run();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		LOGGER.trace("Die Datei '{}' wurde wieder freigegeben.", fileToBlock.getAbsolutePath());
	}
	
	public static byte[] createTokenBindingVerifier() {
		// 32 random bytes become 64 hex characters. Their UTF-8 encoding is returned, giving 64
		// bytes logged as 512 bit, each one the ASCII code of 0-9 or a-f.
		byte[] bytes = generateRandomBytesAsString(32).getBytes(StandardCharsets.UTF_8);
		LOGGER.debug("Erzeuge TokenBindingVerifier mit {} bit Länge: {}", bytes.length * 8, StringHelper.formatByteArray(bytes));
		return bytes;
	}
	
	/**
	 * length counts random bytes, and the result has twice as many characters. %02x maps a
	 * negative byte through +256, so -1 becomes "ff" and every byte yields exactly two digits.
	 */
	public static String generateRandomBytesAsString(int length) {
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[length];
		secureRandom.nextBytes(bytes);
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			hexString.append(String.format("%02x", b));
		}
		return hexString.toString();
	}
}
