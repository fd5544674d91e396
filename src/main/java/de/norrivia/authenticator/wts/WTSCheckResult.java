/*
 * Holds a single support_status flag, which fromJson reads from a JSON object; getBoolean throws
 * JSONException if the key is missing or is not a boolean.
 */
package de.norrivia.authenticator.wts;

import org.json.JSONException;
import org.json.JSONObject;

public class WTSCheckResult {

    /**
     * Boxed Boolean, so it stays null on instances not built through fromJson.
     */
    private Boolean support_status;

    public static WTSCheckResult fromJson(JSONObject json) throws JSONException {
        WTSCheckResult result = new WTSCheckResult();
        result.setSupport_status(json.getBoolean("support_status"));
        return result;
    }


    public Boolean getSupport_status() {
        return support_status;
    }

    public void setSupport_status(Boolean support_status) {
        this.support_status = support_status;
    }

    @Override
    public String toString() {
        return "WTSCheckResult{" +
                "support_status='" + getSupport_status() +
                '}';
    }
}
