package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.IntList;

/**
 * Stores ranges of covered lines per file together with a timestamp.
 */
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version ID. */
	private static final long serialVersionUID = 1L;

	/** line coverage for each file */
	private final Map<String, IntList> uniformPathToRanges = new HashMap<>();

	/** Timestamp of the coverage */
	private long timestamp;

	/**
	 * Creates a coverage info without a timestamp.
	 */
	public MultiFileRangeCoverageInfo() {
		// -1 marks a coverage info that has no timestamp.
		this(-1);
	}

	/**
	 * Creates a coverage info with the given timestamp.
	 * 
	 * @param timestamp
	 *            Timestamp of the coverage info.
	 */
	public MultiFileRangeCoverageInfo(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Adds the coverage of the other info to this. Ranges of files present in
	 * both are replaced by those of the other info. The timestamp is not
	 * changed.
	 * 
	 * @param newCoverage
	 *            new coverage to add
	 */
	public void addLineCoverage(MultiFileRangeCoverageInfo newCoverage) {
		for (Map.Entry<String, IntList> testCoverage : newCoverage.uniformPathToRanges.entrySet()) {
			// The whole range list of a path is replaced, and the IntList object is shared with
			// newCoverage rather than copied, so later additions here also change newCoverage.
			uniformPathToRanges.put(testCoverage.getKey(), testCoverage.getValue());
		}
	}

	/** Adds a range to the coverage for a specific file path */
	public void addLineCoverage(String uniformPath, IntList lines) {
		// Unlike the overload above, this appends to any list already stored for the path instead
		// of replacing it.
		uniformPathToRanges.computeIfAbsent(uniformPath, k -> new IntList()).addAll(lines);
	}

	/**
	 * Returns the timestamp of the coverage info.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets a new timestamp.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns coverage per uniform path */
	public Map<String, IntList> getCoverage() {
		// Returns the live map, so changes made through it alter this coverage info.
		return uniformPathToRanges;
	}

	/**
	 * Returns a string representation of the covered ranges per path, sorted
	 * by path, and the timestamp.
	 */
	@Override
	public String toString() {
		// Sorting by path gives a stable output, since HashMap iteration order is unspecified.
		return "Covered: "
				+ uniformPathToRanges.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey))
						.map(pair -> pair.getKey() + " " + pair.getValue()).collect(Collectors.joining(", "))
				+ "; timestamp: " + timestamp;
	}

	/**
	 * Moves the coverage stored for the path in the report to the path that
	 * identifies the file in Melnevo.
	 * 
	 * @param reportPath
	 *            The current path in the unprocessed report.
	 * @param pathInMelnevo
	 *            The path in Melnevo that identifies this file.
	 */
	public void changeFilePath(String reportPath, String pathInMelnevo) {
		// Nothing happens if the report path is unknown or equals the target. Any ranges already
		// stored under pathInMelnevo are overwritten, not merged.
		if (uniformPathToRanges.containsKey(reportPath) && !reportPath.equals(pathInMelnevo)) {
			IntList ranges = uniformPathToRanges.remove(reportPath);
			uniformPathToRanges.put(pathInMelnevo, ranges);
		}
	}
}
