/*
 * Unchecked application exception that only forwards a message, a cause or both to
 * RuntimeException.
 */
package cn.melneria.photolib.exception;

/** 应用的业务异常 (不必声明) */
public class AppException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
}
