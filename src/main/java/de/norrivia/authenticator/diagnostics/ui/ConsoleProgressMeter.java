/*
 * ProgressMeter for runs without a GUI, printing messages, sub-status and whole percentages to
 * standard output.
 */
package de.norrivia.authenticator.diagnostics.ui;

public class ConsoleProgressMeter implements ProgressMeter
{
   /**
    * -1 ensures the first reported value, even 0, is printed.
    */
   private int lastProgress = -1;

   @Override
   public void setMessage(String message)
   {
      System.out.println(message);
   }

   @Override
   public void setProgress(double progress)
   {
      // Truncates to a whole percent, e.g. 0.999 becomes 99, and prints only when that number
      // changes.
      int progressInt = (int) (progress * 100);//prozent

      if (progressInt != lastProgress)
      {
         System.out.println(progressInt + "%");
         lastProgress = progressInt;
      }
   }

   @Override
   public void setSubStatus(String message)
   {
      System.out.println(message);
   }

   @Override
   public void show()
   {
      System.out.println("Fortschritt gestartet.");
   }

   @Override
   public void close()
   {
      System.out.println("Fortschritt beendet.");
   }

   /**
    * The handler is ignored, so a console run cannot be cancelled through the meter.
    */
   @Override
   public void setCancelHandler(Runnable cloure)
   {
      //nicht unterstützt
   }
}
