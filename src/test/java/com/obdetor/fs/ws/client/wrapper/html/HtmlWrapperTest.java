package com.obdetor.fs.ws.client.wrapper.html;

import static com.obdetor.fs.TestServer.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.core.UnwrapOutputDetails;
import com.obdetor.fs.helper.core.WrapperInputDetails;
import com.obdetor.fs.helper.env.HostDetails;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.WSClient;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.wrapper.html.helper.HtmlHelper;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HtmlWrapperTest {

	private static final String ATTRIBUTES = "<attr name=\"a&b\">it's</attr>";

	private static final String METADATA = "meta <&\"> Größe";

	private static final String LOCALE = "de_DE<&\">";

	private WSClient client;

	@Before
	public void initialize() throws Exception {
		TestServer.initialize();
		SupportedExtensions extensions = new SupportedExtensions();
		extensions.load(TestServer.appPath(), WSClientLibrary.SUPPORTED_EXT_INFO_PATH);
		client = WSClient.newInstance(new WSClientConfig(TestServer.url(), extensions));
	}

	@After
	public void terminate() throws Exception {
		TestServer.terminate();
	}

	private File protect(String name, byte[] content) throws Exception {
		File file = TestServer.file(name, content);
		String request = FileRequests.buildRequest(client.getFileDetailsXML(file.getPath()), HostDetails.getEnvDetails(),
				"<hot-folder><id>93</id></hot-folder>", XmlUtil.elementXml("activity-comments", "c"));
		client.protectAndGetFileName(file.getPath(), FSHelperLibrary.sendRequest(null, 27, request), file.getPath());
		return file;
	}

	private String wrap(File file) throws Exception {
		return client.wrap(new WrapperInputDetails(file.getPath(), file.getName(), true, "store-7", ATTRIBUTES, METADATA, LOCALE));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** An HTML file holding text, in a folder of its own. */
	private static String copy(String text) throws Exception {
		return TestServer.file("edited.txt.html", text.getBytes(StandardCharsets.UTF_8)).getPath();
	}

	@Test
	public void wrapsAndUnwrapsAProtectedFile() throws Exception {
		File file = protect("figures.txt", "quarterly figures".getBytes(StandardCharsets.UTF_8));
		byte[] protectedBytes = Files.readAllBytes(file.toPath());

		String html = wrap(file);

		assertEquals(file.getPath() + ".html", html);
		String text = read(html);
		assertFalse(text.contains(ATTRIBUTES));
		assertTrue(text.contains("sec_fs_file_org_namefigures.txtsec_fs_file_org_name"));
		assertTrue(text.contains("sec_storage_idstore-7sec_storage_id"));
		assertTrue(text.contains("sec_fs_irm_aware1sec_fs_irm_aware"));
		assertTrue(text.contains("sec_fs_file_size" + protectedBytes.length + "sec_fs_file_size"));
		assertTrue(client.isHtmlWrappedFile(html));
		assertFalse(client.isHtmlWrappedFile(TestServer.file("plain.txt", new byte[70000]).getPath()));
		assertEquals(client.getFileHeader(file.getPath()), client.getHtmlWrappedFileHeader(html));
		assertEquals(client.getFileId(file.getPath()), client.getHtmlWrappedFileId(html));
		assertEquals(ATTRIBUTES, client.getCustomAttributesFromHTMLFile(html));
		assertEquals(METADATA, client.getHtmlCustomMetadata(html));
		assertEquals(LOCALE, client.getLocaleFromHTMLFile(html));

		assertTrue(file.delete());
		UnwrapOutputDetails output = client.unwrap(html);
		assertEquals(file.getPath(), output.getFilePath());
		assertEquals(METADATA, output.getCustomMetadata());
		assertArrayEquals(protectedBytes, Files.readAllBytes(file.toPath()));
		assertEquals(2, file.getParentFile().list().length);
	}

	@Test
	public void splitsLargeFilesIntoBlocksAndJoinsThem() throws Exception {
		byte[] content = new byte[2 * 786432 + 1000];
		new Random(7).nextBytes(content);
		File file = protect("large.txt", content);
		byte[] protectedBytes = Files.readAllBytes(file.toPath());
		assertTrue(protectedBytes.length > 2 * 786432);

		String text = read(wrap(file));

		assertTrue(text.contains("name=\"fileContent(3)\""));
		assertFalse(text.contains("fileContent(4)"));
		String[] first = text.split("sec_fs_data_1_num");
		assertArrayEquals(Arrays.copyOf(protectedBytes, 786432), Base64.getDecoder().decode(first[1]));
		File copy = TestServer.file("copy.html", text.getBytes(StandardCharsets.UTF_8));
		assertEquals(new File(copy.getParent(), "copy.txt").getPath(), client.unwrap(copy.getPath()).getFilePath());
		assertArrayEquals(protectedBytes, Files.readAllBytes(new File(copy.getParent(), "copy.txt").toPath()));
	}

	@Test
	public void refusesUnsupportedFiles() throws Exception {
		assertTrue(client.isHtmlWrapSupported("a.txt"));
		assertFalse(client.isHtmlWrapSupported("a.docx"));
		for (String name : new String[] { "report.docx", "report.xyz" }) {
			File file = TestServer.file(name, new byte[70000]);
			assertFails(-600023, () -> client.wrap(new WrapperInputDetails(file.getPath(), name, false, null, null, null, null)));
			assertFalse(new File(file.getPath() + ".html").exists());
		}
		File plain = TestServer.file("figures.txt", new byte[] { 1 });
		assertFails(-600104, () -> client.unwrap(plain.getPath()));
	}

	@Test
	public void refusesChangedWrappedFiles() throws Exception {
		String text = read(wrap(protect("figures.txt", new byte[5000])));
		int data = text.indexOf("sec_fs_data_1_num") + "sec_fs_data_1_num".length() + 100;
		String digest = text.substring(text.indexOf("<input type=\"hidden\" name=\"digest\""), text.indexOf("<input type=\"submit\""));

		for (Object[] edit : new Object[][] { { -600092, text.substring(0, data) + (text.charAt(data) == 'A' ? 'B' : 'A') + text.substring(data + 1) },
				{ -600103, text.replace("sec_backward_version1sec_backward_version", "sec_backward_version2sec_backward_version") },
				{ -600100, text.replace(digest, "") } }) {
			assertFalse(text.equals(edit[1]));
			String edited = copy((String) edit[1]);
			assertFails((Integer) edit[0], () -> client.unwrap(edited));
			assertEquals(Arrays.toString(new File(edited).getParentFile().list()), 1, new File(edited).getParentFile().list().length);
		}
	}

	@Test
	public void readsExternalWrapperVersions() throws Exception {
		assertTrue(client.getSupportedHTMLWrapperVersions().getVersions().contains("1"));
		String html = copy(read(wrap(protect("figures.txt", new byte[10]))).replace("sec_file_ver1sec_file_ver", "sec_file_ver2sec_file_ver"));
		assertFalse(client.isHtmlWrappedFile(html));

		client.setExternalHtmlWrapperVersions(XmlUtil.parseDocument("<versions><version>2</version></versions>").getDocumentElement());

		assertTrue(client.isHtmlWrappedFile(html));
	}

	@Test
	public void helpersKeepAStrayAmpersandAndFindMarkersAcrossWhitespace() throws Exception {
		assertEquals("Q&A <&", HtmlHelper.unescapeHtml("Q&amp;A &lt;&"));
		File page = TestServer.file("page.html", "<p>\n  sec_marker".getBytes(StandardCharsets.US_ASCII));
		try (RandomAccessFile file = new RandomAccessFile(page, "r")) {
			assertEquals(6, HtmlHelper.findMarkerNoLimit(file, "sec_marker", 0, true));
		}
	}
}
