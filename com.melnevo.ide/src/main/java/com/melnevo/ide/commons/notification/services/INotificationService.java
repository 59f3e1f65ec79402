package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base interface for IDE independent notification services that handle user notifications.
 */
public interface INotificationService extends IPluginService, ILogger {

	/**
	 * Notifies the user about a connection error with the given message.
	 */
	void showConnectionError(String message);

	/**
	 * Notifies the user about a general configuration error for the given IDE project and the given message.
	 */
	void showConfigurationError(IIDEProject ideProject, String message);

	/**
	 * Notifies the user about a user-friendly error that can be shown in the same way without any interaction.
	 */
	void reportUserFriendlyError(String message);

	/**
	 * Notifies the user about a user-friendly warning that can be shown in the same way without any interaction.
	 */
	void reportUserFriendlyWarning(String message);

	/**
	 * Notifies the user about a user-friendly message that can be shown in the same way without any interaction.
	 */
	void reportUserFriendlyInfo(String message);

	/**
	 * Notifies the user about the fact that the mapping for the given resource is missing for the given IDE project.
	 */
	default void showMappingMissingError(IPhysicalResource resource, IIDEProject ideProject) {
		showConfigurationError(ideProject,
				"Mapping for " + resource.getPath() + " could not be found. Please add it by hand.");
	}

	/**
	 * Notifies the user about the fact that the server for the given IDE project is missing.
	 */
	default void showServerNotSetError(IIDEProject ideProject) {
		showConfigurationError(ideProject, "Melnevo server is not set.");
	}

	/**
	 * Notifies the user about the fact that the server with the given ID could not be found anymore.
	 */
	default void showServerIdNotFoundError(String serverId) {
		showConnectionError("Melnevo server " + serverId + " could not be found anymore. It may have been deleted.");
	}

	/**
	 * Notifies the user about the fact that the project for the given IDE project is missing.
	 */
	default void showProjectNotSetError(IIDEProject ideProject) {
		showConfigurationError(ideProject, "Melnevo project is not set");
	}

	/**
	 * Rewrite the connection error message for a better overview.
	 */
	default String rewriteConnectionErrorMessage(String message) {
		// Only messages containing "Connection refused" are replaced by the UNREACHABLE
		// description, and every other message is returned unchanged. A null argument throws
		// NullPointerException.
		if (message.contains("Connection refused")) {
			message = EMelnevoServerState.UNREACHABLE.getDescription();
		}
		return message;
	}

	/**
	 * Shows an information that the Pre-Commit results are now available in the background and potentially a balloon
	 * window. Also provides a statistic about the changes in Findings.
	 *
	 * @param target
	 * 		The target slot the results and shown changes belong to
	 * @param updates
	 * 		All relevant changes between the current and previous Pre-Commit run
	 */
	void showPreCommitResultsAvailableInfo(TargetSlot target, Collection<FindingUpdate> updates);

	/**
	 * Summarizes the number of Findings that changed between two runs.
	 */
	static List<String> summarize(Collection<FindingUpdate> updates) {

		// An empty collection yields one line. Otherwise the result always has exactly three
		// lines, in the order added, removed, missed.
		if (updates.isEmpty()) {
			return Collections.singletonList("No change to the number of findings.");
		}

		// The choice pattern maps a count of 0 to "No findings", 1 to "1 finding" and anything
		// higher to "n findings". For example, 2 added, 0 removed and 1 missed give "2 findings
		// added.", "No findings removed." and "1 finding missed in changed code.". Each count
		// includes only updates of its own type.
		return Arrays.asList(
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} added.",
						updates.stream().filter(u -> u.getType() == FindingUpdate.EType.ADDED).count()),
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} removed.",
						updates.stream().filter(u -> u.getType() == FindingUpdate.EType.REMOVED).count()),
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} missed in changed code.",
						updates.stream().filter(u -> u.getType() == FindingUpdate.EType.MISSED).count())
		);
	}


	/**
	 * Summarizes the server ID and project ID.
	 */
	static String summarize(TargetSlot target) {
		// The placeholders are not in argument order: {1} is the project and {0} is the server. A
		// project p on server s yields "Pre-Commit Results for p @ s".
		return MessageFormat.format("Pre-Commit Results for {1} @ {0}", target.getServerId(), target.getProjectId());
	}
}
