/*
 * Drives an FTP session over one control socket. The constructor logs in and sets the transfer
 * type. Each public method sends a command built by FtpRequestFactory, reads the reply with
 * FtpResponseFactory, hands its text to the FtpMsgHandler and throws FtpException when the code is
 * 400 or more. Transfers go through do_receive or do_send, which open a data connection by PASV
 * (connecting out to the port the server names) or by PORT (accepting on the listening socket this
 * class keeps open in active mode). Replies must be read in strict order, because every call
 * shares one control stream.
 */
package com.hp.ftpclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class FtpClient {
	
	private Socket control_connection;
	private OutputStream control_ostream;
	private InputStream control_istream;
	private FtpRequestFactory req_fac;
	private FtpResponseFactory resp_fac;
	/**
	 * Open only in active mode; it stays null when the constructor starts passive and after
	 * stop_data_server.
	 */
	private ServerSocket data_ssock;
	/**
	 * PORT argument describing data_ssock; it is rebuilt when the listener starts and cleared when
	 * it stops.
	 */
	private String data_port;
	/**
	 * Set by each PASV reply. Only its port is used, and the host comes from the control
	 * connection.
	 */
	private FtpResponse.InetAddressAndPortnum server_data_address;
	private FtpMsgHandler msghndlr;
	/**
	 * Chooses between PASV and PORT at the start of every transfer.
	 */
	private boolean passive;
	private boolean binary;
	
	/**
	 * Milliseconds that accept waits on the listening socket: 60000 gives 60 seconds before a
	 * SocketTimeoutException.
	 */
	private static int so_timeout_value = 60000;
	
	private void debug(String msg) {
		System.err.println(msg);
	}	

	/**
	 * Opens a listening socket on any free port and builds the PORT argument "h1,h2,h3,h4,p1,p2"
	 * from the control connection's local address and that port.
	 */
	private void start_data_server() throws IOException, FtpException {
		// Port 0 lets the system pick a free port, which is read back two lines below.
		data_ssock = new ServerSocket(0);
		data_ssock.setSoTimeout(so_timeout_value);
		int port_num = data_ssock.getLocalPort();
		InetAddress local_address = control_connection.getLocalAddress();
		byte[] byte_rep = local_address.getAddress();
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("");
		// Masking with 0xFF turns Java's signed bytes into 0 to 255, so a byte of -64 prints as
		// 192.
		sbuf.append(0x00FF & byte_rep[0]);
		sbuf.append(",");
		sbuf.append(0x00FF & byte_rep[1]);
		sbuf.append(",");
		sbuf.append(0x00FF & byte_rep[2]);
		sbuf.append(",");
		sbuf.append(0x00FF & byte_rep[3]);
		sbuf.append(",");
		// Splits the port into high and low bytes: 50000 gives 195 and 80, since 195 * 256 + 80 =
		// 50000.
		sbuf.append( 0x00FF & (port_num >> 8) );
		sbuf.append(",");
		sbuf.append( 0x00FF & port_num );
		data_port = sbuf.toString();
	}
	
	private void stop_data_server() throws IOException, FtpException {
		if (data_ssock != null) {
			data_ssock.close();
		}
		// Clearing both fields lets a later set_passive(false) see data_ssock == null and open a
		// fresh listener.
		data_ssock = null;
		data_port = null;		
	}
	
	/**
	 * Reply codes of 400 and above throw. Replies in the 1xx to 3xx range pass through.
	 */
	private void panic_if_error(FtpResponse resp) throws FtpException {
		if (resp.isErrorResponse()) {
			throw new FtpException(resp.getCode(), resp.getResponse());
		}
	}
	
	/**
	 * Changes local state only and sends nothing, because PASV or PORT goes out at the start of
	 * each transfer.
	 */
	public void set_passive(boolean v) throws IOException, FtpException {
		if (v) {
			stop_data_server();
		} else {
			if (data_ssock == null) {
				start_data_server();
			}
		}
		passive = v;
	}
	
	public void set_binary(boolean v) throws IOException, FtpException {
		binary = v;
		if (binary) {
			FtpRequest r = req_fac.representation_type("I");
			r.send(control_ostream);
			FtpResponse the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		} else {
			FtpRequest r = req_fac.representation_type("A");
			r.send(control_ostream);
			FtpResponse the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		}
	}

	/**
	 * Connects to port 21, then reads the greeting and sends USER, PASS and TYPE in that order,
	 * checking each reply. In active mode the listening socket opens before any reply is read. A
	 * 331 reply to USER passes because it is below 400.
	 */
	public FtpClient(String hostname, String username, String passwd, FtpMsgHandler msghndlr, boolean use_passive, boolean use_binary) throws IOException, FtpException {
		// The port is fixed at 21; the hostname is the only choice.
		control_connection = new Socket(hostname, 21);
		control_istream = control_connection.getInputStream();
		control_ostream = control_connection.getOutputStream();
		this.msghndlr = msghndlr;
		this.passive = use_passive;
		this.binary = use_binary;
		if (!this.passive) { 
			start_data_server();
		}
		req_fac = new FtpRequestFactory();
		resp_fac = new FtpResponseFactory();
		// The server's greeting comes first, and reading it before USER keeps every later reply
		// matched to its own command.
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
		req_fac.user_name(username).send(control_ostream);
		resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
		req_fac.password(passwd).send(control_ostream);
		resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
		if (binary) {
			FtpRequest r = req_fac.representation_type("I");
			r.send(control_ostream);
			FtpResponse the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		} else {
			FtpRequest r = req_fac.representation_type("A");
			r.send(control_ostream);
			FtpResponse the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		}
	}
	
	/**
	 * Sends PASV and stores the address parsed from the reply in server_data_address for the
	 * connect that follows.
	 */
	private void do_passive() throws IOException, FtpException {
		req_fac.passive().send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
		server_data_address = the_resp.find_address();
	}
	
	/**
	 * Tells the server to connect back to data_port, the listener opened by start_data_server.
	 */
	private void do_port() throws IOException, FtpException {
		req_fac.data_port(data_port).send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}
	
	/**
	 * Copies one transfer's data into os. Passive mode connects before sending the command; active
	 * mode sends it, checks the preliminary reply, then waits in accept. After end of stream the
	 * socket is closed and a second, final reply is read, so each transfer consumes two replies
	 * after PASV or PORT.
	 */
	private void do_receive(FtpRequest the_req, OutputStream os) throws IOException, FtpException {
		Socket data_socket;
		FtpResponse the_resp;
		if (passive) {
			do_passive();
			// Only the port from the PASV reply is used; the host is the control connection's
			// peer.
			data_socket = new Socket(control_connection.getInetAddress(), server_data_address.port);
			the_req.send(control_ostream);
			the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		} else {
			do_port();
			the_req.send(control_ostream);
			the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
			// Blocks for up to so_timeout_value milliseconds until the server connects.
			data_socket = data_ssock.accept();
		}
		InputStream data_in = data_socket.getInputStream();
		byte[] buf = new byte[8192];
		int rl;
		// Reads until end of stream, which the server signals by closing the data connection.
		while ( (rl = data_in.read(buf)) > 0) {
			os.write(buf, 0, rl);
		}
		data_socket.close();
		// Reads the completion reply now; left unread, it would be taken by the next command's
		// get_response.
		the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}

	/**
	 * Buffers the whole transfer in memory, for listings and view.
	 */
	private byte[] do_receive(FtpRequest the_req) throws IOException, FtpException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		do_receive(the_req, bos);
		return bos.toByteArray();
	}

	private void do_receive(FtpRequest the_req, String filename) throws IOException, FtpException {
		// The local file is created or truncated before any command is sent. It is closed in
		// finally even when the transfer fails, and keeps whatever bytes arrived.
		FileOutputStream fos = new FileOutputStream(filename);
		try {
			do_receive(the_req, fos);
		} catch (IOException e) {
			throw e;
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Mirrors do_receive for uploads: it copies is to the data socket. Closing that socket marks
	 * the end of the file for the server before the final reply is read.
	 */
	private void do_send(FtpRequest the_req, InputStream is) throws IOException, FtpException {
		Socket data_socket;
		FtpResponse the_resp;
		if (passive) {
			do_passive();
			data_socket = new Socket(control_connection.getInetAddress(), server_data_address.port);
			the_req.send(control_ostream);
			the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
		} else {
			do_port();
			the_req.send(control_ostream);
			the_resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(the_resp.toString());
			panic_if_error(the_resp);
			data_socket = data_ssock.accept();
		}
		OutputStream data_out = data_socket.getOutputStream();
		byte[] buf = new byte[8192];
		int rl;
		while ( (rl = is.read(buf)) > 0) {
			data_out.write(buf, 0, rl);
		}
		data_socket.close();
		the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}

	private void do_send(FtpRequest the_req, String filename) throws IOException, FtpException {
		// A missing local file throws here, before STOR reaches the server.
		FileInputStream fis = new FileInputStream(filename);
		try {
			do_send(the_req, fis);
		} catch (IOException e) {
			throw e;
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Decodes the raw LIST output as US-ASCII; the fallback uses the platform charset.
	 */
	public String dir(String foldername) throws IOException, FtpException {
		FtpRequest the_req = req_fac.list(foldername);
		byte[] dircontents = do_receive(the_req);
		try {
			return new String(dircontents, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return new String(dircontents);
		}
	}

	public String dir() throws IOException, FtpException {
		// A null folder becomes a bare LIST, because the request leaves out a null argument.
		return dir(null);
	}
		
	/**
	 * Splits the NLST output into one entry per line from Util.read_line_from_InputStream; empty
	 * output gives an empty array.
	 */
	public String[] ls(String foldername) throws IOException, FtpException {
		// YYY consider encoding
		FtpRequest the_req = req_fac.name_list(foldername);
		byte[] dircontents = do_receive(the_req);
		ByteArrayInputStream bis = new ByteArrayInputStream(dircontents);
		Vector filenames_V = new Vector();
		String s;

		while ((s = Util.read_line_from_InputStream(bis)) != null) {
			filenames_V.addElement(s);
		}
		int num_files = filenames_V.size();
		String[] filenames = new String[num_files];
		for (int i = 0; i < num_files; i++) {
			filenames[i] = (String) filenames_V.elementAt(i);
		}
		return filenames;
	}

	public String[] ls() throws IOException, FtpException {
		return ls(null);
	}
	
	
	public void get(String filename, OutputStream os) throws IOException, FtpException {
		// Streams the RETR data into the caller's os, which is left open.
		FtpRequest the_req = req_fac.retrieve(filename);
		do_receive(the_req, os);
	}

	public void get(String rfilename, String lfilename) throws IOException, FtpException {
		// Writes the remote file to the local lfilename, creating or replacing it.
		FtpRequest the_req = req_fac.retrieve(rfilename);
		do_receive(the_req, lfilename);
	}
	
	/**
	 * Downloads the whole file into memory and decodes it with enc; an unknown charset name throws
	 * UnsupportedEncodingException only after the transfer.
	 */
	public String view(String filename, String enc) throws IOException, FtpException, UnsupportedEncodingException {
		FtpRequest the_req = req_fac.retrieve(filename);
		byte[] cnt = do_receive(the_req);
		return new String(cnt, enc);
	}
	
	/**
	 * The directory appears only in the reply passed to msghndlr; nothing is returned.
	 */
	public void pwd( ) throws IOException, FtpException {
		FtpRequest the_req = req_fac.print_working_directory();
		the_req.send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}
	
	public void chdir(String foldername) throws IOException, FtpException {
		FtpRequest the_req = req_fac.change_working_directory(foldername);
		the_req.send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}

	public void mkdir(String foldername) throws IOException, FtpException {
		FtpRequest the_req = req_fac.make_directory(foldername);
		the_req.send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}

	public void rmdir(String foldername) throws IOException, FtpException {
		FtpRequest the_req = req_fac.remove_directory(foldername);
		the_req.send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());
		panic_if_error(the_resp);
	}

	public void unlink(String filename) throws IOException, FtpException {
		FtpRequest the_req = req_fac.delete(filename);
		the_req.send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());		
		panic_if_error(the_resp);
	}

	public void put(String src_fname, String dst_fname) throws IOException, FtpException {
		// Uploads the local src_fname under the remote name dst_fname through STOR.
		FtpRequest the_req = req_fac.store(dst_fname);
		do_send(the_req, src_fname);
	}

	public void close( ) throws IOException, FtpException {
		// Nulling these fields at the end makes a second close return here without sending
		// anything.
		if (control_connection == null || control_ostream == null || control_istream == null) {
			return;
		}
		req_fac.logout().send(control_ostream);
		FtpResponse the_resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(the_resp.toString());		
		panic_if_error(the_resp);
		// Also closes the listener if active mode had one open.
		stop_data_server();
		control_connection.close();
		control_connection = null;
		control_ostream = null;
		control_istream = null;		
	}
}
