/*
 * Wraps the JSON object of a PKCS#10 upload request. Instances come only from fromJsonObject, and
 * the getter returns the same JSON object that was passed in.
 */
package de.norrivia.authenticator.domain.valueobjects;

import java.io.Serializable;

import org.json.JSONObject;

public final class PKCS10UploadRequest implements Serializable {
	private static final long serialVersionUID = -5384082566645725483L;
	private final JSONObject jsonObject;

	private PKCS10UploadRequest(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public static PKCS10UploadRequest fromJsonObject(JSONObject jsonObject) {
		return new PKCS10UploadRequest(jsonObject);
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

}
