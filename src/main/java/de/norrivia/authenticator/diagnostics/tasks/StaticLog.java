/*
 * Opens a Swing window with a scrolling text area when the class is first loaded, and write
 * appends text to that area. Closing the window exits the application.
 */
package de.norrivia.authenticator.diagnostics.tasks;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StaticLog
{
   static JTextArea ta = new JTextArea();

   static
   {
      JFrame jf = new JFrame("Protokoll");
      jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      jf.getContentPane().add(new JScrollPane(ta), BorderLayout.CENTER);
      jf.setSize(1024, 480);
      jf.setVisible(true);
   }

   /**
    * Appends the string as given, with no line break added.
    */
   public static void write(String s)
   {
      ta.append(s);
   }
}
