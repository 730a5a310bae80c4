/*
 * Checks reply and line parsing on in-memory streams, with no server. get_response reads one whole
 * reply, a multi-line one included, and leaves the next reply unread in the stream.
 */
package com.hp.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The reply and line rules that every job rests on. */
public class ProtocolRulesTest {
	private static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	private static FtpResponse reply(String line) throws Exception {
		// The line gets the CRLF that a server would end it with.
		return new FtpResponseFactory().get_response(stream(line + "\r\n"));
	}

	@Test
	public void multiLineReplyIsReadAsOneAndTheNextStaysInOrder() throws Exception {
		// The block ends only at a line with the opening code and a space. Here 230 is a different
		// code and 220-still has a hyphen. The lines are joined with a newline and a space.
		InputStream in = stream("220-Welcome\r\n230 not the end\r\n220-still\r\n220 ready\r\n331 next\r\n");
		FtpResponseFactory factory = new FtpResponseFactory();
		FtpResponse first = factory.get_response(in);
		assertEquals(220, first.getCode());
		assertEquals("220-Welcome\n 230 not the end\n 220-still\n 220 ready", first.getResponse());
		assertEquals("331 next", factory.get_response(in).getResponse());
	}

	@Test
	public void pasvAddressIsParsedOrNull() throws Exception {
		FtpResponse.InetAddressAndPortnum a = reply("227 Entering Passive Mode (203,0,113,178,195,80)").find_address();
		assertEquals("203.0.113.178", a.ip_addr());
		// The last two numbers give the port: 195 * 256 + 80 = 50000.
		assertEquals(50000, a.port);
		// The result is null without parentheses, with five numbers, or with a number that does
		// not parse.
		assertNull(reply("227 Entering Passive Mode").find_address());
		assertNull(reply("227 (1,2,3,4,5)").find_address());
		assertNull(reply("227 (1,2,3,4,x,6)").find_address());
	}

	@Test
	public void errorIsFourHundredAndAbove() throws Exception {
		assertTrue(reply("450 File unavailable").isErrorResponse());
		assertFalse(reply("399 Not an error").isErrorResponse());
	}

	@Test
	public void readLineHandlesCrlfLastLineAndEndOfData() throws Exception {
		InputStream in = stream("one\r\n\ntwo");
		String[] lines = {Util.read_line_from_InputStream(in), Util.read_line_from_InputStream(in),
				Util.read_line_from_InputStream(in), Util.read_line_from_InputStream(in)};
		// CRLF and a bare LF both end a line. A last line without one is still returned, and the
		// end of the data gives null.
		assertArrayEquals(new String[] {"one", "", "two", null}, lines);
	}
}
