package de.codecentric.messages;

import de.norrivia.authenticator.messages.OurProjectMessages;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Zugriff auf die Texte der Anwendung aus dem Bündel {@code bundles/messages.properties} (UTF-8).
 * Schlüssel ist der Methodenname von {@link OurProjectMessages}; Texte von Methoden mit Parametern werden mit
 * {@link MessageFormat} gefüllt, alle anderen unverändert geliefert. Ein fehlender Schlüssel ergibt {@code ???key???}.
 * Texte zu Exceptions stehen unter {@code exception.<Klassenname>}, zu Enum-Konstanten unter {@code <Enum>.<KONSTANTE>}.
 */
public final class Messages {

	static final String BUNDLE = "bundles.messages";
	private static final String EXCEPTION_DEFAULT = "exception.default";

	/**
	 * Each interface method not handled here turns into a lookup keyed by its own name. toString,
	 * hashCode and equals are answered directly so they never reach the bundle.
	 */
	private static final OurProjectMessages INSTANCE = (OurProjectMessages) Proxy.newProxyInstance(
			OurProjectMessages.class.getClassLoader(), new Class<?>[] {OurProjectMessages.class},
			(proxy, method, args) -> switch (method.getName()) {
				case "toString" -> "Messages(" + LocaleContextHolderDummy.getLocale() + ")";
				case "hashCode" -> System.identityHashCode(proxy);
				// Identity equality, consistent with the identity hash above.
				case "equals" -> proxy == args[0];
				default -> text(method.getName(), args);
			});

	private Messages() {
	}

	public static OurProjectMessages get() {
		return INSTANCE;
	}

	/**
	 * Text zur Exception: der Text ihrer Klasse (die Klassenhierarchie aufwärts), sonst ihre eigene Meldung, sonst ein
	 * allgemeiner Text.
	 */
	public static String fromException(Throwable t) {
		if (t == null) {
			return text(EXCEPTION_DEFAULT, "");
		}
		String key = exceptionKey(t.getClass());
		String msg = t.getLocalizedMessage();
		if (key != null) {
			// A class text gets the exception's own message as {0}, or an empty string when there
			// is none.
			return text(key, msg == null ? "" : msg);
		}
		if (msg != null && !msg.isBlank()) {
			return msg;
		}
		return text(EXCEPTION_DEFAULT, t.getClass().getSimpleName());
	}

	public static String fromException(Class<? extends Throwable> c) {
		String key = c == null ? null : exceptionKey(c);
		return key != null ? text(key, "") : text(EXCEPTION_DEFAULT, c == null ? "" : c.getSimpleName());
	}

	/**
	 * Fügt die nicht leeren Teile mit '|' zusammen: der erste ist der Titel, die weiteren die Details.
	 */
	public static String statusMessage(String... parts) {
		// Null and blank parts are dropped, so ("A", null, " ", "B") gives "A|B". A null array
		// gives "".
		return parts == null ? "" : Arrays.stream(parts).filter(Objects::nonNull).filter(s -> !s.isBlank())
				.collect(Collectors.joining("|"));
	}

	public static String statusMessage(Throwable t) {
		return statusMessage(fromException(t));
	}

	public static String getEnumText(Enum<?> value) {
		if (value == null) {
			return null;
		}
		String text = lookup(value.getDeclaringClass().getSimpleName() + "." + value.name());
		return text != null ? text : value.name();
	}

	static String text(String key, Object... args) {
		String pattern = lookup(key);
		if (pattern == null) {
			return "???" + key + "???";
		}
		// Without arguments the pattern comes back raw, so quotes and braces stay as written. With
		// arguments MessageFormat fills it, e.g. "{0} fehlt" with "x" gives "x fehlt".
		return args == null || args.length == 0 ? pattern
				: new MessageFormat(pattern, LocaleContextHolderDummy.getLocale()).format(args);
	}

	private static String exceptionKey(Class<?> type) {
		// Walks up to, but not including, Throwable, so the most specific class with a text wins.
		// For example, a FileNotFoundException uses exception.IOException when only that key
		// exists.
		for (Class<?> c = type; c != null && c != Throwable.class; c = c.getSuperclass()) {
			if (lookup("exception." + c.getSimpleName()) != null) {
				return "exception." + c.getSimpleName();
			}
		}
		return null;
	}

	private static String lookup(String key) {
		try {
			// The bundle is resolved on every call with the current locale, so a locale change
			// applies at once. A missing bundle counts as a missing key.
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, LocaleContextHolderDummy.getLocale(),
					Messages.class.getClassLoader());
			return bundle.containsKey(key) ? bundle.getString(key) : null;
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
