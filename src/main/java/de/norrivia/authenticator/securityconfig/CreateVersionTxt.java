/*
 * Release build step run with a directory and a version. It copies Version.txt to Version.txt.test
 * and Version.txt.prod and parses both as JSON. For each platform it finds installers in the
 * directory by regex, hashes them with SHA-256, writes checksum and url into the matching entries
 * of the "os" array, then renames them. Hashing must come before the rename because both look
 * files up by the same regex. Last, it stores version and description in both JSON files and
 * writes Checksums.txt with six digests for each prod installer that was collected.
 */
package de.norrivia.authenticator.securityconfig;

import de.norrivia.authenticator.updater.ChecksumMatcher;
import de.norrivia.authenticator.utils.stringtable.StringColumn;
import de.norrivia.authenticator.utils.stringtable.StringTable;
import de.norrivia.authenticator.utils.stringtable.StringTableModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.core.util.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Erstellt aus der Version.txt die Dateien Version.txt.prod/.test, benennt die Installationsdateien um
 * und schreibt deren Prüfsummen in die Checksums.txt.
 */
public class CreateVersionTxt {

	/**
	 * Prefixed to the renamed filename in the url of prod entries and of the test Windows x64
	 * entries; test MacOS and Linux entries get the bare filename.
	 */
	static final String NORRIVIA_URL = "https://download.norrivia.de/download/authenticator/";
	
	/**
	 * Compared as text with each entry's bitness value, so they hold only the decimal digits, e.g.
	 * "64".
	 */
	private static final String x32_bitness = "32";
	private static final String x64_bitness = "64";
	
    public static void main(String[] args) throws Exception {
    	
    	System.err.println("Parameter Anzahl: " + args.length);
    	
    	// Needs exactly two arguments: the directory that holds Version.txt and the installers,
    	// and the release version. Any other count only prints a message, and main returns
    	// normally.
    	if(args.length == 2) {  
        	
    		//- Preconditions ----
    		// Eingabeparameter:
    		// - Pfad zu Version.txt
    		// - Auslieferungsversion
    		// Version.txt muss vorhanden sein
    		// in der gleichen Ebene

    		String version = args[1];  // z.B. 1.1.3
    		String VersionTxt_path = args[0];
    		// Underscored form of the version, e.g. 1.1.3 becomes 1_1_3, used in most of the new
    		// filenames.
    		String version_modified = "";
    		String VersionTxt_with_path = VersionTxt_path + File.separator + "Version.txt";
    		String checksumsTxt_with_path = VersionTxt_path + File.separator + "Checksums.txt";
    		
    		// Format der Version ändern xxx.xxx.xxx.xxx zu xxx_xxx_xxx_xxx
    		version_modified = version.replaceAll("\\.", "_");
    	    
    		File version_txt = new File(VersionTxt_with_path);
    		File checksums_txt = new File(checksumsTxt_with_path);
    		
    		// Version.txt itself is only read; all changes go into the two copies.
    		if(version_txt.exists() && version_txt.isFile()) {
    			File source = new File(VersionTxt_with_path);
    			File version_txt_prod = new File(VersionTxt_with_path + ".prod");
    			File version_txt_test = new File(VersionTxt_with_path + ".test");
    			
    	        //- Erstelle zwei Dateien Version.txt.prod/.test  -----
    		    copyFile(source, version_txt_prod);
    		    // copyFile truncates an existing target, so a rerun starts both copies again from
    		    // Version.txt.
    		    copyFile(source, version_txt_test);
    	        
    		    String regex = "";
    	        String newFilename = "";
    	        
    	        // Alle relevanten Dateien und deren Checksums sammeln, um sie anschließend in die Checksums.txt schreiben
    	        Set<File> checksumFiles = new HashSet<>();
    	        
    	        //- Behandle Test -----------------------------------------------
    	        // -- Windows x86 --
    	        newFilename = "norrivia-authenticator-test-" + version + "_x86.exe";  // norrivia-authenticator-test-1.1.2_x86.exe
    	        // If the file cannot be read this is null, and the first setHash call on it throws
    	        // NullPointerException.
    	        JSONObject versionJsonTest = readJsonVersionFile(version_txt_test.getAbsolutePath());
    	        regex = "norrivia-authenticator-test-[0-9]+.[0-9]+.[0-9]+_x86.exe"; // norrivia-authenticator-test-1.1.2_x86.exe

    	        // -- Windows x64 --
    	        regex = "norrivia-authenticator-test-[0-9]+.[0-9]+.[0-9]+_x64.exe"; // norrivia-authenticator-test-1.1.2_x64.exe
    	        // Test passes null for checksumFiles, so no test installer is listed in
    	        // Checksums.txt.
    	        handleWindowsX64(VersionTxt_path, versionJsonTest, version_txt_test, version_modified, regex, "norrivia-authenticator-test-" + version + "_x64.exe", null);
    	        newFilename = "norrivia-authenticator-test-" + version + "_x64.exe";  // norrivia-authenticator-test-1.1.2_x64.exe
    	        renameFile(VersionTxt_path, regex, newFilename);
    	        
    	        // -- MacOS --
    	        regex = "norrivia-authenticator-test-[0-9]+.[0-9]+.[0-9]+.dmg"; // norrivia-authenticator-test-1.1.2.dmg
    	        newFilename = "norrivia-authenticator-test-" + version_modified + ".dmg";  // norrivia-authenticator-test-1_1_2.dmg
    	        // Hash before renameFile, because both list the directory with this regex and must
    	        // see the file under its current name.
    	        String checksum = getCheckSumSha256(VersionTxt_path, regex, null, null);
    	        // Only the entry with osName "MacOS" and bitness 64 gets the hash; entries with
    	        // another bitness stay as they were.
    	        setHash("MacOS", checksum, versionJsonTest, version_txt_test, "64");
    	        renameFile(VersionTxt_path, regex, newFilename);   // norrivia-authenticator-test-1_1_2.dmg
    	        setDownloadURL("MacOS", newFilename, versionJsonTest, version_txt_test);
    	        
    	       // -- Linux 64bit  --
    	        regex = "norrivia-authenticator-test_[0-9]+.[0-9]+.[0-9]+_x64.sh";  
    			// If no file matches, the checksum is the empty string, and setHash still writes
    			// it into the entry.
    			checksum = getCheckSumSha256(VersionTxt_path, regex, null, null);
    			setHash("linux64", checksum, versionJsonTest, version_txt_test, "64");
    			String Linux64 = "norrivia-authenticator-test_" + version_modified + "_x64.sh"; // norrivia-authenticator-test_1_1_2_x64.sh
    			renameFile(VersionTxt_path, regex, Linux64);
    			setDownloadURL("linux64", Linux64, versionJsonTest, version_txt_test);
    			
    	        System.out.println("--");
    	        
    	        //- Behandle Prod -----------------------------------------------
    	        JSONObject versionJsonProd = readJsonVersionFile(version_txt_prod.getAbsolutePath());

    	        
    	        // -- Windows x86 --
    	        regex = "NorriviaAuthenticator_windows_[0-9]+.[0-9]+.[0-9]+_x86.exe";  // NorriviaAuthenticator_windows_1.1.2_x86.exe
    	        newFilename = "NorriviaAuthenticator_windows_" + version_modified + "_x86.exe"; // ElsterAuthenticator_windows_1_1_2_x86.exe

                // -- Windows x64 --
                regex = "NorriviaAuthenticator_windows-x64_[0-9]+_[0-9]+_[0-9]+.exe";
                newFilename = "NorriviaAuthenticator_windows_" + version_modified + "_x64.exe";
                // Prod passes checksumFiles, so the installer is recorded under its new name,
                // which exists only after the rename done inside this call.
                handleWindowsX64(VersionTxt_path, versionJsonProd, version_txt_prod, version_modified, regex, newFilename, checksumFiles);

                // -- MacOS --
    	        regex = "NorriviaAuthenticator_macos_[0-9]+_[0-9]+_[0-9]+.dmg";  // NorriviaAuthenticator_macos_1_1_2.dmg
    	        newFilename = "NorriviaAuthenticator_macos_" + version_modified + ".dmg";  // NorriviaAuthenticator_macos_1_1_2.dmg
    	        // Same order as above: hash and record the new name first, then rename, then set
    	        // the full download URL.
    	        checksum = getCheckSumSha256(VersionTxt_path, regex, checksumFiles, newFilename);
    	        setHash("MacOS", checksum, versionJsonProd, version_txt_prod, "64");
    	        renameFile(VersionTxt_path, regex, newFilename);
    	        setDownloadURL("MacOS", NORRIVIA_URL + newFilename, versionJsonProd, version_txt_prod);
    	        
    	       // -- Linux 64bit  --
    	        regex = "NorriviaAuthenticator_unix_[0-9]+_[0-9]+_[0-9]+_x64.sh";  // ElsterAuthenticator_unix_1_1_2_x64.sh
    	        newFilename = "NorriviaAuthenticator_unix_" + version_modified + "_x64.sh"; // ElsterAuthenticator_unix_1_1_2_x64.sh
    			checksum = getCheckSumSha256(VersionTxt_path, regex, checksumFiles, newFilename);
    			setHash("linux64", checksum, versionJsonProd, version_txt_prod, "64");
    			renameFile(VersionTxt_path, regex, newFilename);
    			setDownloadURL("linux64", NORRIVIA_URL + newFilename, versionJsonProd, version_txt_prod);

    			
    			// Versionsbeschreibung abhängig von Major-/Minor-Update festlegen
    			String versionsbeschreibung;
    			
    			if (version.matches("\\d+\\.0\\.0")) {
    	            versionsbeschreibung = "NorriviaAuthenticator Version " + version + " ist ein Major-Update";
    	        } else {
    	        	versionsbeschreibung = "NorriviaAuthenticator Version " + version + " ist ein Minor-Update";
    	        }
    	           
    			
    			// Änderungen in der Test-Version speichern 
    			versionJsonTest.put("version",version);
    			// Earlier setHash and setDownloadURL calls have already saved intermediate states;
    			// this final save adds the top-level version keys.
    			versionJsonTest.put("versionsbeschreibung",versionsbeschreibung);
    			saveJsonVersionFile(versionJsonTest, version_txt_test.getAbsolutePath());
    			
    			// Änderungen in der Prod-Version speichern
    			versionJsonProd.put("version",version);
    			versionJsonProd.put("versionsbeschreibung",versionsbeschreibung);
    			saveJsonVersionFile(versionJsonProd, version_txt_prod.getAbsolutePath());
    			
    			// Runs last, so every recorded File already has its new name and can be opened for
    			// hashing.
    			schreibeChecksumFile(checksumFiles, checksums_txt, version);
    			  			
    		}else { System.out.println("Version.txt unter folgendem Pfad nicht gefunden: [" + args[0] + "]");};
    	}else {System.out.println("Anzahl Parameter ist falsch");};   	     
    }// end of main

    /**
     * Writes a header line, then one table per recorded file sorted by name, prints the text and
     * overwrites checksums_txt with it. Each of the six digests reads the file again from disk.
     */
    private static void schreibeChecksumFile(Set<File> checksumFiles, File checksums_txt, String version) throws IOException {
        
    	
    	StringTableModel<Map.Entry<String, Checksum>> tableModel = new StringTableModel<>();
        tableModel.addColumn(StringColumn.create("Algorithm", Map.Entry::getKey));
        // The second column shows Checksum.toString, i.e. uppercase hex with no separators.
        tableModel.addColumn(StringColumn.create("Checksum", Map.Entry::getValue, Checksum::toString));
    	
    	//- Neue Checksums.txt -----
        StringBuilder stringBuilder = new StringBuilder();
        
        
        String versionsbeschreibung = "Diese Datei enthält die Prüfsummen der Installations-Dateien des NorriviaAuthenticators Version " + version;
        stringBuilder.append(versionsbeschreibung).append("\n\n");
        
        // A recorded file that is missing, e.g. after a failed rename, makes fromFile throw. The
        // exception is wrapped and leaves this method before checksums_txt is opened, so an
        // existing Checksums.txt stays as it was.
        checksumFiles.stream()
                .sorted(Comparator.comparing(File::getName))
                .forEach(checksumFile -> {
                    try {
                    	// The TreeMap orders the rows by key whatever the insert order: MD5,
                    	// SHA-1, SHA-256, SHA-512, SHA3-256, SHA3-512, since '-' sorts before '3'.
                    	Map<String, Checksum> data = new TreeMap<>();
                        data.put("MD5", Checksum.fromFile(checksumFile, Checksum.MD5));
                        data.put("SHA-1", Checksum.fromFile(checksumFile, Checksum.SHA_1));
                        data.put("SHA-256", Checksum.fromFile(checksumFile, Checksum.SHA_256));
                        data.put("SHA-512", Checksum.fromFile(checksumFile, Checksum.SHA_512));
                        data.put("SHA3-256", Checksum.fromFile(checksumFile, Checksum.SHA3_256));
                        data.put("SHA3-512", Checksum.fromFile(checksumFile, Checksum.SHA3_512));
                    	
                    	StringTable<Map.Entry<String, Checksum>> stringTable = new StringTable<>(tableModel, new ArrayList<>(data.entrySet()), null, checksumFile.getName());
                    	stringBuilder.append(stringTable.toString2()).append("\n\n");
                        
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
               
        System.out.println("Inhalt von Checksums.txt:\n\n" + stringBuilder.toString().trim());

        FileWriter output = new FileWriter(checksums_txt);
	    
        // The IOUtils here is log4j's, copying the reader into the writer.
        IOUtils.copy(new StringReader(stringBuilder.toString()), output);
	
	    output.flush();
	    output.close();
        
	}

	private static void handleWindowsX86(String VersionTxt_path, JSONObject versionJsonProd, File version_txt_prod,  String regex, String newFilenameWin10, Set<File> checksumFiles) {
		String checksum;
		checksum = getCheckSumSha256(VersionTxt_path, regex, checksumFiles, newFilenameWin10);    	      
        setHash("Win10", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win10", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win7", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win7", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win81", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win81", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win11", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win11", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        
        setHash("Win10x86", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win10x86", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win7x86", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win7x86", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win81x86", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win81x86", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        setHash("Win11x86", checksum, versionJsonProd, version_txt_prod, x32_bitness);
        setDownloadURL("Win11x86", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
        renameFile(VersionTxt_path, regex, newFilenameWin10); 
	}

	/**
	 * Writes one checksum and one url into the Win10x64, Win7x64, Win81x64 and Win11x64 entries
	 * with bitness 64, then renames the file. Each setter saves the JSON file, so it is written
	 * eight times.
	 */
	private static void handleWindowsX64(String VersionTxt_path, JSONObject versionJsonProd, File version_txt_prod, String version_modified, String regex, String newFilenameWin10, Set<File> checksumFiles) {
		String checksum;
		checksum = getCheckSumSha256(VersionTxt_path, regex, checksumFiles, newFilenameWin10);
		setHash("Win10x64", checksum, versionJsonProd, version_txt_prod, x64_bitness);
		setDownloadURL("Win10x64", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
		setHash("Win7x64", checksum, versionJsonProd, version_txt_prod, x64_bitness);
		setDownloadURL("Win7x64", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
		setHash("Win81x64", checksum, versionJsonProd, version_txt_prod, x64_bitness);
		setDownloadURL("Win81x64", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
		setHash("Win11x64", checksum, versionJsonProd, version_txt_prod, x64_bitness);
		setDownloadURL("Win11x64", NORRIVIA_URL + newFilenameWin10, versionJsonProd, version_txt_prod);
		renameFile(VersionTxt_path, regex, newFilenameWin10); 
	}

	/**
	 * Matches entries by osName only, unlike setHash, so every entry with that name gets the url
	 * whatever its bitness. Elements are cast to JSONObject, and an entry without osName makes
	 * org.json's get throw JSONException.
	 */
	private static void setDownloadURL(String os, String URL, JSONObject versionFileJson, File versionJson ) {
		JSONArray lang = (JSONArray) versionFileJson.get("os");
		Iterator i = lang.iterator();
		while (i.hasNext()) {
			JSONObject innerObj = (JSONObject) i.next();
			if(innerObj.get("osName").equals(os)) {
				innerObj.put("url", URL);
			}
		}
		saveJsonVersionFile(versionFileJson, versionJson.getAbsolutePath());
	}
	
	/**
	 * Sets Hash on entries whose osName and bitness both match. Bitness is read as Long, and on
	 * any failure as Integer, so it must be a JSON integer. Example: bitness 64 gives "64", which
	 * equals x64_bitness.
	 */
	private static void setHash(String os, String Hash, JSONObject versionFileJson, File versionJson, String bitness ) {
		JSONArray lang = (JSONArray) versionFileJson.get("os");
		Iterator i = lang.iterator();
		while (i.hasNext()) {
			JSONObject innerObj = (JSONObject) i.next();
			String osName = (String) innerObj.get("osName");
			String bitness_lo;
			try {
				bitness_lo = String.valueOf(((Long) innerObj.get("bitness")).longValue());
			}catch(Exception e) {
				bitness_lo = String.valueOf(((Integer) innerObj.get("bitness")).intValue());
			}
			
			if(osName.equals(os) && bitness_lo.equals(bitness)) {
				innerObj.put("checksum", Hash);
			}
		}		
		// Every call writes the whole JSON file back at once, so a crash in later steps leaves a
		// partly updated file.
		saveJsonVersionFile(versionFileJson, versionJson.getAbsolutePath());
	}
	
	/**
	 * Overwrites path with compact JSON in UTF-8. An IOException is only printed, and the caller
	 * carries on as if the save had worked.
	 */
	private static void saveJsonVersionFile(JSONObject obj, String path) {
		Writer file = null;
		try {
			file = new OutputStreamWriter(new FileOutputStream(path),  StandardCharsets.UTF_8);			
			file.write(obj.toString());
			file.flush();
					
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
	}
	
	private static void copyFile(File sourceFile, File destFile) throws IOException {
    	
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
        
        FileChannel source = null;
        FileChannel destination = null;
        
        try {
            // The source is opened in "rw" mode as well, so it must be writable.
            source = new RandomAccessFile(sourceFile, "rw").getChannel();
            destination = new RandomAccessFile(destFile, "rw").getChannel();
            // vorhandenen Inhalt der Zieldatei verwerfen
            destination.truncate(0);

            long position = 0;
            long count    = source.size();

            source.transferTo(position, count, destination);
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
	
	/**
	 * Does nothing, and prints nothing, when no file matches. A failed rename only prints a
	 * message, and later steps that expect the new name then fail or find nothing.
	 */
	private static void renameFile(String path , String regex, String newFileName) {
	   	 File[] files = geFilesForRegex(path, regex);
	   	 File newFile;
	   	 
	   	 if ((files != null) && (files.length >= 1) ) {
	   		for (File file : files) {
	   		  if (!file.isDirectory()) {
	   		    // The target stays in the same directory as the matched file.
	   		    String newFileNameAnddPath = path + File.separator + newFileName;
	   		    newFile = new File(newFileNameAnddPath);
	   		    
	   		    // File rename
	   		    boolean flag = file.renameTo(newFile);
	   		    if(flag==false)  
	   		    {  
	   		        System.out.println("File rename failed");  
	   		    }  
	   		  }
	   		}
	   	 }
	}
	
	/**
	 * Returns null for an empty path or an I/O error, after printing the error type. Invalid JSON
	 * throws the unchecked JSONException out of this method. Bytes are decoded with the platform
	 * default charset.
	 */
	private static JSONObject readJsonVersionFile(String VersionTxt_path) {
						    	
        JSONObject jsonObject = null;
        String error_msg = null;
        Reader reader = null;
        
		if(!VersionTxt_path.isEmpty()) {
			try {
				String content = new String(Files.readAllBytes(Paths.get(VersionTxt_path)));
			    jsonObject = new JSONObject(content);
			} catch (FileNotFoundException ex) {
				error_msg = "FileNotFoundException";
			} catch (IOException ex) {
				error_msg = "IOException";
			} finally {
                try {
                	if(reader != null) {
                		reader.close();
                	}                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }		
		}
		
		if(error_msg != null) {
			System.out.println(error_msg);
		}
		
		return jsonObject;
	}
	
	 /**
	  * The regex must match the whole file name, not the path. The result is null when path is not
	  * a directory.
	  */
	 private static File[] geFilesForRegex(String path, String regex) {
		  File pathFile = new File(path);
		  File[] files = null;

		  if (Files.isDirectory(Paths.get(path))) {
		    files = pathFile.listFiles(new FilenameFilter() {
		        @Override
		        public boolean accept(File dir, String name) {
		          return name.matches(regex);
		        }
		    });
		  } else {
		    System.err.println("path must assign a directory.");
		  }
		  return files;
		}
	 
	 /**
	  * Every matching regular file is hashed through ChecksumMatcher and printed, but only the
	  * last one's hash is returned. With no match the result is "".
	  */
	 private static String getCheckSumSha256(String path, String regex, Set<File> checksumFiles, String newFilename){
		  String hashSum = "";
		  File[] files = geFilesForRegex(path, regex);
		 
		   if ((files != null) && (files.length >= 1) ) {
			   for (File file : files) {
			     if (!file.isDirectory()) {
			       hashSum= new ChecksumMatcher().calcChecksumString(file, "SHA-256");
			       System.out.println(file.getName() + ": " + hashSum);
			       if(checksumFiles != null) {
			    	   if(newFilename != null && ! newFilename.isBlank()) {
			    		   // Records the name the file will have after renameFile, in the same
			    		   // parent directory; several matches give equal Files, which the set
			    		   // stores once.
			    		   checksumFiles.add(new File(file.getParent(), newFilename));
				       }else {
			    		   checksumFiles.add(file);
			    	   }
		       		}
			     }
			   }
		   }
		   return hashSum;
	}
	
}
