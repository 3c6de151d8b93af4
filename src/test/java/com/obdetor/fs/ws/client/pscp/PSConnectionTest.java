package com.obdetor.fs.ws.client.pscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.pscp.exception.PSCPSessionExpiredException;

import org.junit.After;
import org.junit.Test;

public class PSConnectionTest {

	@After
	public void terminate() throws Exception {
		TestServer.server().setSessionTimeout(1800);
		TestServer.terminate();
	}

	@Test
	public void sessionsExpireAMinuteBeforeTheServerTimeOut() throws Exception {
		TestServer.initialize();
		TestServer.server().setSessionTimeout(60);
		PSConnection first = FSHelperLibrary.getPSConnection();
		assertTrue(first.isExpired());
		FSHelperLibrary.releasePSConnection(first);
		PSConnection second = FSHelperLibrary.getPSConnection();
		assertNotSame(first, second);
		assertNotNull(second.getSessionId());
		assertNotEquals(first.getSessionId(), second.getSessionId());
		FSHelperLibrary.releasePSConnection(second);

		TestServer.server().setSessionTimeout(120);
		PSConnection third = FSHelperLibrary.getPSConnection();
		assertFalse(third.isExpired());
		FSHelperLibrary.releasePSConnection(third);
		assertSame(third, FSHelperLibrary.getPSConnection());
	}

	@Test
	public void aSessionDroppedByTheServerExpiresTheConnection() throws Exception {
		TestServer.initialize();
		PSConnection connection = FSHelperLibrary.getPSConnection();
		String sessionId = connection.getSessionId();
		TestServer.server().expireSessions();
		try {
			connection.sendRequest(5, FileRequests.buildRequest());
			fail("the old session was accepted");
		} catch (PSCPSessionExpiredException e) {
			assertEquals(-600071, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(sessionId));
		}
		assertTrue(connection.isExpired());
		assertNull(connection.getSessionId());

		FSHelperLibrary.releasePSConnection(connection);
		PSConnection next = FSHelperLibrary.getPSConnection();
		assertNotSame(connection, next);
		assertNotNull(next.getSessionId());
		FSHelperLibrary.releasePSConnection(next);
	}
}
