/*
 * Runs a data handler in the background as soon as the task is constructed, collecting its output
 * in a private SummaryResult. At run time it adds the description and merges that private result
 * into the shared summary under the "localContext" name.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.StringUtils;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

public class AppendTextTask extends Task
{
   private final String description;
   final Future<SummaryResult> summaryResultFuture;

   public AppendTextTask(SummaryResult summaryResult, String title, String description, BiConsumer<SummaryResult, ProgressManager> dataHandler)
   {
      super(title, summaryResult);
      this.description = description;

      // Starts at construction, not in run, so the handler can work while earlier tasks execute;
      // it receives a null ProgressManager, and a null handler yields an empty result.
      summaryResultFuture = ThreadHelper.run(() -> {
         SummaryResult summaryResult1 = new SummaryResult();
         summaryResult1.setCurrentContext("localContext");
         if (dataHandler != null) dataHandler.accept(summaryResult1, null);

         return summaryResult1;
      });
   }

   public void run(ProgressManager progressManager)
   {


      if (StringUtils.isNotBlank(description))
      {
         getSummaryResult().addFormattedLine(description + StringUtils.SEP);
      }
      // Fetches the background result through ThreadHelper.get; the context name must match the
      // one set inside the background lambda.
      getSummaryResult().addSummaryResultContext(ThreadHelper.get(summaryResultFuture), "localContext");
   }

}
