package com.jaldalor.shiftcal.data;

/**
 * The status code and text of one cloud request. A new response has code 0 and an empty message.
 */
public class CloudResponse {
	private int responseCode;
	private String responseMessage = "";

	public CloudResponse() {
	}

	public CloudResponse(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
