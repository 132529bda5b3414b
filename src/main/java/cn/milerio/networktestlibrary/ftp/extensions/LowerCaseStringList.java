package cn.milerio.networktestlibrary.ftp.extensions;

import cn.milerio.networktestlibrary.ftp.TextSink;

import java.util.ArrayList;

/**
 * List of strings that only grows; every entry is stored in lower case.
 * 
 */
public class LowerCaseStringList implements TextSink {
	private ArrayList entries = new ArrayList();

	/**
	 * Locking on the list keeps concurrent adds from interleaving. Null text throws
	 * NullPointerException.
	 */
	public void addLowerCase(String text) {
		synchronized (this.entries) {
			this.entries.add(text.toLowerCase());
		}
	}
}
