/*
 * Turns tracked findings from the server into Eclipse markers on workspace files, and reads them
 * back again. createMarkers puts a file's findings straight onto that file. For any other resource
 * it groups findings by uniform path, maps each path to a local file in the same project, and sets
 * line and offset attributes only in that case. Every marker holds the whole finding serialized as
 * XML, and getFindingFromMarker restores it; opening the details page and blacklisting both rely
 * on it. createLocationAdjuster pairs the server's copy of a file with the local copy, so callers
 * can shift finding locations to match local edits.
 */
package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.EclipseServiceClient;
import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.ide.commons.ui.marker.MarkerUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Utility methods for handling findings markers. */
public class FindingsMarkerUtils {

	/**
	 * Used only to warn when a finding arrives without an assessment.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID of the finding marker type. */
	public static final String MARKER_ID = "com.melnevo.ide.findingsMarker";

	/** End line number of the finding if it spans multiple lines. */
	public static final String END_LINE_NUMBER_KEY = "endLineNumber";

	/** Serialized {@link TrackedFinding}. */
	private static final String FINDING_KEY = "finding";

	/** A finding's group id. */
	public static final String GROUP_KEY = "group";

	/** A finding's category name. */
	public static final String CATEGORY_KEY = "category";

	/** A finding's assessment. */
	public static final String ASSESSMENT_KEY = "assessment";

	/** A finding's origin branch. */
	public static final String ORIGIN_KEY = "origin";

	/** Creates a location adjuster for the given resource */
	public static LocationAdjuster createLocationAdjuster(IResource resource) {
		// Only files have content to compare, so folders and projects yield null, and callers must
		// handle a null adjuster.
		if (!(resource instanceof IFile)) {
			return null;
		}

		IFile file = (IFile) resource;

		String serverContent = loadServerContent(file);
		String localContent = readFileContent(file);
		// A failure in either source, whether service error, missing file or read error, has
		// already been logged and gives no adjuster.
		if (serverContent == null || localContent == null) {
			return null;
		}
		return new LocationAdjuster(serverContent, localContent);
	}

	/**
	 * Returns the local file text, or null when the file does not exist or cannot be read; errors
	 * are logged, not thrown.
	 */
	private static String readFileContent(IFile file) {
		try {
			if (file.exists()) {
				try (InputStream inputStream = file.getContents()) {
					return FileSystemUtils.readStream(inputStream);
				}
			}
		} catch (IOException | CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		return null;
	}

	/**
	 * Service failures are logged and turned into null, so createLocationAdjuster needs only a
	 * null check.
	 */
	private static String loadServerContent(IFile file) {
		try {
			return EclipseServiceClient.getSourceCode(file);
		} catch (ServiceCallException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			return null;
		}
	}

	/**
	 * Creates markers in the given resource according to the supplied tracked
	 * findings. These findings must only include findings for the given
	 * resource.
	 */
	public static void createMarkers(List<TrackedFinding> findings, IResource resource) {
		if (resource instanceof IFile) {
			// Markers on a single file get no line or offset attributes here; their positions are
			// left to be set later by a caller.
			createMarkersForFile(findings, (IFile) resource, false);
		} else {
			createMarkersForFolder(findings, resource);
		}
	}

	private static void createMarkersForFile(List<TrackedFinding> findings, IFile file, boolean setLocation) {
		for (TrackedFinding finding : findings) {
			createMarker(finding, file, setLocation);
		}
	}

	/**
	 * A folder's findings may belong to many files, so they are split per file and each file's
	 * markers get their locations set directly.
	 */
	private static void createMarkersForFolder(List<TrackedFinding> findings, IResource resource) {
		ListMap<String, TrackedFinding> findingsPerFile = mapFindingsToFiles(findings);
		for (String uniformPath : findingsPerFile.getKeys()) {
			try {
				// If the path has no local file, its findings are skipped silently; a mapping
				// error is logged, and the loop goes on with the next path.
				Optional<IFile> file = ResourceMapper.melnevoToLocalResourceInSameProjectAs(resource, uniformPath);
				if (file.isPresent()) {
					createMarkersForFile(findingsPerFile.getCollection(uniformPath), file.get(), true);
				}
			} catch (ResourceMapperException e) {
				LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			}
		}

	}

	/**
	 * Keys by uniform path. For example, two findings in a.java and one in b.java give two keys,
	 * holding two findings and one finding.
	 */
	private static ListMap<String, TrackedFinding> mapFindingsToFiles(List<TrackedFinding> findings) {
		ListMap<String, TrackedFinding> findingsPerFile = new ListMap<>();
		for (TrackedFinding finding : findings) {
			findingsPerFile.add(finding.getLocation().getUniformPath(), finding);
		}
		return findingsPerFile;
	}

	/** @return all findings markers in the given file */
	public static IMarker[] getFindingMarkers(IFile file) throws CoreException {
		// With false, subtypes of the marker type are not returned; DEPTH_ZERO looks only at the
		// file itself.
		return file.findMarkers(MARKER_ID, false, IResource.DEPTH_ZERO);
	}

	/** @return whether there are any findings markers in the given file */
	public static boolean hasFindingMarkers(IFile file) {
		try {
			IMarker[] markers = getFindingMarkers(file);
			return markers.length > 0;
		} catch (CoreException e) {
			// A lookup failure is reported as having no markers.
			return false;
		}
	}

	/** Removes all markers in the given resource. */
	public static void removeAllMarkers(IResource resource) {
		MarkerUtils.removeMarkers(resource, MARKER_ID);
	}

	private static void createMarker(TrackedFinding finding, IFile file, boolean setLocation) {
		// we do not want to create markers on files that are not accessible
		if (!file.isAccessible()) {
			return;
		}
		ElementLocation location = finding.getLocation();
		try {
			String message = finding.getMessage();
			// Findings that are not real-time are tagged, so "Unused import" becomes "Unused
			// import (nightly)".
			if (!finding.isRealTime()) {
				message += " (nightly)";
			}
			// The marker exists from here on. An early return below leaves it with its message,
			// serialized finding, category and group, but without assessment, origin or location.
			IMarker marker = createMarker(file, message);
			marker.setAttribute(FINDING_KEY, XmlSerializationUtils.serializeToXML(finding));
			marker.setAttribute(CATEGORY_KEY, finding.getCategoryName());
			marker.setAttribute(GROUP_KEY, finding.getGroupName());

			if (finding.getAssessment() == null) {
				LOGGER.warn("Could not extract finding from DTO: {}", finding);
				return;
			}

			marker.setAttribute(ASSESSMENT_KEY, finding.getAssessment().toString());
			// The origin is the branch of the commit where the finding first appeared.
			marker.setAttribute(ORIGIN_KEY, finding.getBirthCommit().getBranchName());

			if (setLocation) {
				setLocation(marker, location);
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), "Marker could not be created", e);
		}
	}

	/**
	 * Returns the finding that was originally used to create the marker. This
	 * reports an error if no such finding could be found.
	 * <ul>
	 * <li>If the finding could be restored, it is returned.</li>
	 * <li>If no finding could be found, * <code>null</code> is returned.</li>
	 * </ul>
	 */
	public static TrackedFinding getFindingFromMarker(IMarker marker) {
		TrackedFinding finding;
		try {
			// Returns null when the attribute is absent, which is reported with the marker's
			// message and resource.
			String xml = marker.getAttribute(FINDING_KEY, null);
			if (xml == null) {
				LoggingUtils.error(
						MelnevoIDEActivator.getDefault(), "No persisted finding found in marker with message '"
								+ marker.getAttribute(IMarker.MESSAGE) + "' in resource '"
								+ marker.getResource() + "'",
						null);
				return null;
			}
			// A malformed XML payload raises IOException, which is logged and gives null.
			finding = XmlSerializationUtils.deserializeFromXML(xml, TrackedFinding.class);
		} catch (IOException | CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			return null;
		}

		return finding;
	}

	/** Creates a finding marker in the given file. */
	private static IMarker createMarker(IFile file, String message) throws CoreException {
		IMarker marker = MarkerUtils.createMarker(file, message, MARKER_ID);
		// Stores the message under IMarker.MESSAGE, which is what getFindingFromMarker quotes when
		// no finding is stored.
		marker.setAttribute(IMarker.MESSAGE, message);
		return marker;
	}

	/** Splits a location string into its start and end line */
	public static Pair<Integer, Integer> splitLocationString(String locationString) {
		// Inverse of getLocationString. "12-15" gives (12, 15) and "7" gives (7, 7). Parts after
		// the second are ignored, and non-numeric parts throw NumberFormatException.
		CCSMAssert.isFalse(StringUtils.isEmpty(locationString), "Expected non-empty location string");

		String[] parts = locationString.split("-");
		if (parts.length == 1) {
			return new Pair<>(Integer.valueOf(parts[0]), Integer.valueOf(parts[0]));
		}
		return new Pair<>(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
	}

	/** Constructs a location string */
	public static String getLocationString(int startLine, int endLine) {
		// (7, 7) becomes "7" and (12, 15) becomes "12-15".
		if (startLine == endLine) {
			return String.valueOf(startLine);
		}

		return startLine + "-" + endLine;
	}

	public static void setLocation(IMarker marker, ElementLocation location) throws CoreException {
		int startLine = 1;
		int endLine = 1;
		int startPosition = -1;
		int endPosition = -1;
		if (location instanceof TextRegionLocation) {
			TextRegionLocation regionLocation = (TextRegionLocation) location;
			startLine = regionLocation.getRawStartLine();
			endLine = regionLocation.getRawEndLine();
			startPosition = regionLocation.getRawStartOffset();
			endPosition = regionLocation.getRawEndOffset();
		}
		marker.setAttribute(IMarker.LOCATION, getLocationString(startLine, endLine));
		marker.setAttribute(IMarker.LINE_NUMBER, startLine);
		marker.setAttribute(END_LINE_NUMBER_KEY, endLine);
		// Negative offsets mean no character range, so CHAR_START and CHAR_END are left unset.
		if (startPosition >= 0) {
			marker.setAttribute(IMarker.CHAR_START, startPosition);
		}
		if (endPosition >= 0) {
			// CHAR_END points one past the last character. Raw offsets 10 to 14 become CHAR_START
			// 10 and CHAR_END 15.
			marker.setAttribute(IMarker.CHAR_END, endPosition + 1);
		}
	}

	/** Opens the finding details web page for the given finding. */
	public static void openFindingInBrowser(IMarker marker) {
		try {
			IWebBrowserService webBrowser = EclipseServiceRegistry.getInstance()
					.getService(IWebBrowserService.class);
			// If the URI cannot be built, the error is logged and no browser opens.
			webBrowser.open(getFindingsDetailsURI(marker));
		} catch (URISyntaxException | ResourceMapperException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
	}

	private static URI getFindingsDetailsURI(IMarker marker) throws ResourceMapperException, URISyntaxException {
		// A missing finding is raised as ResourceMapperException, so openFindingInBrowser's single
		// catch logs it.
		TrackedFinding finding = getFindingFromMarker(marker);
		if (finding == null) {
			throw new ResourceMapperException("No finding stored in marker of " + marker.getResource());
		}
		MappedResource mappedResource = ResourceMapper.localToMelnevoResource(marker.getResource());
		String urlString = mappedResource.getServerDetails().getUrl() + "/findings.html#details/"
				+ mappedResource.getProjectName() + "/?id=" + finding.getId();

		String branch = mappedResource.getBranch();
		// Findings born on the pre-commit branch are shown on that branch.
		if (finding.getBirthCommit().getBranchName().equals(mappedResource.getServerDetails().getPreCommitBranch())) {
			branch = mappedResource.getServerDetails().getPreCommitBranch();
		}

		// Without a branch, the URL carries no t= parameter.
		if (!StringUtils.isEmpty(branch)) {
			urlString += "&t=" + CommitDescriptor.latestOnBranch(branch).toServiceCallFormat();
		}

		// normalize resolves "." and ".." path segments before the browser opens the address.
		return new URI(urlString).normalize();
	}

	public static void blacklistFindingWithRationale(IMarker marker, String rationale, String label,
			EFindingBlacklistType type) {
		// Without a stored finding nothing is blacklisted and the marker stays.
		TrackedFinding finding = getFindingFromMarker(marker);
		if (finding == null) {
			return;
		}

		ICheckoutFactory vcsCheckoutFactory = EclipseServiceRegistry.getInstance()
				.getService(ICheckoutFactory.class);
		// The branch of the local checkout is preferred; the branch configured in the prefix
		// mapping registry is the fallback.
		Optional<String> branch = CheckoutUtils.getPrimaryBranch(vcsCheckoutFactory,
				new EclipseResource(marker.getResource()));

		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(marker.getResource().getProject());
		NamedServerDetails serverDetails = MelnevoConnectionRegistry.getInstance()
				.getServer(registry.getMelnevoServer());
		// The job runs asynchronously, and the marker below is deleted at once without waiting for
		// the server's result.
		new BlacklistingJob(finding.getId(), rationale, label, type, serverDetails,
				registry.getMelnevoProject(),
				branch.orElse(registry.getBranch()))
						.schedule();

		try {
			// A failed deletion is logged, and the blacklisting job stays scheduled.
			marker.delete();
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(),
					"Problem removing finding marker from: " + marker.getResource().getName(), e);
		}
	}
}
