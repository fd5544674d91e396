/*
 * Gives access to expected URLs, pinned keys (for all URLs or for one URL), and redirect URLs.
 */
package de.norrivia.authenticator.securityconfig;

import java.util.List;

public interface KeyConfiguration {
    List<String> getExpectedUrls();

    List<String> getPinnedKeys(final String url);

    List<String> getPinnedKeys();

    List<String> getRedicectUrlsForNotificationServer();

}
