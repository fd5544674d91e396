/*
 * Holds, without change after construction, one driver file name read from configuration.
 */
package de.norrivia.authenticator.token;

public class Driver {
    private final String filename;

    public Driver(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
