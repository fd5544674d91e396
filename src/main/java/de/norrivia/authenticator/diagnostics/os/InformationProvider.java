/*
 * Declares the operating-system-specific operations that fill a SummaryResult during diagnostics.
 * Two methods collect drive and environment data directly and report progress to a
 * ProgressManager. The others build Task objects, either one per information area or as whole
 * lists of created or mandatory tasks.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;

import java.util.List;

public interface InformationProvider {

	void getDrivesInfo(SummaryResult summaryResult, ProgressManager progressManager);

	void addEnvironment(SummaryResult summaryResult, ProgressManager progressManager);

	void createTasks(SummaryResult summaryResult);

	List<Task> getTasks();

	List<Task> getMandatoryTasks(SummaryResult summaryResult);

	Task getAppendBaseInfoTask(SummaryResult summaryResult);

	Task getAppendProcessesInformationsTask(SummaryResult summaryResult);

	Task getAppendDriverInformationsTask(SummaryResult summaryResult);

	Task getAppendInstalledProgramsInformationsTask(SummaryResult summaryResult);

	Task getAppendServicesInformationsTask(SummaryResult summaryResult);

	Task getAppendUsbInformationsTask(SummaryResult summaryResult);

	Task getAppendDevicesInformationsTask(SummaryResult summaryResult);

}
