/*
 * Abstract base for operating-system descriptors that also answers smartcard and token questions.
 * detect chooses the OS type once and asks the matching subclass for an instance. It keeps that
 * instance in a static field until clearCache. values collects every static constant of the three
 * subclasses by reflection, and ordering within one subclass runs through that subclass's
 * comparator. Token checks list card terminals through the default javax.smartcardio
 * TerminalFactory, unless TestOnly has injected a list, which then replaces the real one.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.domain.valueobjects.Program;
import de.norrivia.authenticator.domain.valueobjects.SystemService;
import de.norrivia.authenticator.utils.Bitness;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * E is the concrete subclass, so comparisons such as isHigherThan take instances of the same kind.
 */
public abstract class OS<E extends OS<?>> {
    /**
     * The presence checks below use the same texts as literals and match them as substrings of a
     * terminal's toString.
     */
    public static final String SUT = "OMNIKEY AG Smart Card Reader USB";
    public static final String CUT0 = "Giesecke & Devrient GmbH StarSign CUT 0";
    public static final String CUT1 = "Giesecke & Devrient GmbH StarSign CUT 1";
    public static final String CUT2 = "Giesecke & Devrient GmbH StarSign CUT 2";
    public static final String CUTS = "Giesecke & Devrient GmbH StarSign CUT S";

    private static final Logger LOGGER = LoggerFactory.getLogger(OS.class);
    /**
     * Lazily filled caches behind values and actualValues; clearCache leaves both in place.
     */
    private static List<OS> values;
    private static List<OS> actualValues;

    public static OS unknownOs(OsType osType, Bitness bitness, String name) {
        // Used when no known type was detected: always deprecated and named Unknown OS when the
        // name is blank. It has no smartcard service, programs or services, and no ID, comparator
        // or text key.
        return new OS(osType, bitness, StringUtils.defaultIfBlank(name, "Unknown OS"), true) {

            @Override
            public String getVersionTxtKey() { return null; }

            @Override
            protected Comparator getComparator() {
                return null;
            }

            @Override
            public String name() {
                return "UNKNOWN_OS";
            }

            @Override
            public String getID() {
                return null;
            }

            @Override
            public Charset getEncoding() {
                return Charset.defaultCharset();
            }

            @Override
            public boolean isSmartcardServiceAvailable() { return false; }

            @Override
            public boolean supportsAutomaticUpdates() {
                return false;
            }

            @Override
            public List<Program> getInstalledPrograms() {
                return Collections.emptyList();
            }

            @Override
            public List<SystemService> getSystemServices() {
                return Collections.emptyList();
            }

            @Override
            public String toString() {
                return StringUtils.defaultIfBlank(getDisplayName(), "Unknown OS") + " (" + getBitness() + ")";
            }

            @Override
            public boolean isSmartcardServiceRunning() { return false; }

            @Override
            public List<String> getAllTokenSerialNumbers() { return null; }
        };
    }

    /**
     * logOnce and os make up the detection cache guarded by the lock in detect; clearCache resets
     * both, so the next detect runs and logs again.
     */
    private static boolean logOnce = false;
    private static OS os;
    private String displayName;

    private final boolean deprecated;    
    private final OsType osType;
    private final Bitness bitness;
    
    protected static String getOsNameFromJvm() {
        return System.getProperty("os.name");
    }

    protected static String getOsVersionFromJvm() {
        return System.getProperty("os.version");
    }

    /** Ergibt den Anzeigenamen des Betriebssystems */
    public String getDisplayName() {
        return displayName;
    }

    public OsType getOsType() {
        return osType;
    }

    protected OS(OsType osType, Bitness bitness, String name, boolean deprecated) {
        // Type and display name are required; bitness is stored as given.
        this.osType = Objects.requireNonNull(osType);
        this.bitness = bitness;
        this.displayName = Objects.requireNonNull(name);
        this.deprecated = deprecated;
    }

    public abstract String getVersionTxtKey();

    /**
     * Ergibt einen String aus OS + Bitness
     */
    public String typeAndBitness() {
        // Joins the type's driver prefix with the bitness value, so every macOS instance starts
        // with mac.
        return getOsType().getDriverPrefix() + getBitness().getValue();
    }

    public boolean isWindowsServer() {
        return this.osType == OsType.WINDOWS_SERVER;
    }

    public boolean isWindowsClient() {
        return this.osType == OsType.WINDOWS_CLIENT;
    }

    public boolean isWindowsFamily() {
        return this.getOsType().isWindowsFamily();
    }

    public boolean isLinux() {
        return this.osType == OsType.LINUX;
    }
    public boolean isMacOS() { return this.osType == OsType.MACOS; }

    /** Ergibt true, sobald das OS scheinbar einen MacOS-Namen hat - auch wenn ein vielleicht ein Linux oder WIN32 vorliegt */
    public static boolean isMacOsName() {
        // Reads os.name on each call without caching, unlike OsType.detect, which tests the same
        // two substrings.
        String osName = System.getProperty("os.name", "unknown");
        return osName.toLowerCase().contains("mac") || osName.toLowerCase().contains("darwin");
    }

    public static OS detect() {
        // Locking on the class makes concurrent first calls share one detected instance.
        synchronized (OS.class) {
            if (os == null) {
                OsType osType = OsType.detect();

                if (osType == OsType.MACOS) { os = MacOS.detect(); }
                else if (osType.isWindowsFamily()) { os = WindowsOS.detect(); }
                else if (osType == OsType.LINUX) { os = LinuxOS.detect(); }
                else { os = unknownOs(osType, JvmArc.detect().getBitness(), getOsNameFromJvm()); }

                if (!logOnce) {
                    LOGGER.info("Betriebssystem: {}", os);
                    logOnce = true;
                }
            }

            return os;
        }
    }

    public static void clearCache() {
        TestOnly.clear();
        WindowsOS.clear();
        JvmArc.clearChache();
        OsType.clearChache();
        os = null;
        logOnce = false;
    }

    public Bitness getBitness() {
        return bitness;
    }

    public boolean isHigherThan(E other) {
        // The raw cast lets the subclass comparator take this, and the sign of compare decides;
        // macOS14.isHigherThan(macOS13) compares builds and returns true.
        return ((Comparator) getComparator()).compare(this, other) > 0;
    }

    public boolean isHigherEquals(E other) {
        return ((Comparator) getComparator()).compare(this, other) >= 0;
    }

    /**
     * Takes E, so it overloads rather than overrides Object.equals; collections and hash lookups
     * still use the inherited one.
     */
    public boolean equals(E other) {
        return ((Comparator) getComparator()).compare(this, other) == 0;
    }

    public boolean isLowerThan(E other) {
        return ((Comparator) getComparator()).compare(this, other) < 0;
    }

    public boolean isLowerEquals(E other) {
        return ((Comparator) getComparator()).compare(this, other) <= 0;
    }

    protected abstract Comparator<E> getComparator();

    protected void setName(String displayName) {
        this.displayName = displayName;
    }

    public static List<OS> values() {
        // Built on the first call in the order Windows, Linux, macOS, and the same mutable list is
        // returned each time.
        if (OS.values == null) {
            OS.values = new ArrayList<>();
            OS.values.addAll(PseudoEnumHelper.values(WindowsOS.class));
            OS.values.addAll(PseudoEnumHelper.values(LinuxOS.class));
            OS.values.addAll(PseudoEnumHelper.values(MacOS.class));
        }
        return OS.values;
    }

    public static List<OS> actualValues() {
        if (OS.actualValues == null) {
            // Derived from values once and kept as an unmodifiable list of the non-deprecated
            // entries.
            OS.actualValues = OS.values().stream().filter(os -> !os.isDeprecated()).toList();
        }
        return OS.actualValues;
    }

    public abstract String name();

    public abstract String getID();

    public abstract boolean supportsAutomaticUpdates();

    public abstract List<Program> getInstalledPrograms();

    public abstract List<SystemService> getSystemServices();

    public Optional<SystemService> findServiceForTechnicalName(String technicalName) {
        // A blank name gives empty without asking for the services. Otherwise the first service
        // whose technical name matches, ignoring case, wins.
        if (StringUtils.isBlank(technicalName)) { return Optional.empty(); }

        return getSystemServices().stream()
                .filter(service -> technicalName.equalsIgnoreCase(service.getTechnicalName()))
                .findFirst();
    }
    
    public abstract Charset getEncoding();

    public boolean isProgramInstalled(Predicate<Program> predicate) {
        return getInstalledPrograms().stream().anyMatch(predicate);
    }

    public boolean isSimulated() {
        // Driven by the system property simulatedOS; only true, in any case, counts.
        return Boolean.parseBoolean(System.getProperty("simulatedOS", "false"));
    }

    protected String getSimulatedInfo() {
        return isSimulated() ? "Simuliertes " : "";
    }

    // Prüft die Systemfunktionalität; in der Basisklasse ohne Prüfung.
    public void assertSystemFullyFunctional() throws Exception {}

    /**
     * Test hooks that replace the terminal listing. Once setAvailableTokens is called, getAllToken
     * returns the injected list instead of querying the system, even when that list is null.
     */
    public static class TestOnly {
        private static List<CardTerminal> availableTokens;
        private static boolean injected = false;
        private static boolean serviceAvailable = true;
        private static boolean serviceRunning = true;

        public static void setAvailableTokens(List<CardTerminal> availableTokens) {
            TestOnly.injected = true;
            if (availableTokens == null) {
                LOGGER.debug("Injecte verfügbare Test-Token: null");
            } else {
                LOGGER.debug("Injecte verfügbare Test-Token: {}", availableTokens.stream()
                        .map(CardTerminal::getName)
                        .collect(Collectors.joining(", ")));
            }
            TestOnly.availableTokens = availableTokens;
        }

        public static List<CardTerminal> getAvailableTokens() {
            // Turning either service flag off makes the injected listing look failed (null), which
            // the macOS availability and running checks report as false.
            return serviceAvailable && serviceRunning ? availableTokens : null;
        }

        /**
         * Resets only the list and the injected flag; the two service flags keep their last
         * values, even through clearCache.
         */
        public static void clear() {
            LOGGER.debug("Setze verfügbare Test-Token zurück");
            TestOnly.availableTokens = null;
            TestOnly.injected = false;
        }

        public static boolean isInjected() {
            return TestOnly.injected;
        }

        public static void setSmartcardServiceAvailable(boolean serviceAvailable) {
            TestOnly.serviceAvailable = serviceAvailable;
        }

        public static void setSmartcardServiceRunning(boolean serviceRunning) {
            TestOnly.serviceRunning = serviceRunning;
        }
    }

    /** Ermittelt alle Kartenterminals über die Standard-TerminalFactory. Bei einer CardException wird null zurück gegeben. */
    public List<CardTerminal> getAllToken() {
        // Injection takes precedence over the real factory, including an injected null.
        if (TestOnly.isInjected()) { return TestOnly.getAvailableTokens(); }  

        List<CardTerminal> terminals = null;
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            // A failed listing leaves null, while a working service with no readers gives an empty
            // list; the availability checks treat only null as failure.
            terminals = factory.terminals().list();
        } catch (CardException cax) {
            LOGGER.debug("No token found ...");
        }
        return terminals;
    }

    public abstract boolean isSmartcardServiceAvailable();
    public abstract boolean isSmartcardServiceRunning();
    public abstract List<String> getAllTokenSerialNumbers();

    public boolean isTokenPresent(String tokenname) {
        // Substring match on toString that skips null entries; a null listing means false.
        Collection<CardTerminal> allToken = getAllToken();
        if (allToken != null) {
            for (CardTerminal cardTerminal : allToken) {
                if (cardTerminal != null) {
                    if (cardTerminal.toString().contains(tokenname)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSignaturkartePresent() {
        boolean present = false;
        // The listing is requested twice, once for the null check and once for the loop.
        if (getAllToken() != null) {
            for (CardTerminal cardTerminal : getAllToken()) {
                // Terminals whose text names one of the five known reader types (the SUT and CUT
                // constants) are skipped; among the rest, the first with a card inserted ends the
                // search.
                if (cardTerminal != null
                        && !cardTerminal.toString().contains("OMNIKEY AG Smart Card Reader USB")
                        && !cardTerminal.toString().contains("Giesecke & Devrient GmbH StarSign CUT S")
                        && !cardTerminal.toString().contains("Giesecke & Devrient GmbH StarSign CUT 0")
                        && !cardTerminal.toString().contains("Giesecke & Devrient GmbH StarSign CUT 1")
                        && !cardTerminal.toString().contains("Giesecke & Devrient GmbH StarSign CUT 2")) {
                    // A CardException from one terminal is swallowed, and the loop moves on to the
                    // next.
                    try {
                        if(cardTerminal.isCardPresent()) {
                            LOGGER.debug("Token found: " + cardTerminal.toString());
                            present = true;
                            break;
                        }
                    } catch (CardException e) {
                        // keine Karte gefunden
                    }
                }
            }
        }
        LOGGER.debug("Signaturkarte present = " + present);
        return present;
    }

    public boolean isCUTPresent() {
        // Covers CUT 0, 1 and 2 only, since CUT S has its own check; each isTokenPresent call
        // lists the terminals afresh.
        boolean present = this.isTokenPresent("Giesecke & Devrient GmbH StarSign CUT 0") || this.isTokenPresent("Giesecke & Devrient GmbH StarSign CUT 1") || this.isTokenPresent("Giesecke & Devrient GmbH StarSign CUT 2");
        LOGGER.debug("CUT present = " +present);
        return present;
    }

    public boolean isSutPresent() {
        return this.isTokenPresent("OMNIKEY AG Smart Card Reader USB");
    }

    public boolean isCUTSPresent() {
        boolean present = this.isTokenPresent("Giesecke & Devrient GmbH StarSign CUT S");
        LOGGER.debug("CUTS present = " +present);
        return present;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

}
