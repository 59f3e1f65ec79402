package com.melnevo.ide.commons.vcs;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.util.Optional;

/** Utility methods for {@link ICheckout}s. */
public class CheckoutUtils {

	/**
	 * Returns the branch of the checkout that holds the resource's project. The supported checkouts are tried in
	 * order; the first one found decides. Empty if there is no project, no checkout or no branch.
	 */
	public static Optional<String> getPrimaryBranch(ICheckoutFactory factory, IPhysicalResource resource) {
		Optional<IIDEProject> project = resource.getIDEProject();
		if (!project.isPresent()) {
			return Optional.empty();
		}
		for (ISupportedCheckout supportedCheckout : factory.getSupportedCheckouts()) {
			Optional<ICheckout> checkout = supportedCheckout.openCheckout(project.get());
			if (checkout.isPresent()) {
				return checkout.get().getPrimaryBranch();
			}
		}
		return Optional.empty();
	}
}
