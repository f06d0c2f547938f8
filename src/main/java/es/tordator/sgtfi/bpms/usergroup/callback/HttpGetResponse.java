/*
 * Holds the status code and parsed JSON body of one HTTP GET, set once by the constructor and then
 * only read.
 */
package es.tordator.sgtfi.bpms.usergroup.callback;

import com.fasterxml.jackson.databind.JsonNode;

public class HttpGetResponse {

	private int responseCode;
	private JsonNode responseBody;

	public HttpGetResponse(int responseCode, JsonNode responseBody) {
		this.responseCode = responseCode;
		this.responseBody = responseBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public JsonNode getResponseBody() {
		return responseBody;
	}

}
