/*
 * Serializable holder for one message string, which reads "No message" until setMessage replaces
 * it.
 */
package csc8711.nosql;

import java.io.Serializable;

public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message = "No message";

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
