package com.obdetor.fs.ws.client.redirect;

import static com.obdetor.fs.TestServer.assertFails;
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class WSRedirectURLTest {

	private static final String BASE = "https://ps:8443/portal";

	private static final String HANDLER = BASE + "/PSDCWebRequestHandler.do";

	@Test
	public void buildsEachPageURLFromBaseSessionAndFlags() throws Exception {
		WSRedirectURL url = new WSRedirectURL(BASE, "S1");
		String session = HANDLER + ";jsessionid=S1?psp_session_token=S1&psp_request_type=";
		assertEquals(session + "10&psp_display_logout=1&psp_close_after_task=0&psp_repository_filter=2",
				url.getRedirectURLForPSHome(WSRedirectURL.PSP_REPOSITORY_FILTER_SKIP_SYS_REPO, true, false));
		assertEquals(session + "3&psp_display_logout=0&psp_close_after_task=1", url.getRedirectURLForAddCredential(false, true));
		assertEquals(session + "9&psp_selected_credential_id=42&psp_display_logout=1&psp_close_after_task=1",
				url.getRedirectURLForEditCredential(42, true, true));
		assertEquals(session + "5&psp_selected_file_id=7&psp_display_logout=0&psp_close_after_task=0",
				url.getRedirectURLForViewFileDetails(7, false, false));
		assertEquals(session + "6&psp_selected_file_id=7&psp_display_logout=1&psp_close_after_task=0",
				url.getRedirectURLForRedistributeFile(7, true, false));
		assertEquals(session + "7&psp_selected_file_id=7&psp_display_logout=0&psp_close_after_task=1",
				url.getRedirectURLForViewActivityLogForFile(7, false, true));
		assertEquals(session + "11&psp_selected_file_id=7&psp_display_logout=1&psp_close_after_task=1",
				url.getRedirectURLForTransferOwnership(7, true, true));

		url.setSesionId(null);
		assertEquals(HANDLER + "?psp_request_type=10&psp_display_logout=0&psp_close_after_task=0&psp_repository_filter=0",
				url.getRedirectURLForPSHome(WSRedirectURL.PSP_REPOSITORY_FILTER_SHOW_ALL, false, false));
	}

	@Test
	public void refusesBadFiltersAndBlankBaseURLs() throws Exception {
		WSRedirectURL url = new WSRedirectURL(BASE, "S1");
		assertFails(-600004, () -> url.getRedirectURLForPSHome(3, true, true));
		assertFails(-600004, () -> url.getRedirectURLForPSHome(-1, true, true));
		assertFails(-600039, () -> new WSRedirectURL(" ", "S1"));
		assertFails(-600039, () -> new WSRedirectURL(null, "S1"));
	}
}
