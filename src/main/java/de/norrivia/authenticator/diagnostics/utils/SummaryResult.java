/*
 * Collects diagnostic text per named context in two forms, formatted lines and plain lines, along
 * with a file map and blacklist shaped like the arguments of FileUtils.zip. setCurrentContext
 * pushes a context, and each add method writes into the lists of the context on top of the stack.
 * A context must therefore be set first, because peek on an empty Stack throws
 * EmptyStackException. getFormatted and getPlain render every pushed context, in push order, as a
 * titled section, and plain output falls back to formatted lines for contexts without plain text.
 */
package de.norrivia.authenticator.diagnostics.utils;

import de.norrivia.authenticator.util.LazyMap;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;

public class SummaryResult {

    private final LazyMap<String, List<String>> formatted = new LazyMap<>(String.class, ArrayList::new);
    private final LazyMap<String, List<String>> plain = new LazyMap<>(String.class, ArrayList::new);
    private final LazyMap<String, List<File>> files = new LazyMap<>(String.class, ArrayList::new);
    private final List<File> blackListFiles = new ArrayList<>();
    /**
     * Contexts are never popped, so pushing the same name twice renders its section twice.
     */
    private final Stack<String> contextStack = new Stack<String>();
    
    public void setCurrentContext(String currentContext) {
        contextStack.push(currentContext);
    }
    
    public void addFormattedLine(String text) {
        addIfNotBlank(text, formatted.get(contextStack.peek())::add);
    }
    

    /**
     * Copies the plain and formatted lines that the other result holds under kontext into this
     * result's current context.
     */
    public void addSummaryResultContext(SummaryResult summaryResult, String kontext) {
        plain.get(contextStack.peek()).addAll(summaryResult.plain.get(kontext));
        formatted.get(contextStack.peek()).addAll(summaryResult.formatted.get(kontext));
    }

    public void addPlainLine(String text) {
        addIfNotBlank(text, plain.get(contextStack.peek())::add);
    }

    /**
     * Null and blank texts are dropped, so no empty lines reach the output.
     */
    private void addIfNotBlank(String text, Consumer<String> stringConsumer) {
        if (StringUtils.isNotBlank(text)) {
            stringConsumer.accept(text);
        }
    }

    private String getFormatted(String kontext) {
        return gatherSingleContextData(kontext, formatted);
    }

    /**
     * For kontext "Java" this gives "Java", SEP, "====", SEP, SEP, then the lines joined by SEP,
     * then three SEPs. The underline always matches the title length.
     */
    private String gatherSingleContextData(String kontext, LazyMap<String, List<String>> dataProvider) {
        String result = kontext + StringUtils.SEP + StringUtils.repeat("=", kontext.length()) + StringUtils.SEP + StringUtils.SEP;
        result += String.join(StringUtils.SEP, dataProvider.get(kontext));
        result += StringUtils.SEP + StringUtils.SEP + StringUtils.SEP;
        return result; 
    }

    /**
     * A context with no plain entry uses its formatted lines instead.
     */
    private String getPlain(String kontext) {
        if (plain.containsKey(kontext)) {
            return gatherSingleContextData(kontext, plain);
        }
        return getFormatted(kontext);
    }

    public String getFormatted() {
        return gatherAllContextData(this::getFormatted);
    }

    public String getPlain() {
        return gatherAllContextData(this::getPlain);
    }

    /**
     * Iterating a Stack goes from bottom to top, so sections appear in push order. With no context
     * pushed, an error text is returned instead.
     */
    private String gatherAllContextData(Function<String, String> function) {
        if (!contextStack.isEmpty()) {
            List<String> contextTexts = new ArrayList<>();
            for (String context : contextStack) {
                contextTexts.add(function.apply(context));
            }
            return String.join(StringUtils.SEP, contextTexts);
        }
        return "Fehler: Es wurden keine Daten erfasst.";
    }
    
    /**
     * The formatted view gets the short message, or a default text when the message is blank,
     * while the plain view gets the full stack trace.
     */
    public void addException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        addFormattedLine(StringUtils.defaultIfBlank(e.getMessage(), "Es ist ein Fehler aufgetreten."));
        addPlainLine(sw.toString());
    }

    public LazyMap<String, List<File>> getFiles() {
        return files;
    }

    public List<File> getBlackListFiles() {
        return blackListFiles;
    }

    /**
     * Clears only the file map and blacklist. Collected text is kept.
     */
    public void clearFiles() {
        files.clear();
        blackListFiles.clear();
    }
}
