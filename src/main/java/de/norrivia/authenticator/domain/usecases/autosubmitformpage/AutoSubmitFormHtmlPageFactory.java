/*
 * Builds auto-submitting HTML form pages. A JSON object is serialized into a single form field
 * named "json", and every map of form fields is handed to the Jsoup-based implementation, which
 * renders the page.
 */
package de.norrivia.authenticator.domain.usecases.autosubmitformpage;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AutoSubmitFormHtmlPageFactory {
    public static AutoSubmitFormHtmlPage createAutoSubmitFormHtmlPage(final URL submitUrl,
            final JSONObject jsonObject) {
        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("json", jsonObject.toString()); //$NON-NLS-1$

        final AutoSubmitFormHtmlPage autoSubmitFormHtmlPage =
                createAutoSubmitFormHtmlPage(submitUrl, data);
        return autoSubmitFormHtmlPage;
    }

    public static AutoSubmitFormHtmlPage createAutoSubmitFormHtmlPage(final URL actionUrl,
            final Map<String, String> data) {

        return AutoSubmitFormHtmlPageJsoup.createAutoSubmitFormHtmlPage(actionUrl, data);
    }
}
