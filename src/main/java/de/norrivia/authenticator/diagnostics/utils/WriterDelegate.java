/*
 * A StringWriter that hands written text to a Consumer instead of keeping it. write(char[])
 * reaches the consumer indirectly: Writer.write(char[]) calls the overridden write(cbuf, 0,
 * length). The String, offset-based and single-char overloads each pass their characters straight
 * to the consumer.
 */
package de.norrivia.authenticator.diagnostics.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.function.Consumer;

public class WriterDelegate extends StringWriter{


    private final Consumer<String> consumer;
    
    public WriterDelegate(Consumer<String> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(char[] cbuf) throws IOException {
        System.err.println("1");
        super.write(cbuf);
    }

    @Override
    public void write(String text, int off, int len) {
        System.err.println("2");
        consumer.accept(text.substring(off, off + len));
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        System.err.println("3");
        consumer.accept(new String(cbuf, off, len));
    }

    @Override
    public void write(int c) {
        System.err.println("4");
        consumer.accept(String.valueOf((char) c));
    }

    @Override
    public void write(String text) {
        consumer.accept(text);
    }
}
