package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** A finding as tracked by the server over the history of a project. */
public class TrackedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String message;
	private final String groupName;
	private final String categoryName;
	private final ETrafficLightColor assessment;
	private final ElementLocation location;
	/** Locations of the other instances of a clone; empty for other findings. */
	private final List<ElementLocation> siblingLocations;
	/** The commit in which the finding appeared first. */
	private final CommitDescriptor birthCommit;
	/** Whether the finding comes from the real-time (not nightly) analysis. */
	private final boolean realTime;

	/** Constructor. */
	public TrackedFinding(String id, String message, String groupName, String categoryName,
			ETrafficLightColor assessment, ElementLocation location, List<ElementLocation> siblingLocations,
			CommitDescriptor birthCommit, boolean realTime) {
		this.id = id;
		this.message = message;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.assessment = assessment;
		this.location = location;
		this.siblingLocations = new ArrayList<>(siblingLocations);
		this.birthCommit = birthCommit;
		this.realTime = realTime;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the finding category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the locations of the clone siblings. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Returns whether the finding has clone siblings. */
	public boolean hasSiblings() {
		return siblingLocations != null && !siblingLocations.isEmpty();
	}

	/** Returns the commit in which the finding appeared first. */
	public CommitDescriptor getBirthCommit() {
		return birthCommit;
	}

	/** Returns whether the finding comes from the real-time analysis. */
	public boolean isRealTime() {
		return realTime;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id + " [" + assessment + "] " + message + " @ " + location;
	}
}
