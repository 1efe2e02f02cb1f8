package com.torvevia.erps.psft.epm.securitybridge;

/**
 * The <CODE>EPMSecurityBridgeException</CODE> class
 * 
 * This class adds specific security bridge errors to java.lang.Exception.
 */
public class EPMSecurityBridgeException extends Exception {

	/**
	 * The {@link #EPMSecurityBridgeException(String)} constructor creates an
	 * instance of the {@link EPMSecurityBridgeException} class.
	 * 
	 * @param message
	 *            The <CODE>String</CODE> value defining the error message to be
	 *            passed to the exception handler.
	 */
	public EPMSecurityBridgeException(String message) {
		// Callers in the bridge pass text already looked up through ResourceManager, so no further
		// formatting happens here.
		super(message);
	}
}
