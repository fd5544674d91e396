/*
 * FXML controller for the progress window. It stores progress, message and sub-message and pushes
 * the message and progress to the label and bar on the JavaFX application thread.
 */
package de.norrivia.authenticator.diagnostics.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class ProgressBarController implements Initializable
{
   @FXML
   private Label messageLabel;
   @FXML
   private ProgressBar norriviaProgressBar;

   private double progress;
   private String message;
   private String subMessage;

   public void setProgress(double progress)
   {
      this.progress = progress;
      updateMessageLabel();
   }

   public void setProgressWithMessage(String message, double progress)
   {

      this.progress = progress;
      this.message = message;
      // A new main message resets the sub-message.
      this.subMessage = null;
      updateMessageLabel();
   }

   public void setMessage(String message)
   {
      this.message = message;
      this.subMessage = null;
      updateMessageLabel();
   }

   public void setSubMessage(String subMessage)
   {
      this.subMessage = subMessage;
      updateMessageLabel();
   }

   private void updateMessageLabel()
   {
      // Every setter funnels through here; runLater lets setters be called from any thread, and
      // each queued update reads the fields when it runs.
      Platform.runLater(() -> {
         String text = message;
         messageLabel.setText(text);

         // A bound progress property cannot be set directly in JavaFX, so any binding is removed
         // first.
         if (norriviaProgressBar.progressProperty().isBound())
            norriviaProgressBar.progressProperty().unbind();
         norriviaProgressBar.setProgress(progress);
      });
   }

   public void initialize(URL location, ResourceBundle resources)
   {
   }
}
