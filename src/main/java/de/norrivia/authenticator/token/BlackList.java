/*
 * Keeps rejected secrets mapped to the PinErrorException that caused their rejection, so callers
 * can check a value before reusing it and fetch the stored reason. Adding a password that is
 * already present replaces its reason.
 */
package de.norrivia.authenticator.token;

import de.norrivia.client.shared.exceptions.PinErrorException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BlackList {
    private final Map<String, PinErrorException> entries = new HashMap<>();

    public void clear() {
        entries.clear();
    }

    public void add(String password, PinErrorException reason) {
        entries.put(password, reason);
    }

    public boolean isBlackListed(String password) {
        return entries.containsKey(password);
    }

    public PinErrorException getBlacklistReason(String password) {
        // Callers must check isBlackListed first, because an unknown password raises a
        // RuntimeException rather than returning null.
        if (isBlackListed(password)) {
            return entries.get(password);
        } else {
            throw new RuntimeException("Not blacklisted");
        }
    }

    public Set<String> getBlacklistesPasswords() {
        // The view is read-only but still tied to the map, so later add or clear calls show
        // through it.
        return Collections.unmodifiableSet(entries.keySet());
    }
}
