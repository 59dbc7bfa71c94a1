/*
 * Reads a raw resource as UTF-8 text line by line and joins the lines with the platform line
 * separator, so each line, including the last, ends with one.
 */
package com.galreria.allsafeF.util;

import android.content.res.Resources;

import com.galreria.allsafeF.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceHelper {
	
	/**
	 * Raw text resource ids that callers pass to getRawResourceFileValue.
	 */
	public static final int ALL_SAFE = R.raw.allsafa;
	public static final int ALL_SAFE_USE = R.raw.allsafa_use;

	public static String getRawResourceFileValue(Resources resoucres, int id) {
		String value = "";  
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		String line;

		try {
			InputStream inputStream = resoucres.openRawResource(id);  
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));  
			
			while ((line = reader.readLine()) != null) {
				builder.append(line + System.getProperty("line.separator"));
			}  
			
			inputStream.close(); 
			// Assigned only after the whole file is read, so a read error returns an empty string
			// rather than partial text.
			value = builder.toString();
		} catch (IOException e) { }  

		return value;  
	}


}
