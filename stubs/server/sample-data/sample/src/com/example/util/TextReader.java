// Sample source of the stand-in Melnevo server's data (the real server cannot be had).
package com.example.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads text files. */
public class TextReader {

	/** Returns the text of the file, or an empty string if it cannot be read. */
	public static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
		}
		return "";
	}
}
