/*
 * Checks, against the real test server, switching data-connection mode and transfer type within
 * one open session. Every reply goes through the listener into replies, and the tests read the
 * tail of that list to see which setup reply came before a transfer.
 */
package com.hp.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The library calls that the window does not make, against the real server. */
public class FtpClientTest {
	private final List<String> replies = new ArrayList<>();
	private FtpClient client;

	/** This machine's first address that is not loopback, so that PORT has to name it. */
	private static String networkAddress() throws Exception {
		// Takes the first non-loopback IPv4 address, so the client's own address and the one it
		// names in PORT agree, as the server's check demands.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
					return a.getHostAddress();
				}
			}
		}
		return "localhost";
	}

	@Before
	public void connect() throws Exception {
		TestServer.write("lib/lf.txt", "a\nb\n");
		client = new FtpClient(networkAddress(), TestServer.USER, TestServer.PASSWORD, replies::add, false, true);
	}

	@After
	public void close() throws Exception {
		client.close();
	}

	private String lastReplies(int n) {
		// The replies are joined with no separator, so startsWith sees only the oldest of the n;
		// an n above the list size makes subList throw.
		return String.join("", replies.subList(replies.size() - n, replies.size()));
	}

	@Test
	public void setPassiveSwitchesDataConnectionsMidSession() throws Exception {
		assertArrayEquals(new String[] {"lf.txt"}, client.ls("lib"));
		// In active mode the oldest of a listing's last three replies is the 200 reply to PORT.
		assertTrue(lastReplies(3), lastReplies(3).startsWith("[200"));
		client.set_passive(true);
		assertArrayEquals(new String[] {"lf.txt"}, client.ls("lib"));
		assertTrue(lastReplies(3), lastReplies(3).startsWith("[227"));
		client.set_passive(false);
		assertArrayEquals(new String[] {"lf.txt"}, client.ls("lib"));
		assertTrue(lastReplies(3), lastReplies(3).startsWith("[200"));
	}

	@Test
	public void setBinaryKeepsBytesAndAsciiSendsCrlf() throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		client.get("lib/lf.txt", got);
		assertEquals("a\nb\n", got.toString());
		client.set_binary(false);
		assertTrue(lastReplies(1).startsWith("[200"));
		got.reset();
		client.get("lib/lf.txt", got);
		// ASCII mode sends each LF as CRLF, so four bytes come back as six.
		assertEquals("a\r\nb\r\n", got.toString());
	}
}
