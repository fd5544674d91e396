/*
 * Shows or removes a JavaFX tooltip on a control, depending on whether its text is blank, and
 * reuses any tooltip already present.
 */
package de.norrivia.authenticator.utils;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;

public class ToolTipHelper {
  public static void setToolTip(Control control, String toolTipText) {
    setToolTip(control, toolTipText, null);
  }

  public static void setToolTip(Control control, String toolTipText, Node icon) {
    if (control != null) {
      if (StringUtils.isBlank(toolTipText)) {
        if (control.getTooltip() != null) {
          Tooltip tooltip = control.getTooltip();
          control.setTooltip(null);

          Tooltip.uninstall(control, tooltip);
        }
      } else {
        if (control.getTooltip() == null) {
          Tooltip tooltip = new Tooltip();
          control.setTooltip(tooltip);

          Tooltip.install(control, tooltip);
        }

        // Runs on every non-blank call, so an existing tooltip takes the new text and icon;
        // wrapping at 500 pixels keeps long text on several lines.
        control.getTooltip().setWrapText(true);
        control.getTooltip().setMaxWidth(500);
        control.getTooltip().setGraphic(icon);
        control.getTooltip().setText(toolTipText);
      }
    }
  }
}
