package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

import java.net.URI;

/** Opens URIs in a web browser. */
public interface IWebBrowserService extends IPluginService {

	/** Opens the URI in a web browser. */
	void open(URI uri);
}
