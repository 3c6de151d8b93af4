package com.obdetor.fs.ws.client.wrapper.html;

import com.obdetor.fs.helper.core.WrapperInputDetails;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.FileHeader;
import com.obdetor.fs.ws.client.crypto.SecurityProviderManager;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;
import com.obdetor.fs.ws.client.wrapper.html.helper.HtmlHelper;
import com.obdetor.fs.ws.client.wrapper.html.versions.InternalHtmlWrapperVersions;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a protected file in an HTML page: a form, posted to the policy server, whose hidden inputs
 * hold the metadata and header block of the protected file, the caller's custom attributes,
 * custom metadata and locale, and then the file itself as HtmlFsDataWriter writes it. Each value
 * sits between a repeated marker, where HtmlHelper finds it.
 */
public class HtmlWrapperHandler {

	private static final String HEADER_MARKER = "sec_fs_header";

	private static final String CUSTOM_ATTRIBUTES_MARKER = "sec_custom_attributes";

	private static final String CUSTOM_METADATA_MARKER = "sec_custom_metadata";

	private static final String LOCALE_MARKER = "sec_locale";

	/** Markers HtmlFsDataWriter writes. */
	private static final String VERSION_MARKER = "sec_file_ver";

	private static final String DIGEST_MARKER = "sec_fs_file_data_digest";

	private FsDataWriter writer = new HtmlFsDataWriter();

	private String policyServerUrl = null;

	/** Wrapper file versions read as HTML wrapped: this client's own and those set from outside. */
	private Set<String> versions = new HashSet<String>(new InternalHtmlWrapperVersions().getVersions());

	public void initialize(WSClientConfig config) throws WSClientException {
		this.policyServerUrl = config.getPolicyServerUrl();
	}

	/**
	 * Writes the page into htmlFile at its file pointer.
	 */
	public void wrapFile(RandomAccessFile protectedFile, byte[] headerBytes, RandomAccessFile htmlFile, WrapperInputDetails details)
			throws WSClientException {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Protected file</title></head><body>");
		page.append("<form method=\"post\" action=\"" + HtmlHelper.escapeHtml(policyServerUrl, false) + "\">");
		appendHiddenInput("header", HEADER_MARKER, WSClientUtil.bytesToHexCompact(headerBytes), page);
		appendHiddenInput("customAttributes", CUSTOM_ATTRIBUTES_MARKER, details.getCustomAttributes(), page);
		appendHiddenInput("customMetadata", CUSTOM_METADATA_MARKER, details.getCustomMetadata(), page);
		appendHiddenInput("locale", LOCALE_MARKER, details.getLocale(), page);
		try {
			htmlFile.write(WSClientUtil.toUtf8Bytes(page.toString()));
			writer.writeProtectedFile(protectedFile, details.getOriginalFileName(), details.isIrmAware(), details.getStorageId(), htmlFile);
			htmlFile.write(WSClientUtil.toUtf8Bytes("<input type=\"submit\" value=\"Open\"></input></form></body></html>"));
		} catch (IOException e) {
			throw new WSClientException(-600046, new Object[] {}, e);
		}
	}

	/**
	 * Writes the protected file held by htmlFile into protectedFile, checks it against the digest
	 * the page holds and returns its original name.
	 */
	public String unwrapFile(RandomAccessFile htmlFile, RandomAccessFile protectedFile) throws WSClientException {
		String originalName = writer.readFileName(htmlFile, 0);
		writer.writeFsData(htmlFile, 0, protectedFile);
		if (!HtmlHelper.readBetweenMarkers(htmlFile, DIGEST_MARKER, DIGEST_MARKER, 0, true).equals(digestOf(protectedFile))) {
			throw new WSClientException(-600092, new Object[] { "fileContent" });
		}
		return originalName;
	}

	/**
	 * Reads the header of the protected file from its metadata and header block in the page.
	 */
	public FileHeader readFileHeader(RandomAccessFile htmlFile) throws WSClientException {
		String header = HtmlHelper.readBetweenMarkers(htmlFile, HEADER_MARKER, HEADER_MARKER, 0, true);
		FileHeader fileHeader = new FileHeader();
		fileHeader.readHtmlWrappedHeader(WSClientUtil.hexToBytes(header));
		return fileHeader;
	}

	/**
	 * True when the file holds a wrapper file version this handler reads.
	 */
	public boolean isHtmlWrapped(RandomAccessFile htmlFile) throws WSClientException {
		String version = HtmlHelper.readBetweenMarkers(htmlFile, VERSION_MARKER, VERSION_MARKER, 0, false);
		return version != null && versions.contains(version);
	}

	public String getCustomAttributes(RandomAccessFile htmlFile) throws WSClientException {
		return readValue(htmlFile, CUSTOM_ATTRIBUTES_MARKER);
	}

	public String getCustomMetadata(RandomAccessFile htmlFile) throws WSClientException {
		return readValue(htmlFile, CUSTOM_METADATA_MARKER);
	}

	public String getLocale(RandomAccessFile htmlFile) throws WSClientException {
		return readValue(htmlFile, LOCALE_MARKER);
	}

	/**
	 * Also reads as HTML wrapped the file versions that the given node's version children name.
	 */
	public void setExternalVersions(Node supportedVersions) throws WSClientException {
		NodeList nodes = XmlUtil.getNodeSet("version", supportedVersions, XPathFactory.newInstance().newXPath(), false);
		for (int i = 0; i < nodes.getLength(); i++) {
			versions.add(nodes.item(i).getTextContent().trim());
		}
	}

	/**
	 * A null value writes no input, and reads back as null.
	 */
	private void appendHiddenInput(String name, String marker, String value, StringBuilder page) {
		if (value == null) {
			return;
		}
		page.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + marker + HtmlHelper.escapeHtml(value, false) + marker + "\"></input>");
	}

	private String readValue(RandomAccessFile htmlFile, String marker) throws WSClientException {
		return HtmlHelper.unescapeHtml(HtmlHelper.readBetweenMarkers(htmlFile, marker, marker, 0, false));
	}

	private String digestOf(RandomAccessFile file) throws WSClientException {
		try {
			MessageDigest md = WSClientLibrary.getSecurityProviderManager().getMessageDigest(SecurityProviderManager.DEFAULT_PROVIDER, "SHA1");
			byte[] buffer = new byte[4194304];
			int count;
			file.seek(0);
			while ((count = file.read(buffer)) != -1) {
				md.update(buffer, 0, count);
			}
			return WSClientUtil.bytesToHexCompact(md.digest());
		} catch (IOException e) {
			throw new WSClientException(-600046, new Object[] {}, e);
		} catch (GeneralSecurityException e) {
			throw new WSClientException(-600016, new Object[] {}, e);
		}
	}
}
