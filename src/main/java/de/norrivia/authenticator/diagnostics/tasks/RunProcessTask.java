/*
 * Runs an external process that is prepared once at construction, while a timer advances the
 * progress display. It writes the call line and all output to the summary. On exit code 0 the
 * standard output goes through the evaluator and result handler into formatted lines. A non-zero
 * code adds the error output as plain lines instead. If the process did not complete, only an
 * error line is added.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import de.norrivia.authenticator.diagnostics.evaluatior.Evaluator;
import de.norrivia.authenticator.diagnostics.evaluatior.PlainEvaluator;
import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.ProgressManagerUtil;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.util.SystemProcess;
import de.norrivia.authenticator.utils.StringUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunProcessTask<EvaluationResult> extends Task
{
   private static Logger LOGGER = LoggerFactory.getLogger(RunProcessTask.class);

   /**
    * Expected duration handed to the progress timer.
    */
   private final int seconds;
   private final String description;
   private final SystemProcess systemProcess;
   private final Evaluator<EvaluationResult> evaluator;
   private final Function<EvaluationResult, List<String>> resultHandler;

   public RunProcessTask(SummaryResult summaryResult,
                         int seconds,
                         String title,
                         String description,
                         ProcessBuilder processBuilder,
                         Supplier<Charset> charset,
                         Evaluator<EvaluationResult> evaluator,
                         Function<EvaluationResult, List<String>> resultHandler)
   {
      super(title, summaryResult);
      this.seconds = seconds;
      this.description = description;
      this.evaluator = evaluator;
      this.resultHandler = resultHandler;
      // The charset supplier is evaluated once here, and the same SystemProcess object is reused
      // by every call to run.
      systemProcess = ProcessUtils.createSystemProcess(processBuilder, charset.get());
   }

   @Override
   public void run(ProgressManager progressManager)
   {

      if (StringUtils.isNotBlank(description))
      {
         getSummaryResult().addFormattedLine(description + StringUtils.SEP);
      }

      String systemCall = "Aufruf: " + systemProcess.callInfo();

      //Ausgabe für den Benutzer
      progressManager.reportSubProcess(0);
      getSummaryResult().addPlainLine(systemCall + "\n");

      progressManager.setSubStatus(systemCall);
      progressManager.reportSubProcess(1);

      // The timer is given the expected duration; it is cancelled right after the process returns
      // so that it stops changing sub-progress.
      Timer t = ProgressManagerUtil.startProgressTimer(progressManager, seconds);

      //Ausführung
      systemProcess.run();

      t.cancel(); //timer auf jedem fall abbrechen

      if (systemProcess.hasCompleted())
      {
         LOGGER.debug("'" + getTitle() + "' einlesen bendet.");
         progressManager.reportSubProcess(0.5);
         progressManager.setSubStatus("Verarbeite Ergebnis...");
         // The combined output is always added as plain text once the process completes, before
         // the exit code is checked.
         getSummaryResult().addPlainLine(new PlainEvaluator().evaluate(systemProcess.getOutputLines()));

         LOGGER.debug("Plain-Auswertung bendet.");
         //Wenn die Ausführung mit Exit-Code 0 beendet wurde
         if (systemProcess.getExitCode() == 0)
         {
            LOGGER.debug("Werte aus mittels " + evaluator);
            // Only standard output reaches the evaluator; the result handler turns its typed
            // result into the lines that are added to the summary.
            List<String> resultLines = resultHandler.apply(evaluator.evaluate(systemProcess.getStandardOutputLines()));
            resultLines.forEach(getSummaryResult()::addFormattedLine);
         }
         else
         {
            LOGGER.warn("Die Ausführung verursachte Ausgaben im ErrorStream");
            // With a non-zero exit code the evaluator is skipped and only the error stream lines
            // are recorded.
            getSummaryResult().addPlainLine(new PlainEvaluator().evaluate(systemProcess.getErrorOutputLines()));
         }

         LOGGER.debug("Auswertung bendet.");
         LOGGER.debug("SummaryResult erweitert.");
      }
      else
      {
         // Reached when the process did not complete; the call line is both logged and written to
         // the summary so the failure is visible in the report.
         LOGGER.error("Fehler bei der Auswertung von " + systemCall);
         getSummaryResult().addPlainLine("Fehler bei der Auswertung von  " + systemCall);
      }
      // Sub-progress ends at full in each of the three outcomes.
      progressManager.reportSubProcess(1);
   }
}
