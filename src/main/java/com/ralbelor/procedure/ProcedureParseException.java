/*
 * Checked exception for a procedure page definition that could not be parsed, holding a message or
 * a cause.
 */
package com.ralbelor.procedure;

public class ProcedureParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcedureParseException(String msg) {
		super(msg);
	}
	
	public ProcedureParseException(Throwable cause) {
		super(cause);
	}
}
