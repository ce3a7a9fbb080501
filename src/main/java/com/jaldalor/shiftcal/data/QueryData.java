package com.jaldalor.shiftcal.data;

/**
 * One form field of a cloud request. A null value is sent as the text "null".
 */
public class QueryData {
	private final String key;
	private final String value;

	public QueryData(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
