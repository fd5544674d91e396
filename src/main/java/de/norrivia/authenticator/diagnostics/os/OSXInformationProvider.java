/*
 * Builds the macOS diagnostic tasks for the shared report. They cover base operating-system info,
 * a process list from "ps -ef", a connection list from "netstat -a" and a full "system_profiler"
 * run, and each writes its titled section into the given SummaryResult. The driver,
 * installed-program, service, USB and device getters build no task and return null, and the
 * services hint is empty. Installation paths resolve to the execution directory.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.diagnostics.evaluatior.PlainEvaluator;
import de.norrivia.authenticator.diagnostics.tasks.AppendTextTask;
import de.norrivia.authenticator.diagnostics.tasks.RunProcessTask;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;

public class OSXInformationProvider extends AbstractInformationProvider {

    @Override
    public Task getAppendBaseInfoTask(SummaryResult summaryResult) {
        // Calling super.getBaseInfo() inside the lambda binds to AbstractInformationProvider's
        // implementation, even if a subclass overrides getBaseInfo. ResultAdapter then sorts the
        // rows and formats them into the section.
        return new AppendTextTask(summaryResult,
                "Informationen zum verwendeten Betriebssystem", null,
                new ResultAdapter((sr, pm) -> super.getBaseInfo()));
    }

    @Override
    public Task getAppendProcessesInformationsTask(SummaryResult summaryResult) {
        ProcessBuilder processBuilder = new ProcessBuilder("ps", "-ef");
        PlainEvaluator evaluator = new PlainEvaluator();
        // The process output is read with the provider's encoding and split by
        // StringUtils.splitOnLineBreak into one entry per output line.
        return new RunProcessTask<>(summaryResult, 5, "Liste der gestarteten Programme", null,
                processBuilder, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
    }

    @Override
    public void createTasks(SummaryResult summaryResult) {
        // The parent registers its tasks first, so the macOS-only profiler task always ends up
        // after them in getTasks().
        super.createTasks(summaryResult);
        getTasks().add(getSystemProfilerTask(summaryResult));
    }

    private Task getSystemProfilerTask(SummaryResult summaryResult) {
        ProcessBuilder processBuilder = new ProcessBuilder("system_profiler");
        PlainEvaluator evaluator = new PlainEvaluator();
        // Runs system_profiler with no arguments and stores its output line by line, like the
        // other macOS process tasks.
        return new RunProcessTask<>(summaryResult, 5, "System-Profiler-Auswertung", null, processBuilder, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
    }


    @Override
    public Task getAppendDriverInformationsTask(SummaryResult summaryResult) {
        return null;
    }

    @Override
    public Task getAppendInstalledProgramsInformationsTask(SummaryResult summaryResult) {
        return null;
    }

    @Override
    public Task getAppendServicesInformationsTask(SummaryResult summaryResult) {
        return null;
    }

    @Override
    protected String getServicesHint() {
        return "";
    }

    @Override
    public Task getAppendUsbInformationsTask(SummaryResult summaryResult) {
        return null;
    }

    @Override
    public Task getAppendDevicesInformationsTask(SummaryResult summaryResult) {
        return null;
    }

    @Override
    protected FilePattern getInstallationsverzeichnis() {
        // On macOS the installation directory and the execution directory are the same pattern.
        return getAusführungsverzeichnis();
    }

    @Override
    public FilePattern getInstall4JLog() {
        // The installer log is looked up as .install4j/installation.log inside the execution
        // directory.
        return new FilePattern(new File(getAusführungsverzeichnis().getFile(), ".install4j/installation.log"));
    }

    @Override
    protected Task getNetStatTask(SummaryResult summaryResult) {
        ProcessBuilder processBuilder = new ProcessBuilder("netstat", "-a");
        PlainEvaluator evaluator = new PlainEvaluator();
        return new RunProcessTask<>(summaryResult, 5, "Liste der Verbindungen", null,
                processBuilder, getEncoding(), evaluator, StringUtils::splitOnLineBreak);
    }
}
