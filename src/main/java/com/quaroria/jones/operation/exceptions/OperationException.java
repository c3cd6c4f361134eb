/*
 * ViewerException raised by operations, built from an error code and a message with no cause.
 */
package com.quaroria.jones.operation.exceptions;

import com.quaroria.jones.ViewerException;
import com.quaroria.jones.ViewerExceptionCode;

public class OperationException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String msg) {
		super(errorCode, msg);
	}
}
