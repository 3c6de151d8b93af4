package com.obdetor.smail;

import com.obdetor.smail.exception.SMailException;
import com.obdetor.smail.interfaces.SMail;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

/**
 * Stand-in for the maker's secure mail library, which is not available here: a plain text mail,
 * written as RFC 822 headers and a UTF-8 body.
 */
public class SMailMessage implements SMail {

	private final String from;

	private final String to;

	private final String subject;

	private final String body;

	public SMailMessage(String from, String to, String subject, String body) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	public void writeToStream(String provider, OutputStream out) throws SMailException {
		if (!"-1".equals(provider) && Security.getProvider(provider) == null) {
			throw new SMailException("Unknown security provider " + provider, null);
		}
		String mail = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
				+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body;
		try {
			out.write(mail.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SMailException("Can not write the mail", e);
		}
	}
}
