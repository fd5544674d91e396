/*
 * Holds the JSON body of an XML signature upload request.
 */
package de.norrivia.authenticator.domain.valueobjects;

import java.io.Serializable;

import org.json.JSONObject;

public final class NorriviaXmlSignatureUploadRequest implements Serializable {
    private static final long serialVersionUID = 3902446316457861337L;
    private final JSONObject jsonObject;

    private NorriviaXmlSignatureUploadRequest(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static NorriviaXmlSignatureUploadRequest fromJsonObject(JSONObject jsonObject) {
        // The object is stored as given, not copied, so later changes to it show through
        // getJsonObject.
        return new NorriviaXmlSignatureUploadRequest(jsonObject);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
