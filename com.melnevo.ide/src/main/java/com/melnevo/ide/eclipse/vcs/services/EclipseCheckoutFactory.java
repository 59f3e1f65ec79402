/*
 * Adds two Subversion checkout kinds, backed by the Subclipse and Subversive team providers, to
 * the checkouts the generic factory supports. Each enum constant decides whether a project is
 * under its provider by checking the project's repository provider ID, and only then creates the
 * matching checkout object. openCheckout is shared by both constants: it unwraps the IDE project
 * to the Eclipse IProject, delegates to doOpen and logs the outcome. getSupportedCheckouts places
 * both constants ahead of the inherited list.
 */
package com.melnevo.ide.eclipse.vcs.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.util.team.RepositoryProviderUtils;
import com.melnevo.ide.eclipse.vcs.subclipse.SubclipseCheckout;
import com.melnevo.ide.eclipse.vcs.subversive.SubversiveCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IProject;

public class EclipseCheckoutFactory extends GenericCheckoutFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Additional VCS checkout methods that are only supported in Eclipse as they rely on Eclipse plugins.
     */
    private enum MoreSupportedCheckouts implements ISupportedCheckout {
        SUBCLIPSE {

            // Team provider ID a project must be mapped to for Subclipse to claim it; SUBVERSIVE
            // checks its own ID inline instead.
            private static final String TEAM_PROVIDER_ID = "org.tigris.subversion.subclipse.core.svnnature";

            @Override
            public String getDisplayName() {
                return "SVN (using Subclipse)";
            }

            @Override
            protected Optional<ICheckout> doOpen(IProject eclipseProject) {
                if (RepositoryProviderUtils.hasRepositoryProvider(eclipseProject, TEAM_PROVIDER_ID)) {
                    return Optional.of(new SubclipseCheckout(eclipseProject));
                }
                return Optional.empty();
            }
        },
        SUBVERSIVE {
            @Override
            public String getDisplayName() {
                return "SVN (using Subversive)";
            }

            @Override
            protected Optional<ICheckout> doOpen(IProject eclipseProject) {
                if (RepositoryProviderUtils.hasRepositoryProvider(eclipseProject,
                        "org.eclipse.team.svn.core.svnnature")) {
                    return Optional.of(new SubversiveCheckout(eclipseProject));
                }
                return Optional.empty();
            }
        };

        @Override
        public Optional<ICheckout> openCheckout(IIDEProject project) {
            // Precondition: project must be an EclipseProject whose getProject returns an
            // IProject; any other type fails here with a ClassCastException.
            IProject eclipseProject = (IProject) ((EclipseProject) project).getProject();
            Optional<ICheckout> checkout = doOpen(eclipseProject);
            // The two branches differ only in their debug message; not finding a checkout is
            // logged, not treated as an error.
            if (checkout.isPresent()) {
                LOGGER.debug("Found {} checkout.", this.getDisplayName());
                return checkout;
            } else {
                LOGGER.debug("Did not find {} checkout.", this.getDisplayName());
                return Optional.empty();
            }
        }

        /**
         * Implemented per constant; returns empty when the project lacks that constant's
         * repository provider.
         */
        protected abstract Optional<ICheckout> doOpen(IProject eclipseProject);

    }

    @Override
    public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
        // The order is SUBCLIPSE, SUBVERSIVE, then the superclass entries, so anything walking the
        // list in order tests the two SVN providers before the generic ones.
        return ImmutableList.<ISupportedCheckout>builder()
                .add(MoreSupportedCheckouts.values())
                .addAll(super.getSupportedCheckouts())
                .build();
    }
}
