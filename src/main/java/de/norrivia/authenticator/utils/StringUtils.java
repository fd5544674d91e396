/*
 * Static helpers for padding, repeating and wrapping strings, for running regex matches that pass
 * each hit's group values to a callback, and for rendering lists of string rows as plain-text
 * tables. Table rendering goes from formatTable through calculateColSizes (widest cell per column)
 * and an optional sortData on the rows after the header, then to printRow or printRow2, which pad
 * each cell with rightPad or leftPad according to its alignment. Map-based tables are first
 * flattened by convertListOfMapToListOfList, whose first row holds the keys as the header. The
 * match variants collect all hits before calling the consumer, so the consumer sees nothing when a
 * forced match fails.
 */
package de.norrivia.authenticator.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {
  /**
   * Platform line separator; titles, wrapping and line splitting join or split on it.
   */
  public static final String SEP = System.lineSeparator();

  private static Logger LOGGER = LoggerFactory.getLogger(StringUtils.class);

  /**
   * Day.month.year with 24-hour hours, minutes and seconds, shared by every formatDate call.
   */
  private static final SimpleDateFormat DATE_FORMAT_DDMMYYYY_HHMMSS =
      new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /**
   * Appends spaces until zielLaenge is reached; longer strings come back unchanged and null stays
   * null, e.g. ("ab", 4) gives "ab  ".
   */
  public static String rightPad(String zuPaddenderString, int zielLaenge) {
    if (zuPaddenderString != null) {
      StringBuilder paddingString = new StringBuilder(zuPaddenderString);
      while (paddingString.length() < zielLaenge) {
        paddingString.append(" ");
      }
      return paddingString.toString();
    }
    return null;
  }

  public static String leftPad(String string, int length) {
    return leftPad(string, length, " ");
  }

  /**
   * Returns the system property named propertyName unless it is unset or blank, in which case text
   * is returned.
   */
  public static String getStringOrPropertyValue(String text, String propertyName) {
    return defaultIfBlank(System.getProperty(propertyName), text);
  }

  /**
   * Prepends the whole fillChar on each round, so a multi-character fill can overshoot: ("7", 4,
   * "00") goes "7", "007", "00007".
   */
  public static String leftPad(String string, int length, String fillChar) {
    String result = string;
    if (string != null) {
      while (result.length() < length) {
        result = fillChar + result;
      }
    }
    return result;
  }

  /**
   * Appends the string once, then keeps appending until mindestLaenge is reached, so the result
   * may overshoot, e.g. ("ab", 5) gives "ababab"; with "-" it yields exactly n dashes for the
   * table separators.
   */
  public static String repeat(String zuWiederholenderString, int mindestLaenge) {
    if (zuWiederholenderString != null) {
      StringBuilder result = new StringBuilder();
      result.append(zuWiederholenderString);
      while (result.length() < mindestLaenge) {
        result.append(zuWiederholenderString);
      }
      return result.toString();
    }
    return null;
  }

  /**
   * Compiles regex with flags and requires at least one match.
   */
  public static void match(
      String text,
      String regex,
      int flags,
      Consumer<List<String>> groupConsumer) {
    match(text, regex, flags, groupConsumer, true);
  }

  public static void match(
      String text,
      Pattern pattern,
      Consumer<List<String>> groupConsumer) {
    match(text, pattern, groupConsumer, true);
  }

  public static void match(
      String text,
      String regex,
      int flags,
      Consumer<List<String>> groupConsumer,
      boolean forceMatch) {
    match(text, Pattern.compile(regex, flags), groupConsumer, forceMatch);
  }

  /**
   * Collects every find() hit as its list of trimmed group values and throws if forceMatch is set
   * and nothing matched; only then is each hit passed to groupConsumer, in order.
   */
  public static void match(
      String text,
      Pattern pattern,
      Consumer<List<String>> groupConsumer,
      boolean forceMatch) {
    Matcher matcher = pattern.matcher(text);

    List<List<String>> findings = new ArrayList<>();
    while (matcher.find()) {
      List<String> groupValues = getGroupValues(matcher);
      findings.add(groupValues);
    }
    if (forceMatch && findings.isEmpty()) {
      throw new RuntimeException(
          "Das Pattern '" + pattern.pattern() + "' passt nicht zum Text:\n" + text);
    }
    findings.forEach(groupConsumer::accept);
  }

  /**
   * Like match, but each hit yields the named groups in the order of groupNames; values are
   * neither trimmed nor replaced when null.
   */
  public static void matchNames(
      String text,
      Pattern pattern,
      Consumer<List<String>> groupConsumer,
      boolean forceMatch,
      String... groupNames) {
    Matcher matcher = pattern.matcher(text);

    List<List<String>> findings = new ArrayList<>();
    while (matcher.find()) {
      List<String> groupValues = getGroupValues(matcher, groupNames);
      findings.add(groupValues);
    }
    if (forceMatch && findings.isEmpty()) {
      throw new RuntimeException(
          "Das Pattern '" + pattern.pattern() + "' passt nicht zum Text:\n" + text);
    }
    findings.forEach(groupConsumer::accept);
  }

  /**
   * Returns groups 1 to groupCount, trimmed, with groups that took no part as empty strings; a
   * pattern without groups is rejected, with the matched text in the message.
   */
  private static List<String> getGroupValues(Matcher matcher) {
    List<String> result = new ArrayList<>();
    if (matcher.groupCount() > 0) {
      for (int i = 1; i <= matcher.groupCount(); i++) {
        String group = matcher.group(i);
        if (group != null) {
          result.add(group.trim());
        } else {
          result.add("");
        }
      }
      return result;
    }
    throw new RuntimeException(
        "Unerwartete Gruppenanzahl: " + matcher.groupCount() + " - " + matcher.group());
  }

  private static List<String> getGroupValues(Matcher matcher, String... groupNames) {
    List<String> result = new ArrayList<>();
    for (String groupName : groupNames) {
      // Whitespace inside a name is removed before lookup; an unknown name makes Matcher.group
      // throw IllegalArgumentException.
      result.add(matcher.group(groupName.replaceAll("\\s", "")));
    }
    return result;
  }

  /**
   * Cells default to left alignment (padded on the right); any other alignment value pads on the
   * left. Cells are joined by " | " and the row ends with CRLF. colSizes needs an entry for every
   * cell of the row.
   */
  public static void printRow(
      StringBuilder result,
      List<String> row,
      int[] colSizes,
      String... alignments) {
    for (int col = 0; col < row.size(); col++) {
      String alignment = "leftalign";
      if (alignments != null && col < alignments.length) {
        alignment = alignments[col];
      }
      if ("leftalign".equalsIgnoreCase(alignment)) {
        result.append(rightPad(row.get(col), colSizes[col]));
      } else {
        result.append(leftPad(row.get(col), colSizes[col]));
      }

      if (col < row.size() - 1) {
        result.append(" | ");
      }
    }
    result.append("\r\n");
  }

  /**
   * Same cell layout as printRow, but the row is framed by "| " and " |", as formatTable2 needs.
   */
  public static void printRow2(
      StringBuilder result,
      List<String> row,
      int[] colSizes,
      String... alignments) {
    result.append("| ");
    for (int col = 0; col < row.size(); col++) {
      String alignment = "leftalign";
      if (alignments != null && col < alignments.length) {
        alignment = alignments[col];
      }
      if ("leftalign".equalsIgnoreCase(alignment)) {
        result.append(rightPad(row.get(col), colSizes[col]));
      } else {
        result.append(leftPad(row.get(col), colSizes[col]));
      }

      if (col < row.size() - 1) {
        result.append(" | ");
      }
    }
    result.append(" |\r\n");
  }

  /**
   * Sizes the array by the longest row, then keeps each column's longest cell, read through
   * ObjectUtils.safeAccess with an empty-string fallback, e.g. [[Name, Id], [Anna, 12345]] gives
   * [4, 5]. Null or empty input throws IllegalArgumentException.
   */
  public static int[] calculateColSizes(List<List<String>> rows) {
    if (rows != null && !rows.isEmpty()) {
      int maxColCount = 0;
      for (List<String> row : rows) {
        maxColCount = Math.max(maxColCount, row.size());
      }
      int[] result = new int[maxColCount];
      for (int col = 0; col < result.length; col++) {
        result[col] = 0;
      }
      for (List<String> row : rows) {
        for (int col = 0; col < maxColCount; col++) {
          int length =
              ObjectUtils.safeAccess(row, List::get, col, StringUtils::isNotBlank, "").length();
          result[col] = Math.max(result[col], length);
        }
      }
      return result;
    } else {
      throw new IllegalArgumentException("Leere Liste");
    }
  }

  /**
   * Sorts in place: null rows first, then empty rows, then by the colIndex cell, lower-cased. On a
   * tie where both rows have more than one cell, it recurses on the rows without their first cell,
   * so colIndex then addresses the next column over; with colIndex 0 the ties fall to columns 1, 2
   * and so on.
   */
  public static void sortData(List<List<String>> values, int colIndex) {
    Collections.sort(
        values,
        new Comparator<>() {
          @Override
          public int compare(List<String> o1, List<String> o2) {
            if (o1 == null && o2 == null) {
              return 0;
            }
            if (o1 == null) {
              return -1;
            }
            if (o2 == null) {
              return 1;
            }
            if (o1.isEmpty() && o2.isEmpty()) {
              return 0;
            }
            if (o1.isEmpty()) {
              return -1;
            }
            if (o2.isEmpty()) {
              return 1;
            }
            String v1 = ObjectUtils.safeAccess(o1, List::get, colIndex, Objects::nonNull, "");
            String v2 = ObjectUtils.safeAccess(o2, List::get, colIndex, Objects::nonNull, "");
            int compare = ObjectUtils.compare(v1.toLowerCase(), v2.toLowerCase());
            if (compare == 0 && o1.size() > 1 && o2.size() > 1) {
              compare = this.compare(o1.subList(1, o1.size()), o2.subList(1, o2.size()));
            }
            return compare;
          }
        });
  }

  public static void formatTable(
      Consumer<String> consumer,
      List<List<String>> tableData,
      Integer sortColumnIndex,
      String... alignments) {
    consumer.accept(formatTable((String) null, tableData, sortColumnIndex, alignments));
  }

  public static void formatTable(
      Consumer<String> consumer,
      String title,
      List<List<String>> tableData,
      Integer sortColumnIndex,
      String... alignments) {
    consumer.accept(formatTable(title, tableData, sortColumnIndex, alignments));
  }

  /**
   * Checks keys in order and returns the index-th entry of the first key whose list is long
   * enough, or null if no key qualifies.
   */
  public static String getValue(
      Map<String, List<String>> map,
      int index,
      String... keys) {
    for (String key : keys) {
      if (map.containsKey(key)) {
        List<String> strings = map.get(key);
        if (index < strings.size()) {
          return strings.get(index);
        }
      }
    }
    return null;
  }

  /**
   * The first row is the key list from ObjectUtils.extractFullKeySet; each map then becomes a row
   * in that key order, with "" for any key the map lacks.
   */
  public static List<List<String>> convertListOfMapToListOfList(
      List<Map<String, String>> tableData) {
    List<List<String>> result = new ArrayList<>();
    List<String> keySet = ObjectUtils.extractFullKeySet(tableData);
    result.add(keySet);
    for (Map<String, String> map : tableData) {
      List<String> row = new ArrayList<>();
      for (String key : keySet) {
        if (map.containsKey(key)) {
          row.add(map.get(key));
        } else {
          row.add("");
        }
      }
      result.add(row);
    }
    return result;
  }

  /**
   * As convertListOfMapToListOfList, but the keys named in newOrder lead the column order.
   */
  private static List<List<String>> convertListOfMapToListOfListNewOrder(
      List<Map<String, String>> tableData,
      String... newOrder) {
    List<List<String>> result = new ArrayList<>();
    List<String> keySet = pullToLead(ObjectUtils.extractFullKeySet(tableData), newOrder);
    result.add(keySet);
    for (Map<String, String> map : tableData) {
      List<String> row = new ArrayList<>();
      for (String key : keySet) {
        if (map.containsKey(key)) {
          row.add(map.get(key));
        } else {
          row.add("");
        }
      }
      result.add(row);
    }
    return result;
  }

  public static List<String> pullToLead(List<String> availableStrings, String... newOrder) {
    return pullToLead(availableStrings, List.of(newOrder));
  }

  /**
   * Keeps the newOrder entries present in availableStrings, in newOrder's sequence, then appends
   * the rest in their own order: available [a, b, c, d] with order [c, x, a] gives head [c, a],
   * tail [b, d], result [c, a, b, d].
   */
  public static List<String> pullToLead(List<String> availableStrings, List<String> newOrder) {
    List<String> head = new ArrayList<>(newOrder);
    head.retainAll(availableStrings);
    List<String> result = new ArrayList<>();
    result.addAll(head);
    ArrayList<String> tail = new ArrayList<>(availableStrings);
    tail.removeAll(head);
    result.addAll(tail);
    return result;
  }

  public static List<String> formatTableMapToListSorted(List<Map<String, String>> table) {
    return formatTableToListSorted(convertListOfMapToListOfList(table));
  }

  public static List<String> formatTableMapToListSortedNeworder(
      List<Map<String, String>> table,
      String... newOrder) {
    return formatTableToListSorted(convertListOfMapToListOfListNewOrder(table, newOrder));
  }

  /**
   * Sorts on the first column below the header and splits the rendered table into lines on SEP.
   */
  public static List<String> formatTableToListSorted(List<List<String>> table) {
    return Arrays.asList(formatTable(table, 0).split(SEP));
  }

  public static List<String> formatTableToList(List<List<String>> table) {
    return Arrays.asList(formatTable(table, null).split(SEP));
  }

  public static String formatTable(
      List<List<String>> table,
      Integer sortColumnIndex,
      String... alignments) {
    return formatTable((String) null, table, sortColumnIndex, alignments);
  }

  /**
   * Treats the first row as the header: sorting, when sort is set, covers only the rows after it.
   * A title is underlined with dashes of its own length and followed by a blank line. Empty rows
   * produce no output.
   */
  public static String formatTable(
      String title,
      List<List<String>> table,
      Integer sort,
      String... alignments) {
    // Copies the outer list, so adding the separator row does not change the caller's list.
    List<List<String>> rows = new ArrayList<>(table);
    StringBuilder result = new StringBuilder();
    if (title != null) {
      result.append(title).append(SEP);
      result.append(repeat("-", title.length())).append(SEP + SEP);
    }
    if (!rows.isEmpty()) {
      int[] colSizes = calculateColSizes(rows);
      List<String> separatorRow = new ArrayList<>();
      for (int colSize : colSizes) {
        separatorRow.add(repeat("-", colSize));
      }
      if (sort != null) {
        sortData(ObjectUtils.skipFirst(rows, 1), sort);
      }
      // Added after sorting so that it sits directly below the header.
      rows.add(1, separatorRow);
      for (List<String> row : rows) {
        if (!row.isEmpty()) {
          printRow(result, row, colSizes, alignments);
        }
      }
    }
    // Turns the joint between two dash cells into a plus: widths 4 and 5 give "---- | -----",
    // which becomes "-----+------".
    return result.toString().replaceAll("\\-\\ \\|\\ \\-", "--+--");
  }

  /**
   * Bordered variant: separator rows go above the header, below it and at the end; every row is
   * framed by printRow2, and an optional title box is prepended afterwards.
   */
  public static String formatTable2(
      String title,
      List<List<String>> table,
      Integer sort,
      String... alignments) {
    List<List<String>> rows = new ArrayList<>(table);
    StringBuilder result = new StringBuilder();

    if (!rows.isEmpty()) {
      int[] colSizes = calculateColSizes(rows);
      List<String> separatorRow = new ArrayList<>();
      for (int colSize : colSizes) {
        separatorRow.add(repeat("-", colSize));
      }
      if (sort != null) {
        sortData(ObjectUtils.skipFirst(rows, 1), sort);
      }
      // Inserting at 0 shifts the header to index 1, so the insert at 2 lands right below it; the
      // appended copy closes the table.
      rows.add(0, separatorRow);
      rows.add(2, separatorRow);
      rows.add(separatorRow);
      for (List<String> row : rows) {
        if (!row.isEmpty()) {
          printRow2(result, row, colSizes, alignments);
        }
      }
      if (title != null) {
        // Taken from the first rendered line, which is a border, so the title box matches the
        // table's width.
        int laenge = result.indexOf(SEP) - 2;
        String line = "+" + repeat("-", laenge) + "+";
        String titleSpace = rightPad(title, laenge - 2);
        // Each insert goes to position 0, so they run in reverse and produce "| title |" followed
        // by SEP.
        result.insert(0, SEP).insert(0, " |").insert(0, titleSpace).insert(0, "| ");
        result.insert(0, SEP).insert(0, line);
      }
    }
    // Lines made only of dashes, pipes and spaces (with an optional trailing CR) are border lines,
    // and their joints and edges become plus signs: "| --- | -- |" becomes "| ----+--- |", then
    // "+-----+----+".
    return Arrays.stream(result.toString().split("\n", -1))
        .map(
            l -> l.matches("[-| ]*\\r?")
                ? l
                    .replace("- | -", "--+--")
                    .replace("| -", "+--")
                    .replace("- |", "--+")
                : l)
        .collect(Collectors.joining("\n"));
  }

  public static String formatDate(Date date) {
    return DATE_FORMAT_DDMMYYYY_HHMMSS.format(date);
  }

  /**
   * Wraps each SEP-separated line on its own and ends every output line, the last included, with
   * SEP.
   */
  public static String wrapText(String text, int maxLength) {
    StringBuilder result = new StringBuilder();
    String[] lines = text.split(SEP);
    for (String line : lines) {
      result.append(wrapSingleLine(line, maxLength) + SEP);
    }
    return result.toString();
  }

  /**
   * Greedy wrap on single spaces: a word joins the current line unless line + space + word would
   * exceed maxLength, in which case the line is flushed. The line is built with a leading space
   * that is trimmed only on output, so "aa bb cc" at maxLength 5 gives " aa bb" (6), flushes "aa",
   * and ends with "bb cc". A word longer than maxLength stays whole.
   */
  public static String wrapSingleLine(String line, int maxLength) {
    StringBuilder result = new StringBuilder();
    String[] words = line.split(" ");
    String newLine = "";
    for (String word : words) {
      if ((newLine + " " + word).length() > maxLength) {
        result.append(newLine.trim() + SEP);
        newLine = word;
      } else {
        newLine = newLine + " " + word;
      }
    }
    result.append(newLine.trim());
    return result.toString();
  }

  /**
   * Cuts fixed-width columns, each followed by one separator character, and trims every piece:
   * widths [3, 2] on "abc|de" give [abc, de]. The line must reach the end of the last column, or
   * substring throws.
   */
  @Deprecated
  public static List<String> splitSimpleSize(String line, List<Integer> colWidths) {
    List<String> result = new ArrayList<>();
    int lastStart = 0;
    for (Integer integer : colWidths) {
      int colWidth = integer;
      int endIndex = lastStart + colWidth;
      String substring = line.substring(lastStart, endIndex);
      result.add(substring.trim());
      lastStart += colWidth + 1;
    }
    return result;
  }

  public static boolean isNotBlank(String context) {
    return !isBlank(context);
  }

  /**
   * Null, empty and whitespace-only text count as blank.
   */
  public static boolean isBlank(String context) {
    if (context == null) {
      return true;
    }
    return context.trim().length() == 0;
  }

  public static String defaultIfBlank(String text, String defaultText) {
    return isBlank(text) ? defaultText : text;
  }


  /**
   * Passes the table to ObjectUtils.dumpCollection under the label "Ergebnis", rendering each row
   * as its cells right-padded to size and joined by " ? ".
   */
  public static void dumpTable(
      List<List<String>> table,
      int size) {
    ObjectUtils.dumpCollection(
        "Ergebnis",
        table,
        s -> {
          return join(" ? ", s, string -> rightPad(string, size));
        });
  }

  public static <E> String join(String separator, List<E> objects, Function<E, String> renderer) {
    return String.join(
        separator,
        objects.stream().map(renderer).collect(Collectors.toList())
    );
  }

  /**
   * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are not
   * doubled again: a\"b becomes a\\\"b.
   */
  public static String escape(String input) {
    return input.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
  }

  public static List<List<String>> createTableData(String... colNames) {
    // Copies the names into an ArrayList so the header row is mutable.
    return createTableData(new ArrayList<>(Stream.of(colNames).toList()));
  }

  /**
   * Returns a mutable table with the names as its first row, or with no rows for null or empty
   * names.
   */
  public static List<List<String>> createTableData(List<String> colNames) {
    ArrayList<List<String>> result = new ArrayList<>();
    if (colNames != null && !colNames.isEmpty()) {
      result.add(colNames);
    }
    return result;
  }

  public static String joinLines(List<String> lines) {
    if (lines != null) {
      return join(SEP, lines, Function.identity());
    }
    return null;
  }

  /**
   * Replaces null cells in place, so every row must support set.
   */
  public static void setForNull(List<List<String>> result, String defaultString) {
    for (List<String> list : result) {
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i) == null) {
          list.set(i, defaultString);
        }
      }
    }
  }

  /**
   * The end is clamped to the string length, so ("abcdef", 4, 10) gives "ef"; startIndex must
   * still lie within the string.
   */
  public static String subString(String line, int startIndex, int length) {
    return line.substring(startIndex, Math.min(startIndex + length, line.length()));
  }

  /**
   * Blank text is replaced as well, not only null.
   */
  public static String defaultString(String text, String defaultText) {
    return defaultIfBlank(text, defaultText);
  }

  /**
   * Returns the trimmed text, or null for null, empty or whitespace-only input.
   */
  public static String trimToNull(String string) {
    String s = trim(string);
    return isBlank(s) ? null : s;
  }

  private static String trim(String string) {
    return string != null ? string.trim() : null;
  }

  public static List<String> splitOnLineBreak(String input) {
    return Arrays.asList(input.split(SEP));
  }

  /**
   * The whole input must match, with DOTALL letting "." cross line breaks. It returns the trimmed
   * groups, or an empty list for null input or no match; a regex without groups throws through the
   * matcher overload.
   */
  public static List<String> getGroupValues(String input, String regex) {
    if (input == null) {
      return Collections.emptyList();
    }
    Matcher matcher =
        Pattern
            .compile(
                regex,
                Pattern.DOTALL
            )
            .matcher(input);
    if (matcher.matches()) {
      return getGroupValues(matcher);
    }
    return Collections.emptyList();
  }

  /**
   * Takes the text's bytes in the platform default charset, decodes them as from and encodes them
   * as to, then builds the result String from those bytes with the default charset.
   */
  public static String changeEncoding(String text, Charset from, Charset to) {
    ByteBuffer inputBuffer =
        ByteBuffer.wrap(text.getBytes());

    // decode
    CharBuffer data = from.decode(inputBuffer);

    // encode
    ByteBuffer outputBuffer = to.encode(data);
    // only the encoded bytes, not the unused rest of the backing array
    byte[] outputData = new byte[outputBuffer.remaining()];
    outputBuffer.get(outputData);

    return new String(outputData);
  }

  /**
   * Puts a backslash before each regex metacharacter and also before comma and hash, e.g. "a.b(c)"
   * becomes "a\.b\(c\)".
   */
  public static String escapeRegex(String input) {
    return input.replaceAll("[-\\[\\]{}()*+?.,\\\\^$|#]", "\\\\$0");
  }

  /**
   * Keeps only characters in the allowed list and drops all others, such as spaces, colons,
   * semicolons, underscores and quotes, so "a b:c" becomes "abc".
   */
  public static String normalize(String input) {
    String allowedChars =
        "abcdefghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ÄÖÜ?\\=(){}<>[]&%$§!.,#+-*/~^";
    StringBuilder result = new StringBuilder();
    for (char c : input.toCharArray()) {
      if (allowedChars.indexOf(c) >= 0) {
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Two nulls are equal and null never equals a non-null; otherwise the strings are compared after
   * trimming.
   */
  public static boolean equalsTrim(String cs1, String cs2) {
    return cs1 == null ? cs2 == null : cs2 != null && cs1.trim().equals(cs2.trim());
  }
}
