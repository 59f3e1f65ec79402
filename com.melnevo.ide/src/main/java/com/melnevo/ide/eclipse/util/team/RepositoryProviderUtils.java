package com.melnevo.ide.eclipse.util.team;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/** Team provider information of projects that needs no provider plug-in. */
public class RepositoryProviderUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The persistent project property in which RepositoryProvider stores the id of a project's provider. */
	private static final QualifiedName PROVIDER_KEY = new QualifiedName("org.eclipse.team.core", "repository");

	/** The branch part of an SVN URL: trunk, or the name below branches/ or tags/. */
	private static final Pattern SVN_BRANCH = Pattern.compile("/(?:branches|tags)/([^/]+)|/(trunk)(?:/|$)");

	/** Returns whether the project is shared with the team provider of the given id. */
	public static boolean hasRepositoryProvider(IProject project, String providerId) {
		try {
			return project.isAccessible() && providerId.equals(project.getPersistentProperty(PROVIDER_KEY));
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Returns the branch of the project's SVN working copy, from its repository URL as given by the
	 * svn command line client; empty if that fails or the URL has no trunk/branches/tags part.
	 */
	public static Optional<String> getSvnBranch(IProject project) {
		try {
			Process process = new ProcessBuilder("svn", "info", "--non-interactive", "--show-item", "url",
					project.getLocation().toOSString()).redirectErrorStream(true).start();
			String url = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			Matcher matcher = SVN_BRANCH.matcher(url);
			if (process.waitFor() != 0 || !matcher.find()) {
				return Optional.empty();
			}
			return Optional.of(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		} catch (IOException e) {
			LOGGER.debug("Could not run svn info for " + project, e);
			return Optional.empty();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}
}
