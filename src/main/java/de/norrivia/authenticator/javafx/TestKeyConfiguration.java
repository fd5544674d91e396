/*
 * Provides a KeyConfiguration with fixed data: two local URLs that pinned keys apply to, a list of
 * pinned keys set from outside, and six redirect URLs for the notification server.
 */
package de.norrivia.authenticator.javafx;

import de.norrivia.authenticator.securityconfig.KeyConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestKeyConfiguration implements KeyConfiguration {

   private List<String> pinnedKeys;

   /**
    * Builds a new list on each call, so a caller that changes the returned list does not affect
    * later calls or the lookup in getPinnedKeys(String).
    */
   public List<String> getExpectedUrls() {
      List<String> expectedUrls = new ArrayList<>();
      expectedUrls.add("https://localhost:8443/eportal");
      expectedUrls.add("http://localhost:8080");
      return expectedUrls;
   }

   /**
    * The URL must equal one of the two expected entries exactly, so a trailing slash or other port
    * gives null. setPinnedKeys must have been called first, because Collections.unmodifiableList
    * rejects null.
    */
   public List<String> getPinnedKeys(String forUrl) {
      if (getExpectedUrls().contains(forUrl)) {
         return Collections.unmodifiableList(getPinnedKeys());
      } else {
         return null;
      }
   }

   /**
    * Keeps the caller's list reference, so later changes to that list show through both getters.
    */
   public void setPinnedKeys(List<String> pinnedKeys) {
      this.pinnedKeys = pinnedKeys;
   }

   public List<String> getPinnedKeys() {
      return this.pinnedKeys;
   }

   @Override
   public List<String> getRedicectUrlsForNotificationServer() {
      List<String> redicectUrlsForNotificationServer = new ArrayList<>();
      redicectUrlsForNotificationServer.add("https://www.norrivia.de/eportal/elsterauthenticator/");
      redicectUrlsForNotificationServer.add("https://www.norrivia.de/bportal/elsterauthenticator/");
      redicectUrlsForNotificationServer.add("https://e4k-portal.een.norrivia.de/eportal/elsterauthenticator/");
      redicectUrlsForNotificationServer.add("https://int-portal.een.norrivia.de/eportal/elsterauthenticator/");
      redicectUrlsForNotificationServer.add("https://tpe-portal.een.norrivia.de/eportal/elsterauthenticator/");
      redicectUrlsForNotificationServer.add("https://tpe2-portal.een.norrivia.de/eportal/elsterauthenticator/");
      return Collections.unmodifiableList(redicectUrlsForNotificationServer);
   }
}
