package com.zendanix.messaging.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Compression {
	
	
	private final static int EXPECTED_COMPRESSION_RATIO = 3;
	private static int BUFFER_LENGTH = 10240;
	
	/*
	 * This method performs our compression of the dataBytes, and returns
	 * byte array result
	 * 
	 * 
	 */
	
	public static byte[] compressBytes(byte[] dataBytes) throws IOException {
		
		// Initial capacity is only a sizing hint that assumes about 3:1 compression, for example
		// 30000 bytes gives 10000. The stream still grows past it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream((dataBytes.length / EXPECTED_COMPRESSION_RATIO));

		GZIPOutputStream gos = new GZIPOutputStream(baos);
		gos.write(dataBytes);
		// finish writes the remaining deflated data and the gzip trailer. Bytes taken before this
		// would not decompress.
		gos.finish();
		
		gos.close();

		return(baos.toByteArray());
	}
	
	
	/*
	 * This method performs our decompression of the encodedCompressedDataBytes, and returns
	 * byte array result of decompression. The byte array returned should map back to the original
	 * byte array passed into the compression method.
	 * 
	 * 
	 */
	public static byte[] decompressBytes(byte[] encodedCompressedDataBytes) throws IOException {

		
		// Throws an IOException if the input does not start with a gzip header.
		GZIPInputStream gis = new GZIPInputStream(
				new ByteArrayInputStream(encodedCompressedDataBytes));

		ByteArrayOutputStream outStream = new ByteArrayOutputStream((encodedCompressedDataBytes.length * EXPECTED_COMPRESSION_RATIO));

		byte[] buf = new byte[BUFFER_LENGTH];
		int len = 0;
		while ((len = gis.read(buf)) != -1) {
			outStream.write(buf, 0, len);
		}
		
		gis.close();
		outStream.close();

		return outStream.toByteArray();
	}
	

	/*
	 * This method compresses the bytes of dataString in the given character
	 * encoding and returns the compressed result as a base64 String.
	 * 
	 * 
	 */
	public static String compressString(String dataString, String charEncoding) throws IOException {
		
		 
		 // The same charEncoding must be passed to decompressString. An unknown name throws
		 // UnsupportedEncodingException, which is an IOException.
		 String  encodedCompressedString =  Base64.encode(compressBytes(dataString.getBytes(charEncoding)));
		 
		
		return encodedCompressedString;
	}
	
	/*
	 * This method performs our decompression of the input encodedCompressedDataString, which is just a base64 String object, and 
	 *  returns String result of decompression. The String returned should map back to the original
	 * String passed into the compression method.  If a different char algorithm is passed in, but the base 64
	 * string was created before with a char algorithm, no guarantees what decompression result will produce.
	 * 
	 * 
	 */

	public static String decompressString(String encodedCompressedDataString, String charEncoding) throws IOException, Exception {

		byte[] compressedStringBytes = Base64.decode(encodedCompressedDataString);
		String recoveredDataString = new String(decompressBytes(compressedStringBytes), charEncoding);
		
		return(recoveredDataString);

	}
	
	
}
