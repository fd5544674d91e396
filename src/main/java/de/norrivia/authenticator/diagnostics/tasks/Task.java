/*
 * Base for each diagnostic step: it holds a title, a selection flag bound to the UI, and the
 * shared SummaryResult. execute reports the title, switches the summary context to it, and calls
 * the subclass's run only if the task is selected. Any Exception from run is logged and stored in
 * the summary instead of propagating. A deselected task leaves a note in its context instead.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;

import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task
{
   protected static final Logger LOGGER = LoggerFactory.getLogger(Task.class);
   /**
    * Starts true, so every task is included unless the user unticks it.
    */
   private final SimpleBooleanProperty selected = new SimpleBooleanProperty(true);
   private final String title;
   private final SummaryResult summaryResult;

   public Task(String title, SummaryResult summaryResult)
   {
      this.title = title;
      // A null summary fails here at construction rather than later during execute.
      this.summaryResult = Objects.requireNonNull(summaryResult);
   }

   public String getTitle()
   {
      return title;
   }

   public SimpleBooleanProperty getSelectedProprerty()
   {
      return selected;
   }

   protected SummaryResult getSummaryResult()
   {
      return summaryResult;
   }

   /**
    * Diese Methode führt die Aktionen aus.
    */
   public void execute(ProgressManager progressManager)
   {
      progressManager.setSubStatus(getTitle());
      // Set before run so that lines written by the task, or the deselection note, land under this
      // task's title.
      getSummaryResult().setCurrentContext(getTitle());

      LOGGER.debug("executing: " + getTitle() + " - " + getSelectedProprerty().get());

      if (getSelectedProprerty().get())
      {
         try
         {
            run(progressManager);
         }
         catch (Exception e)
         {
            LOGGER.error("Es ist ein Fehler aufgetreten", e);
            summaryResult.addException(e);
         }
      }
      else
      {
         summaryResult.addFormattedLine("Der Benutzer hat die Übermittlung dieser Daten deaktiviert.");
      }

      LOGGER.debug("abgeschlossen: " + getTitle());
   }

   protected abstract void run(ProgressManager progressManager);
}
