package com.obdetor.fs.ws.client.mail.utilities;

import com.obdetor.smail.interfaces.SMail;

/**
 * What createSMail wrote: the .smail file, its name, the subject used in the name, and the mail.
 */
public class SMailResult {

	private String filePath;

	private String fileName;

	private String subject;

	private SMail mail;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public SMail getMail() {
		return mail;
	}

	public void setMail(SMail mail) {
		this.mail = mail;
	}
}
