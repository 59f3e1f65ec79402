package org.solmerio.engine.commons.findings.location;

/**
 * Location of a text region in a file, as the server sees the file: lines are 1-based, offsets
 * are 0-based and the end offset is inclusive (-1 if unknown).
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	private final int rawStartOffset;
	private final int rawEndOffset;
	private final int rawStartLine;
	private final int rawEndLine;

	/** Constructor. */
	public TextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		super(uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the 0-based offset of the first character. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the 0-based offset of the last character (inclusive). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the 1-based first line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the 1-based last line (inclusive). */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}
}
