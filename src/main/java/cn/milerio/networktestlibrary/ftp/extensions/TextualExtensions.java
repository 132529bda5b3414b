package cn.milerio.networktestlibrary.ftp.extensions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Utility class with all extensions for some well-known textual files.
 * 
 */
public class TextualExtensions extends LowerCaseStringList {
	private static final Object LOCK = new Object();
	private static TextualExtensions instance;

	/**
	 * Private constructor to avoid direct instantiation.
	 */
	private TextualExtensions() {
		// Loads and adds the textual extensions from a file.
		BufferedReader reader = null;
		// Adds each whitespace-separated token from every line of the textualexts resource. Any
		// failure, including a missing resource, is swallowed and leaves the list only partly
		// filled.
		try {
			reader = new BufferedReader(
					new InputStreamReader(this.getClass().getResourceAsStream("textualexts")));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				StringTokenizer st = new StringTokenizer(line);
				while (st.hasMoreTokens()) {
					this.addLowerCase(st.nextToken());
				}
			}
		} catch (Exception t) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t2) {
				}
			}
		}
	}

	/**
	 * Builds the single instance lazily under LOCK, so concurrent first calls read the resource
	 * only once.
	 */
	public static TextualExtensions getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new TextualExtensions();
			}
		}
		return instance;
	}
}
