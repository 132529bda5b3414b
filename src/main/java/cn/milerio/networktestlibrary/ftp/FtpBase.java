/*
 * Base for FTP clients that sets each timeout to 30 and decides whether passive data transfers use
 * the address the server suggests.
 */
package cn.milerio.networktestlibrary.ftp;

public abstract class FtpBase {

	protected int timeout;

	protected int connectTimeout;

	protected int readTimeout;

	private boolean useSuggestedAddress;

	protected FtpBase() {
		this(false);
	}

	protected FtpBase(boolean useSuggestedAddress) {
		this.timeout = 30;
		this.connectTimeout = 30;
		this.readTimeout = 30;
		// The system property overrides the constructor flag. true, yes or 1 force it on, and
		// false, no or 0 force it off. A missing property or any other value keeps the argument,
		// so "NO" gives false even when true is passed.
		String propertyValue = System.getProperty("ftp4j.passiveDataTransfer.useSuggestedAddress");
		if (propertyValue == null || (!"true".equalsIgnoreCase(propertyValue)
				&& !"yes".equalsIgnoreCase(propertyValue) && !"1".equals(propertyValue))) {
			if (propertyValue == null
					|| (!"false".equalsIgnoreCase(propertyValue) && !"no".equalsIgnoreCase(propertyValue)
							&& !"0".equals(propertyValue))) {
				this.useSuggestedAddress = useSuggestedAddress;
			} else {
				this.useSuggestedAddress = false;
			}
		} else {
			this.useSuggestedAddress = true;
		}
	}
}
