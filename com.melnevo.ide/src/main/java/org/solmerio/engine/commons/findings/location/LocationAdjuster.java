package org.solmerio.engine.commons.findings.location;

import java.util.Arrays;

/**
 * Maps locations in the server's text of a file onto the local, possibly edited text. Lines are
 * matched by a line-based diff (longest common subsequence of the whitespace-trimmed lines).
 */
public class LocationAdjuster {

	/** Offsets at which the lines of the server text start, plus one entry past the end. */
	private final int[] serverLineStarts;

	/** Offsets at which the lines of the local text start, plus one entry past the end. */
	private final int[] localLineStarts;

	/** For each 0-based server line the matching 0-based local line, or -1 if it is gone. */
	private final int[] serverToLocalLine;

	/** Constructor. */
	public LocationAdjuster(String serverContent, String localContent) {
		serverLineStarts = lineStarts(serverContent);
		localLineStarts = lineStarts(localContent);
		String[] server = lines(serverContent, serverLineStarts);
		String[] local = lines(localContent, localLineStarts);
		serverToLocalLine = new int[server.length];
		Arrays.fill(serverToLocalLine, -1);

		// Equal lines at the start and the end are matched directly; the diff runs on the rest.
		int n = server.length;
		int m = local.length;
		int prefix = 0;
		while (prefix < n && prefix < m && server[prefix].equals(local[prefix])) {
			serverToLocalLine[prefix] = prefix;
			prefix++;
		}
		int suffix = 0;
		while (suffix < n - prefix && suffix < m - prefix && server[n - 1 - suffix].equals(local[m - 1 - suffix])) {
			serverToLocalLine[n - 1 - suffix] = m - 1 - suffix;
			suffix++;
		}
		int a = n - prefix - suffix;
		int b = m - prefix - suffix;
		int[][] lcs = new int[a + 1][b + 1];
		for (int i = a - 1; i >= 0; i--) {
			for (int j = b - 1; j >= 0; j--) {
				lcs[i][j] = server[prefix + i].equals(local[prefix + j]) ? lcs[i + 1][j + 1] + 1
						: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		for (int i = 0, j = 0; i < a && j < b;) {
			if (server[prefix + i].equals(local[prefix + j])) {
				serverToLocalLine[prefix + i++] = prefix + j++;
			} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
	}

	/**
	 * Returns the location mapped onto the local text, or null if its region is gone. A region
	 * that lost lines at its ends shrinks to the lines still there. Non-text locations are
	 * returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ElementLocation> T adjustLocation(T location) {
		if (!(location instanceof TextRegionLocation)) {
			return location;
		}
		TextRegionLocation region = (TextRegionLocation) location;
		int first = region.getRawStartLine() - 1;
		int last = region.getRawEndLine() - 1;
		int start = first;
		while (start <= last && localLine(start) < 0) {
			start++;
		}
		int end = last;
		while (end >= start && localLine(end) < 0) {
			end--;
		}
		if (start > end) {
			return null;
		}
		int localStart = localLine(start);
		int localEnd = localLine(end);
		int startOffset = -1;
		int endOffset = -1;
		if (region.getRawStartOffset() >= 0 && region.getRawEndOffset() >= 0) {
			// The column is kept where the boundary line survived; otherwise the whole line counts.
			startOffset = localOffset(localStart,
					start == first ? region.getRawStartOffset() - serverLineStarts[first] : 0, false);
			endOffset = localOffset(localEnd,
					end == last ? region.getRawEndOffset() - serverLineStarts[last] : Integer.MAX_VALUE, true);
		}
		return (T) new TextRegionLocation(region.getUniformPath(), startOffset, endOffset, localStart + 1,
				localEnd + 1);
	}

	/** Returns the local line of the given server line, or -1. */
	private int localLine(int serverLine) {
		if (serverLine < 0 || serverLine >= serverToLocalLine.length) {
			return -1;
		}
		return serverToLocalLine[serverLine];
	}

	/** Returns the offset of the column in the local line, clamped to the line (an end to its last character). */
	private int localOffset(int line, int column, boolean end) {
		int length = localLineStarts[line + 1] - 1 - localLineStarts[line] - (end ? 1 : 0);
		return localLineStarts[line] + Math.max(0, Math.min(column, length));
	}

	private static int[] lineStarts(String text) {
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		int[] starts = new int[count + 1];
		int line = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				starts[line++] = i + 1;
			}
		}
		// The sentinel lets the last line end at the text's end like the others end at '\n'.
		starts[count] = text.length() + 1;
		return starts;
	}

	private static String[] lines(String text, int[] starts) {
		String[] lines = new String[starts.length - 1];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = text.substring(starts[i], starts[i + 1] - 1).strip();
		}
		return lines;
	}
}
