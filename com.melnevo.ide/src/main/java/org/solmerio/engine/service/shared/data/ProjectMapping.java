package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {@link ProjectMapping} maps a file path, using the patterns
 * {@link ProjectMapping#from} and {@link ProjectMapping#to}, to the project
 * with the id {@link ProjectMapping#projectId}.
 */
public class ProjectMapping {

	/** The full file path. */
	@JsonProperty(value = "fullFilePath")
	public final String fullFilePath;

	/** The id of the mapped project. */
	@JsonProperty(value = "projectId")
	public final String projectId;

	/** The pattern to map from. */
	@JsonProperty(value = "from")
	public final String from;

	/** The pattern to map to. */
	@JsonProperty(value = "to")
	public final String to;

	/**
	 * No-arg constructor for deserialization.
	 */
	public ProjectMapping() {
		// Defaults are empty strings, not null, so properties absent from the JSON stay empty.
		this("", "", "", "");
	}

	public ProjectMapping(String fullFilePath, String project, String from, String to) {
		this.fullFilePath = fullFilePath;
		this.projectId = project;
		this.from = from;
		this.to = to;
	}

	/**
	 * @return a human readable representation of this {@link ProjectMapping}.
	 */
	@Override
	public String toString() {
		// The full file path is left out of this representation.
		return new StringBuilder().append("ProjectMapping [").append("projectId=").append(projectId)
				.append(", from=").append(from).append(", to=").append(to).append("]").toString();
	}

}
