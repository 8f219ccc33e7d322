/*
 * Reads a stream or a file fully into a String.
 */
package com.obvimex.snaptales.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * The stream is read to its end but not closed; closing stays with the caller.
	 */
	public static String convertInputStreamToString(InputStream in)
			throws IOException {
		BufferedInputStream bi = new BufferedInputStream(in);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int byteRead = 0;
		while ((byteRead = bi.read()) != -1) {
			byteStream.write(byteRead);
		}
		// Bytes are decoded with the platform default charset.
		return byteStream.toString();
	}
	
	public static String convertFileToString(String filePath) throws Exception{
		File inFile = new File(filePath);
		FileInputStream fin = new FileInputStream(inFile);
		String ret = convertInputStreamToString(fin);
		fin.close();
		return ret;
	}
}
