/*
 * Unchecked exception whose Logger constructors log the message and then throw a new DFSException,
 * so they never return; the three-argument form throws one that carries only the cause, not the
 * message.
 */
package com.splunk.df.util;

import org.apache.log4j.Logger;

public class DFSException extends RuntimeException {

	public DFSException(String msg) {
		super(msg);
	}
	public DFSException(Throwable cause) {
		super(cause);
	}
	public DFSException(Logger logger, String msg) {
		logger.error(msg);
		throw new DFSException(msg);
	}
	public DFSException(Logger logger, String msg, Throwable cause) {
		logger.error(msg);
		throw new DFSException(cause);
	}
}
