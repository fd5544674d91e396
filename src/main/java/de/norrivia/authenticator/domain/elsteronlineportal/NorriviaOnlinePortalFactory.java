/*
 * Creates the default NorriviaOnlinePortal, a new delegating wrapper around the given Portal on
 * each call.
 */
package de.norrivia.authenticator.domain.elsteronlineportal;

import de.norrivia.portal.Portal;

public class NorriviaOnlinePortalFactory {
    public static NorriviaOnlinePortal createNorriviaOnlinePortal(Portal portal) {
        return new PortalServiceDelegatingToNorriviaOnlinePortal(portal);
    }
}
