/*
 * Provides an MD5 hex digest and a reversible text codec that XORs bytes with a repeating key
 * built from four static strings, then wraps the result in Base64 and URL encoding. encode and
 * decode must join the key strings in the same order, or round trips fail. Both log their output
 * and return an empty string on any exception.
 */
package com.elravo.giads.utils;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class StringCodec {
	private static String keyA = "q7Lz";
	private static String keyB = "W2nv";
	private static String keyC = "8xKe";
	private static String keyD = "Tj4c";
	
	public static String md5Hex(String message)
    {
		String digest = "";
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(message.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte a : b) {
            	String h = Integer.toHexString(0xFF & a);
                // Each digest byte becomes two lowercase hex digits, so 0x0A gives "a", which is
                // padded to "0a".
                while (h.length() < 2)
                    h = "0" + h;
                builder.append(h);
            }
            digest = builder.toString();
        } catch (Exception e) { }
        return digest;
    }
	
	public static String encode(String input) {
		String result;
		try {
			byte[] data = input.getBytes();
			byte[] keyBytes = (keyC + keyB + keyA + keyD).getBytes();
			ByteBuffer bb = ByteBuffer.allocate(data.length);
			
			// XOR with the repeating key, then Base64 and URL-encode the result
			for (int i = 0; i < data.length; i++) {
				// The key wraps around, so the input byte at index equal to the key length reuses
				// key byte 0.
				bb.put((byte) ((char)data[i] ^ (char)keyBytes[i % keyBytes.length] % 256));
			}
			
			result = Base64.encodeToString(bb.array(), Base64.DEFAULT);
			// Base64 DEFAULT output can hold '+', '/', '=' and line breaks, which URL encoding
			// escapes.
			result = URLEncoder.encode(result);
			Logger.debug("" + result);			
		} catch (Exception e) {
			Logger.debug("!!!! D FAIL: " + e.getMessage() + " / ");
			result = "";
		}
		return result;
	}
	
	public static String decode(String input) {
		String result;
		try {
			input=URLDecoder.decode(input);
			// Trailing '=' padding is stripped before Base64 decoding.
			while (input.length() > 0 && input.endsWith("=")) {
				input = input.substring(0, input.length() - 1);
			}
			byte[] data = Base64.decode(input, Base64.DEFAULT);			
			byte[] keyBytes = (keyC + keyB + keyA + keyD).getBytes();
			
			StringBuffer output = new StringBuffer();
			for (int i = 0; i < data.length; i++){
			   output.append ((char)((char)data[i] ^ (char)keyBytes[i % keyBytes.length])); 
			}

			result = output.toString();
			Logger.debug("" + result);
		} catch (Exception e) {
			Logger.debug("!!!! D FAIL: " + e.getMessage() + " / ");
			result = "";
		}
		return result;
	}
}
