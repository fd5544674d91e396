package de.norrivia.authenticator.utils;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Helferklasse die Texte behandelt.
 */
public class StringHelper {
    
    public static final String LOREM_IPSUM =
            "Lorem ipsum [dolor sit amet](url:https://www.heise.de), consetetur sadipscing elitr, "
            + "sed diam nonumy eirmod tempor invidunt ut labore et [dolore magna aliquyam erat](url:services.msc)'{Dienste}', "
            + "sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet "
            + "clita kasd [gubergren](execute:control hdwwiz.cpl)'{Windows Geräte-Manager öffnen}', no sea takimata sanctus est Lorem ipsum dolor sit "
            + "amet.";
    
    /**
     * Liefert die erste Zeile bis zum ersten Zeilentrenner |.
     * 
     * @param message Nachricht mit Zeilentrenner | für Zeilenumbrüche.
     * 
     * @return Erste Zeile.
     */
    public static String getFirstEncodedLine(String message) {
        if (message == null) {
            return null;
        }
        
        try {
            // The tokenizer starts with default whitespace delimiters, but nextToken("|") switches
            // to "|" before reading. The result is the text before the first "|", with leading "|"
            // skipped, so "Title|a|b" gives "Title". An empty or all-"|" message has no token and
            // returns null.
            return new StringTokenizer(message).nextToken("|");
        } catch (NoSuchElementException e) {
            return null;
        }
    }
    
    /**
     * Liefert den Inhalt der Nachricht von der ersten Zeile ausgeschlossen.
     * 
     * @param message
     * 
     * @return
     */
    public static String getEncodedTextBody(String message) {
        if (message == null) {
            return null;
        }
        
        if (isEncodedText(message)) {
            String firstEncodedLine = getFirstEncodedLine(message);
            // Removing the first line leaves "|a|b" for "Title|a|b". This becomes "\na\nb", and
            // the trim drops the leading break, giving "a\nb".
            return StringUtils.trim(fixEncodedLineBreaks(StringUtils.removeStart(message, firstEncodedLine)));
        } else {
            return message;
        }
    }
    

    /**
     * Liefert einen Text mit optimalen Zeilenumbrüchen.
     * 
     * @param text
     * @param maxLineLength
     * 
     * @return
     */
    public static String realignLinebreaks(String text, int maxLineLength) {
        if (text == null) {
            return null;
        }
        
        List<String> allResults = new java.util.ArrayList<>();
        
        // Erstmal in einzelne Zeilen zerlegen
        String[] lineArray = text.split("\n");
        
        // Dann zeilenweise überprüfen und optimieren.
        for (String line : lineArray) {
            List<String> lineResult = new java.util.ArrayList<>();  // Aktuelle Zeile.
            
            if (StringUtils.isNotBlank(text)) {
                String[] words = line
                        .replaceAll("\\s+", " ")
                        .split(" ");

                // Und dann die Worte wieder zusammenbauen.
                String zeile = "";  // Aktuelle Zeile.

                for (String word : words) {
                    // Dann schauen ob aktuelles Wort noch nicht passt.
                    String attemp = zeile + " " + word;
                    // The trim removes the leading space when the current line is still empty.
                    attemp = attemp.trim();

                    // A single word longer than maxLineLength is not split and ends up on its own
                    // line.
                    if (attemp.length() > maxLineLength) {
                        // Dann haben wir das nächste Wort zuviel.
                        lineResult.add(zeile);
                        zeile = word;
                    } else {
                        zeile = attemp;
                    }
                }

                // Und noch die restliche Zeile.
                lineResult.add(zeile);
            }
            
            allResults.addAll(lineResult);
        }
        
        return String.join("\n", allResults);
    }

    
    /**
     * Noch nicht umgesetzt, liefert immer null.
     * 
     * @param text
     * 
     * @return
     */
    public static String getFirstLine(String text) {
        return null;
    }
    
    
    /**
     * Durchsucht einen Text nach Vorkommen eines regulären Ausdrucks und ruft die Replacement-Methode
     * auf. Die Group-Values stehen dieser Methode als Liste von Strings zur Verfügung.
     * 
     * @param text
     * @param patternString
     * @param replacement
     * 
     * @return
     */
    public static String replaceAll(String text, String patternString, Function<List<String>, String> replacement) {
        // DOTALL lets "." cross line breaks, and MULTILINE makes "^" and "$" match at every line.
        Pattern pattern = Pattern.compile(patternString, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        
        StringBuilder stringBuffer = new StringBuilder();
        
        while (matcher.find()) {
            List<String> groupValues = getGroupValues(matcher);
            String replaced = replacement.apply(groupValues);
            // Quoting makes "$" and "\" in the returned string literal rather than group
            // references.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replaced));
        }
        
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }
    
    public static List<String> getGroupValues(Matcher matcher) {
        List<String> result = new java.util.ArrayList<>();
        
        // Index 0 is the whole match, so the list has groupCount() + 1 entries. Groups that did
        // not take part are null.
        for (int i = 0; i <= matcher.groupCount(); i++) {
            result.add(matcher.group(i));
        }
        
        return result;
    }
    
    /**
     * Ersetzt ein | mit einem Zeilenumbruch.
     * 
     * @param msg
     * 
     * @return 
     */
    public static String fixEncodedLineBreaks(String msg) {
        return msg == null
                ? null
                : msg.replace("|", "\n");
    }
    
    public static boolean isEncodedText(String plainText) {
        String firstEncodedLine = getFirstEncodedLine(plainText);
        
        // The text counts as encoded only if a "|" actually split off a non-blank first line. Text
        // without any "|" returns itself as the token and fails the second check.
        return StringUtils.isNotBlank(firstEncodedLine)
                && ! StringUtils.equals(plainText, firstEncodedLine);
    }

    /**
     * Liefert den Inhalt der ersten Gruppe beim ersten Vorkommen eines regulären Ausdrucks.
     * 
     * @param text
     * @param pattern
     * @return 
     */
    public static Optional<String> getFirstRegexMatch(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE).matcher(text);
        if (matcher.find()) {
            // The pattern must have a capturing group 1 that takes part in the match. Otherwise
            // group(1) throws or Optional.of rejects null.
            return Optional.of(matcher.group(1));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Liefert einen String mit einem gut lesbaren JSon-Fragment.
     * 
     * @param jsonObject
     * 
     * @return
     */
    public static String formatJson(JSONObject jsonObject) {
        StringWriter stringWriter = new StringWriter();
        // Nested levels are indented by 4 spaces, starting at indent 0.
        jsonObject.write(stringWriter, 4, 0);
        return stringWriter.toString();
    }
    
    /**
     * Liest eine Eigenschaft von einem JSon-Fragment und erzeugt eine gut
     * verständliche Fehlermeldung im Fehlerfall.
     * 
     * @param jsonObject
     * @param field
     * 
     * @return
     */
    public static String getString(JSONObject jsonObject, String field) {
        try {
            return jsonObject.getString(field);
        } catch (JSONException e){
            // Schönere Fehlermeldung erzeugen.
            throw new RuntimeException("Fehler bei JSon-Fragment:\n" + formatJson(jsonObject), e);
        }
    }
    
    /**
     * Ersetzt Platzhalter in Texten.
     * 
     * @param text      Text für den die Platzhalter ersetzt werden sollen.
     * @param args      Liste der Platzhalter.
     * 
     * @return          Text mit den Ersetzungen.
     */
    public static String messageFormat(String text, Object... args) {
        return messageFormat(text, null, args);
    }
    
    /**
     * Ersetzt Platzhalter in Texten.
     * 
     * @param text      Text für den die Platzhalter ersetzt werden sollen.
     * @param locale
     * @param args      Liste der Platzhalter.
     * 
     * @return          Text mit den Ersetzungen.
     */
    public static String messageFormat(String text, Locale locale, Object... args) {
        if (text == null) {
            return null;
        }
        
        try {
            // A null locale falls back to the default locale and null args to no arguments.
            // MessageFormat treats single quotes as escapes, and a malformed pattern is rethrown
            // together with the text.
            return new MessageFormat(text, defaultIfNull(locale, Locale.getDefault()))
                    .format(defaultIfNull(args, new Object[0]));
        } catch (Exception e) {
            throw new RuntimeException("Fehler beim Rendering von: " + text, e);
        }
    }

    /**
     * Parst Text, der für menschliches Lesen gedacht ist.
     * 
     * Zerlegt den Text in Textstücke und Links, als Variante des Markdown-Links.
     * 
     * @param text
     * @param textHandler
     * @param linkHandler 
     */
    public static void parseText(String text, Consumer<String> textHandler, Consumer<Matcher> linkHandler) {
        if (text == null) {
            return;
        }
        
        String actionRegex = "\\[(.+?)\\]\\((.+?)\\:(.+?)\\)(\\{(.+?)\\})?";
        
        // Nach dem Link hinter der Klammer gibt es optional den Tooltip in geschweiften Klammern.
        
        Pattern pattern = Pattern.compile(actionRegex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        
        // Alles bis zum Link verarbeiten.
        AtomicInteger pos = new AtomicInteger(0);
        
        while (matcher.find()) {
            String beforeOccurance = text.substring(pos.get(), matcher.start());
            
            // Den Text davor als Text verarbeiten.
            if (StringUtils.isNotEmpty(beforeOccurance)) {
                textHandler.accept(beforeOccurance);
            }
            
            // The handler receives the live matcher. Its groups are only valid during this call,
            // because the next find() overwrites them. Group 1 is the label and group 2 is the
            // scheme up to the first colon. Group 3 is the target up to the first ")", and group 5
            // is the optional tooltip. For example, "[a](url:x)" gives "a", "url" and "x".
            linkHandler.accept(matcher);
            
            // Text between the end of the previous link and the next match becomes a text piece,
            // so no characters are lost or repeated.
            pos.set(matcher.end());
        }
        
        // Und das Rest-Stück wieder als Text.
        String rest = text.substring(pos.get());
        if (StringUtils.isNotEmpty(rest)) {
            textHandler.accept(rest);
        }
    }
    
    /**
     * Liefert ein paar Absätze Dummy-Text.
     * 
     * @param times 
     * @return 
     */
    public static String LOREM_IPSUM(int times) {
        // A count of zero or less gives an empty string.
        return StringUtils.repeat(LOREM_IPSUM, times);
    }
    
    /**
     * Formatiert ein ByteArray als HexString.
     * @param byteArray 
     * @return 
     */
    public static String formatByteArray(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : byteArray) {
            // For a byte argument, %02X prints its unsigned value as two uppercase digits followed
            // by a space. So {0x0A, -1} gives "0A FF" after the trim, and an empty array gives "".
            hexString.append(String.format("%02X ", b));
        }
        return hexString.toString().trim();
    }

    public static List<String> getGroupValues(String input, String regex) {
          Pattern pattern = Pattern.compile(regex);
          Matcher matcher = pattern.matcher(input);
          // matches() requires the whole input to match, not just a substring.
          if (matcher.matches()) {
             return getGroupValues(matcher);
          } else {
             return Collections.emptyList();
          }
       }
}
