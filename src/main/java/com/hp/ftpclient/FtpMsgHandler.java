package com.hp.ftpclient;

/**
 * Called once per reply, before the reply is checked for an error code.
 */
public interface FtpMsgHandler {
	// Receives every response the server sends on the control connection

	public void response_msg(String response);
}
