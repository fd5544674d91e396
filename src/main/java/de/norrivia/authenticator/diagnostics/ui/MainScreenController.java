/*
 * Controller for the main screen. It lists OS-specific tasks as checkboxes and takes a user
 * message. The create button runs a message task, the listed tasks, the mandatory tasks and a zip
 * step through a ProgressManager, then saves the resulting zip. zipFile caches that result, so a
 * second press only saves again without collecting, while any change to the selection or the
 * message deletes the cached zip so the next press rebuilds it.
 */
package de.norrivia.authenticator.diagnostics.ui;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.diagnostics.MainApp;
import de.norrivia.authenticator.diagnostics.os.AbstractInformationProvider;
import de.norrivia.authenticator.diagnostics.os.InformationProvider;
import de.norrivia.authenticator.diagnostics.tasks.AppendTextTask;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.utils.FileUtils;
import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.diagnostics.utils.UIUtils;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainScreenController
{
   @FXML
   private ListView<Task> auswahl;
   @FXML
   private TextArea usermessage;
   @FXML
   private Button createButton;
   @FXML
   private Button cancelButton;
   @FXML
   private Button toggleSelection;

   private static final Logger LOGGER = LoggerFactory.getLogger(MainScreenController.class);
   /**
    * Null means no current result; it is set by the compression task and cleared by
    * invalidateResult.
    */
   private File zipFile;

   /**
    * The value the next toggle press applies to all tasks; it starts false, so the first press
    * deselects everything, matching the tasks' initial selected state.
    */
   final AtomicBoolean selectionValue = new AtomicBoolean(false);
   final InformationProvider informationProvider = AbstractInformationProvider.detectOperatingSystem();
   final SummaryResult summaryResult = new SummaryResult();
   final List<Task> tasks;

   public MainScreenController()
   {
      // createTasks must run before getTasks, and every created task shares this controller's
      // summaryResult.
      informationProvider.createTasks(summaryResult);
      tasks  = informationProvider.getTasks();
   }

   public void init()
   {
      Callback<Task, ObservableValue<Boolean>> propertyAccessor = new Callback<Task, ObservableValue<Boolean>>()
      {
         @Override
         public ObservableValue<Boolean> call(Task param)
         {
            // Hands each cell the task's own property, so the checkbox and the selection flag stay
            // linked.
            return param.getSelectedProprerty();
         }
      };

      StringConverter<Task> labelConverter = new StringConverter<Task>()
      {
         @Override
         public String toString(Task object)
         {
            return object.getTitle();
         }

         @Override
         public Task fromString(String string)
         {
            // The converter is only used to display titles, so parsing is never needed.
            return null;
         }
      };

      auswahl.setCellFactory(CheckBoxListCell.forListView(propertyAccessor, labelConverter));

      auswahl.setOnMouseClicked(new EventHandler<MouseEvent>()
      {
         @Override
         public void handle(MouseEvent event)
         {
            // A click anywhere on the list flips the focused task's selection.
            Task task = auswahl.getFocusModel().getFocusedItem();
            task.getSelectedProprerty().set(!task.getSelectedProprerty().getValue());
         }
      });

      auswahl.setOnKeyReleased(new EventHandler<KeyEvent>()
      {
         @Override
         public void handle(KeyEvent event)
         {
            // Enter or Space flips the focused task's selection, like a click.
            if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.SPACE))
            {
               Task task = auswahl.getFocusModel().getFocusedItem();
               task.getSelectedProprerty().set(!task.getSelectedProprerty().getValue());
            }
         }
      });

      // Any typing in the message discards the cached zip, since the message is part of its
      // content.
      usermessage.setOnKeyTyped(ke -> invalidateResult());

      ChangeListener<Boolean> changeListener = new ChangeListener<Boolean>()
      {
         @Override
         public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
         {
            invalidateResult();
         }
      };

      // Every selection change discards the cached zip, including changes made by the toggle
      // button.
      tasks.forEach(task -> task.getSelectedProprerty().addListener(changeListener));

      ObservableList<Task> liste = FXCollections.observableArrayList(tasks);
      auswahl.setItems(liste);

      toggleSelection.setOnAction((ae) -> {
         auswahl.getItems().forEach((task) -> {
            task.getSelectedProprerty().set(selectionValue.get());
         });

         // Flipped after applying, so presses alternate: false deselects all and the label becomes
         // "Alle auswählen"; the next press selects all and the label becomes "Keine auswählen".
         selectionValue.set(!selectionValue.get());
         Platform.runLater(() -> toggleSelection.setText(selectionValue.get() ? "Alle auswählen" : "Keine auswählen"));
      });

      createButton.setOnAction((ae) -> starteSystemanalyse());

      cancelButton.setOnAction((ae) -> {
         Stage stage = (Stage) cancelButton.getScene().getWindow();
         stage.close();
      });
   }

   /**
    * Diese Methode startet die Analyse über alle Ausgewählten Tasks und erzeugt die ZIP Datei.
    * <p>
    * Ist die ZIP Datei bereits vorhanden, wird sie direkt über #saveZip gespeichert. Andernfalls werden alle
    * Informationen gesammelt und in einer ZIP-Datei verpackt; bei erfolgreichem Abschluss wird anschließend die
    * #saveZip Methode aufgerufen.
    */
   public void starteSystemanalyse()
   {
      // Fetched on every call, even when the cached zip is reused and these tasks are not run.
      List<Task> mandatoryTasks = informationProvider.getMandatoryTasks(summaryResult);

      if (zipFile != null)
      {
         // A cached zip exists, so collection is skipped and no progress manager is passed.
         saveZip(informationProvider, null);
      }
      else
      {
         // Clears files gathered by an earlier run so the new zip holds only this run's files.
         summaryResult.clearFiles();

         ProgressMeter progressDialog;

         // The GUI uses a window-modal dialog owned by this screen; otherwise progress goes to the
         // console.
         if (MainApp.isGuiMode())
         {
            progressDialog = new ProgressDialog(cancelButton.getScene().getWindow(), "Fortschritt");
         }
         else
         {
            progressDialog = new ConsoleProgressMeter();
         }

         ProgressManager progressManager = new ProgressManager(progressDialog);

         // Closing the dialog or cancelling it forwards to the progress manager.
         progressDialog.setCancelHandler(progressManager::cancel);

         List<Task> allTasks = new ArrayList<>();
         // Built on each press; per AppendTextTask, its handler starts in the background at
         // construction, so the message text is read now and wrapped at 100 columns, with fixed
         // text outside GUI mode.
         allTasks.add(new AppendTextTask(summaryResult, "Benutzernachricht", "Dies ist der vom Benutzer übermittelte Text", (summary, pm) -> {

            String text;
            if (MainApp.isGuiMode())
            {
               text = StringUtils.wrapText(usermessage.getText(), 100);
            }
            else
            {
               text = "Es gibt keine Benutzernachricht.";
            }

            summary.addFormattedLine(text);
            // The text goes into both the formatted and the plain output.
            summary.addPlainLine(text);

         }));

         // Order matters: the message comes first, then the selectable and mandatory tasks, and
         // compression last so it sees every file the earlier tasks collected.
         allTasks.addAll(tasks);
         allTasks.addAll(mandatoryTasks);
         // Not part of the list view, so the user cannot deselect it; its selected flag stays at
         // the default true.
         allTasks.add(new Task("Daten komprimieren", summaryResult)
         {
            @Override
            protected void run(ProgressManager progressManager)
            {
               try
               {
                  progressManager.setSubStatus("Komprimiere Dateien...");
                  // Stored in the field here so the success closure and later presses can find the
                  // result.
                  zipFile = FileHelper.createTempFile("NorriviaAuthenticator-Diagnose", ".zip");
                  // Both the collected files and the blacklist are passed to the zip helper.
                  FileUtils.zip(zipFile, getSummaryResult().getFiles(), getSummaryResult().getBlackListFiles());
               }
               catch (IOException e)
               {
                  // An IOException is recorded in the summary instead of aborting the run.
                  summaryResult.addException(e);
               }
            }
         });

         progressManager.setTasks(allTasks);

         // After this closure the next press of the create button only saves the cached zip.
         progressManager.setSuccessClosure(() -> {

            // Im GUI Modus muss der Text auf dem Button geändert werden
            if (MainApp.isGuiMode()) Platform.runLater(() -> createButton.setText("Speichern unter..."));

            saveZip(informationProvider, progressManager);
         });


         progressManager.start();
      }
   }

   /**
    * Deletes the cached zip, clears the field and restores the button label; it does nothing if no
    * zip is cached.
    */
   private void invalidateResult()
   {
      if (zipFile != null)
      {
         // A failed delete is only logged; the field is still cleared so the next press rebuilds.
         boolean zipFile_deleted = zipFile.delete();

         if (!zipFile_deleted)
         {
            LOGGER.error("Zip Datei konnte nicht gelöscht werden: " + zipFile.getAbsolutePath());
         }

         zipFile = null;
         // The label change is queued on the JavaFX application thread.
         Platform.runLater(() -> createButton.setText("Erstellen"));
      }
   }

   private void saveZip(InformationProvider informationProvider, ProgressManager progressManager)
   {
      // Starting directory for the save dialog.
      File initialPath = FileUtils.getTargetDirectoryChecked(informationProvider);
      String fileName = "NorriviaAuthenticator-Diagnose.zip";

      // Headless mode moves the zip straight into MainApp.getPath() under the fixed name, with no
      // dialog and without closing the window.
      if (MainApp.isHeadlessMode())
      {
         FileUtils.moveFile(zipFile, new File(MainApp.getPath(), fileName));
      }
      else
      {
         Stage stage = (Stage) cancelButton.getScene().getWindow();
         // The callback moves the zip to the chosen file, closes the main window and then saves
         // the configuration.
         UIUtils.showSaveZipDialog(stage, initialPath, fileName, file -> {
            FileUtils.moveFile(zipFile, file);
            stage.close();

            BaseConfiguration.getConfig().save();
         });
      }
   }
}
