/*
 * Receives progress reports: a main message, a progress fraction, a sub-status, show and close
 * calls, and a cancel handler.
 */
package de.norrivia.authenticator.diagnostics.ui;

public interface ProgressMeter
{
   public void setMessage(String message);

   /**
    * ConsoleProgressMeter multiplies this value by 100, so it expects a fraction from 0 to 1.
    */
   public void setProgress(double progress);

   public void setSubStatus(String message);

   public void show();

   public void close();

   public void setCancelHandler(Runnable cloure);
}
