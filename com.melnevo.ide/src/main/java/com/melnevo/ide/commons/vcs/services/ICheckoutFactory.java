package com.melnevo.ide.commons.vcs.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.plugin.IPluginService;

/** Knows the kinds of checkouts that can be recognized. */
public interface ICheckoutFactory extends IPluginService {

	/** Returns the supported kinds of checkouts, in the order in which they are tried. */
	ImmutableList<ISupportedCheckout> getSupportedCheckouts();
}
