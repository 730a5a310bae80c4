package com.hp.ftpclient;

import java.io.IOException;
import java.io.OutputStream;

/* conventions:

  - send(out) writes the request to the server.
  - For methods defined in FtpRequestFactory, an instance of
    the FtpRequest type is returned. Method names are lower cases.
	  
*/

interface FtpRequest {
	/**
	 * Must write one complete command line ending in CRLF.
	 */
	public void send(OutputStream os) throws IOException;
}
