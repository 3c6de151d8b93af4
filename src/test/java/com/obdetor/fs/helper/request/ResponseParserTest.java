/*
 * Checks how ResponseParser reads the request-status block and other elements from a response, and
 * which error code each kind of unusable response raises. One parser is reused for two parses, and
 * the getters are expected to show only the second parse's values. A parser that has never parsed
 * successfully refuses its getters.
 */
package com.obdetor.fs.helper.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obdetor.fs.helper.exception.FSHelperException;

import org.junit.Test;

public class ResponseParserTest {

	/**
	 * Passes only when parse throws FSHelperException with the given code. The response doubles as
	 * the assertion message, so a failure names the input. A parse that returns normally reaches
	 * fail, whose AssertionError is not caught here.
	 */
	private static void assertRefused(int code, String response) {
		try {
			new ResponseParser().parse(response);
			fail("parsed: " + response);
		} catch (FSHelperException e) {
			assertEquals(response, code, e.getErrorCode());
		}
	}

	@Test
	public void readsStatusAndValues() throws Exception {
		ResponseParser parser = new ResponseParser();
		parser.parse("<r><request-status><return-value>1</return-value></request-status><ps-id>PS</ps-id></r>");
		assertEquals(1, parser.getReturnValue());
		assertNull(parser.getErrorMessage());
		// selectValue reads an element outside request-status by its tag name.
		assertEquals("PS", parser.selectValue("ps-id"));

		// A non-success return value is accepted once it carries an error message.
		parser.parse("<r><request-status><return-value>3</return-value><error-message>bad</error-message><display-message>Bad login</display-message></request-status></r>");
		assertEquals(3, parser.getReturnValue());
		assertEquals("bad", parser.getErrorMessage());
		assertEquals("Bad login", parser.getDisplayMessage());
	}

	@Test
	public void refusesIncompleteResponses() {
		// Inputs run from none at all, through unclosed XML, a root without request-status, a
		// status without a return value, to a non-numeric return value.
		assertRefused(-600085, null);
		assertRefused(-600001, "<r>");
		assertRefused(-600008, "<r><status/></r>");
		assertRefused(-600003, "<r><request-status></request-status></r>");
		assertRefused(-600004, "<r><request-status><return-value>one</return-value></request-status></r>");
		// A failure must name its error.
		assertRefused(-600003, "<r><request-status><return-value>3</return-value></request-status></r>");
	}

	@Test
	public void gettersNeedASuccessfulParse() {
		// A fresh parser has no parsed response, so its getters throw instead of returning a
		// default.
		ResponseParser parser = new ResponseParser();
		try {
			parser.getReturnValue();
			fail();
		} catch (FSHelperException e) {
			assertEquals(-600088, e.getErrorCode());
		}
	}
}
