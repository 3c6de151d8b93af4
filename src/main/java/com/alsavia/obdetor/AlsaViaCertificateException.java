/*
 * Failure type for certificate installation, thrown by
 * FileSecureConfigBuilder.installCertificateIfNotExists. Because it extends Throwable, a catch of
 * Exception does not catch it.
 */
package com.alsavia.obdetor;

public class AlsaViaCertificateException extends Throwable {

	private static final long serialVersionUID = -1127225418028007432L;

	public AlsaViaCertificateException() {
		super();
	}

	public AlsaViaCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlsaViaCertificateException(String message) {
		super(message);
	}

	public AlsaViaCertificateException(Throwable cause) {
		super(cause);
	}

}
