/*
 * Builds FTP command objects: each method pairs a command verb with at most one argument in an
 * AbstractFtpRequest. Nothing goes over the wire until FtpClient calls send on the control stream.
 * send writes the verb, each argument after a single space, and CRLF as US-ASCII bytes, then
 * flushes so the server sees the whole command before FtpClient waits for its reply.
 */
package com.hp.ftpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class FtpRequestFactory {
  FtpRequestFactory() {
	}

  // ---
  // Access Control commands
  // ---
  
	FtpRequest user_name(String user) {
		return new AbstractFtpRequest("USER", user);
	}

	FtpRequest password(String pass) {
		return new AbstractFtpRequest("PASS", pass);
	}

	FtpRequest account(String acct) {
		return new AbstractFtpRequest("ACCT", acct);
	}

	FtpRequest change_working_directory(String pathname) {
		return new AbstractFtpRequest("CWD", pathname);
	}
	
	FtpRequest change_to_parent_directory() {
		return new AbstractFtpRequest("CDUP");
	}
	
	FtpRequest structure_mount(String pathname) {
		return new AbstractFtpRequest("SMNT", pathname);
	}
	
	FtpRequest reinitialize() {
		return new AbstractFtpRequest("REIN");
	}
	
	FtpRequest logout() {
		return new AbstractFtpRequest("QUIT");
	}

	// ---
	// Transfer parameter commands
	// ---
	
	FtpRequest data_port(String port_arg) {
		return new AbstractFtpRequest("PORT", port_arg);
	}
	
	FtpRequest passive() {
		return new AbstractFtpRequest("PASV");
	}
	
	FtpRequest representation_type(String code) {
		return new AbstractFtpRequest("TYPE", code);
	}

	FtpRequest file_structure(String code) {
		return new AbstractFtpRequest("STRU", code);
	}

	FtpRequest transfer_mode(String code) {
		return new AbstractFtpRequest("MODE", code);
	}
	
	// ---
	// File action commands
	// ---
	
	FtpRequest retrieve(String filename) {
		return new AbstractFtpRequest("RETR", filename);
	}
	
	FtpRequest store(String filename) {
		return new AbstractFtpRequest("STOR", filename);
	}
	
	FtpRequest store_unique(String filename) {
		return new AbstractFtpRequest("STOU", filename);
	}

	FtpRequest append_with_create(String filename) {
		return new AbstractFtpRequest("APPE", filename);
	}

	FtpRequest allocate(String dummy_arg) {
		return new AbstractFtpRequest("ALLO", dummy_arg);
	}

	FtpRequest restart(String marker) {
		return new AbstractFtpRequest("REST", marker);
	}

	FtpRequest rename_from(String from_name) {
		return new AbstractFtpRequest("RNFR", from_name);
	}

	FtpRequest rename_to(String to_name) {
		return new AbstractFtpRequest("RNTO", to_name);
	}

	FtpRequest abort() {
		return new AbstractFtpRequest("ABOR");
	}

	FtpRequest delete(String filename) {
		return new AbstractFtpRequest("DELE", filename);
	}
	
	FtpRequest remove_directory(String pathname) {
		return new AbstractFtpRequest("RMD", pathname);
	}
	
	FtpRequest make_directory(String pathname) {
		return new AbstractFtpRequest("MKD", pathname);
	}
	
	FtpRequest print_working_directory() {
		return new AbstractFtpRequest("PWD");
	}
	
	FtpRequest list(String pathname) {
		return new AbstractFtpRequest("LIST", pathname);
	}
	
	FtpRequest name_list(String pathname) {
		return new AbstractFtpRequest("NLST", pathname);
	}
		
		
		// ---
	// Informational commands
	// ---
	
	FtpRequest site_parameters(String dummy_arg) {
		return new AbstractFtpRequest("SITE", dummy_arg);		
	}
	
	FtpRequest system() {
		return new AbstractFtpRequest("SYST");
	}
	
	FtpRequest status(String pathname) {
		return new AbstractFtpRequest("STAT", pathname);
	}
	
	FtpRequest help(String string) {
		return new AbstractFtpRequest("HELP", string);
	}
	
	// ---
	// Miscellaneous commands
	// --- 
	
	FtpRequest noop() {
		return new AbstractFtpRequest("NOOP");
	}
	
	/**
	 * Holds a command verb and its arguments; an argv of null means the command is sent bare.
	 */
	private static class AbstractFtpRequest implements FtpRequest {
		private String cmd;
		private String[] argv;
		
		AbstractFtpRequest(String cmd) {
			this.cmd = cmd;
			this.argv = null;
		}

		/**
		 * A null arg leaves argv null, so list(null) sends just LIST, not LIST followed by a
		 * space.
		 */
		AbstractFtpRequest(String cmd, String arg) {
			this.cmd = cmd;
			if (arg != null) {
				this.argv = new String[1];
				argv[0] = arg;
			} else {
				this.argv = null;
			}
		}
		
		/**
		 * Takes the caller's array as given; each element becomes one space-separated argument.
		 */
		AbstractFtpRequest(String cmd, String[] argv) {
			this.cmd = cmd;
			this.argv = argv;
		}
		
		public void send(OutputStream os) throws IOException {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(cmd);
			if (argv != null) {
				for (int i = 0; i < argv.length; i++) {
					sbuf.append(" ");
					String arg = argv[i];
					// CR and LF would end this command and start another one
					if (arg != null) {
						// For example, RETR with a\r\nb goes out as RETR ab.
						arg = arg.replace("\r", "").replace("\n", "");
					}
					// A null element appends the text null, as StringBuffer does for a null
					// String.
					sbuf.append(arg);
				}
			}
			// FTP ends every command line with CR LF.
			sbuf.append("\r\n");
			try {
				os.write(sbuf.toString().getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				os.write(sbuf.toString().getBytes());
			}
			// Flushing pushes the command out before the caller blocks reading the reply.
			os.flush();
		}
	}
	
}
