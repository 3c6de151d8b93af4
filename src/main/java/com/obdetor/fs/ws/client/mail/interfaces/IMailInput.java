package com.obdetor.fs.ws.client.mail.interfaces;

/**
 * A mail that a caller hands to WSClient.createSMail.
 */
public interface IMailInput {

	public String getFrom();

	public String getTo();

	public String getSubject();

	public String getBody();
}
