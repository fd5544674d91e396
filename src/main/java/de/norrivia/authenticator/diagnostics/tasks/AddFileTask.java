/*
 * Collects the files a supplied pattern matches into the shared summary under this task's title
 * and records blacklist matches separately. It then writes one table describing each
 * non-blacklisted file to the summary. The pattern supplier is called only when the task runs, so
 * the match reflects the file system at that moment.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import de.norrivia.authenticator.diagnostics.utils.FileUtils;
import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFileTask extends Task
{
   final private List<FilePattern> blackListFilePatterns;
   final private Supplier<FilePattern> filePattern;

   private static Logger LOGGER = LoggerFactory.getLogger(AddFileTask.class);

   /**
    * Convenience constructor with an empty blacklist, so no matched file is removed from the
    * table.
    */
   public AddFileTask(String description, Supplier<FilePattern> filePattern, SummaryResult summaryResult)
   {
      this(description, filePattern, Collections.emptyList(), summaryResult);
   }

   public AddFileTask(String description, Supplier<FilePattern> filePattern, List<FilePattern> blackListFiles, SummaryResult summaryResult)
   {
      super(description, summaryResult);
      this.filePattern = filePattern;
      this.blackListFilePatterns = blackListFiles;

   }

   @Override
   public void run(ProgressManager progressManager)
   {
      List<File> files = filePattern.get().getFiles();
      // Every matched file, blacklisted or not, is copied into the summary's collection for this
      // title; the blacklist is stored alongside so later consumers, such as the zip step, can
      // exclude it.
      getSummaryResult().getFiles().get(getTitle()).addAll(files);
      List<File> blackListFiles = new ArrayList<>();
      // Each blacklist pattern is expanded and its matches merged into one list; duplicates are
      // kept.
      blackListFilePatterns.stream().map(FilePattern::getFiles).forEach(blackListFiles::addAll);
      getSummaryResult().getBlackListFiles().addAll(blackListFiles);

      // Removes blacklisted files only from the local list that feeds the table, which requires
      // getFiles() to return a modifiable list.
      files.removeAll(blackListFiles);

      List<List<String>> tableData = FileUtils.createFileTableHeader();

      for (File file : files)
      {
         FileUtils.appendDirectoryInfo(file, progressManager, tableData);
      }

      StringUtils.formatTable(getSummaryResult()::addFormattedLine, tableData, 0);
   }

}
