/*
 * Wraps the JSON object of a login request. Instances come only from fromJsonObject, and the
 * getter returns the same JSON object that was passed in.
 */
package de.norrivia.authenticator.domain.valueobjects;

import java.io.Serializable;

import org.json.JSONObject;

public final class LoginRequest implements Serializable {
	private static final long serialVersionUID = -5384082566645725483L;
	private final JSONObject jsonObject;

	private LoginRequest(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public static LoginRequest fromJsonObject(JSONObject jsonObject) {
		return new LoginRequest(jsonObject);
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

}
