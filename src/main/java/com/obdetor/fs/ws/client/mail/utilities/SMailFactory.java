package com.obdetor.fs.ws.client.mail.utilities;

import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.mail.interfaces.IMailInput;
import com.obdetor.smail.SMailMessage;
import com.obdetor.smail.interfaces.SMail;

/**
 * Builds the mail library's SMail from a caller's mail input.
 */
public class SMailFactory {

	public static SMail create(IMailInput input) throws WSClientException {
		return new SMailMessage(input.getFrom(), input.getTo(), input.getSubject(), input.getBody());
	}
}
