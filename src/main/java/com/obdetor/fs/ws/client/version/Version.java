/*
 * Holds three version strings; getVersion returns the client one, and main prints all three, one
 * per line.
 */
package com.obdetor.fs.ws.client.version;

public class Version {
	
	public static final String libraryVersion = "1.5.0.0";
	public static final String clientVersion = "1.9.0.0";
	public static final String fileSecureVersion = "2.38.0.0";
	
	public static String getVersion(){
		return clientVersion;
	}

	public static void main(String args[]){
		System.out.println("Java Library (" + libraryVersion + ")");
		System.out.println("Web Service Client (" + clientVersion + ")");
		System.out.println("FileSecure (" + fileSecureVersion + ")");
		
	}
}
