package com.jaldalor.shiftcal.data;

/**
 * State of the download of a cloud calendar: busy while it runs, then a problem flag with the
 * status code and message of a failed request.
 */
public class CloudInfo {
	private boolean busy, problem;
	private int code;
	private String message = "";

	public void reset() {
		busy = false;
		problem = false;
		code = 0;
		message = "";
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean hasProblem() {
		return problem;
	}

	public void setProblem(boolean problem) {
		this.problem = problem;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
