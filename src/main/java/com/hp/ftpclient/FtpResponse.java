/*
 * Declares what FtpClient reads from a server reply: the full text, the three-digit code, whether
 * that code is 400 or above, and find_address for PASV replies. InetAddressAndPortnum holds the
 * four address bytes and the port that find_address parses.
 */
package com.hp.ftpclient;

interface FtpResponse {
	public String getResponse();
	public boolean isErrorResponse();
	public int getCode();
	public InetAddressAndPortnum find_address();	
	
	class InetAddressAndPortnum {
		public int port;
		public byte[] addr;
		public InetAddressAndPortnum(byte[] addr, int port) {
			this.addr = addr;
			this.port = port;
		}
		
		public String ip_addr() {
			StringBuffer sb = new StringBuffer();
			// Masking with 0xFF prints signed bytes as 0 to 255.
			sb.append( 0x00FF & addr[0]);
			sb.append( "." );
			sb.append( 0x00FF & addr[1]);
			sb.append( "." );
			sb.append( 0x00FF & addr[2]);
			sb.append( "." );
			sb.append( 0x00FF & addr[3]);
			return sb.toString();			
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append( 0x00FF & addr[0]);
			sb.append( "." );
			sb.append( 0x00FF & addr[1]);
			sb.append( "." );
			sb.append( 0x00FF & addr[2]);
			sb.append( "." );
			sb.append( 0x00FF & addr[3]);
			sb.append( " - " );
			sb.append( port );
			sb.append( "]" );
			return sb.toString();
		}
	}

}
