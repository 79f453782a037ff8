/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.lanvebex.createMBOM;

public class MBOMHasChildrenException extends RuntimeException {
	private static final long serialVersionUID = 6565126142387135624L;

	public MBOMHasChildrenException(String message) {
		super(message);
	}

}
