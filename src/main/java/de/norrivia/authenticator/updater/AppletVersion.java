/*
 * Applet version like 1.12: parseGroups checks it against one-or-two-digit parts around a dot, and
 * failures become IllegalArgumentException naming the value.
 */
package de.norrivia.authenticator.updater;

import de.norrivia.authenticator.util.SimpleVersion;

public class AppletVersion extends SimpleVersion
{
  /** RegEx */
  private static final String REGEX = "[0-9]{1,2}\\.[0-9]{1,2}";

  public AppletVersion(final String value)
  {
    super(parseGroups(value, REGEX, exception -> {
      throw new IllegalArgumentException("Ungültige Applet-Version: [" + value + "]", exception);
    }));
  }
}
