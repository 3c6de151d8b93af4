package com.obdetor.fs.ws.client.wrapper.html.versions;

import com.obdetor.fs.ws.client.wrapper.html.HtmlFsDataWriter;

import java.util.Collections;
import java.util.List;

/**
 * The HTML wrapper file versions this client writes and reads.
 */
public class InternalHtmlWrapperVersions {

	private final List<String> versions = Collections.singletonList(new HtmlFsDataWriter().getFileVersion());

	public List<String> getVersions() {
		return versions;
	}
}
