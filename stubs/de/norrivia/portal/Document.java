/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/**
 * Ein vom Portal geladenes Dokument: ".p7m" = CMS-verschlüsselt, ".gz" = gzip-kodiert.
 */
public class Document {

    public enum ContentEncoding {
        gzip
    }

    private String filename;
    private byte[] content;
    private boolean contentEncrypted;
    private ContentEncoding contentEncoding;
    private File file;

    Document(String filename, byte[] content) {
        this.filename = filename;
        this.content = content;
        this.contentEncrypted = filename.endsWith(".p7m");
        updateEncoding();
    }

    private void updateEncoding() {
        contentEncoding = !contentEncrypted && filename.endsWith(".gz") ? ContentEncoding.gzip : null;
    }

    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isContentEncrypted() {
        return contentEncrypted;
    }

    /**
     * Entschlüsselt den Inhalt mit dem Token (die Endung ".p7m" entfällt).
     */
    public void decryptContent(Token token, char[] pin) {
        content = token.decrypt(content, pin);
        contentEncrypted = false;
        filename = filename.substring(0, filename.length() - ".p7m".length());
        updateEncoding();
    }

    public boolean isZipped() {
        return contentEncoding == ContentEncoding.gzip;
    }

    public void unzipContent() throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(content))) {
            content = in.readAllBytes();
        }
        filename = filename.substring(0, filename.length() - ".gz".length());
        contentEncoding = null;
    }

    public void saveContentToTempFile() throws IOException {
        int dot = filename.lastIndexOf('.');
        file = FileHelper.createTempFile("dokument", dot < 0 ? "" : filename.substring(dot));
        Files.write(file.toPath(), content);
    }

    public File getFile() {
        return file;
    }

    public String getPersistentFilename(File directory) {
        return filename;
    }

    public void saveContentToPersistentFile(File directory) throws IOException {
        file = new File(directory, getPersistentFilename(directory));
        Files.write(file.toPath(), content);
    }
}
