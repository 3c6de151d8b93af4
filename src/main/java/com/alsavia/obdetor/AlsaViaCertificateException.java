package com.alsavia.obdetor;

/**
 * Raised when the certificate install fails. It extends Throwable, so catch (Exception) does not
 * catch it.
 */
public class AlsaViaCertificateException extends Throwable {

	private static final long serialVersionUID = -1127225418028007432L;

	public AlsaViaCertificateException() {
		super();
	}

	public AlsaViaCertificateException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public AlsaViaCertificateException(String string) {
		super(string);
	}

	public AlsaViaCertificateException(Throwable throwable) {
		super(throwable);
	}

}
