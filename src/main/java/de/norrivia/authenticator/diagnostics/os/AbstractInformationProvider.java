/*
 * Gathers diagnostic details about the host system, the JVM, smart-card terminals, drives,
 * environment, proxy and application directories into a shared SummaryResult. A static factory
 * picks one platform-specific subclass and caches it; subclasses supply the services hint, the
 * netstat task, the installer log location and any extra tasks. createTasks builds the ordered
 * list of optional sections once. getMandatoryTasks adds the closing steps, which must run after
 * them: write the collected text into the two temporary files made by the constructor, rename
 * those files, then attach them.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.PropertiesHelper;
import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.authenticator.conf.SystemProxyToolFacade;
import de.norrivia.authenticator.diagnostics.tasks.AddFileTask;
import de.norrivia.authenticator.diagnostics.tasks.AppendBoTableTask;
import de.norrivia.authenticator.diagnostics.tasks.AppendTextTask;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.FileUtils;
import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.domain.valueobjects.SystemService;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.ObjectUtils;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.authenticator.utils.stringtable.StringColumn;
import de.norrivia.authenticator.utils.stringtable.StringTableModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInformationProvider implements InformationProvider {

    /**
     * Shared by every instance; it is used only where append cannot resolve a path.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractInformationProvider.class);
    /**
     * The pattern has no grouping separator, so a value of 8192 is printed as "8192 MB". The
     * suffix is literal text and does no scaling; formatBytes divides by 1 MiB itself.
     */
    protected static final DecimalFormat byteFormatter = new DecimalFormat("### MB");

    /**
     * Stays null until createTasks runs, so getTasks returns null before that call.
     */
    private List<Task> tasks;
    /**
     * Points to a temporary file until the rename task runs. After that it points to summary.txt
     * in the same directory, and the mandatory attach task reads it from there.
     */
    private File summaryFile;
    private List<Task> mandatoryTasks;
    private final SystemHelper systemHelper = new SystemHelper();
    private File summaryFilePlain;
    /**
     * Holds the instance that detectOperatingSystem cached for the whole JVM.
     */
    private static AbstractInformationProvider informationProvider;
    /**
     * Lets tests swap in their own Runtime for the processor and memory figures in getBaseInfo.
     * The default is the real JVM runtime.
     */
    private static Supplier<Runtime> runtimeStrategy = Runtime::getRuntime;

    public static void setRuntimeStrategy(Supplier<Runtime> runtimeStrategy) {
        AbstractInformationProvider.runtimeStrategy = runtimeStrategy;
    }

    /**
     * Wird innerhalb von Test verwendet, um den statischen Cache zurueckzusetzen.
     */
    public static void clearOperatingSystemCacheForTest() {
        // The next detectOperatingSystem call runs OS detection again and builds a new provider
        // instance.
        informationProvider = null;
    }

    /**
     * Erzeugt das passende Hilfsobjekt abhaengig vom Betriebssystem.
     *
     * @return Das passende Hilfsobjekt abhaengig vom Betriebssystem - tritt sonst nur ein Fehler auf.
     */
    public static AbstractInformationProvider detectOperatingSystem() {
        // Only the first call detects the platform. Later calls return the same instance until the
        // test reset clears it. If the platform is unsupported, nothing is cached, so every call
        // throws again.
        if (informationProvider == null) {
            OS<?> os = OS.detect();

            if (os.isWindowsFamily()) {
                informationProvider = new WindowsInformationProvider();
            } else if (os.isMacOS()) {
                informationProvider = new OSXInformationProvider();
            } else if (os.isLinux()) {
                informationProvider = new LinuxInformationProvider();
            } else {
                throw new RuntimeException("Nicht unterstütztes Betriebssystem: " + os);
            }
        }

        return informationProvider;
    }

    /**
     * Each instance creates both temporary files at once. An IOException here becomes an unchecked
     * exception, so no provider can exist without its summary files.
     */
    public AbstractInformationProvider() {
        try {
            summaryFile = FileHelper.createTempFile("summary", ".txt");
            summaryFilePlain = FileHelper.createTempFile("summary_plain", ".txt");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Supplier<Charset> getEncoding() {
        // Returns a method reference rather than a value, so the encoding is read from the helper
        // each time the supplier is called.
        return getSystemHelper()::getEncoding;
    }

    /**
     * Cuts the list into consecutive groups of exactly sizeToSplit items, in input order. A
     * trailing group that is shorter is never added. For example, items a,b,c,d,e with size 2 give
     * [[a,b],[c,d]], and e is left out. A size of zero or less yields an empty result.
     */
    protected List<List<String>> split(List<String> list, int sizeToSplit) {
        List<List<String>> result = new ArrayList<>();
        List<String> runner = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            runner.add(list.get(i));
            if (runner.size() == sizeToSplit) {
                result.add(runner);
                runner = new ArrayList<>();
            }
        }
        return result;
    }


    /**
     * Finds the first row whose first cell equals key and overwrites that same row object in
     * place, so the change is visible through data. Example: key "Bit-Tiefe" with value "64" turns
     * the row into [Bit-Tiefe, 64]. If no row matches, Optional.get throws NoSuchElementException.
     */
    protected void replaceLine(List<List<String>> data, String key, String... values) {
        List<String> row = data.stream().filter(list -> key.equals(list.get(0))).findFirst().get();
        final List<String> newRowData = ObjectUtils.asList(values);
        newRowData.add(0, key);
        row.clear();
        row.addAll(newRowData);
    }


    @Override
    public Task getAppendServicesInformationsTask(SummaryResult summaryResult) {
        StringTableModel<SystemService> stringTableModel = new StringTableModel<>();

        // Dienste ausgeben
        stringTableModel.addColumn(StringColumn.create("Anzeigename", SystemService::getDisplayName));
        stringTableModel.addColumn(StringColumn.create("techn. Name", SystemService::getTechnicalName));
        stringTableModel.addColumn(StringColumn.create("Status", SystemService::getState, SystemService.State::getDisplayName));

        // The services are fetched through a method reference on the detected OS, so the list is
        // read when the task runs, not when it is built.
        return new AppendBoTableTask<SystemService>("Liste der gestarteten Dienste", getServicesHint(), summaryResult, OS.detect()::getSystemServices, stringTableModel, null);

    }

    protected abstract String getServicesHint();

    /**
     * Builds a two-column Info/Wert table. The header comes from createTableData, and the rows are
     * added in a fixed order. Directory rows go through append, so a directory that cannot be
     * resolved leaves out its row instead of failing the whole table.
     */
    protected List<List<String>> getBaseInfo() {
        final OS<?> os = OS.detect();
        final List<List<String>> resultData = StringUtils.createTableData("Info", "Wert");
        final Config config = BaseConfiguration.getConfig();

        resultData.add(ObjectUtils.asList("EA-Version", config.getAppVersionWithVersionInfo()));
        resultData.add(ObjectUtils.asList("Betriebssystem-Name", os.getDisplayName()));
        resultData.add(ObjectUtils.asList("Betriebssystem-ID", os.getID()));
        resultData.add(ObjectUtils.asList("Betriebssystem-Sprache", Locale.getDefault().toLanguageTag()));
        resultData.add(ObjectUtils.asList("PowerShell disabled", "" + config.isPowerShellDisabled()));

        append(resultData, "User-Home", this::getUserHome);
        append(resultData, "Ausführungsverzeichnis", this::getAusführungsverzeichnis);
        append(resultData, "Installationsverzeichnis", this::getInstallationsverzeichnis);
        append(resultData, "Arbeitsverzeichnis", this::getArbeitsverzeichnis);
        append(resultData, "Install4J", this::getInstall4JLog);

        // Taken from the replaceable strategy so that tests can control these numbers. maxMemory,
        // freeMemory and totalMemory are all shown in whole megabytes.
        Runtime rt = runtimeStrategy.get();
        resultData.add(ObjectUtils.asList("Anzahl Prozessoren", "" + rt.availableProcessors()));
        resultData.add(ObjectUtils.asList("Bit-Tiefe", "" + os.getBitness()));
        resultData.add(ObjectUtils.asList("Gesamter Speicher", formatBytes(rt.maxMemory())));
        resultData.add(ObjectUtils.asList("Freier Speicher", formatBytes(rt.freeMemory())));
        resultData.add(ObjectUtils.asList("JVM verfügbarer Gesamt-Speicher", formatBytes(rt.totalMemory())));
        resultData.add(ObjectUtils.asList("Encoding", OS.detect().getEncoding().displayName()));
        return resultData;
    }

    /**
     * A null supplier produces the literal text "null" as the value. Any exception while resolving
     * the canonical path is logged and that key gets no row at all. This covers a supplier that
     * returns null and a pattern with no file, since both end in an exception.
     */
    private static void append(List<List<String>> resultData, String key, Supplier<FilePattern> filePatternSupplier) {
        if (filePatternSupplier == null) {
            resultData.add(ObjectUtils.asList(key, "null"));
        } else {
            try {
                resultData.add(ObjectUtils.asList(key, filePatternSupplier.get().getFile().getCanonicalPath()));
            } catch (Exception e) {
                logger.error("Es ist ein Fehler aufgetretren", e);
            }
        }
    }

    @Override
    public void getDrivesInfo(SummaryResult result, ProgressManager progressManager) {
        // Adds one row per file-system root. The first column is aligned left and the three size
        // columns are aligned right.
        final List<List<String>> resultData = StringUtils.createTableData("Laufwerk", "Gesamter Speicherplatz", "Freier Speicherplatz", "Verfügbarer Speicherplatz");

        for (final File root : File.listRoots()) {
            final String absolutePath = root.getAbsolutePath();
            final String totalSpace = formatBytes(root.getTotalSpace());
            final String freeSpace = formatBytes(root.getFreeSpace());
            final String usableSpace = formatBytes(root.getUsableSpace());

            resultData.add(ObjectUtils.asList(absolutePath, totalSpace, freeSpace, usableSpace));
        }

        StringUtils.formatTable(result::addFormattedLine, resultData, 0, "leftalign", "rightalign", "rightalign", "rightalign");
    }

    private String formatBytes(long value) {
        // Uses integer division by 1,048,576, so any part of a megabyte is dropped. Example:
        // 1,572,864 bytes becomes 1 and prints as "1 MB".
        return byteFormatter.format(value / (1024 * 1024));
    }


    @Override
    public void addEnvironment(SummaryResult result, ProgressManager progressManager) {
        final List<List<String>> rows = StringUtils.createTableData("Key", "Value");

        // Every key is looked up again through PropertiesHelper.getenv(key) to get its value for
        // the row.
        PropertiesHelper.getenv().keySet().forEach(key -> {
            rows.add(ObjectUtils.asList(key, PropertiesHelper.getenv(key)));
        });

        StringUtils.formatTable(result::addFormattedLine, rows, 0);
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public void createTasks(SummaryResult summaryResult) {
        // Built only on the first call. Later calls keep the existing list even when they pass a
        // different SummaryResult. The order of the adds is the order of the sections.
        if (tasks == null) {
            tasks = new ArrayList<>();
            tasks.add(getAppendBaseInfoTask(summaryResult));
            tasks.add(getAppendUsbInformationsTask(summaryResult));
            tasks.add(new AppendTextTask(summaryResult, "Informationen über verfügbare Token",
                    "Hier prüfen, dass nur maximal ein Token angezeigt wird.\n" +
                            "\n" +
                            "PC/SC terminal USB CCID Smart Card Reader 0 -> SUT\n" +
                            "PC/SC terminal Giesecke & Devrient GmbH StarSign CUT 0 -> CUT\n" +
                            "PC/SC terminal Giesecke & Devrient GmbH StarSign CUT S 0 -> CUT-S\n" +
                            "PC/SC terminal REINER SCT cyberJack RFID standard USB 1 -> Bsp. für einen Card-Reader",
                    this::getTokenInfo));
            tasks.add(new AppendTextTask(summaryResult, "Liste verfügbarer Laufwerke inkl. verfügbarem Speicherplatz", "", this::getDrivesInfo));
            tasks.add(new AppendTextTask(summaryResult, "Liste der Dateien des NorriviaAuthenticator-Installationsverzeichnisses", "Hier prüfen, ob alle Dateien am selben Datum installiert wurden", this::installationsverzeichnisInfo));
            tasks.add(new AppendTextTask(summaryResult, "Liste der Dateien des NorriviaAuthenticator-Arbeitsverzeichnisses", null, this::arbeitsverzeichnisInfo));
            tasks.add(getAppendProcessesInformationsTask(summaryResult));
            tasks.add(getAppendServicesInformationsTask(summaryResult));
            tasks.add(getAppendInstalledProgramsInformationsTask(summaryResult));
            tasks.add(new AppendTextTask(summaryResult, "Liste der Umgebungsvariablen", "Hier prüfen, ob die JAVA_HOME-Umgebungsvariable gesetzt ist.", this::addEnvironment));
            tasks.add(new AppendTextTask(summaryResult, "Informationen über konfigurierte Proxies", null, this::getProxyInfo));
            tasks.add(getAppendDevicesInformationsTask(summaryResult));

            tasks.add(getAppendDriverInformationsTask(summaryResult));
            tasks.add(new AppendTextTask(summaryResult, "Liste der JVM-Umgebungsvariablen", "", this::addJavaInformations));

            tasks.add(getNetStatTask(summaryResult));

            // Subclass tasks go after the common sections and before the two file-attachment
            // tasks, so the attachments always come last in the optional list.
            tasks.addAll(getSpecificTasks(summaryResult));

            tasks.add(new AddFileTask("Konfigurationsverzeichnis", this::getArbeitsverzeichnis, Arrays.asList(getDocsVerzeichnis(), getUpdatesVerzeichnis()), summaryResult));
            tasks.add(new AddFileTask("Installations-Log", this::getInstall4JLog, summaryResult));

            // Removes the null entries that the task getters may return, so later code can run
            // every element without a null check.
            tasks = ObjectUtils.filter(tasks, Objects::nonNull);
        }

    }

    protected List<Task> getSpecificTasks(SummaryResult summaryResult) {
        return Collections.emptyList();
    }


    protected abstract Task getNetStatTask(SummaryResult summaryResult);

    private FilePattern getUpdatesVerzeichnis() {
        // Pairs the updater subdirectory of the working directory with a pattern for names ending
        // in .exe.
        return new FilePattern(new File(getArbeitsverzeichnis().getFile(), "updater"), ".*\\.exe");
    }

    private FilePattern getDocsVerzeichnis() {
        return new FilePattern(new File(getArbeitsverzeichnis().getFile(), "docs"));
    }

    public abstract FilePattern getInstall4JLog();

    protected FilePattern getUserHome() {
        return new FilePattern(FileHelper.getUserHome());
    }

    protected FilePattern getArbeitsverzeichnis() {
        return new FilePattern(FileHelper.getNorriviaAuthenticatorUserDirectory());
    }

    protected FilePattern getAusführungsverzeichnis() {
        return new FilePattern(new File(StringUtils.getStringOrPropertyValue(".", "ausführungsverzeichnis")));
    }

    protected FilePattern getInstallationsverzeichnis() {
        // By default this is the execution directory; subclasses can override it with a real
        // installation location.
        return getAusführungsverzeichnis();
    }

    private void addJavaInformations(SummaryResult result, ProgressManager progressManager) {
        final List<List<String>> rows = StringUtils.createTableData("Key", "Value");

        for (Object k : System.getProperties().keySet()) {
            // line.separator is skipped. Every other value has its newlines turned into the two
            // characters \n, so each property stays on a single table line.
            if (!"line.separator".equals(k)) {
                rows.add(Arrays.asList(String.valueOf(k), System.getProperty(String.valueOf(k)).replace("\n", "\\n")));
            }
        }

        StringUtils.formatTable(result::addFormattedLine, rows, 0);
    }

    private void getTokenInfo(SummaryResult result, ProgressManager progressManager) {
        try {
            final List<List<String>> rows = StringUtils.createTableData("Nr", "Name", "SmartCard verfügbar");

            // Both branches print the table. When no terminal is found, the table holds only its
            // header, followed by the "no tokens" line.
            if (appendRowsSystemNative(rows)) {
                StringUtils.formatTable(result::addFormattedLine, rows, 0);
            } else {
                StringUtils.formatTable(result::addFormattedLine, rows, 0);
                result.addFormattedLine("Es konnten keine Sicherheitstoken erkannt werden.");
            }
        } catch (CardException e) {
            result.addFormattedLine("Es konnten keine Sicherheitstoken erkannt werden.");
            result.addException(e);
            // Es wird keine Exception geworfen, damit die übrigen Ergebnisse vorhanden sind.
        } catch (Exception e) {
            result.addFormattedLine("Es konnten keine Sicherheitstoken erkannt werden.");
            result.addException(e);
        }

    }

    /**
     * Adds one row per PC/SC terminal, numbered from 1, with "ja" or "nein" for whether a card is
     * present. Two readers give rows numbered 1 and 2. It returns true only if at least one
     * terminal was listed.
     */
    private boolean appendRowsSystemNative(List<List<String>> rows) throws CardException {
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = factory.terminals().list();
        for (int i = 0; i < terminals.size(); i++) {
            CardTerminal cardTerminal = terminals.get(i);
            rows.add(Arrays.asList(String.valueOf(i + 1), cardTerminal.toString(), cardTerminal.isCardPresent() ? "ja" : "nein"));
        }
        return terminals.size() > 0;
    }

    private void getProxyInfo(SummaryResult result, ProgressManager progressManager) {
        try {
            // Asks the facade which proxy would be used to reach this fixed HTTP address and
            // prints what it returns.
            Proxy systemProxy = SystemProxyToolFacade.getSystemProxy(URI.create("http://www.norrivia.de").toURL(), true);
            result.addFormattedLine("Proxy: " + systemProxy.toString());
        } catch (Exception e) {
            result.addFormattedLine("Es konnten keine Sicherheitstoken erkannt werden.");
            result.addException(e);
        }
    }

    @Override
    public List<Task> getMandatoryTasks(SummaryResult summaryResult) {
        // Built once, with its order fixed: write the summary, rename the files, then attach both
        // files. Attaching before the rename would pick up the temporary names.
        if (mandatoryTasks == null) {
            mandatoryTasks = new ArrayList<>();
            mandatoryTasks.add(new Task("Auswertung", summaryResult) {
                @Override
                public void run(ProgressManager progressManager) {
                    summaryResult.addFormattedLine("Die Diagnose ist abgeschlossen.");
                    // This must run after all the other sections have written to summaryResult,
                    // because it copies the formatted and plain text into the temporary files at
                    // this point.
                    FileUtils.appendText(summaryFile, summaryResult.getFormatted());
                    FileUtils.appendText(summaryFilePlain, summaryResult.getPlain());
                }
            });
            mandatoryTasks.add(new Task("Umbenennungen", summaryResult) {
                @Override
                public void run(ProgressManager progressManager) {
                    // Renames the file to summary.txt in the same directory and updates the field.
                    // deleteOnExit removes the renamed file when the JVM exits.
                    File newSummaryFile = new File(summaryFile.getParentFile(), "summary.txt");
                    LOGGER.debug("Benenne um nach: " + newSummaryFile.getAbsolutePath());
                    FileUtils.moveFile(summaryFile, newSummaryFile);
                    summaryFile = newSummaryFile;
                    summaryFile.deleteOnExit();


                    File newSummaryFilePlain = new File(summaryFilePlain.getParentFile(), "summary_plain.txt");
                    LOGGER.debug("Benenne um nach: " + newSummaryFilePlain.getAbsolutePath());
                    FileUtils.moveFile(summaryFilePlain, newSummaryFilePlain);
                    summaryFilePlain = newSummaryFilePlain;
                    summaryFilePlain.deleteOnExit();
                }
            });
            // Wrapping the field in a lambda means it is read when the attach task runs. By then
            // it already holds the renamed file.
            mandatoryTasks.add(new AddFileTask("", () -> new FilePattern(summaryFile), summaryResult));
            mandatoryTasks.add(new AddFileTask("", () -> new FilePattern(summaryFilePlain), summaryResult));
        }

        // Alle standardmäßig erzwungenen Tasks selektieren
        mandatoryTasks.forEach(t -> t.getSelectedProprerty().set(true));

        return mandatoryTasks;
    }

    private void installationsverzeichnisInfo(SummaryResult summaryResult, ProgressManager progressManager) {
        FileUtils.getDirectoryInfo(summaryResult::addFormattedLine, getInstallationsverzeichnis().getFile(), progressManager);
    }

    private void arbeitsverzeichnisInfo(SummaryResult summaryResult, ProgressManager progressManager) {
        FileUtils.getDirectoryInfo(summaryResult::addFormattedLine, getArbeitsverzeichnis().getFile(), progressManager);
    }

    protected Task getAvailbleDrivers(SummaryResult summaryResult) {
        Set<String> driverNames = new HashSet<>();
        String prefixGuD = "PC/SC:Giesecke & Devrient GmbH StarSign C";
        // Reads the bundled supported.tokens.json resource completely, joining its lines with
        // newlines.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/supported.tokens.json");
        String collect = new BufferedReader(new InputStreamReader(resourceAsStream)).lines().collect(Collectors.joining("\n"));

        JSONArray supportedTokens = new JSONObject(collect).getJSONArray("supported_tokens");
        for (int i = 0; i < supportedTokens.length(); i++) {
            JSONObject drivers = supportedTokens.getJSONObject(i).getJSONObject("drivers");
            // Every driver file name is lowercased so it can be matched without regard to case
            // against directory entries, which are lowercased later. Names beginning with the
            // prefix are stored as what remains after the prefix plus one more character. A name
            // that is exactly the prefix is not stored.
            drivers.toMap().values().stream().map(String.class::cast).map(String::toLowerCase).forEach(filename -> {
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S2,
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S Deutschland 3.0
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT Deutschland [4.0]
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S Deutschland [5.0]
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S Deutschland [6.0]
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S Deutschland [7.0]
                // PC/SC:Giesecke & Devrient GmbH StarSign CUT S Deutschland Sign­Card 6.0
                if (filename.startsWith(prefixGuD.toLowerCase())) {
                    if (!filename.trim().equalsIgnoreCase(prefixGuD.toLowerCase().trim())) {
                        driverNames.add(filename.substring(prefixGuD.length() + 1));
                    }
                } else {
                    driverNames.add(filename);
                }
            });
        }
        // Sorted without regard to case. Names containing "aetpkss" are left out of both the
        // search list and the description.
        List<String> sortedDriverNames = driverNames.stream().sorted(Comparator.comparing(String::toLowerCase)).filter(driverName -> !driverName.contains("aetpkss")).collect(Collectors.toList());

        // Picks every environment entry whose key is "path" in any letter case and splits each
        // value on File.pathSeparator. The commons-lang split produces no empty entries for
        // adjacent separators. All the parts are then flattened and sorted without regard to case.
        List<String> pathList = PropertiesHelper.getenv().entrySet().stream().filter(entry -> "path".equalsIgnoreCase(entry.getKey())).map(Map.Entry::getValue).map(libraryPath -> Arrays.asList(org.apache.commons.lang3.StringUtils.split(libraryPath, File.pathSeparator))).flatMap(Collection::stream).sorted(Comparator.comparing(String::toLowerCase)).collect(Collectors.toList());

        return new AppendTextTask(summaryResult,
                "Liste der erreichbaren Token-Treiber"
                , "Liste an typischen Token-Treibern, die durch den EA über den PATH erreichbar sind.\n\n" +
                "Gesucht wird nach:\n" +
                "- " + StringUtils.join("\n- ", sortedDriverNames, Function.identity()) + "\n\n" +
                "Gesucht wird in:\n" +
                "- " + StringUtils.join("\n- ", pathList, Function.identity())

                , new ResultAdapter((localSummaryResult, progressManager) -> {
            // This runs when the task executes, not when it is built. The description above lists
            // the names and directories fixed at build time. A Set keeps a file found through a
            // repeated PATH entry from being counted twice.
            Set<File> findings = new HashSet<>();

            for (String path : pathList) {
                // Entries that are blank after trimming are skipped. So are entries that are not
                // existing directories.
                String realPath = StringUtils.trimToNull(path);
                if (realPath != null) {
                    File file = new File(realPath);
                    if (file.isDirectory()) {
                        File[] list = file.listFiles((dir, name) -> sortedDriverNames.contains(name.toLowerCase()));

                        // listFiles returns null when the directory cannot be read, so such a
                        // directory simply adds no findings.
                        if (list != null) {
                            findings.addAll(Arrays.asList(list));
                        }
                    }
                }
            }
            // Each matching file becomes one row, using the file-table header from FileUtils.
            // Because the findings are kept in a HashSet, the rows have no defined order.
            List<List<String>> ergebnis = FileUtils.createFileTableHeader();
            findings.forEach(file -> ergebnis.add(FileUtils.getFileInfo(file)));
            return ergebnis;
        }));
    }


    protected SystemHelper getSystemHelper() {
        // One helper per provider instance, created when the field is initialized. getEncoding
        // reads the encoding through it.
        return systemHelper;
    }
}
