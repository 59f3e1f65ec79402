package com.melnevo.ide.findings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * One side of a clone comparison: the lines of a clone's region in a local file (an
 * {@link org.eclipse.compare.IStreamContentAccessor} with its encoding).
 */
public class FindingCloneData implements ITypedElement, IEncodedStreamContentAccessor {

	private final TextRegionLocation location;

	private final IFile file;

	/** Constructor; the location must already be adjusted to the local file. */
	public FindingCloneData(TextRegionLocation location, IFile file) {
		this.location = location;
		this.file = file;
	}

	/** Returns the file name and the line range, e.g. A.java (12-30). */
	@Override
	public String getName() {
		return file.getName() + " ("
				+ FindingsMarkerUtils.getLocationString(location.getRawStartLine(), location.getRawEndLine()) + ")";
	}

	@Override
	public Image getImage() {
		return CompareUI.getImage(file);
	}

	/** Returns the file extension, which selects the compare viewer's syntax highlighting. */
	@Override
	public String getType() {
		String extension = file.getFileExtension();
		return extension == null ? ITypedElement.UNKNOWN_TYPE : extension;
	}

	/** Returns the lines of the clone region (1-based, inclusive), UTF-8 encoded. */
	@Override
	public InputStream getContents() throws CoreException {
		String text;
		try (InputStream in = file.getContents()) {
			text = new String(in.readAllBytes(), file.getCharset());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.melnevo.ide", "Could not read " + file, e));
		}
		String region = text.lines().skip(location.getRawStartLine() - 1L)
				.limit(location.getRawEndLine() - location.getRawStartLine() + 1L).collect(Collectors.joining("\n"));
		return new ByteArrayInputStream(region.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the encoding of {@link #getContents()}. */
	@Override
	public String getCharset() {
		return StandardCharsets.UTF_8.name();
	}
}
