/*
 * Supplies Linux versions of the diagnostic tasks. Most run a command-line tool through
 * RunProcessTask with a heading, an evaluator that parses the output and a formatter that turns it
 * into lines or table rows. Output is decoded with the encoding from getEncoding. getSpecificTasks
 * adds three Linux-only tasks, one of which checks two library files directly instead of running a
 * command. The installation directory is taken to be the execution directory, and the install4j
 * log location is derived from it.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.diagnostics.evaluatior.LineBasedRegExEvaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.PlainEvaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.specific.DmesgEvaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.specific.LogicListEvaluator;
import de.norrivia.authenticator.diagnostics.tasks.AppendTextTask;
import de.norrivia.authenticator.diagnostics.tasks.RunProcessTask;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.FileUtils;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LinuxInformationProvider extends AbstractInformationProvider {

	/**
	 * Succeeds only when "id -u" prints exactly 0, and then writes a note to standard error. Any
	 * other output, including empty output, throws with that output in the message, which runs the
	 * command a second time.
	 */
	private void assertSuperUser() {
		if (isSuperUser(getUserId())) {
			System.err.println("Superuser");
		} else {
			throw new RuntimeException("Dieses Programm muss mit Superuser-Rechten ausgeführt werden (" + getUserId() + ")");
		}
	}

	private boolean isSuperUser(String userId) {
		return "0".equals(userId);
	}

	private String getUserId() {
		// Joins all output lines and trims them, so a trailing newline does not prevent a match
		// with "0".
		return StringUtils.joinLines(ProcessUtils.getOutputLines(new ProcessBuilder("id", "-u"), getEncoding().get())).trim();
	}

	public Task getAppendProcessesInformationsTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("ps", "-ef");
		PlainEvaluator evaluator = new PlainEvaluator();
		return new RunProcessTask<>(summaryResult, 5, "Liste der gestarteten Programme", null, pb, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
	}

	@Override
	public Task getAppendDriverInformationsTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("dmesg");
		DmesgEvaluator evaluator = new DmesgEvaluator();
		// Unlike the other tasks here, this one passes a hint text instead of null, and its output
		// is formatted as a table converted to a list.
		return new RunProcessTask<>(summaryResult, 5, "Liste der installierten Treiber", "PCSCD muss verfügbar sein.", pb, getEncoding(), evaluator, StringUtils::formatTableToList);
	}

	@Override
	public Task getAppendInstalledProgramsInformationsTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("apt", "list", "--installed");
		PlainEvaluator evaluator = new PlainEvaluator();
		return new RunProcessTask<>(summaryResult, 5, "Liste der installierten Programme", null, pb, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
	}

	/**
	 * Hint text that names the pcscd service.
	 */
	protected String getServicesHint() {
		return "Der Dienst \"pcscd\" muss verfügbar und gestartet sein";
	}

	public Task getAppendUsbInformationsTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("lsusb", "-v");
		PlainEvaluator evaluator = new PlainEvaluator();
		return new RunProcessTask<>(summaryResult, 5, "Liste der verfügbaren USB-Geräte (Details)", null, pb, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
	}

	public Task getAppendDevicesInformationsTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("lshw", "-short");
		PlainEvaluator evaluator = new PlainEvaluator();
		return new RunProcessTask<>(summaryResult, 5, "Liste der verfügbaren Geräte", null, pb, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
	}

	public Task getAppendBaseInfoTask(SummaryResult summaryResult) {
		// Wraps the base class's getBaseInfo in a ResultAdapter. The lambda ignores its summary
		// result and progress arguments.
		return new AppendTextTask(summaryResult, "Informationen zum verwendeten Betriebssystem", null,
				new ResultAdapter((localSummaryResult, progressManager) ->
						super.getBaseInfo()));
	}

	public FilePattern getInstall4JLog() {
		// Resolves the install4j log inside the .install4j folder of the installation directory.
		return new FilePattern(new File(getInstallationsverzeichnis().getFile(), ".install4j/installation.log"));
	}

	@Override
	protected FilePattern getInstallationsverzeichnis() {
		return getAusführungsverzeichnis();
	}

	@Override
	protected Task getNetStatTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("ss", "-tulpen");
		// Columns are split wherever two or more spaces occur and are named in the order given.
		// Rows are sorted when formatted, and this task passes 20 where most others pass 5.
		LineBasedRegExEvaluator evaluator = LineBasedRegExEvaluator.createForColumnNames("\\s{2,}", "Protocol", "State", "Recv Q", "Send Q", "Local Adress", "Peer Adress", "Note");

		return new RunProcessTask<>(summaryResult, 20, "Liste der Verbindungen", null, pb, getEncoding(), evaluator, StringUtils::formatTableToListSorted);
	}

	private Task getMoreUsbInfoTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("usb-devices");
		// A line made of one character, a colon, two spaces and then key=value yields a key and
		// value pair. For example, "S:  Product=Reader" gives Product and Reader.
		LogicListEvaluator evaluator = new LogicListEvaluator(".:\\s{2}(.+?)=\\s*(.+)");
		return new RunProcessTask<>(summaryResult, 20, "Liste der USB-Geräte", null, pb, getEncoding(), evaluator, StringUtils::formatTableMapToListSorted);
	}

	private Task getPcscInfoTask(SummaryResult summaryResult) {
		ProcessBuilder pb = new ProcessBuilder("pcscd", "-v");
		PlainEvaluator evaluator = new PlainEvaluator();
		return new RunProcessTask<>(summaryResult, 5, "PC/SC Smart Card Information", null, pb, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
	}

	@Override
	protected List<Task> getSpecificTasks(SummaryResult summaryResult) {
		// The Linux-only tasks in list order: usb-devices, pcscd -v, then the library file check.
		return Arrays.asList(
				getMoreUsbInfoTask(summaryResult),
				getPcscInfoTask(summaryResult),
				getDriversInfo(summaryResult));
	}

	private Task getDriversInfo(SummaryResult summaryResult) {
		// Builds a file table with a header row, then one info row for each of two fixed
		// libpcsclite paths.
		return new AppendTextTask(summaryResult, "Prüfung auf die PCSCD-Treiberdateien", "", new ResultAdapter((localSummaryResult, progressManager) -> {
			List<List<String>> ergebnis = FileUtils.createFileTableHeader();
			File realFile = new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
			File softlinkFile = new File("/lib/x86_64-linux-gnu/libpcsclite.so.1");
			ergebnis.add(FileUtils.getFileInfo(realFile));
			ergebnis.add(FileUtils.getFileInfo(softlinkFile));
			return ergebnis;
		}, false));
	}
}
