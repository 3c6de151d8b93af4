/*
 * Checks WSClient.createSMail: the mail file is written into the output folder under a name built
 * from the subject, the mail's bytes are laid out as expected, and the subject is cut and stripped
 * of characters that file names cannot hold. Each test gets a fresh client and a fresh temporary
 * folder. The mail input is a fixed anonymous IMailInput that differs only in its subject.
 */
package com.obdetor.fs.ws.client.mail.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.ws.client.WSClient;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.mail.interfaces.IMailInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class SMailTest {

	private WSClient client;

	private File folder;

	@Before
	public void createClient() throws Exception {
		SupportedExtensions extensions = new SupportedExtensions();
		extensions.load(TestServer.appPath(), WSClientLibrary.SUPPORTED_EXT_INFO_PATH);
		client = WSClient.newInstance(new WSClientConfig("https://localhost:1/policyserver", extensions));
		folder = Files.createTempDirectory("smail").toFile();
	}

	private static IMailInput mail(String subject) {
		return new IMailInput() {
			public String getFrom() {
				return "alice@example.com";
			}

			public String getTo() {
				return "bob@example.com";
			}

			public String getSubject() {
				return subject;
			}

			public String getBody() {
				// CRLF and non-ASCII characters in the body check line endings and UTF-8 encoding.
				return "The report is attached.\r\nGrüße";
			}
		};
	}

	@Test
	public void writesTheMailIntoTheOutputFolder() throws Exception {
		File output = new File(folder, "mails");

		// The mails folder does not exist yet, so createSMail must create it before writing.
		SMailResult result = client.createSMail(mail("Quarterly report"), output.getPath());

		File file = new File(output, "Email_Quarterly report.smail");
		assertEquals(file.getPath(), result.getFilePath());
		assertEquals("Email_Quarterly report.smail", result.getFileName());
		assertEquals("Quarterly report", result.getSubject());
		byte[] content = Files.readAllBytes(file.toPath());
		String text = new String(content, StandardCharsets.UTF_8);
		// Headers come first, each ending in CRLF, followed by a blank line and the body.
		assertTrue(text, text.startsWith("From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Quarterly report\r\n"));
		assertTrue(text, text.endsWith("\r\n\r\nThe report is attached.\r\nGrüße"));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Writing the result's mail to a stream must reproduce the file's bytes exactly.
		result.getMail().writeToStream("-1", written);
		assertArrayEquals(content, written.toByteArray());
	}

	@Test
	public void cutsTheSubjectAndRemovesCharactersFileNamesCannotHold() throws Exception {
		String subject = "Re: Q3 <draft> \"a/b\\c\" *?|: tail beyond thirty";

		SMailResult result = client.createSMail(mail(subject), folder.getPath());

		assertEquals("Re Q3 draft abc  ta", result.getSubject());
		assertEquals("Email_Re Q3 draft abc  ta.smail", result.getFileName());
		String text = new String(Files.readAllBytes(new File(folder, result.getFileName()).toPath()), StandardCharsets.UTF_8);
		// The Subject header inside the file keeps the full, uncut subject.
		assertTrue(text, text.contains("\r\nSubject: " + subject + "\r\n"));
	}
}
