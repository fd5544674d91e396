/*
 * Modal JavaFX window that implements ProgressMeter by loading progressbar.fxml into itself and
 * forwarding messages and progress to that file's controller. A close request does not close the
 * window; it runs the cancel handler instead. show and close are inherited from Stage.
 */
package de.norrivia.authenticator.diagnostics.ui;

import de.norrivia.authenticator.diagnostics.utils.UIUtils;

import java.util.Objects;

import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class ProgressDialog extends Stage implements ProgressMeter
{
   private final ProgressBarController controller;
   private Runnable closeHandler;

   public ProgressDialog(Window owner, String title)
   {
      initOwner(owner);
      // WINDOW_MODAL blocks input to the owner window while the dialog is open.
      initModality(Modality.WINDOW_MODAL);
      controller = (ProgressBarController) UIUtils.loadFXML(
            this, "progressbar.fxml", title, false);

      setOnCloseRequest(new EventHandler<WindowEvent>()
      {
         @Override
         public void handle(WindowEvent event)
         {
            // Before a handler is set, a close request is simply swallowed.
            if (closeHandler != null) closeHandler.run();
            event.consume();// fenster soll nicht geschlossen werden
         }
      });
   }

   @Override
   public void setCancelHandler(Runnable closeHandler)
   {
      // Null is rejected, so a handler, once set, can be replaced but not removed.
      this.closeHandler = Objects.requireNonNull(closeHandler);
   }

   @Override
   public void setMessage(String message)
   {
      controller.setMessage(message);
   }

   @Override
   public void setProgress(double progress)
   {
      controller.setProgress(progress);
   }

   @Override
   public void setSubStatus(String message)
   {
      controller.setSubMessage(message);
   }
}
