/*
 * Reads one complete reply from the control stream and wraps its text in AbstractFtpResponse,
 * which works out the code, the error flag and the PASV address from that text on demand.
 */
package com.hp.ftpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class FtpResponseFactory {
	private static boolean is_decimal_number(char ch) {
		return ( '0' <= ch ) && ( ch <= '9' );
	}	

	/**
	 * True for lines such as 230-Welcome, where three digits and then a hyphen open a multi-line
	 * reply.
	 */
	private static boolean supposed_to_be_multi_line(String s) {
		if (s.length() >= 4 &&
				is_decimal_number(s.charAt(0)) &&
				is_decimal_number(s.charAt(1)) &&
				is_decimal_number(s.charAt(2)) &&
				s.charAt(3) == '-') {
					return true;
				}
		return false;
		
	}
	
	FtpResponse get_response(InputStream is) throws IOException {
		String tmp_resp = Util.read_line_from_InputStream(is);
		if (supposed_to_be_multi_line(tmp_resp)) {
			StringBuffer sbuf = new StringBuffer(tmp_resp);
			String code_header = tmp_resp.substring(0,3);
			while (true) {
				String tr = Util.read_line_from_InputStream(is);
				// Only a line with the same code and no hyphen at position 3 ends the reply; a
				// different code or a shorter line is kept as content.
				if (tr.length() >= 4 &&
						code_header.equals(tr.substring(0,3)) &&
						tr.charAt(3) != '-') {
					sbuf.append("\n ");
					sbuf.append(tr);
					return new AbstractFtpResponse( sbuf.toString() );
				} else {
					sbuf.append("\n ");
					sbuf.append(tr);
				}
			}	
		} else {
			return new AbstractFtpResponse(tmp_resp);
		}
	}
	
	private static class AbstractFtpResponse implements FtpResponse {
		String response_line;
		
		AbstractFtpResponse(String s) {
			response_line = s;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append(response_line);
			sb.append("]");
			return sb.toString();
		}

		public InetAddressAndPortnum find_address() {
			// Typical format:  227 Entering Passive Mode (203,0,113,178,219,139)
			int from = response_line.indexOf('(');
			if (from < 0) {
				return null;
			}
			int to = response_line.indexOf(')', from);
			if (to < 0) {
				return null;
			}
			String target = response_line.substring(from+1, to);
			StringTokenizer st = new StringTokenizer(target, ",");
			if (st.countTokens() != 6) {
				return null;
			}
			String[] addr_A = new String[4];
			String[] port_A = new String[2];
			for (int i = 0; i < 4; i ++) {
				addr_A[i] = st.nextToken();
			}
			for (int i = 0; i < 2; i++) {
				port_A[i] = st.nextToken();
			}
			try {
				byte[] d_addr = new byte[4];
				d_addr[0] = (byte) Integer.parseInt(addr_A[0]);
				d_addr[1] = (byte) Integer.parseInt(addr_A[1]);
				d_addr[2] = (byte) Integer.parseInt(addr_A[2]);
				d_addr[3] = (byte) Integer.parseInt(addr_A[3]);
				// High byte shifted left by 8, OR'd with the low byte: 219,139 gives 219 * 256 +
				// 139 = 56203.
				int d_port = ( (0x000000FF & (Integer.parseInt(port_A[0]))) << 8 ) |
				(  0x000000FF & (Integer.parseInt(port_A[1])) );
				return new InetAddressAndPortnum(d_addr, d_port);
			} catch (NumberFormatException e) {
				// Non-numeric fields give null instead of throwing.
				return null;
			}
		}
		
		public boolean isErrorResponse() {
			if (getCode() >= 400 ) {
				return true;
			} else {
				return false;
			}
		}
		
		public String getResponse() {
			return response_line;
		}
		public int getCode() {
			// Reads the first three characters; anything other than digits there makes parseInt
			// throw NumberFormatException.
			return Integer.parseInt(response_line.substring(0, 3));		
		}
		
	}
}
