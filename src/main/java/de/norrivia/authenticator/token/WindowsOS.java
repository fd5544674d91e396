/*
 * Describes the Windows variants as fixed pseudo-enum constants and detects which one is running
 * by querying the system. detect() gathers the PowerShell version, the build number, the bitness
 * from environment variables and the OS caption, then picks a matching constant or builds an
 * unlisted instance. Most system queries go through evaluatePowerShell, which joins the commands,
 * encodes them as UTF-16LE Base64 and runs the executable chosen by getPowerShell. CSV queries go
 * through evaluatePowerShellCsvFile, which puts a temporary output file into each $tempFile
 * reference. When configuration disables PowerShell, methods fall back to "cmd /c ver", os.name,
 * the default charset, null or empty lists. The PowerShell version is cached in a static field and
 * the encoding per instance, both under the class lock.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.ExperimentalFeature;
import de.norrivia.authenticator.conf.PropertiesHelper;
import de.norrivia.authenticator.domain.valueobjects.Program;
import de.norrivia.authenticator.domain.valueobjects.SystemService;
import de.norrivia.authenticator.domain.valueobjects.SystemService.State;
import de.norrivia.authenticator.token.exceptions.PowerShellException;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.util.SimpleVersion;
import de.norrivia.authenticator.util.SystemProcess;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.util.ThrowingFunction;
import de.norrivia.authenticator.util.ThrowingRunnable;
import de.norrivia.authenticator.utils.Bitness;
import de.norrivia.authenticator.utils.CsvResult;
import de.norrivia.authenticator.utils.CsvUtils;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.StringHelper;
import de.norrivia.authenticator.utils.VelocityHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsOS extends OS<WindowsOS>
{
  /**
   * Ignores the command text and creates a fresh temporary file through FileHelper; it is used
   * whenever currentTempFileStrategy is null.
   */
  private static final ThrowingFunction<String, File, IOException> defaultTempFileStrategy = f -> FileHelper.createTempFile("velocityTempFile", ".bin");

  /**
   * Optional override shared by every caller in the process; it receives the joined, unresolved
   * command text and returns the file that Export-Csv writes to.
   */
  private static ThrowingFunction<String, File, IOException> currentTempFileStrategy;

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsOS.class);

  /**
   * detect() compares only getGroup(0) of each listed build with the detected build, and filters
   * on OS type and bitness as well. Shared builds are told apart by those filters: build 3790 on a
   * 64-bit client matches winXPx64, and on a server it matches wts2003.
   */
  public static final WindowsOS win95 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 95", "Win10x86", true, "950");

  public static final WindowsOS winNT40 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows NT 4.0", "Win10x86", true, "1381");

  public static final WindowsOS win98 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 98", "Win10x86", true, "1998");

  public static final WindowsOS win2000 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 2000", "Win10x86", true, "2195");

  public static final WindowsOS winME = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows ME", "Win10x86", true, "3000");

  public static final WindowsOS winXPx86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows XP", "Win10x86", true, "2600", "2700", "2710", "3790");

  public static final WindowsOS winXPx64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows XP", "Win10x64", true, "2600", "2700", "2710", "3790");

  public static final WindowsOS winVistax86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows Vista", "Win10x86", true, "6002");

  public static final WindowsOS winVistax64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows Vista", "Win10x64", true, "6002");

  public static final WindowsOS win7x86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 7", "Win7x86", true, "7601");

  public static final WindowsOS win7x64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows 7", "Win7x64", true, "7601");

  public static final WindowsOS win8x86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 8", "Win81x86", true, "9200");

  public static final WindowsOS win8x64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows 8", "Win81x64", true, "9200");

  public static final WindowsOS win81x86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 8.1", "Win81x86", true, "9600");

  public static final WindowsOS win81x64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows 8.1", "Win81x64", true, "9600");

  public static final WindowsOS win10x86 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness32, "Microsoft Windows 10", "Win10x86", true, "10240", "10586", "14393", "15063", "16299", "17134", "17763", "18362", "18363", "19041", "19042", "19043", "19044", "19045");

  public static final WindowsOS win10x64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows 10", "Win10x64", false, "10240", "10586", "14393", "15063", "16299", "17134", "17763", "18362", "18363", "19041", "19042", "19043", "19044", "19045");

  public static final WindowsOS win11x64 = new WindowsOS(OsType.WINDOWS_CLIENT, Bitness.Bitness64, "Microsoft Windows 11", "Win11x64", false, "22000", "22621", "22631", "26100");

  public static final WindowsOS wts2003 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2003", "Win10x64", true, "3790");

  public static final WindowsOS wts2008 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2008", "Win10x64", true, "6003", "7601");

  public static final WindowsOS wts2012 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2012", "Win10x64", true, "9200", "9600");

  public static final WindowsOS wts2016 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2016", "Win10x64", false, "14393");

  public static final WindowsOS wts2019 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2019", "Win10x64", false, "17763");

  public static final WindowsOS wts2022 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2022", "Win10x64", false, "20348");

  public static final WindowsOS wts2025 = new WindowsOS(OsType.WINDOWS_SERVER, Bitness.Bitness64, "Microsoft Windows Server 2025", "Win10x64", false, "26040", "26311", "26100.1742", "26100.2314");

  /**
   * Several constants share one key; for example, all XP, Vista and server variants use a Win10
   * key.
   */
  private final String versionTxtKey;

  /**
   * Built with List.of, so it cannot be modified and must not contain null.
   */
  private final List<SimpleVersion> builds;

  /**
   * Only detect() sets this, so it stays null on constants that detect() never returned; toString,
   * getID and the comparator read it.
   */
  private SimpleVersion currentBuild;

  /**
   * Per-instance cache filled lazily by getEncodingThrowing; null means not yet determined or a
   * failed lookup, which getEncoding retries on its next call.
   */
  private Charset encoding;

  /**
   * Process-wide cache: null means not yet queried, INVALID means the query failed; clear() resets
   * it to null.
   */
  private static SimpleVersion powerShellVersion;

  /**
   * Erzeugt eine Funktion, die den übergebenen Fehlertext loggt und eine PowerShellException wirft
   */
  private static <E> Function<String, E> powerShellExceptionHandler()
  {
    // The function always throws after logging, so no value of type E is ever produced; the
    // generic type only fits the Function parameter that evaluatePowerShell passes to
    // ProcessUtils.evaluateSystemProcess.
    return errorOutput -> {
      LOGGER.error(errorOutput);
      throw new PowerShellException();
    };
  }

  private WindowsOS(final OsType osType, final Bitness bitness, final String displayName, final String versionTxtKey, final boolean deprecated, final String... detectionBuildList)
  {
    // Each build string is parsed with SimpleVersion.parse before delegating, so the constants can
    // list their builds as plain text.
    this(osType, bitness, displayName, versionTxtKey, deprecated, Stream.of(detectionBuildList).map(SimpleVersion::parse).toArray(SimpleVersion[]::new));
  }

  private WindowsOS(final OsType osType, final Bitness bitness, final String displayName, final String versionTxtKey, final boolean deprecated, final SimpleVersion... builds)
  {
    super(osType, bitness, displayName, deprecated);
    this.versionTxtKey = versionTxtKey;
    this.builds = List.of(builds);
  }

  /**
   * Weist eine Methode zu, die temporäre Ausgabedateien für PowerShell-Aufrufe liefert
   * @param tempFileStrategy
   */
  public static void setTempFileStrategy(final ThrowingFunction<String, File, IOException> tempFileStrategy)
  {
    // Passing null restores defaultTempFileStrategy, because evaluatePowerShellCsvFile falls back
    // to it through defaultIfNull.
    WindowsOS.currentTempFileStrategy = tempFileStrategy;
  }

  public List<SimpleVersion> getBuilds()
  {
    return builds;
  }

  /**
   * Ermittelt die Build-Nummer; im Fehlerfall wird SimpleVersion.INVALID geliefert
   */
  static SimpleVersion detectWindowsBuild()
  {
    try
    {
      // Any exception, including PowerShellException, is logged and turned into INVALID so that
      // detect() can continue.
      return detectWindowsBuildThrowing();
    }
    catch (final Exception e)
    {
      LOGGER.error("Analyse der Windows-BuildNumber fehlgeschlagen", e);
      return SimpleVersion.INVALID;
    }
  }

  /**
   * Ermittelt die Build-Nummer über PowerShell oder, falls diese deaktiviert ist, über "cmd /c ver"
   */
  private static SimpleVersion detectWindowsBuildThrowing()
  {
    if (isPowerShellDisabled())
    {
      return ProcessUtils.evaluateSystemProcess(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), text -> {
        // For "Microsoft Windows [Version 10.0.19045.3803]" the regex captures "10.0", "19045" and
        // ".3803"; the optional third group allows output with or without a trailing part.
        final List<String> groupValues = StringHelper.getGroupValues(text.trim(), "Microsoft Windows \\[Version (\\d+\\.\\d+)\\.(\\d+)(\\..*)?\\]");
        // Element 2 of the group values is parsed as the build.
        return SimpleVersion.parse(groupValues.get(2));
      }, null, "cmd", "/c", "ver");
    }
    // Reads BuildNumber of Win32_OperatingSystem through CIM; progress display is switched off
    // first, as in every query in this class.
    return evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), SimpleVersion::parse, "$ProgressPreference = \"SilentlyContinue\"; (Get-CimInstance -ClassName Win32_OperatingSystem).BuildNumber");
  }

  @Override
  public String toString()
  {
    return getSimulatedInfo() + getDisplayName() + " (" + getBitness() + ", Build: " + getCurrentBuild() + ")";
  }

  /**
   * Ermittelt die Rohdaten zum OS
   */
  public static WindowsOS detect()
  {
    // Returns null outside the Windows family. Before matching, detectPowerShellVersion fills the
    // cached version; a failure there throws PowerShellException out of detect(), whereas the
    // build and name lookups fall back.
    final OsType osType = OsType.detect();
    if (!osType.isWindowsFamily())
    {
      return null;
    }
    // 2. PowerShell-Version
    detectPowerShellVersion();
    // 3. Build-Nummer
    final SimpleVersion currentBuild = detectWindowsBuild();
    // 4. Bitness: PROCESSOR_ARCHITECTURE=AMD64
    final Bitness bitness = detectWindowsOsBitness();
    // 5. Name des Windows-Betriebssystems
    final String windowsName = detectWindowsName();
    // 6. OS-Instanz mit diesen Daten
    return PseudoEnumHelper.values(WindowsOS.class).stream()
        .filter(o -> o.getOsType() == osType)
        .filter(o -> {
          if (currentBuild == null)
          {
            return false;
          }
          // A constant matches when any listed build has the same getGroup(0) as the detected
          // build. For example, 64-bit build 22631 on a client gives win11x64, and build 17763
          // gives wts2019 on a server but win10x64 on a client.
          return o.getBuilds().stream().anyMatch(b -> b.getGroup(0).equals(currentBuild.getGroup(0)));
        })
        .filter(o -> o.getBitness() == bitness)
        .findFirst()
        .map(os -> {
          // This changes the shared static constant, so the name and build become visible through
          // every reference to it.
          os.setName(windowsName);
          os.setCurrentBuild(currentBuild);
          return os;
        })
        .orElseGet(() -> {
          // Without a match, a new deprecated instance is made with a Win10 key plus the bitness
          // architecture, and the detected build is its only detection build.
          final String versionTxtKey = "Win10" + bitness.getArchitecture();
          final WindowsOS windowsOS = new WindowsOS(osType, bitness, windowsName + " (Unbekannte Version, Build " + currentBuild + ")", versionTxtKey, true, currentBuild);
          windowsOS.setCurrentBuild(currentBuild);
          return windowsOS;
        });
  }

  private void setCurrentBuild(final SimpleVersion currentBuild)
  {
    this.currentBuild = currentBuild;
  }

  public SimpleVersion getCurrentBuild()
  {
    return currentBuild;
  }

  private static String detectWindowsName()
  {
    try
    {
      return detectWindowsNameThrowing();
    }
    catch (final Exception e)
    {
      LOGGER.error("Analyse des Windows-Namens fehlgeschlagen");
      // Any failure, including PowerShellException, falls back to the Java os.name property.
      return System.getProperty("os.name");
    }
  }

  private static String detectWindowsNameThrowing()
  {
    if (isPowerShellDisabled())
    {
      return System.getProperty("os.name");
    }
    return evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), String::trim, "$ProgressPreference = \"SilentlyContinue\"; (Get-CimInstance -ClassName Win32_OperatingSystem).Caption");
  }

  @Override
  protected Comparator<WindowsOS> getComparator()
  {
    // Orders by the detected build, so both instances must have come through detect().
    return Comparator.comparing(WindowsOS::getCurrentBuild);
  }

  @Override
  public String getID()
  {
    // Needs currentBuild to have been set by detect().
    return this.getCurrentBuild().toString();
  }

  private static Bitness detectWindowsOsBitness()
  {
    if (isWindows64())
    {
      return Bitness.Bitness64;
    }
    return Bitness.Bitness32;
  }

  private static boolean isWindows64()
  {
    // PROCESSOR_ARCHITEW6432 is checked as well because a 32-bit process on 64-bit Windows sees
    // x86 in PROCESSOR_ARCHITECTURE.
    return PropertiesHelper.systemKeyMatches("PROCESSOR_ARCHITECTURE", "amd64") || PropertiesHelper.systemKeyMatches("PROCESSOR_ARCHITEW6432", "amd64");
  }

  @Override
  public String getVersionTxtKey()
  {
    return versionTxtKey;
  }

  @Override
  public String name()
  {
    return PseudoEnumHelper.name(this, WindowsOS.class);
  }

  @Override
  public boolean supportsAutomaticUpdates()
  {
    // Only client variants report support for automatic updates.
    return !this.isWindowsServer();
  }

  /**
   * Liefert eine Liste aller angeschlossenen USB-Geräte
   */
  public CsvResult getUsbDevices()
  {
    // Returns null rather than an empty result when PowerShell is disabled, so callers must check.
    if (isPowerShellDisabled())
    {
      return null;
    }
    // evaluatePowerShellCsvFile replaces $tempFile with the output path; the backtick before a
    // newline continues the pipeline in PowerShell.
    return evaluatePowerShellCsvFile(Charset.defaultCharset(), Function.identity(), "$ProgressPreference = \"SilentlyContinue\"; Get-PnpDevice | Where-Object { $_.Class -eq 'USB' } `\n| Export-Csv -Path \"$tempFile\" -NoTypeInformation -Encoding UTF8");
  }

  public CsvResult getDevices()
  {
    if (isPowerShellDisabled())
    {
      return null;
    }
    return evaluatePowerShellCsvFile(Charset.defaultCharset(), Function.identity(), "$ProgressPreference = \"SilentlyContinue\"; Get-PnpDevice `\n| Export-Csv -Path \"$tempFile\" -NoTypeInformation -Encoding UTF8\n");
  }

  @Override
  public List<Program> getInstalledPrograms()
  {
    if (isPowerShellDisabled())
    {
      return Collections.emptyList();
    }
    // Column 0 is DisplayName and column 1 is DisplayVersion, as selected in the script. It merges
    // the 32-bit (Wow6432Node) and native uninstall keys and drops entries without DisplayName.
    // Sorting comes before Get-Unique because Get-Unique removes only adjacent duplicates.
    return evaluatePowerShellCsvFile(Charset.defaultCharset(), csvResult -> csvResult.getRecords().stream().map(csvRecord -> {
      final String name = csvRecord.get(0);
      final String version = csvRecord.get(1);
      return new Program(name, version);
    }).toList(), "$ProgressPreference = \"SilentlyContinue\"; @(Get-ItemProperty HKLM:\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*;Get-ItemProperty HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*) `\n| Where-Object { $_.DisplayName } `\n| Sort-Object DisplayName `\n| Select-Object DisplayName, DisplayVersion `\n| Get-Unique -AsString `\n| Export-Csv -Path \"$tempFile\" -NoTypeInformation -Encoding UTF8");
  }

  @Override
  public List<SystemService> getSystemServices()
  {
    if (isPowerShellDisabled())
    {
      return Collections.emptyList();
    }
    // Columns 0 to 2 follow the Select-Object order Name, DisplayName, State; the CSV is read with
    // getEncoding() rather than the default charset.
    return evaluatePowerShellCsvFile(getEncoding(), csvResult -> csvResult.getRecords().stream().map(csvRecord -> {
      final String technicalName = csvRecord.get(0);
      final String displayName = csvRecord.get(1);
      final String status = csvRecord.get(2);
      return new SystemService(technicalName, displayName, getStateFromString(status));
    }).toList(), "$ProgressPreference = \"SilentlyContinue\"; Get-CimInstance -ClassName Win32_Service `\n| Sort-Object Name `\n| Select-Object Name, DisplayName, State `\n| Export-Csv -Path \"$tempFile\" -NoTypeInformation -Encoding UTF8");
  }

  @Override
  public Charset getEncoding()
  {
    try
    {
      // Fast path without locking; getEncodingThrowing checks again under the lock so that
      // concurrent callers start only one query per instance.
      if (encoding == null)
      {
        getEncodingThrowing();
      }
      return encoding;
    }
    catch (final Exception e)
    {
      LOGGER.error("Das Encoding konnte nicht ermittelt werden", e);
      return Charset.defaultCharset();
    }
  }

  private Charset getEncodingThrowing()
  {
    // Locks on the class, so encoding lookups of all instances are serialised together with
    // detectPowerShellVersion.
    synchronized (WindowsOS.class)
    {
      if (encoding == null)
      {
        if (isPowerShellDisabled())
        {
          encoding = Charset.defaultCharset();
        }
        else
        {
          // Charset.forName throws on an empty or unknown name; getEncoding turns that into the
          // default charset, while assertSystemFullyFunctional receives the exception.
          encoding = evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), charsetName -> Charset.forName(StringUtils.trimToEmpty(charsetName)), "([System.Text.Encoding]::Default).BodyName");
        }
        LOGGER.info("Encoding: " + encoding);
      }
      return encoding;
    }
  }

  @Override
  public boolean isSmartcardServiceAvailable()
  {
    // Available means a service with the technical name SCardSvr is listed; if PowerShell is
    // disabled, getSystemServices lists none.
    return findServiceForTechnicalName("SCardSvr").isPresent();
  }

  @Override
  public boolean isSmartcardServiceRunning()
  {
    // An absent service counts as not running.
    return findServiceForTechnicalName("SCardSvr").map(s -> s.getState() == State.RUNNING).orElse(false);
  }

  @Override
  public List<String> getAllTokenSerialNumbers()
  {
    if (isPowerShellDisabled())
    {
      return Collections.emptyList();
    }
    // PowerShell prints the matching device IDs one per line, and MULTILINE lets ^ match at each
    // line start. Each match adds the run of letters and digits after the second backslash, so a
    // line "USB\VID_1059&PID_0019\ABC123" yields "ABC123".
    return evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), this.getEncoding(), output -> {
      final String regex = "^USB\\\\VID_1059&PID_001[97]\\\\([a-zA-Z0-9]+)";
      final Pattern p = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
      final Matcher m = p.matcher(StringUtils.trimToEmpty(output));
      final List<String> result = new ArrayList<>();
      while (m.find())
      {
        result.add(m.group(1));
      }
      return result;
    }, "$ProgressPreference = \"SilentlyContinue\"; (Get-CimInstance -ClassName Win32_PnPEntity | Where-Object { $_.DeviceID -match \"^USB\\\\VID_1059&PID_001[97]\\\\[a-zA-Z0-9]+\" }).DeviceID");
  }

  private State getStateFromString(final String status)
  {
    try
    {
      // Upper-cases and replaces spaces with underscores, so "Start Pending" becomes
      // START_PENDING; a name that State does not define, or null, becomes UNKNOWN.
      return State.valueOf(status.toUpperCase().replace(" ", "_"));
    }
    catch (final Exception e)
    {
      LOGGER.error("Unbekannter Status für: {}", status);
      return State.UNKNOWN;
    }
  }

  /**
   * Liefert die absolute Path mit angepassten Trennzeichen für die Windows-Plattform
   */
  private static String getWindowsAbsolutePath(final File file)
  {
    if (file == null)
    {
      return null;
    }
    return file.getAbsolutePath().replace("/", "\\");
  }

  /**
   * Prüft, ob die Verwendung von PowerShell über die Konfiguration deaktiviert ist
   */
  private static boolean isPowerShellDisabled()
  {
    return BaseConfiguration.getConfig().isPowerShellDisabled();
  }

  public static SimpleVersion detectPowerShellVersion()
  {
    // When PowerShell is disabled, INVALID is returned without being cached.
    if (isPowerShellDisabled())
    {
      return SimpleVersion.INVALID;
    }
    synchronized (WindowsOS.class)
    {
      // Version wird einmalig ermittelt und zwischengespeichert
      if (powerShellVersion == null)
      {
        try
        {
          // A failure caches INVALID before rethrowing, so later calls return INVALID without a
          // new query until clear() resets the cache.
          powerShellVersion = evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), SimpleVersion::parse, "$PSVersionTable.PSVersion.toString()");
          LOGGER.info("PowerShell-Version: " + powerShellVersion.toString(".", 2));
        }
        catch (final Exception e)
        {
          powerShellVersion = SimpleVersion.INVALID;
          throw new PowerShellException(e);
        }
      }
      return powerShellVersion;
    }
  }

  /**
   * Liefert das Linkziel
   */
  public File getLinkTarget(final File linkFile) throws IOException
  {
    if (linkFile == null)
    {
      throw new NullPointerException();
    }
    if (!linkFile.exists())
    {
      throw new FileNotFoundException(linkFile.getAbsolutePath());
    }
    // The backslash form is what goes into the PowerShell script below.
    final String windowsAbsolutePath = getWindowsAbsolutePath(linkFile);
    // Only files with the lnk suffix are resolved; any other existing file ends in
    // IllegalArgumentException.
    if (FileHelper.isFileSuffix(windowsAbsolutePath, "lnk").isPresent())
    {
      try
      {
        // Velocity puts the path in place of $path; single quotes are doubled because '' is the
        // escape for one quote inside a single-quoted PowerShell string.
        final String command = VelocityHelper.evaluateVelocityString("Write-Output (New-Object -ComObject WScript.Shell).CreateShortcut('$path').TargetPath", new DefaultMapEntry("path", windowsAbsolutePath.replace("'", "''")));
        final String targetPath = evaluatePowerShell(ProcessUtils.STANDARDOUTPUT_CONTENT(), Charset.defaultCharset(), String::trim, command);
        return new File(targetPath);
      }
      catch (final Exception e)
      {
        // Every failure, including PowerShellException, is wrapped in an IOException.
        throw new IOException("Ermittlung des Verknüpfungsziels fehlgeschlagen", e);
      }
    }
    throw new IllegalArgumentException("Die Datei ist keine Verknüpfung: " + linkFile.getAbsolutePath());
  }

  /**
   * Löscht die zwischengespeicherte PowerShell-Version
   */
  public static void clear()
  {
    // Resets only the version cache and does not take the lock; the cached encoding is not
    // affected.
    powerShellVersion = null;
  }

  public String getLocalAppDataDirectory()
  {
    return PropertiesHelper.getenv("LOCALAPPDATA");
  }

  public String getAppDataDirectory()
  {
    return PropertiesHelper.getenv("APPDATA");
  }

  public String getAllUsersProfile()
  {
    return PropertiesHelper.getenv("ALLUSERSPROFILE");
  }

  public String getProgramFilesX86()
  {
    return PropertiesHelper.getenv("ProgramFiles(x86)");
  }

  @Override
  public void assertSystemFullyFunctional() throws Exception
  {
    LOGGER.info("Teste verfügbare Systemaufrufe");
    // Each check runs on its own thread; all threads are joined before the results are evaluated.
    final List<Thread> threadList = new ArrayList<>();
    // Synchronized because the test threads write to it concurrently.
    final Map<String, RuntimeException> exceptionList = Collections.synchronizedMap(new HashMap<>());
    if (isPowerShellDisabled())
    {
      LOGGER.warn("Die Verwendung von PowerShell wurde über die Config deaktiviert");
    }
    // These calls run even when PowerShell is disabled, so they then test the fallback paths.
    testRun("PowerShell-Version", WindowsOS::detectPowerShellVersion, threadList, exceptionList);
    testRun("Encoding", this::getEncodingThrowing, threadList, exceptionList);
    testRun("Windows-Version", WindowsOS::detectWindowsBuildThrowing, threadList, exceptionList);
    testRun("Windows-Name", WindowsOS::detectWindowsNameThrowing, threadList, exceptionList);
    testRun("Token-Seriennummern", this::getAllTokenSerialNumbers, threadList, exceptionList);
    testRun("System-Services", this::getSystemServices, threadList, exceptionList);
    testRun("Installierte Programme", this::getInstalledPrograms, threadList, exceptionList);
    threadList.forEach(ThreadHelper::join);
    LOGGER.info("Tests abgeschlossen.");
    if (!exceptionList.isEmpty())
    {
      // Rethrows one of the collected exceptions; HashMap order does not follow start order, so
      // which one is not fixed.
      throw exceptionList.entrySet().iterator().next().getValue();
    }
  }

  private void testRun(final String context, final ThrowingRunnable<RuntimeException> runnable, final List<Thread> threadList, final Map<String, RuntimeException> exceptionList)
  {
    // Only RuntimeExceptions are caught; the map is keyed by context, so each check records at
    // most one.
    threadList.add(ThreadHelper.run(() -> {
      try
      {
        LOGGER.info("Teste Aufruf: {}", context);
        runnable.run();
      }
      catch (final RuntimeException e)
      {
        LOGGER.error("Beim Testlauf \"{}\" ist ein Fehler aufgetreten", context, e);
        exceptionList.put(context, e);
      }
    }));
  }

  public static <OutputType> OutputType evaluatePowerShellCsvFile(final Charset charset, final Function<CsvResult, OutputType> factory, final String... plainCalls)
  {
    try
    {
      // Trägt die Speicherdatei für das Ergebnis ein
      final String plainUnresolvedCommand = Stream.of(plainCalls).map(de.norrivia.authenticator.utils.StringUtils::trimToNull).filter(Objects::nonNull).collect(Collectors.joining(" "));
      // The strategy receives the joined text of the non-blank calls before $tempFile is replaced.
      // An IOException from creating the file is rethrown as RuntimeException, while
      // PowerShellException passes through unchanged.
      final File outputFile = ObjectUtils.defaultIfNull(WindowsOS.currentTempFileStrategy, defaultTempFileStrategy).apply(plainUnresolvedCommand);
      final String[] resolvedCalls = resolveTempFile(plainCalls, outputFile);
      // The result is read from the CSV file rather than from standard output, using
      // CsvUtils.POWERSHELL_FORMAT and the given charset, and then passed to the factory.
      return evaluatePowerShell(ProcessUtils.PREDEFINED_OUTPUTFILE_CSV_CONTENT(outputFile, CsvUtils.POWERSHELL_FORMAT), charset, factory, resolvedCalls);
    }
    catch (final IOException e)
    {
      // Benötigte Datei kann nicht erstellt werden
      throw new RuntimeException(e);
    }
  }

  public static String resolveTempFile(final String call, final File tempFile)
  {
    if (tempFile == null)
    {
      // Without a file, the call is returned unchanged with its $tempFile reference still in it.
      return call;
    }
    return VelocityHelper.evaluateVelocityString(call, new DefaultMapEntry("tempFile", tempFile.getAbsolutePath()));
  }

  private static String[] resolveTempFile(final String[] calls, final File tempFile)
  {
    // Blank calls are dropped, just as evaluatePowerShell drops them when it joins the script.
    return Stream.of(calls).map(de.norrivia.authenticator.utils.StringUtils::trimToNull).filter(Objects::nonNull).map(call -> resolveTempFile(call, tempFile)).toArray(String[]::new);
  }

  /**
   * Führt die übergebenen PowerShell-Befehle als Base64-kodiertes Kommando (UTF-16LE) aus
   */
  public static <ValueType, OutputType> OutputType evaluatePowerShell(final Function<SystemProcess, ValueType> valueFunction, final Charset charset, final Function<ValueType, OutputType> factory,
      final String... plainPowerShellCommands)
  {
    // If no executable is found, nothing runs; the method logs and throws PowerShellException.
    final Optional<Path> powerShell = getPowerShell();
    if (powerShell.isPresent())
    {
      final List<String> finalCalls = new ArrayList<>();
      finalCalls.add(powerShell.get().toString());
      finalCalls.add("-NoProfile");
      finalCalls.add("-EncodedCommand");
      // Non-blank commands are joined with single spaces into one script, so each command must be
      // complete on its own. The text is UTF-16LE because -EncodedCommand expects Base64 of
      // UTF-16LE, which avoids quoting the script on the command line.
      final byte[] plainCallInfoBytes = Stream.of(plainPowerShellCommands).map(de.norrivia.authenticator.utils.StringUtils::trimToNull).filter(Objects::nonNull).collect(Collectors.joining(" ")).getBytes(StandardCharsets.UTF_16LE);

      final String encodecCallInfo = Base64.getEncoder().encodeToString(plainCallInfoBytes);
      // The process runs in the executable's directory; valueFunction extracts the raw value,
      // factory converts it, and error output goes to the throwing handler.
      finalCalls.add(encodecCallInfo);
      // Arbeitsverzeichnis ist das Verzeichnis der PowerShell-Ausführungsdatei
      return ProcessUtils.evaluateSystemProcess(valueFunction, charset, factory, powerShellExceptionHandler(), powerShell.get().getParent().toFile(), finalCalls.toArray(new String[0]));
    }
    LOGGER.error("Keine PowerShell Ausführungsdatei gefunden.");
    throw new PowerShellException();
  }

  private static Optional<Path> getPowerShell51()
  {
    return optionalFile(getWindowsDirectory().resolve("System32").resolve("WindowsPowerShell").resolve("v1.0").resolve("powershell.exe"));
  }

  private static Optional<Path> getPowerShell70()
  {
    return optionalFile(getProgramFiles().resolve("PowerShell").resolve("7").resolve("pwsh.exe"));
  }

  private static Optional<Path> getPowerShell60()
  {
    return optionalFile(getProgramFiles().resolve("PowerShell").resolve("6").resolve("pwsh.exe"));
  }

  public static Optional<Path> getPowerShell()
  {
    // Search order: the configured custom path, then PowerShell 7, 6, and finally Windows
    // PowerShell under SystemRoot; the first present path wins. The custom path is not checked for
    // existence.
    return getCustomPowerShell().or(WindowsOS::getPowerShell70).or(WindowsOS::getPowerShell60).or(WindowsOS::getPowerShell51);
  }

  private static Optional<Path> getCustomPowerShell()
  {
    return BaseConfiguration.getConfig().getOptionalExperimentalFeatureValue(ExperimentalFeature.powerShellCustomPath);
  }

  private static Optional<Path> optionalFile(final Path path)
  {
    // Checks only that the path exists, not that it can be executed.
    if (Files.exists(path))
    {
      return Optional.of(path);
    }
    return Optional.empty();
  }

  private static Path getWindowsDirectory()
  {
    return Path.of(PropertiesHelper.getenv("SystemRoot"));
  }

  public static Path getProgramFiles()
  {
    // Prefers ProgramW6432, which points to the 64-bit Program Files even from a 32-bit process,
    // and falls back to ProgramFiles.
    return Path.of(ObjectUtils.defaultIfNull(PropertiesHelper.getenv("ProgramW6432"), PropertiesHelper.getenv("ProgramFiles")));
  }

}
