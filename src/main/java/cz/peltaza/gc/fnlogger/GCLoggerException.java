/*
 * Unchecked exception that reports login, field-note reading and logging failures, so callers need
 * not declare checked exceptions.
 */
package cz.peltaza.gc.fnlogger;

public class GCLoggerException extends RuntimeException {

	private static final long serialVersionUID = -575843062701583212L;
	
	public GCLoggerException() {
		super();
	}
	
	public GCLoggerException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GCLoggerException(String message) {
		super(message);
	}
	
	public GCLoggerException(Throwable cause) {
		super(cause);
	}
}
