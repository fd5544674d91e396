/*
 * Builds an HTML page whose only form posts the given fields as hidden inputs to the action URL as
 * soon as the page loads; renderToHtml serialises the built document.
 */
package de.norrivia.authenticator.domain.usecases.autosubmitformpage;

import java.net.URL;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Seite mit einem Formular, das die Felder beim Laden per POST an die Action-URL sendet (mit noscript-Schaltfläche).
 * jsoup maskiert alle Werte.
 */
public final class AutoSubmitFormHtmlPageJsoup implements AutoSubmitFormHtmlPage {

    private final Document document;

    private AutoSubmitFormHtmlPageJsoup(Document document) {
        this.document = document;
    }

    public static AutoSubmitFormHtmlPage createAutoSubmitFormHtmlPage(final URL actionUrl, final Map<String, String> data) {
        Document document = Document.createShell("");
        document.title("NORRIVIA Authenticator");
        // forms[0] is the form added below, since the shell holds no other form.
        document.body().attr("onload", "document.forms[0].submit()");
        // A null action URL fails here with NullPointerException before any page exists.
        Element form = document.body().appendElement("form")
                .attr("method", "post")
                .attr("action", actionUrl.toExternalForm());
        // One hidden input per map entry, in the map's iteration order.
        data.forEach((name, value) -> form.appendElement("input")
                .attr("type", "hidden")
                .attr("name", name)
                .attr("value", value));
        // Without scripts onload does not fire, and this button lets the user submit by hand.
        form.appendElement("noscript").appendElement("button").attr("type", "submit").text("Weiter");
        return new AutoSubmitFormHtmlPageJsoup(document);
    }

    @Override
    public String renderToHtml() {
        return document.outerHtml();
    }
}
