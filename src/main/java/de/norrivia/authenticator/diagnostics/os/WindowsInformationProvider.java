/*
 * Builds the Windows diagnostic tasks for the shared report. Process and driver lists come from
 * tasklist and driverquery in LIST form, parsed as "label: value" pairs and laid out by a German
 * or English label list chosen from the JVM locale. Connections come from netstat and the
 * SmartCard service settings from reg query. Installed programs, USB devices and devices become
 * tables, or a text note when the device data is null. If PowerShell is disabled in the
 * configuration, construction first shows a blocking warning with manual steps.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.diagnostics.evaluatior.LineBasedRegExEvaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.specific.LogicListEvaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.specific.RegistryEvaluator;
import de.norrivia.authenticator.diagnostics.tasks.AppendBoTableTask;
import de.norrivia.authenticator.diagnostics.tasks.AppendTextTask;
import de.norrivia.authenticator.diagnostics.tasks.RunProcessTask;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.ProgressManagerUtil;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.domain.valueobjects.Program;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.WindowsOS;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.utils.CsvResult;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.authenticator.utils.stringtable.StringColumn;
import de.norrivia.authenticator.utils.stringtable.StringTableModel;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.function.Function;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsInformationProvider extends AbstractInformationProvider {

    private final String[] WMIC_COL_ORDER = new String[]{
            "Status",
            "Caption",
            "Description",
            "DeviceID",
            "HardwareID",
            "Manufacturer",
            "Name",
            "PNPDeviceID"
    };

    /**
     * Labels as driverquery prints them on a German-language system. Entries must match the tool's
     * labels exactly, since they are looked up in the parsed label/value data.
     */
    private final String[] DRIVERQUERY_COL_ORDER_DE = new String[]{
            "Modulname",
            "Anzeigename",
            "Status",
            "Status2",
            "Beschreibung",
            "Treibertyp",
            "Startmodus",
            "Beenden annehmen",
            "Anhalten annehmen",
            "Ausgelagerter Pool (Bytes)",
            "Code(Bytes)",
            "BSS(Bytes)",
            "Linkdatum",
            "Pfad",
            "Init(Bytes)"
    };

    /**
     * English counterpart, used when isGermanLocale() is false.
     */
    private final String[] DRIVERQUERY_COL_ORDER_EN = new String[]{
            "Module Name",
            "Display Name",
            "State",
            "Status",
            "Description",
            "Driver Type",
            "Start Mode",
            "Accept Stop",
            "Accept Pause",
            "Paged Pool(bytes)",
            "Code(bytes)",
            "BSS(bytes)",
            "Link Date",
            "Path",
            "Init(bytes)"
    };

    /**
     * Process-table labels, one list per output language, picked in
     * getAppendProcessesInformationsTask.
     */
    private final String[] TASKLIST_COL_ORDER_DE = new String[]{
            "Abbildname",
            "PID",
            "Sitzungsname",
            "Sitz.-Nr.",
            "Speichernutzung",
            "Status",
            "Benutzername",
            "CPU-Zeit",
            "Fenstertitel"
    };

    private final String[] TASKLIST_COL_ORDER_EN = new String[]{
            "Image Name",
            "PID",
            "Session Name",
            "Session#",
            "Mem Usage",
            "Status",
            "User Name",
            "CPU Time",
            "Window Title"
    };

    private static Logger LOGGER = LoggerFactory.getLogger(WindowsInformationProvider.class);

    /**
     * The dialog is built only when the configuration disables PowerShell. In that case the USB
     * and device getters below may get null data and fall back to text notes.
     */
    public WindowsInformationProvider() {
        // Is the usage of PowerShell disabled?
        if (BaseConfiguration.getConfig().isPowerShellDisabled()) {
            // Yes > display hint and necessary manual tasks
            Alert infoDialog = new Alert(Alert.AlertType.WARNING);
            // The stylesheet and the logo come from the classpath. If either is missing,
            // getResource or getResourceAsStream returns null and building the dialog fails with a
            // NullPointerException.
            infoDialog.getDialogPane().getStylesheets().add(
                    getClass().getResource("/styles/styles.css").toExternalForm());

            final Stage stage = (Stage) infoDialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/authenticator_logo.png")));

            infoDialog.setTitle("Hinweis");
            infoDialog.setHeaderText(null);
            infoDialog.setContentText("Die Verwendung von PowerShell durch den NorriviaAuthenticator wurde auf Ihrem System " +
                    "deaktiviert. Aus diesem Grund stehen wichtige Informationen für die Fehleranalyse nicht automatisiert " +
                    "zur Verfügung.\n\n" +
                    "Bitte ermitteln Sie daher selbständig folgende Informationen und tragen diese im Folgedialog bei der " +
                    "Problembeschreibung ein:\n\n" +
                    "1. Funktionsprüfung des SmartCard-Dienstes\n\n" +
                    "Bitte rufen Sie zunächst die Diensteverwaltung auf. " +
                    "Hierfür öffnen Sie das Windows-Startmenü und geben " +
                    "dann einfach \"Dienste\" ein. Es wird dann der Eintrag " +
                    "\"Dienste (App)\" angezeigt, den Sie bitte anklicken. " +
                    "Anschließend öffnet sich die Diensteverwaltung mit dem " +
                    "Fenstertitel \"Dienste\". " +
                    "In der rechts angezeigten Liste suchen Sie den Dienst \"Smartcard\" (interner Name: SCardSvr).\n\n" +
                    "2. Signaturkarten-Treiberversion\n\n" +
                    "Falls Sie eine Signaturkarte verwenden, prüfen Sie bitte, ob Sie die aktuellsten " +
                    "64-bit Treiber-Versionen von Signaturkarte und Signaturkarten-Lesegerät installiert haben. " +
                    "Bitte geben Sie hier den genauen Installationspfad des Signaturkartentreibers inkl. dessen " +
                    "Dateinamen an.\n");
            // showAndWait blocks until the user closes the dialog, so construction does not finish
            // before then. JavaFX permits this call only on the FX application thread.
            infoDialog.showAndWait();
        }
    }

    @Override
    public Task getAppendProcessesInformationsTask(SummaryResult summaryResult) {
        ProcessBuilder processBuilder = new ProcessBuilder("tasklist.exe", "/v", "/fo", "LIST");
        // The regex captures label and value of each "Label: value" line. Because (.*) is greedy,
        // the label ends at the last colon followed by whitespace: "CPU-Zeit:   0:00:12" yields
        // label "CPU-Zeit" and value "0:00:12", since the colons inside the value have no
        // whitespace after them.
        LogicListEvaluator evaluator = new LogicListEvaluator("\\s*(.*):\\s+(.+)");
        // The label list must match the language tasklist writes in, which is taken to follow the
        // JVM default locale.
        final String[] tasklist_col_order = isGermanLocale() ? TASKLIST_COL_ORDER_DE : TASKLIST_COL_ORDER_EN;
        return new RunProcessTask<>(summaryResult,
                20,
                "Liste der gestarteten Programme",
                null,
                processBuilder, getEncoding(), evaluator,
                data -> StringUtils.formatTableMapToListSortedNeworder(data, tasklist_col_order));
    }


    @Override
    public Task getAppendInstalledProgramsInformationsTask(SummaryResult summaryResult) {
        final StringTableModel<Program> stringTableModel = new StringTableModel<>();
        stringTableModel.addColumn(StringColumn.create("Name", Program::getName));
        stringTableModel.addColumn(StringColumn.create("Version", Program::getVersion));
        final String description = "Bei einem SUT sollte die Liste der installierten Prorgamme " +
                "den Eintrag 'G&D StarSign USB Token für NORRIVIA' mit Version 1.2.1 und bei einem CUT " +
                "den Eintrag 'GuD StarSign Crypto USB Token für NORRIVIA' mit der Version 1.1.5 enthalten\n\n" +
                "Der CUTS benötigt keine Treiber!\n\n" +
                "Signaturkarten werden über ihre eigene Middleware angesprochen.\n" +
                "D-Trust card (D-TRUST) - DATEV Sicherheitspaket bzw. diverse DATEV Middleware\n" +
                "DATEV SmartCard classic 2048Bit (DATEV) - DATEV Sicherheitspaket bzw. diverse DATEV Middleware\n" +
                "DATEV SmartCard classic für Berufsträger (DATEV) - DATEV Sicherheitspaket bzw. diverse DATEV Middleware\n" +
                "DATEV mIDentity - DATEV Sicherheitspaket bzw. diverse DATEV Middleware\n" +
                "Mitgliedsausweis einer Steuerberaterkammer (DATEV)";
        // OS.detect() runs now, binding the method reference to that instance;
        // getInstalledPrograms runs each time the task invokes the supplier. The final null sits
        // where the device table passes a comparator.
        return new AppendBoTableTask<>("Liste der installierten Programme", description, summaryResult, OS.detect()::getInstalledPrograms, stringTableModel,
                null);
    }

    @Override
    protected String getServicesHint() {
        return "Der Dienst \"SCardSvr\" muss verfügbar und gestartet sein";
    }

    @Override
    public Task getAppendDriverInformationsTask(SummaryResult summaryResult) {
        ProcessBuilder processBuilder = new ProcessBuilder("driverquery", "/v", "/fo", "LIST");
        // Same label/value regex as the process list, because driverquery /v /fo LIST also prints
        // one "Label: value" line per field.
        LogicListEvaluator evaluator = new LogicListEvaluator("\\s*(.*):\\s+(.+)");
        final String[] driverquery_col_order = isGermanLocale() ? DRIVERQUERY_COL_ORDER_DE : DRIVERQUERY_COL_ORDER_EN;
        return new RunProcessTask<>(summaryResult,
                20,
                "Liste der installierten Treiber",
                null, processBuilder, getEncoding(), evaluator,
                data -> StringUtils.formatTableMapToListSortedNeworder(data, driverquery_col_order));
    }

    @Override
    public Task getAppendUsbInformationsTask(SummaryResult summaryResult) {
        // The USB query runs while the task is built, not when it executes. A null result is
        // treated as PowerShell being disabled, and a text section with that explanation replaces
        // the table.
        CsvResult csvResult = WindowsOS.detect().getUsbDevices();

        if (csvResult == null) {
            return new AppendTextTask(summaryResult, "Liste der verfügbaren USB-Geräte", "Die Ermittlung konnte nicht durchgeführt werden, da die PowerShell-Nutzung deaktiviert ist.", null);
        } else {

            StringTableModel<CSVRecord> stringTableModel = new StringTableModel<>();
            // One column per non-blank header name, in header order. Each cell looks up its value
            // by that name and normalizes it; colName is a new local per iteration, so each lambda
            // captures its own name.
            List<String> header = csvResult.getHeader(Collections.emptyList());
            for (int colIndex = 0; colIndex < header.size(); colIndex++) {
                String colName = header.get(colIndex);
                if (StringUtils.isNotBlank(colName)) {
                    stringTableModel.addColumn(
                            StringColumn.create(colName, cr -> StringUtils.normalize(cr.get(colName))));
                }
            }

            final String description = "Microsoft Usbccid-Smartcard-Leser (WUDF) -> CUT (S)\n" +
                    "USB CCID Smart Card Reader -> SUT\n";
            return new AppendBoTableTask<>("Liste der verfügbaren USB-Geräte", description,
                    summaryResult, csvResult::getRecords, stringTableModel,
                    null);
        }
    }

    @Override
    public Task getAppendDevicesInformationsTask(SummaryResult summaryResult) {
        // Same construction as the USB table, with a different title, no description and a
        // comparator.
        CsvResult csvResult = WindowsOS.detect().getDevices();
        if (csvResult == null) {
            return new AppendTextTask(summaryResult, "Liste der verfügbaren Geräte", "Die Ermittlung konnte nicht durchgeführt werden, da die PowerShell-Nutzung deaktiviert ist.", null);
        } else {


            StringTableModel<CSVRecord> stringTableModel = new StringTableModel<>();
            List<String> header = csvResult.getHeader(Collections.emptyList());
            for (int colIndex = 0; colIndex < header.size(); colIndex++) {
                String colName = header.get(colIndex);
                if (StringUtils.isNotBlank(colName)) {
                    stringTableModel.addColumn(
                            StringColumn.create(colName, cr -> StringUtils.normalize(cr.get(colName))));
                }
            }
            List<String> orderedCols = List.of(
                    "Status",
                    "Caption",
                    "Description",
                    "DeviceID",
                    "HardwareID",
                    "Manufacturer",
                    "Name",
                    "PNPDeviceID");

            // Rows are ordered by their Status value using ObjectUtils.compare, which places null
            // before any string. For example, "OK", null, "Error" become null, "Error", "OK". The
            // CSV header must contain a Status column for this lookup.
            return new AppendBoTableTask<>("Liste der verfügbaren Geräte", null,
                    summaryResult, csvResult::getRecords, stringTableModel, (o1, o2) -> ObjectUtils.compare(o1.get("Status"), o2.get("Status")));
        }
    }

    @Override
    public Task getAppendBaseInfoTask(SummaryResult summaryResult) {
        return new AppendTextTask(summaryResult,
                "Informationen zum verwendeten Betriebssystem", null,
                new ResultAdapter((sr, pm) -> {
                    List<List<String>> baseInfo = super.getBaseInfo();
                    Timer timer = ProgressManagerUtil.startProgressTimer(pm, 20);
                    timer.cancel();
                    LOGGER.debug("Auswertung der Basisinformationen completed.");
                    return baseInfo;
                }));
    }

    @Override
    public FilePattern getInstall4JLog() {
        // Unlike the macOS provider, the log path is resolved under the installation directory.
        return new FilePattern(new File(getInstallationsverzeichnis().getFile(), ".install4j/installation.log"));
    }


    @Override
    protected Task getNetStatTask(SummaryResult summaryResult) {
        // "-a" lists all connections and listening ports, and "-o" adds the owning process ID for
        // the PID column.
        ProcessBuilder processBuilder = new ProcessBuilder("netstat", "-ao");
        LineBasedRegExEvaluator evaluator = LineBasedRegExEvaluator.createForColumnNames("\\s{2,}", "Protokoll", "Lokale Adresse", "Remote Adresse", "Status", "PID");
        return new RunProcessTask<>(summaryResult, 20, "Liste der Verbindungen", null,
                processBuilder,
                getEncoding(), evaluator, StringUtils::formatTableToListSorted);
    }


    protected boolean isGermanLocale() {
        // Only the language part is compared, so every German region counts: "de-CH" gives "de"
        // and true, while "en-US" gives false.
        return "de".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }


    @Override
    protected List<Task> getSpecificTasks(SummaryResult summaryResult) {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove tasks from it.
        // The drivers task precedes the registry analysis.
        return Arrays.asList(
                getAvailbleDrivers(summaryResult),
                getWindowsRegistryAnalyze(summaryResult)
        );
    }

    Task getWindowsRegistryAnalyze(SummaryResult summaryResult) {
        // "/s" makes reg query list every subkey and value below the SCardSvr service key. The key
        // path is one argument that includes its surrounding quote characters.
        ProcessBuilder processBuilder = new ProcessBuilder("reg", "query", "\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SCardSvr\"", "/s");
        return new RunProcessTask<>(summaryResult,
                5,
                "SmartCard-Dienst Registry-Analyse",
                "Der Registry-Eintrag über die Konfiguration des SmartCard-Dienstes.",
                processBuilder,
                getEncoding(),
                new RegistryEvaluator(),
                Function.identity() // just throw the data back
        );
    }


}
