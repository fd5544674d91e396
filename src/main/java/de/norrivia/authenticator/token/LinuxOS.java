/*
 * Represents Linux releases as pseudo-enum constants and detects the running release by reading
 * /etc/os-release and uname output through ProcessUtils. When no constant matches, it falls back
 * to a new, deprecated, generic instance. It lists installed packages via dpkg-query and services
 * via "service --status-all"; the pcscd entry in that listing decides smartcard service
 * availability. Serial numbers of connected USB tokens come from walking /sys/bus/usb/devices. The
 * walk uses the static Folder_Level counter across recursive calls, and a set TestOnly string
 * replaces the walk entirely.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.domain.valueobjects.Program;
import de.norrivia.authenticator.domain.valueobjects.SystemService;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.util.SimpleVersion;
import de.norrivia.authenticator.utils.Bitness;
import de.norrivia.authenticator.utils.CsvUtils;
import de.norrivia.authenticator.utils.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxOS extends OS<LinuxOS> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxOS.class);

    /**
     * These constants form the candidates that detect matches by OS type, version and bitness, and
     * the last argument marks a release as deprecated. The two 17.10 entries differ only in
     * bitness.
     */
    public static final LinuxOS ubuntu17_10x86 = new LinuxOS(OsType.LINUX, Bitness.Bitness32, "Ubuntu 17.10", "17.10", true);
    public static final LinuxOS ubuntu17_10x64 = new LinuxOS(OsType.LINUX, Bitness.Bitness64, "Ubuntu 17.10", "17.10", true);
    public static final LinuxOS ubuntu20_04 = new LinuxOS(OsType.LINUX, Bitness.Bitness64, "Ubuntu 20.04", "20.04", true);
    public static final LinuxOS ubuntu22_04 = new LinuxOS(OsType.LINUX, Bitness.Bitness64, "Ubuntu 22.04", "22.04", false);
    public static final LinuxOS ubuntu23_04 = new LinuxOS(OsType.LINUX, Bitness.Bitness64, "Ubuntu 23.04", "23.04", false);
    public static final LinuxOS ubuntu24_04 = new LinuxOS(OsType.LINUX, Bitness.Bitness64, "Ubuntu 24.04", "24.04", false);

    private final SimpleVersion version;

    protected LinuxOS(OsType osType, Bitness bitness, String name, String version, boolean deprecated) {
        super(osType, bitness, name, deprecated);
        // toString treats a version identical to SimpleVersion.INVALID as unknown.
        this.version = SimpleVersion.parse(version);
    }

    @Override
    public String getVersionTxtKey() {

        final String legacyString = getOsType().getDriverPrefix();

        // A 64-bit system gives the prefix plus "64", and every other bitness, including unknown,
        // gives the prefix plus "86".
        return legacyString + ((getBitness() == Bitness.Bitness64) ? "64" : "86");
    }


    private static Charset detectEncoding() {
        // The JVM default charset is used for the output of cat, uname and the service listing.
        return Charset.defaultCharset();
    }

    private static String detectVersionString() {

        try {
            // The regex takes the quoted VERSION_ID value, so a line VERSION_ID="22.04" yields
            // "22.04". A missing match throws inside the lambda and is caught below.
            return ProcessUtils.evaluateSystemProcess(
                    detectEncoding(),
                    standardOutputString -> {
                        return StringHelper
                                .getFirstRegexMatch(
                                        StringUtils.trimToEmpty(standardOutputString),
                                        ".*VERSION_ID=\\s*\"(.*?)\"$.*") // RegExp für Versionstext extrahieren
                                .orElseThrow(() -> new RuntimeException("Unable to compute: " + standardOutputString));
                    },
                    null,
                    "cat",
                    "/etc/os-release"
            );
        } catch (Exception e) {
            LOGGER.error("Analyse der Betriebssystem-Version fehlgeschlagen");
            // A null version then reaches SimpleVersion.parse in detect.
            return null;
        }

    }


    private static String detectNameString() {

        try {

            return ProcessUtils.evaluateSystemProcess(
                    detectEncoding(),
                    standardOutputString -> {
                        // The regex takes the quoted PRETTY_NAME value and requires at least one
                        // character, so PRETTY_NAME="Ubuntu 24.04" yields "Ubuntu 24.04".
                        return StringHelper
                                .getFirstRegexMatch(
                                        StringUtils.trimToEmpty(standardOutputString),
                                        ".*PRETTY_NAME=\\s*\"(.+)\"$.*") // RegExp für Betriebssystem-Namen extrahieren
                                .orElseThrow(() -> new RuntimeException("Unable to compute: " + standardOutputString));
                    },
                    null,
                    "cat",
                    "/etc/os-release"
            );
        } catch (Exception e) {
            LOGGER.error("Analyse des exakten Betriebssystem-Namens fehlgeschlagen");
            // Unlike the version, a failed name lookup falls back to the JVM-reported OS name
            // instead of null.
            return getOsNameFromJvm();
        }

    }


    public static LinuxOS detect() {

        final OsType osType = OsType.detect();
        // All probes run before matching, and the version string is parsed again for each
        // candidate comparison.
        final String versionString = detectVersionString();
        final Bitness bitness = detectBitness();
        final String displayName = detectNameString();

        return PseudoEnumHelper
                .<LinuxOS>values(LinuxOS.class)
                .stream()
                .filter(o -> o.getOsType() == osType)
                .filter(o -> o.getVersion().equals(SimpleVersion.parse(versionString)))
                .filter(o -> o.getBitness() == bitness)
                .findFirst()
                .map(os -> {
                    // The matched constant is shared, so overwriting its name with the detected
                    // display name changes it for every holder of that constant.
                    os.setName(displayName);
                    return os;
                })
                .orElseGet(() -> {

                    LOGGER.warn("Konnte kein passendes Linux in der definierten Liste finde - erzeuge generisches für {}", versionString);
                    // A release missing from the list, or a null version, ends here as a new
                    // instance marked deprecated.
                    return new LinuxOS(OsType.detect(), bitness, displayName, versionString, true);
                });
    }


    private static Bitness detectBitness() {

        try {

            // uname -m output containing "64", such as "x86_64" or "aarch64", means 64-bit, and
            // anything else means 32-bit. If the process fails, the JVM architecture decides
            // instead.
            return ProcessUtils.evaluateSystemProcess(
                    detectEncoding(),
                    standardOutputString -> standardOutputString.contains("64") ? Bitness.Bitness64 : Bitness.Bitness32,
                    null,
                    "uname",
                    "-m"
            );
        } catch (Exception e) {
            LOGGER.error("Analyse der exakten Betriebssystem-Bittiefe fehlgeschlagen");
            return JvmArc.detect().getBitness();
        }
    }


    @Override
    protected Comparator<LinuxOS> getComparator() {
        // Ordering uses the version only; bitness and name do not affect it.
        return Comparator.comparing(LinuxOS::getVersion);
    }

    @Override
    public String getID() {
        // The ID uses the same two-field pattern that toString uses to print the version.
        return getVersion().format("%02d.%02d");
    }

    @Override
    public String toString() {

        final String versionString;

        // Identity comparison suffices only if parse hands back the shared INVALID instance.
        if (version == SimpleVersion.INVALID) {
            versionString = "unbekannt";
        } else {
            versionString = version.format("%02d.%02d");
        }

        return getDisplayName() + " (" + getBitness() + ", Version: " + versionString + ")";
    }

    public SimpleVersion getVersion() {
        return version;
    }

    @Override
    public String name() {
        return PseudoEnumHelper.name(this, LinuxOS.class);
    }

    @Override
    public boolean supportsAutomaticUpdates() {
        return true;
    }

    @Override
    public Charset getEncoding() {
        return detectEncoding();
    }

    @Override
    public List<Program> getInstalledPrograms() {

        // The command redirects dpkg-query output, one quoted "package","version" line per
        // package, to $tempFile. That output is read as UTF-8 CSV with the headers Name and
        // Version, and columns 0 and 1 become each Program's name and version.
        return ProcessUtils.evaluateSystemProcess(
                ProcessUtils.OUTPUTFILE_CSV_CONTENT(CsvUtils.DEFAULT_FORMAT.withHeader("Name", "Version")),
                StandardCharsets.UTF_8,
                csvResult -> csvResult.getRecords().stream().map(csvRecord -> {
                    String programName = csvRecord.get(0);
                    String programVersion = csvRecord.get(1);
                    return new Program(programName, programVersion);
                }).toList(),
                null,
                "dpkg-query -W -f='\"${binary:Package}\",\"${Version}\"\n' > $tempFile\n");
    }


    @Override
    public List<SystemService> getSystemServices() {
        return
                ProcessUtils.evaluateSystemProcess(
                        ProcessUtils.OUTPUTFILE_PLAIN_CONTENT(getEncoding()),
                        getEncoding(),
                        fileContent -> {
                            List<SystemService> result = new ArrayList<>();
                            // A line such as "[ + ]  ssh" yields state "+" and name "ssh". In the
                            // group values, entries 1 and 2 hold the state character and the
                            // service name.
                            Pattern pattern = Pattern.compile("^\\s*\\[\\s*?(.)\\s*?\\]\\s*?(\\S.+?)\\s*$", Pattern.MULTILINE + Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(fileContent);
                            while (matcher.find()) {
                                List<String> groupValues = StringHelper.getGroupValues(matcher);
                                String stateString = groupValues.get(1);
                                String serviceName = groupValues.get(2);
                                // "+" maps to RUNNING and "-" to STOPPED; any other character,
                                // such as "?", leaves UNKNOWN.
                                SystemService.State state = SystemService.State.UNKNOWN;
                                if ("+".equals(stateString)) {
                                    state = SystemService.State.RUNNING;
                                } else if ("-".equals(stateString)) {
                                    state = SystemService.State.STOPPED;
                                }
                                // The listing gives only one name, so it serves as both the
                                // technical and the display name.
                                result.add(new SystemService(serviceName, serviceName, state));
                            }
                            return result;
                        },
                        null,
                        "bash", "-c", "service --status-all > $tempFile");
    }


    @Override
    public boolean isSmartcardServiceAvailable() {
        // Availability only needs a pcscd entry in the listing, whatever its state.
        return findServiceForTechnicalName("pcscd").isPresent();
    }

    @Override
    public boolean isSmartcardServiceRunning() {
        // A missing pcscd entry counts as not running.
        return findServiceForTechnicalName("pcscd")
                .map(ser -> ser.getState() == SystemService.State.RUNNING)
                .orElse(false);
    }

    @Override
    public List<String> getAllTokenSerialNumbers() {
        //collect the serial numbers of the connected USB tokens
        String list = walk("/sys/bus/usb/devices");
        // The walk returns serial numbers each followed by "|". Splitting, trimming and dropping
        // empty pieces turns "B|A|" into [B, A].
        LOGGER.debug("Detected Serialnumbers: " + list);
        return Stream.of(list.split("\\|"))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .toList();
    }

    //USB readings on OS Linux
    static int Folder_Level = 1;
    /**
     * A device folder qualifies when its idVendor file text equals idVendor and its idProduct text
     * equals either product id. Both comparisons are exact matches on the joined file lines.
     */
    private static final String idVendor = "1059";
    private static final String idProduct = "0019";
    private static final String idProduct2 = "0017";
    private static final String serialnumberFilename = "serial";
    private static final String idVendorFilename = "idVendor";
    private static final String idProductFilename = "idProduct";

    private static String walk(String path) {

        // When a test string is set, it replaces the filesystem scan at every recursion level.
        if(TestOnly.getSerialNumbersSingleString()!=null) {
            return TestOnly.getSerialNumbersSingleString();
        }

        String ret = "";
        File root = new File(path);
        File[] list = root.listFiles();

        //can be null if the directory cannot be listed
        if (list == null) {
            // An unlistable root yields "", which getAllTokenSerialNumbers turns into an empty
            // list.
            return "";
        }

        for (File f : list) {
            if (f.isDirectory()) {
                // Folder_Level is 1 at the devices root, so only that level's subdirectories reach
                // 2 and are descended into. Inside a device folder, subdirectories only raise the
                // counter and are never visited.
                Folder_Level++;

                if (Folder_Level == 2) {
                    String c = walk(f.getAbsolutePath());
                    if (!c.isEmpty()) {
                        // Serials are prepended, so device folders yielding A then B give "B|A|".
                        ret = c + "|" + ret;
                    }

                    // Resetting after each device folder returns the counter to 1 for the next
                    // sibling.
                    Folder_Level = 1;
                }

            } else {

                if (f.getAbsoluteFile().getName().equalsIgnoreCase(idVendorFilename)) {
                    String p = readSerialnumbersFromUSBDeviceFolder(f.getAbsoluteFile());
                    if (!p.isEmpty()) {
                        // Within a device folder, a matching idVendor file returns its serial at
                        // once. A non-matching one yields "", and the scan of that folder
                        // continues.
                        return p;
                    }

                }
            }
        }

        return ret;
    }

    private static String readSerialnumbersFromUSBDeviceFolder(File vendorIDFile) {

        String local_productID = "";
        String serialNumber = "";

        // idProduct and serial are read from the same folder as the idVendor file.
        File productIDFile = new File(vendorIDFile.getParentFile().getAbsolutePath() + "/" + idProductFilename);
        local_productID = readFileContent(productIDFile);

        if (readFileContent(vendorIDFile).equals(idVendor)
                && (local_productID.equals(idProduct) || local_productID.equals(idProduct2))) {
            File serialFile = new File(vendorIDFile.getParentFile().getAbsolutePath() + "/" + serialnumberFilename);
            serialNumber = readFileContent(serialFile);
        }

        return serialNumber;
    }

    private static String readFileContent(File f) {

        // All lines are concatenated without separators, so a file "abc\n" reads as "abc". An
        // IOException prints its stack trace and returns whatever was read before it, possibly "".
        String inhalt = "";
        BufferedReader br = null;
        String st = null;

        try {
            br = new BufferedReader(new FileReader(f));

            st = br.readLine();
            while (st != null) {
                inhalt += st;
                st = br.readLine();
            }

            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inhalt;
    }


    /**
     * Holds a static override for the USB scan: a set "|"-separated string bypasses sysfs until
     * clear is called.
     */
    public static class TestOnly {

        private static String serialNumbersSingleString;

        public static void setSerialNumbersSingleString(String serialNumbersSingleString) {
            TestOnly.serialNumbersSingleString = serialNumbersSingleString;
        }

        public static String getSerialNumbersSingleString(){
            return serialNumbersSingleString;
        }

        private TestOnly() {
        }

        public static void clear() {
            serialNumbersSingleString = null;
        }
    }
}
