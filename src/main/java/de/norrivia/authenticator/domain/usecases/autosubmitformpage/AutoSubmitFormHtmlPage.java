package de.norrivia.authenticator.domain.usecases.autosubmitformpage;

/**
 * Interface zum Erzeugen des HTML einer automatisch submittenden Seite.
 * 
 */
public interface AutoSubmitFormHtmlPage {
    /**
     * Returns the complete HTML of a page whose form submits itself.
     */
    String renderToHtml();
}
