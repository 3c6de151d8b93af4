/*
 * Checks how FSHelperException builds its messages. A known code fills its table text with the
 * parameters. An unknown code becomes code 0 with a message naming it. A server code and its text
 * are kept as given. FileRequests.combineExceptions joins the messages of several exceptions with
 * semicolons inside its own code's text.
 */
package com.obdetor.fs.helper.exception;

import static org.junit.Assert.assertEquals;

import com.obdetor.fs.helper.request.FileRequests;

import java.util.Arrays;

import org.junit.Test;

public class FSHelperExceptionTest {

	@Test
	public void messagesComeFromTheCodeTable() {
		FSHelperException e = new FSHelperException(-600004, new Object[] { 5, "user-type" });
		assertEquals(-600004, e.getErrorCode());
		assertEquals("Invalid value '5' specified for parameter 'user-type'.", e.getMessage());
		assertEquals("Library is not initialized.", new FSHelperException(-600086).getMessage());

		// The unknown code is not kept, so getErrorCode returns 0.
		FSHelperException unknown = new FSHelperException(-600999);
		assertEquals(0, unknown.getErrorCode());
		assertEquals("unknown error code : -600999", unknown.getMessage());

		FSHelperException server = new FSHelperException(3, "Bad login");
		assertEquals(3, server.getErrorCode());
		assertEquals("Bad login", server.getMessage());
	}

	@Test
	public void combinedExceptionsJoinTheirMessages() {
		FSHelperException combined = FileRequests.combineExceptions(-600082,
				Arrays.asList(new FSHelperException(-600086), new FSHelperException(-600087)), null);
		assertEquals(-600082, combined.getErrorCode());
		assertEquals("Failed to terminate library: 'Library is not initialized.;Library is terminated.'", combined.getMessage());
	}
}
