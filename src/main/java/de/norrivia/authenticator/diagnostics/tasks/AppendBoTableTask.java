/*
 * Renders a list of objects as a sorted text table and appends it to the shared summary,
 * optionally preceded by a description paragraph.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.authenticator.utils.stringtable.StringTable;
import de.norrivia.authenticator.utils.stringtable.StringTableModel;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

public class AppendBoTableTask<BoType> extends Task
{
   private final Supplier<List<BoType>> objectSupplier;
   private final StringTableModel<BoType> stringTableModel;
   private final Comparator<BoType> sorter;
   /**
    * Kept separate from the title passed to Task: the title labels the task, and this text is
    * printed above the table.
    */
   private final String description;

   public AppendBoTableTask(
         String title,
         String description,
         SummaryResult summaryResult,
         Supplier<List<BoType>> objectSupplier,
         StringTableModel<BoType> stringTableModel,
         Comparator<BoType> sorter)
   {
      super(title, summaryResult);
      this.description = description;
      this.objectSupplier = objectSupplier;
      this.stringTableModel = stringTableModel;
      this.sorter = sorter;
   }

   @Override
   protected void run(ProgressManager progressManager)
   {
      // Objects are fetched from the supplier at run time, and the comparator orders the rows.
      StringTable<BoType> stringTable = new StringTable<>(stringTableModel, objectSupplier.get(), sorter);
      // A blank or missing description is skipped entirely; otherwise two StringUtils.SEP
      // separators follow it before the table.
      if (StringUtils.isNotBlank(description))
      {
         getSummaryResult().addFormattedLine(description + StringUtils.SEP + StringUtils.SEP);
      }
      getSummaryResult().addFormattedLine(stringTable.toString());
   }

}
