/*
 * Carries the outcome of one invitation: a position index, an error code and its message, where
 * code 0 means success.
 */
package ru.gartador.data;

import java.io.Serializable;

public class InvitationResult implements Serializable {
	
	private static final long serialVersionUID = 833258198186038194L;
	
	private int index;
	private int error;
	private String error_msg;
	
	public InvitationResult(int id, int err, String errmsg) {
		this.index = id;
		this.error = err;
		this.error_msg = errmsg;
	}

	public int getError() {
		return this.error;
	}

	public String getErrorMsg() {
		return this.error_msg;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(final int ind) {
		this.index = ind;
	}

	public void setError(final int error) {
		this.error = error;
	}

	public void setErrorMsg(final String msg) {
		this.error_msg = msg;
	}

	/**
	 * Only error code 0 counts as success; the message is not checked.
	 */
	public boolean isSuccessful() {
		return this.error == 0;
	}
}
