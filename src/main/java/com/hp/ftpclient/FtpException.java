package com.hp.ftpclient;

/**
 * Thrown for a reply of 400 and above. The message is the server's reply, so toString shows
 * for example "550 No such file or directory.".
 */
public class FtpException extends Exception {
	private int code;

	public FtpException(int code, String response) {
		super(response);
		this.code = code;
	}
}
