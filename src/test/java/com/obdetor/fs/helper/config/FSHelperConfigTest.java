/*
 * Checks how FSHelperConfig.load reads an fs-helper-config XML string. It covers the defaults for
 * the optional session-pool and proxy parts, the login block that each user type needs, and the
 * error code that each invalid or missing part gives. config() builds a document from an app path,
 * ps-details, login-details and any trailing parts, with the logger flag always false. Each case
 * changes one piece of a document that otherwise loads.
 */
package com.obdetor.fs.helper.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obdetor.fs.helper.exception.FSHelperException;

import org.junit.Test;

public class FSHelperConfigTest {

	private static final String URL = "<ps-details><urls><url><server>localhost</server><port>8443</port><app-name>ps</app-name></url></urls></ps-details>";
	/**
	 * A login as user type 1 with hot-folder cabinet 10. The end-user block that type 2 needs
	 * instead is built in endUserLoginNeedsItsBlock.
	 */
	private static final String CABINET = "<login-details><user-type>1</user-type><hotfolder-cabinet><id>10</id><passphrase>P</passphrase></hotfolder-cabinet></login-details>";

	private static String config(String appPath, String psDetails, String login, String rest) {
		return "<fs-helper-config><app-path>" + appPath + "</app-path><initalize-logger>false</initalize-logger>" + psDetails + login + rest + "</fs-helper-config>";
	}

	private static FSHelperConfig load(String xml) throws FSHelperException {
		FSHelperConfig config = new FSHelperConfig();
		config.load(xml);
		return config;
	}

	/**
	 * Passes only when load throws FSHelperException with exactly this code. The document is the
	 * assertion message, so a failure shows which case loaded.
	 */
	private static void assertRefused(int code, String xml) {
		try {
			load(xml);
			fail("loaded: " + xml);
		} catch (FSHelperException e) {
			assertEquals(xml, code, e.getErrorCode());
		}
	}

	@Test
	public void optionalPartsTakeTheirDefaults() throws Exception {
		// With no session-pool or proxy part, the pool max is 10, the session expiry is 900 and
		// there is no proxy.
		FSHelperConfig config = load(config("app", URL, CABINET, ""));
		assertEquals("app", config.getAppPath());
		assertEquals("[https://localhost:8443/ps]", config.getServerDetails().getURLs().toString());
		assertEquals(10, config.getConnectionPoolConfig().getMaxPoolSize());
		assertEquals(900, config.getConnectionPoolConfig().getDefaultSessionExpiry());
		assertNull(config.getProxyDetails());

		// Giving only max-size keeps the default expiry of 900.
		config = load(config("app", URL, CABINET, "<session-pool><max-size>3</max-size></session-pool><proxy-details><server>proxy</server><port>3128</port></proxy-details>"));
		assertEquals(3, config.getConnectionPoolConfig().getMaxPoolSize());
		assertEquals(900, config.getConnectionPoolConfig().getDefaultSessionExpiry());
		assertEquals("proxy", config.getProxyDetails().getServer());
		// A proxy without a port is dropped as a whole rather than refused.
		assertNull(load(config("app", URL, CABINET, "<proxy-details><server>proxy</server></proxy-details>")).getProxyDetails());
	}

	@Test
	public void endUserLoginNeedsItsBlock() throws Exception {
		String endUser = "<login-details><user-type>2</user-type><end-user><repository><rep-code>R</rep-code></repository>"
				+ "<auth-details><params><param><name>user</name><value>alice</value></param></params></auth-details></end-user></login-details>";
		load(config("app", URL, endUser, ""));
		// Each user type needs its own block. Type 2 without end-user and type 1 without
		// hotfolder-cabinet both fail with -600006.
		assertRefused(-600006, config("app", URL, "<login-details><user-type>2</user-type></login-details>", ""));
		assertRefused(-600006, config("app", URL, "<login-details><user-type>1</user-type></login-details>", ""));
	}

	@Test
	public void invalidValuesAreRefused() {
		// Each case has one value that load refuses with -600004: user type 3, a non-numeric port,
		// a pool size of 0, a timeout of -1, and the logger flag yes.
		assertRefused(-600004, config("app", URL, CABINET.replace("<user-type>1", "<user-type>3"), ""));
		assertRefused(-600004, config("app", URL.replace("8443", "x"), CABINET, ""));
		assertRefused(-600004, config("app", URL, CABINET, "<session-pool><max-size>0</max-size></session-pool>"));
		assertRefused(-600004, config("app", URL, CABINET, "<session-pool><default-session-timeout>-1</default-session-timeout></session-pool>"));
		assertRefused(-600004, config("app", URL, CABINET, "").replace("<initalize-logger>false", "<initalize-logger>yes"));
		// A blank app path gives -600006 rather than -600004.
		assertRefused(-600006, config(" ", URL, CABINET, ""));
	}

	@Test
	public void missingPartsAreRefused() {
		// A missing leaf element gives -600003. A missing or empty block, or the wrong root
		// element, gives -600008. A blank document gives -600083, and an unclosed root gives
		// -600001.
		assertRefused(-600003, config("app", URL, CABINET, "").replace("<app-path>app</app-path>", ""));
		assertRefused(-600003, config("app", URL.replace("<app-name>ps</app-name>", ""), CABINET, ""));
		assertRefused(-600008, config("app", "", CABINET, ""));
		assertRefused(-600008, config("app", "<ps-details><urls></urls></ps-details>", CABINET, ""));
		assertRefused(-600008, config("app", URL, "", ""));
		assertRefused(-600008, "<config/>");
		assertRefused(-600083, " ");
		assertRefused(-600001, "<fs-helper-config>");
	}
}
