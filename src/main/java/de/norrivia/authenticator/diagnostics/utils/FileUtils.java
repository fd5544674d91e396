/*
 * Collects file-level diagnostics: it packs grouped files and directories into a ZIP archive,
 * lists directory trees as table rows with date, permission flags, owner and MD5, and reads,
 * appends or moves text files. In zip, each context name in the map becomes a top-level folder of
 * the archive. Directories are walked by zipDirectory, and each regular file has its timestamps
 * and MD5 stored in its entry by addDetails before copy streams its bytes. getDirectoryInfo starts
 * a table with a header row, lets appendDirectoryInfo walk the tree and add one getFileInfo row
 * per path while reporting to an optional ProgressManager, then formats the table. Many helpers
 * turn checked IOExceptions into RuntimeExceptions or into placeholder text instead of declaring
 * them.
 */
package de.norrivia.authenticator.diagnostics.utils;

import de.norrivia.authenticator.diagnostics.os.InformationProvider;
import de.norrivia.authenticator.diagnostics.os.WindowsInformationProvider;
import de.norrivia.authenticator.securityconfig.Checksum;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.ObjectUtils;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
    /**
     * Returns the MD5 checksum as text. On an IOException it returns the exception's simple class
     * name instead, so a table cell or entry comment always gets a string.
     */
    public static String calculateMD5(File file) {
        try {
            return Checksum.fromFile(file, "MD5").toString();
        } catch (IOException e) {
            return e.getClass().getSimpleName();
        }
    }

    /**
     * Opens the writer in append mode, so existing content is kept, and uses the platform default
     * charset. An I/O failure is rethrown unchecked.
     */
    public static void appendText(File file, String text) {
        try {
            FileWriter fileWriter = new FileWriter(file, true);
            fileWriter.write(text);
            fileWriter.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    

    /**
     * Only regular files get a size, creation, modification and access times, and the comment
     * "MD5: <hash>". Directory entries stay untouched. Callers run this before putNextEntry, so
     * the header written there carries these values.
     */
    private static void addDetails(ZipEntry zipEntry, File file) throws IOException {
        if(file.isFile()) {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            zipEntry.setSize(file.length());
            zipEntry.setCreationTime(attr.creationTime());
            zipEntry.setLastModifiedTime(attr.lastModifiedTime());
            zipEntry.setLastAccessTime(attr.lastAccessTime());
            zipEntry.setComment("MD5: " + calculateMD5(file));
        }
    }

    /**
     * A non-blank context key becomes the prefix "key/", while a blank key puts listed files at
     * the archive root. For example, context "logs" with file app.log gives the entry
     * "logs/app.log". The blacklist is applied only to paths found inside listed directories, not
     * to files listed directly. Any failure inside the loop is wrapped in a RuntimeException, and
     * the finally block closes both streams.
     */
    public static void zip(File zipfile, Map<String, List<File>> contextFiles, List<File> blackListFiles) throws IOException {
        OutputStream out = new FileOutputStream(zipfile);
        
        ZipOutputStream zout = new ZipOutputStream( out );
        try {

            for (String context : contextFiles.keySet()) {
                try {
                    List<File> files = contextFiles.get(context);
                    for (File file : files) {
                        String dirName = "";
                        if (StringUtils.isNotBlank(context)) { 
                            dirName = context + "/";
                        }
                        if(file.isDirectory()) {
                            // Adds an entry for the context folder itself before zipDirectory adds
                            // the directory's contents under it.
                            zout.putNextEntry(new ZipEntry(dirName));
                            zipDirectory(file, zout, context, blackListFiles);
                        } else {
                            ZipEntry zipEntry = new ZipEntry(dirName + file.getName());
                            addDetails(zipEntry, file);
                            zout.putNextEntry(zipEntry);
                            copy(file, zout);
                            zout.closeEntry();
                        }                    
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {            
            // Closing zout finishes the archive by writing its central directory, and the file
            // stream is closed after it.
            zout.close();
            out.close();
        }
    }
      
    /**
     * Walks the tree without recursion, using the deque as a stack through push and pop, so
     * subdirectories are visited depth-first. Entry names are each child's path relative to
     * baseDirectory, prefixed by the context. For example, base /var/app, child
     * /var/app/conf/a.xml and context "app" give "app/conf/a.xml". File.toURI ends directory URIs
     * with "/", so directory entries get a trailing slash.
     */
    private static void zipDirectory(File baseDirectory, ZipOutputStream zout, String context, List<File> blackListFiles) throws IOException {
        Deque<File> queue = new LinkedList<File>(); 
        File directory = baseDirectory;
        queue.push(directory);     
        while (!queue.isEmpty()){            
            directory = queue.pop(); 
            File[] kids = directory.listFiles();
            // unreadable directories yield no listing
            if (kids == null) {
                continue;
            }
            for (File kid : kids) {
                
                // Blacklist matching uses File.equals, which compares paths, so blacklist entries
                // must use the same path form as listFiles returns. A blacklisted directory is
                // neither archived nor descended into.
                if (!blackListFiles.contains(kid)) {
                    String name = baseDirectory.toURI().relativize(kid.toURI()).getPath();
                    ZipEntry zipEntry = new ZipEntry(context + "/" + name);
                    if (kid.isDirectory()) {
                        queue.push(kid);
                        name = name.endsWith("/") ? name : name + "/";                    
                        zout.putNextEntry(zipEntry);
                    } else {
                        addDetails(zipEntry, kid);
                        zout.putNextEntry(zipEntry);
                        copy(kid, zout);
                    }
                    zout.closeEntry();
                }
            }          
        }
    }

    /**
     * Copies in 1 KiB chunks until read returns -1. The input is always closed, but the output
     * stays open because the caller still writes the zip entry through it.
     */
    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int readCount = in.read(buffer);
                if (readCount < 0) {
                    break;
                }
                out.write(buffer, 0, readCount);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the direct children of a directory (not recursive), or an empty list when the
     * directory cannot be listed. For anything that is not a directory it returns a one-element
     * list holding the file itself.
     */
    public static List<File> getFileCount(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if(listFiles != null) {
                return Arrays.asList(listFiles);
            }
            return Collections.emptyList();
        }
        return Arrays.asList(file);
    }

    /**
     * Sends the formatted table text to stringConsumer. progressManager may be null.
     */
    public static void getDirectoryInfo(Consumer<String> stringConsumer, File dir, ProgressManager progressManager) {    	
        List<List<String>> resultData = createFileTableHeader();
        appendDirectoryInfo(dir, progressManager, resultData);
        StringUtils.formatTable(stringConsumer, resultData, 0);
    }

    public static List<List<String>> createFileTableHeader() {
        List<List<String>> resultData = StringUtils.createTableData("Datei", "Datum", "Eigenschaften", "Eigentümer", "MD5");
        return resultData;
    }

    /**
     * Progress counts only the direct children of dir. With 4 children, reaching each of them
     * reports 0.25, 0.5, 0.75 and 1.0, while deeper files add rows but no progress. The first row
     * added is dir itself.
     */
    public static void appendDirectoryInfo(File dir, ProgressManager progressManager, List<List<String>> resultData) {
        List<File> fileCount = getFileCount(dir);
        LOGGER.debug("Liste Dateien von: " + dir.getAbsolutePath());
        if (progressManager != null) {
            progressManager.setSubStatus("Durchlaufe " + fileCount.size() + " Dateien.");
        }
        // An AtomicInteger is used because the lambda needs a mutable counter held in an
        // effectively final variable.
        AtomicInteger currentFile = new AtomicInteger(0);
        walkFileTree(dir, file -> {
            if (progressManager != null && fileCount.contains(file)) {
                progressManager.reportSubProcess(1.0 / fileCount.size() * currentFile.incrementAndGet());
            }
            resultData.add(getFileInfo(file));
        });
    }

    /**
     * Collapses "/./" segments into one separator, e.g. "/opt/app/./conf" becomes "/opt/app/conf".
     * On Windows the backslash is doubled because replaceAll treats its arguments as a regex and a
     * replacement pattern.
     */
    public static String getCleanAbsolutePath(File file) {
        String searchSeparator = File.separator;
        if (searchSeparator.equals("\\")) {
            searchSeparator = searchSeparator + searchSeparator;
        }
        return file.getAbsolutePath().replaceAll(searchSeparator + "\\." + searchSeparator, searchSeparator);
    }

    /**
     * Returns the link's target path, cleaned by getCleanAbsolutePath. An IOException is rethrown
     * unchecked and caught by getFileInfo's generic catch, which logs it.
     */
    private static String getSymbolicPath(File file) {
        try {
            return getCleanAbsolutePath(Files.readSymbolicLink(file.toPath()).toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces five columns in header order: path, creation date, RWXL flags, owner and MD5.
     * Attributes are read without following links, so a link shows "path -> target" and the flag
     * L. A missing file gets "(fnf)" in every column but the path. Because the return is inside
     * finally, any exception is swallowed and the row holds whatever was filled before the
     * failure.
     */
    public static List<String> getFileInfo(File file) {
        String creationDate = "";
        String md5 = "";
        String permission = "";
        String filePath = getCleanAbsolutePath(file);
        String owner = "unbekannt";
        // check if file exists

        try {
            if (file.exists()) {
                BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if(basicFileAttributes.isSymbolicLink()) {
                    filePath = filePath + " -> " + getSymbolicPath(file);
                }
                creationDate = StringUtils.formatDate(new Date(basicFileAttributes.creationTime().toMillis()));
                md5 = calculateMD5(file);

                try {
                    // getFileAttributeView returns null when the view is unsupported. The
                    // resulting NullPointerException, like any other failure here, lands in the
                    // empty catch, so the owner stays "unbekannt".
                    FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(file.toPath(), FileOwnerAttributeView.class); 
                    owner = ownerAttributeView.getOwner().getName();
                } catch (Exception e) {
                }
                // Each flag is a letter or "-". For example, a readable, writable, non-executable
                // regular file gives "RW--".
                permission += file.canRead() ? "R" : "-";
                permission += file.canWrite() ? "W" : "-";
                permission += file.canExecute() ? "X" : "-";
                permission += basicFileAttributes.isSymbolicLink() ? "L" : "-";
                
            } else {
                creationDate = "(fnf)";
                permission = "(fnf)";
                owner = "(fnf)";
                md5 = "(fnf)";
            }
        } catch (AccessDeniedException e) {
            LOGGER.info("Zugriff nicht möglich: " + filePath);
        } catch (Exception e) {
            LOGGER.error("Es ist ein Fehler aufgetreten.", e);
        } finally {
            // always deliver a row, whatever went wrong
            return ObjectUtils.asList(filePath, creationDate, permission, owner, md5);
        }
    }

    /**
     * Visits in pre-order, parent before children. Any child named "docs" in any letter case is
     * skipped together with its subtree, but the starting file itself is not checked. listFiles
     * returns null for non-directories, which ends the recursion there.
     */
    private static void walkFileTree(File file, Consumer<File> fileConsumer) {
        fileConsumer.accept(file);
        File[] childFiles = file.listFiles();
        if(childFiles != null) {
            for (File childFile : childFiles) {
                if (!childFile.getName().equalsIgnoreCase("docs")) {
                    walkFileTree(childFile, fileConsumer);
                }
            }
        }
    }

    /**
     * Joins the lines from readLines with "\n", so a failed read yields the error text.
     */
    public static String readText(File file, String charset, String commands) {
        return StringUtils.join("\n", readLines(file, charset, commands), Function.identity());    
    }

    /**
     * First tries the named charset. Any Throwable, such as an unknown charset name or malformed
     * input, falls back to UTF-8. If that read fails too, the result is a one-element list with an
     * error message naming the file and commands. The method never returns null.
     */
    public static List<String> readLines(File file, String charset, String commands) {
        List<String> readAllLines = null;
        try {
            readAllLines = Files.readAllLines(file.toPath(), Charset.forName(charset));
        } catch (Throwable e) {
            try {
                readAllLines = Files.readAllLines(file.toPath());
            } catch (IOException ex) {
                readAllLines = new ArrayList<String>();
                readAllLines.add("Fehler\nDie Temporäre-Datei konnte nicht eingelsenen werden.\n\nDatei: " + file.getAbsolutePath() + "\n\nKommando: " + commands);
            }
        }
        ObjectUtils.dumpCollection("Gelesene Datei", readAllLines, Function.identity(), LOGGER::trace);
        return readAllLines;
    }

    /**
     * Files.move without options fails when the target exists, so the target is deleted first. If
     * the move then fails, the old target is already gone and the error is rethrown unchecked.
     */
    public static void moveFile(File source, File target) {
        try {
            Files.deleteIfExists(target.toPath());
            Files.move(source.toPath(), target.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Defaults to the user home directory. For the Windows provider it uses the desktop instead,
     * but only if the desktop directory exists.
     */
    public static File getTargetDirectoryChecked(InformationProvider informationProvider) {
        File initialPath = FileHelper.getUserHome();
        if (informationProvider instanceof WindowsInformationProvider) {
            File desktopPath = FileHelper.getDesktop();
            if (desktopPath.exists()) {
                initialPath = desktopPath;
            }
        }
        return initialPath;
    }

}
