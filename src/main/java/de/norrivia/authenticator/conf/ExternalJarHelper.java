/*
 * Builds a java command line for a main class, runs it as a child process and passes the child's
 * trimmed standard output to a caller-supplied function. callExternalClass gets the arguments from
 * getAllArgs. It then either answers from registered ExternalJarTestData, or runs runProcess
 * inside a Runnable on a new thread that verifySuccessResult joins only when a success function is
 * given. Output, error text and any failure cross from the worker thread to the caller through
 * AtomicReferences. On a non-zero exit code, failConsumer rebuilds a Throwable from the error
 * text, and the caller receives it wrapped in a RuntimeException.
 */
package de.norrivia.authenticator.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zum Ausführen von externen JARs in eigenem Prozess
 */
public class ExternalJarHelper {

	public static final Logger LOGGER = LoggerFactory.getLogger(ExternalJarHelper.class);
	/**
	 * Shared by every call until clearTestData runs; entries are searched in insertion order, so
	 * the first matching one wins.
	 */
	private static List<ExternalJarTestData> externalJarTestDatas = new ArrayList<>();

	public static void addTestData(ExternalJarTestData externalJarTestData) {
		externalJarTestDatas.add(externalJarTestData);
	}

	public static void clearTestData() {
		externalJarTestDatas.clear();
	}

	/**
	 * Skips the three launcher entries (java, -cp, classpath), so an entry's args must begin with
	 * the class name: calling with class a.B and argument x gives [a.B, x], which new
	 * ExternalJarTestData("a.B", "x") matches. Lengths must be equal and each element is compared
	 * with null-safe equality.
	 */
	private static ExternalJarTestData findInjectedTestData(List<String> argList) {
		if (argList == null || argList.size() < 4) {
			return null;
		}
		List<String> callOfInterest = argList.subList(3, argList.size());
		Optional<ExternalJarTestData> findFirst = externalJarTestDatas.stream().filter(externalJarTestData -> {
			if (callOfInterest.size() != externalJarTestData.getArgs().length) {
				return false;
			}
			for (int i = 0; i < callOfInterest.size(); i++) {
				if (!StringUtils.equals(callOfInterest.get(i), externalJarTestData.getArgs()[i])) {
					return false;
				}
			}
			return true;
		}).findFirst();
		return findFirst.orElse(null);
	}

	/**
	 * Runs the main method of the given class in a separate Java process.
	 * 
	 * @param <E>
	 *                               success value
	 * @param successFunction        function to convert the console output of the call;
	 *                               if null, the call is not awaited
	 * @param className              the class to the main method to be called
	 * @param args                   any arguments forwarded to the main method
	 * @return the converted console output, or null without successFunction
	 */
	public static <E> E callExternalClass(Function<String, E> successFunction, String className, String... args) {
		AtomicReference<String> consoleOutput = new AtomicReference<>();
		AtomicReference<Throwable> internalException = new AtomicReference<>();
		AtomicReference<String> errorOutput = new AtomicReference<>();
		List<String> argList = new ArrayList<>();
		try {
			getAllArgs(className, argList, args);
		} catch (IOException e) {
			throw new RuntimeException("Die Initialisierung der Ausführung war nicht erfolgreich", e);
		}

		// injected test data replaces the real call
		ExternalJarTestData externalJarTestData = findInjectedTestData(argList);
		if (externalJarTestData != null) {
			LOGGER.warn("Es werden Test-Ergebnisse geliefert!");
			consoleOutput.set(externalJarTestData.getResult());
			internalException.set(externalJarTestData.getException());
			// The new Thread is never started, so joining it returns at once; a stored exception
			// is still rethrown wrapped, and without a success function the canned data is ignored
			// and null returned.
			return verifySuccessResult(successFunction, consoleOutput, internalException, new Thread());
		}
		
		Runnable runnable = runRunnableInProcess(argList, consoleOutput, errorOutput, internalException);
		Thread thread = runSuccessFunction(successFunction, runnable);
		return verifySuccessResult(successFunction, consoleOutput, internalException, thread);
	}

	private static <E> Thread runSuccessFunction(Function<String, E> successFunction, Runnable runnable) {
		Thread thread = null;
		try {
			thread = runSuccessFunctionInOwnThread(successFunction, runnable);
		} catch (RuntimeException e) {
			LOGGER.warn(e.getLocalizedMessage());
		}
		return thread;
	}

	private static Runnable runRunnableInProcess(List<String> argList, AtomicReference<String> consoleOutput,
			AtomicReference<String> errorOutput, AtomicReference<Throwable> internalException) {
		// Catches every Throwable, including the one thrown for a non-zero exit code, and stores
		// it so the caller can rethrow it after joining.
		return () -> {
			try {
				runProcess(argList, consoleOutput, errorOutput);
			} catch (Throwable e) {
				internalException.set(e);
			}
		};
	}

	/**
	 * With a success function it waits for the worker, so the AtomicReferences are filled,
	 * rethrows a stored failure wrapped in RuntimeException, and otherwise applies the function to
	 * the output; without one it returns null at once while the process keeps running.
	 */
	private static <E> E verifySuccessResult(Function<String, E> successFunction,
			AtomicReference<String> consoleOutput, AtomicReference<Throwable> internalException, Thread thread) {
		if (successFunction != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if(internalException.get() != null) {
				throw new RuntimeException(internalException.get());
			}
			return successFunction.apply(consoleOutput.get());
		} else {
			return null;
		}
	}

	private static <E> Thread runSuccessFunctionInOwnThread(Function<String, E> successFunction, Runnable runnable) {
		Thread thread = new Thread(runnable);
		if (successFunction == null) {
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable e) {
					throw new RuntimeException(e);
				}
			});
		}
		thread.start();
		return thread;
	}

	protected static void getAllArgs(String className, List<String> argList, String[] args) throws IOException {
		LOGGER.debug("Class: " + className);
		LOGGER.debug("Arbeitsverzeichnis: " + new File("").getAbsolutePath());

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "*";
		String effectiveClassPath = StringUtils.defaultIfBlank(System.getProperty("externalClasspath"), classPath);
		LOGGER.debug("Java: " + java);
		LOGGER.debug("Classpath: " + effectiveClassPath);

		argList.add(java);
		argList.add("-cp");
		argList.add(effectiveClassPath);
		argList.add(className);
		if (args != null) {
			argList.addAll(Arrays.asList(args));
		}
	}

	private static void runProcess(List<String> argList, AtomicReference<String> consoleOutput,
			AtomicReference<String> errorOutput) throws Throwable {
		// Each list entry becomes one argument without a shell, and the child starts in user.dir
		// so the relative lib folder resolves the same way.
		ProcessBuilder processBuilder = new ProcessBuilder(argList);
		processBuilder.directory(new File(System.getProperty("user.dir")));

		Process process = processBuilder.start();

		AtomicReference<IOException> errorReadException = new AtomicReference<>();
		// Standard error is drained on its own thread while standard output is read here; reading
		// only one stream could leave the child blocked once the other pipe's buffer fills.
		Thread errorReader = new Thread(() -> {
			try {
				errorOutput.set(getStringFromStream(process.getErrorStream()));
			} catch (IOException e) {
				errorReadException.set(e);
			}
		});
		errorReader.start();
		consoleOutput.set(getStringFromStream(process.getInputStream()));
		// Joining first guarantees errorOutput is set before checkExitCodeAndLog reads it.
		errorReader.join();
		if (errorReadException.get() != null) {
			throw errorReadException.get();
		}

		int exitCode = process.waitFor();
		checkExitCodeAndLog(consoleOutput, errorOutput, exitCode);
	}

	private static void checkExitCodeAndLog(AtomicReference<String> consoleOutput, AtomicReference<String> errorOutput,
			int exitCode) throws Throwable {
		if (exitCode == 0) {
			LOGGER.debug("Ergebnis: " + consoleOutput);
		} else {
			LOGGER.error("Ergebnis: " + errorOutput);
			throw failConsumer.apply(errorOutput.get());
		}
	}

	/**
	 * Find the filename in the given directoryPath based on the RegEx filenameRegex
	 * after checking if the directory exists.
	 * 
	 * @param diretoryPath
	 * @param filenameRegex
	 * @return file
	 * @throws IOException
	 */
	private static File getFileRelativeToWorkingDirectory(String diretoryPath, final String filenameRegex,
			String propertyName) throws IOException {
		// The system property named propertyName overrides diretoryPath when non-blank; a missing
		// path throws FileNotFoundException before the directory check.
		File ausgangsverzeichnis = getRelativeFileOrPropertyDefinedOrThrowException(diretoryPath, propertyName);
		if (!ausgangsverzeichnis.isDirectory()) {
			throw new RuntimeException("Ungültiges Verzeichnis: " + ausgangsverzeichnis.getCanonicalPath());
		}

		File[] files = ausgangsverzeichnis.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// matches needs the whole name to fit: app-.*\.jar accepts app-1.2.jar but not
				// old-app-1.2.jar.
				return name.matches(filenameRegex);
			}
		});
		if (files == null) {
			throw new FileNotFoundException("Keine Dateien gefunden.");
		}
		if (files.length != 1) {
			throw new RuntimeException("Ungültige Anzahl an Dateien gefunden in "
					+ ausgangsverzeichnis.getCanonicalPath() + " für den RegEx " + filenameRegex
					+ " : " + files.length);
		}
		return files[0];
	}

	/**
	 * Reads UTF-8 lines until end of stream and joins them without separators before trimming, so
	 * "a\nb \n" becomes "ab". It blocks until the child closes the stream.
	 */
	private static String getStringFromStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
		BufferedReader br = new BufferedReader(isr);
		StringBuilder resultString = new StringBuilder();
		try {
			String line;
			while ((line = br.readLine()) != null) {
				resultString.append(line);
			}
		} finally {
			if (isr != null) {
				isr.close();
			}
			if (br != null) {
				br.close();
			}
		}
		return resultString.toString().trim();
	}

	private static File getRelativeFileOrPropertyDefinedOrThrowException(String initialPath,
			String overwritingPropertyName) throws IOException {
		File file = getRelativeFileOrPropertyDefined(initialPath, overwritingPropertyName);
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath() + " konnte nicht gefunden werden, ausgehend von: "
					+ new File(".").getCanonicalPath());
		}
		return file;
	}

	private static File getRelativeFileOrPropertyDefined(String initialPath, String overwritingPropertyName) {
		String effectivePath = StringUtils.defaultIfBlank(System.getProperty(overwritingPropertyName), initialPath);
		File file = new File(effectivePath);
		return file;
	}

	/**
	 * Rebuilds a Throwable from error text of the form "ClassName: message" or a bare class name,
	 * loading the class by name in this process.
	 */
	static private Function<String, Throwable> failConsumer = new Function<String, Throwable>() {

		@Override
		public Throwable apply(String consoleOutput) {
			// The lazy first group ends at the first ": ", so "java.io.IOException: bad: input"
			// gives class java.io.IOException and message "bad: input", built through its String
			// constructor.
			Matcher matcher = Pattern.compile("(.+?)\\: (.+?)").matcher(consoleOutput);
			if (matcher.matches()) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Throwable> clazz = (Class<? extends Throwable>) Class.forName(matcher.group(1));
					Constructor<? extends Throwable> constructor = clazz.getConstructor(String.class);
					return constructor.newInstance(matcher.group(2));
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException | SecurityException
						| ClassNotFoundException e) {
					// Any reflective failure, such as an unknown class or no String constructor,
					// yields a RuntimeException holding the full text and the cause.
					return new RuntimeException("Exception konnte nicht erstellt werden: " + consoleOutput, e);
				}
			}
			// Text without ": " is taken as a bare class name and built with its no-argument
			// constructor, so "java.lang.IllegalStateException" gives an instance with a null
			// message.
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Throwable> clazz = (Class<? extends Throwable>) Class.forName(consoleOutput);
				return clazz.getConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException
					| ClassNotFoundException e) {
				return new RuntimeException("Exception konnte nicht erstellt werden: " + consoleOutput, e);
			}
		}
	};
}
