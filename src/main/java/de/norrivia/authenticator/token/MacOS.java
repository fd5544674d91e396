/*
 * Describes macOS releases as constants keyed by build number and identifies the running one.
 * detect asks sw_vers for the build and returns the constant with that build. If none matches, it
 * builds a new deprecated instance, named from sw_vers or the JVM properties. The build also
 * serves as sort key and ID. Smartcard state comes from the base class's terminal listing, and
 * token serial numbers are read from ioreg's USB device tree.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.PropertiesHelper;
import de.norrivia.authenticator.domain.valueobjects.Program;
import de.norrivia.authenticator.domain.valueobjects.SystemService;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.utils.Bitness;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOS extends OS<MacOS> {     
    private static final Logger log = LoggerFactory.getLogger(MacOS.class);

    /**
     * PseudoEnumHelper finds these constants by reflection, so any public static MacOS field added
     * here joins values(), build matching in detect and name(). The last argument decides whether
     * actualValues includes it.
     */
    public static final MacOS macOS15_2 = new MacOS("macOS 15 Sequoia", "24C2101", false);
    public static final MacOS macOS15_1 = new MacOS("macOS 15 Sequoia", "24B2083", false);
    public static final MacOS macOS15 = new MacOS("macOS 15 Sequoia", "24B83", false);
    public static final MacOS macOS14 = new MacOS("macOS 14 Sonoma", "23A344", false);
    public static final MacOS macOS13 = new MacOS("macOS 13 Ventura", "22A380", false);
    public static final MacOS macOS12 = new MacOS("macOS 12 Monterey", "21A344", true);
    public static final MacOS macOS11 = new MacOS("macOS 11 Big Sur", "20A2411", true);
    public static final MacOS macOS11_1 = new MacOS("macOS 11.1 Big Sur", "20C69", true);
    public static final MacOS macOS11_2 = new MacOS("macOS 11.2 Big Sur", "20D64", true);
    public static final MacOS macOS10_15 = new MacOS("macOS 10.15 Catalina", "19A583", true);
    public static final MacOS macOS10_14 = new MacOS("macOS 10.14 Mojave", "18A391", true);
    public static final MacOS macOS10_13 = new MacOS("macOS 10.13 High Sierra", "17A365", true);
    public static final MacOS macOS10_12 = new MacOS("macOS 10.12 Sierra", "16A323", true);
    public static final MacOS macOS10_11 = new MacOS("macOS 10.11 El Capitan", "15A284", true);
    public static final MacOS macOS10_10 = new MacOS("macOS 10.10 Yosemite", "14A389", true);

    /**
     * The text printed by sw_vers -buildVersion; used for matching in detect, as the ID and as the
     * sort key.
     */
    private final String build;

    protected MacOS(String name, String build, boolean deprecated) {
        super(OsType.MACOS, Bitness.Bitness64, name, deprecated);
        this.build = build;
    }

    @Override
    public String getVersionTxtKey() {
        return "MacOS";
    }

    public String getBuild() {
        return build;
    }

    /** Ermittelt die aktuell vorliegende MacOS-Version; unbekannte Builds ergeben eine neue, als deprecated markierte Instanz */
    public static MacOS detect() {
        OsType osType = OsType.detect();
        // Returns null off macOS, so callers other than OS.detect must handle that.
        if (osType != OsType.MACOS) { return null; }

        // INFO  Hier erfolgt die Grob-Erkennung der MacOS-Version ...
        String currentBuild = detectMacOsBuild();
        
        // Exact, case-sensitive match of the build against every declared constant. If sw_vers
        // failed, currentBuild is null, nothing matches, and the fallback instance carries a null
        // build.
        return PseudoEnumHelper.values(MacOS.class).stream()
            .filter(o -> StringUtils.equals(o.getBuild(), currentBuild))
            .findFirst()
            .orElseGet(() -> {
                // The fallback name is sw_vers -productName; if that is blank or failed, os.name
                // and os.version are joined by a space.
                String macOsName = StringUtils.defaultIfBlank(detectMacOsName(), getOsNameFromJvm() + 
                    " " + getOsVersionFromJvm());
                return new MacOS(macOsName, currentBuild, true);
            });
    }
    
    private static String detectMacOsBuild() {
        try{
            // Output is trimmed, so a trailing newline does not spoil the equality check in
            // detect; any exception becomes null after logging.
            String output = ProcessUtils.evaluateSystemProcess(Charset.defaultCharset(), StringUtils::trimToEmpty,
                null, new String[]{"sw_vers", "-buildVersion"});
            return output;
        } catch (Exception e) {
            log.error("Analyse des Betriebssystem-Builds fehlgeschlagen");
            return null;
        }
    }
    
    private static String detectMacOsName() {
        try{
            String output = ProcessUtils.evaluateSystemProcess( 
                Charset.defaultCharset(),
                StringUtils::trimToEmpty, null,
                new String[]{"sw_vers", "-productName"});
            return output;
        } catch (Exception e) {
            log.error("Analyse des Betriebssystem-Namens fehlgeschlagen");
            return null;
        }
    }
    
    private static String detectMacOsVersion() {
        try{
            String output = ProcessUtils.evaluateSystemProcess( 
                Charset.defaultCharset(),
                StringUtils::trimToEmpty, null,
                new String[]{"sw_vers", "-productVersion"});
            return output;
        } catch (Exception e) {
            log.error("Analyse der Betriebssystem-Version fehlgeschlagen");
            return null;
        }
    }

    @Override
    public String toString() {
        return getDisplayName() + " (" + getBitness() + ", Build: " + getBuild() + ")";
    }

    @Override
    protected Comparator<MacOS> getComparator() {
        // Lexicographic comparison of build strings: 23A344 against 22A380 differs at the second
        // character, 3 > 2, so the first is higher.
        return Comparator.comparing(MacOS::getBuild);
    }

    @Override
    public String getID() {
        return getBuild();
    }

    @Override
    public String name() {
        // Looks up the static field holding this very instance; an instance made by the detect
        // fallback sits in no field and yields null.
        return PseudoEnumHelper.name(this, MacOS.class);
    }

    @Override
    public boolean supportsAutomaticUpdates() {
        return true;
    }

    @Override
    public List<Program> getInstalledPrograms() {
        // With both lists empty, isProgramInstalled is false and findServiceForTechnicalName is
        // empty for every macOS instance.
        return Collections.emptyList();
    }

    @Override
    public List<SystemService> getSystemServices() {
        return Collections.emptyList();
    }

    @Override
    public Charset getEncoding() {
        // An unset LANG falls back to a value ending in .UTF-8. The greedy pattern captures the
        // text after the last dot, so de_DE.UTF-8 gives UTF-8; a value without a dot, such as C,
        // matches nothing and also ends in UTF-8.
        String lang = StringUtils.defaultString(PropertiesHelper.getenv().get("LANG"), "egal.UTF-8");
        var groups = de.norrivia.authenticator.utils.StringUtils.getGroupValues(lang, ".+\\.(.+)");
        return groups.isEmpty() ? Charset.forName("UTF-8") : Charset.forName(groups.get(0));
    }

    @Override
    public boolean isSmartcardServiceAvailable() {
        // Both checks share one condition: the terminal listing, real or injected through
        // TestOnly, is not null.
        return getAllToken() != null;
    }

    @Override
    public boolean isSmartcardServiceRunning() {
        return getAllToken() != null;
    }
    
    @Override
    public List<String> getAllTokenSerialNumbers() {
        // Runs ioreg over the USB plane with unlimited line width (-w0) and properties (-l),
        // decoded with getEncoding. It then splits the pipe-joined serials, trims each and drops
        // empty pieces such as the trailing one.
        return ProcessUtils.evaluateSystemProcess(getEncoding(), output -> {
                String list = tokenSeriennummerExtracter(StringUtils.trimToEmpty(output),"");
                return Stream.of(list.split("\\|")).map(StringUtils::trimToNull).filter(Objects::nonNull).toList();
            }, null, new String[]{"ioreg", "-p", "IOUSB", "-w0", "-l"});
    }
    
    static String tokenSeriennummerExtracter(String ioregOutput, String tokenSerialnumbers) {
        // DOTALL lets .*? cross line breaks. Because it is lazy, each product string starting with
        // the prefix in the pattern pairs with the next USB Serial Number after it.
        String regex1 = "\"kUSBProductString\" = \"(StarSign .*?)\".*?\"USB Serial Number\" = \"(.+?)\"";

        Pattern p = Pattern.compile(regex1, Pattern.DOTALL);
        Matcher m = p.matcher(ioregOutput);

        while (m.find()) {
            String group = m.group(2);
            // Each serial is prepended: starting from an empty string, matches A then B give B|A|,
            // the reverse of ioreg's order.
            tokenSerialnumbers = group + "|" + tokenSerialnumbers;
        }
        return tokenSerialnumbers;
    }
}
