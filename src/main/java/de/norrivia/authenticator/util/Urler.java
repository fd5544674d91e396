package de.norrivia.authenticator.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Leitet aus der redirectURL eines Portal-Aufrufs die URLs des Portals ab.
 * Der Code zeigt die Pfade des Portals nicht; gewählte Regel:
 * <ul>
 * <li>JSON-API: Schema, Host und Port und das erste Pfadsegment der redirectURL, dazu "/api"
 * (https://www.norrivia.de/eportal/x?y ergibt https://www.norrivia.de/eportal/api);</li>
 * <li>Submit-URL des Formulars: die redirectURL ohne Query und Fragment.</li>
 * </ul>
 */
public class Urler {

    private final URI redirectUri;

    public Urler(String redirectUrl) {
        // Invalid URI syntax throws IllegalArgumentException here.
        this.redirectUri = URI.create(redirectUrl);
    }

    public URL getJsonApiUrl() {
        String path = redirectUri.getPath() == null ? "" : redirectUri.getPath();
        String[] segments = path.split("/");
        String firstSegment = segments.length > 1 ? "/" + segments[1] : "";
        // The raw authority keeps port and user info exactly as written.
        return toUrl(redirectUri.getScheme() + "://" + redirectUri.getRawAuthority() + firstSegment + "/api");
    }

    public URL getLoginSubmitUrl() {
        // Query and fragment are dropped. The raw path keeps its percent-encoding.
        return toUrl(redirectUri.getScheme() + "://" + redirectUri.getRawAuthority() + redirectUri.getRawPath());
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Ungültige URL: " + url, e);
        }
    }
}
