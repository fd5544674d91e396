package de.norrivia.authenticator.server.servlets;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stellt sicher, dass Anfragen vom Localhost kommen.
 */
public final class RequestComesFromLocalHostEnsurer {

  // IPv6-Loopback wird je nach Container kurz oder ausgeschrieben geliefert
  private static final Set<String> VALID_LOCAL_REMOTE_ADDRESSES = new HashSet<>(
      Arrays.asList("127.0.0.1", "::1", "0:0:0:0:0:0:0:1"));

  public static void ensureRequestOriginatesFromLocalHost(final HttpServletRequest req)
      throws RequestNotFromLocalHostException {
    final String remoteAddr = req.getRemoteAddr();
    if (!VALID_LOCAL_REMOTE_ADDRESSES.contains(remoteAddr)) {
      throw new RequestNotFromLocalHostException(remoteAddr);
    }
  }
}
