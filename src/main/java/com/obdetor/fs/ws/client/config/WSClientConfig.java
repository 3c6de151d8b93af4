package com.obdetor.fs.ws.client.config;

import com.obdetor.fs.ws.client.core.SupportedExtensions;

/**
 * Settings a caller hands to WSClient.newInstance: the policy server URL, and the supported
 * extensions, loaded by the caller, that serve as the client's resource manager.
 */
public class WSClientConfig {

	private String policyServerUrl;

	private SupportedExtensions resourceManager;

	public WSClientConfig(String policyServerUrl, SupportedExtensions resourceManager) {
		this.policyServerUrl = policyServerUrl;
		this.resourceManager = resourceManager;
	}

	public String getPolicyServerUrl() {
		return policyServerUrl;
	}

	public SupportedExtensions getResourceManager() {
		return resourceManager;
	}
}
