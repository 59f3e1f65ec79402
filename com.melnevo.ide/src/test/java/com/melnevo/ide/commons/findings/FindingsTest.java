/*
 * Runs fixed inputs through FindingUtils.extractFinding, FindingsCacheService, FindingUris and
 * LocationAdjuster and compares exact results. The helpers extract and finding build every input
 * from the shared LOCAL and REMOTE references, so equal ids give equal Findings and path checks
 * compare against REMOTE's path.
 */
package com.melnevo.ide.commons.findings;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.index.utils.LinkCreationUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** FindingUtils, FindingsCacheService, FindingUris and LocationAdjuster. */
class FindingsTest {

    /**
     * The same local file and server path serve every case; REMOTE names server "s", project
     * "proj" and branch "main", which the link test relies on.
     */
    private static final ResourceReference LOCAL = ResourceReference.forFile(URI.create("file:/p/src/A.java"));
    private static final RemoteResourceReference REMOTE = RemoteResourceReference.forFile("s", "proj", "main",
            UniformPathCompatibilityUtil.convert("repo/src/A.java"));

    /** Red and yellow findings at the remote path become Findings (pre-commit births lose the base branch). */
    @Test
    void extractFinding() {
        assertEquals(Optional.of(new Finding("f1", EAssessment.RED, "msg", "g", "c", "main", 3, 5, LOCAL, REMOTE)),
                extract(ETrafficLightColor.RED, "repo/src/A.java", "main"));
        // The .get() needs a YELLOW finding to be extracted; its base branch is then expected to
        // be empty because the birth branch is a pre-commit one.
        assertEquals(Optional.empty(),
                extract(ETrafficLightColor.YELLOW, "repo/src/A.java", "__precommit__u").get().getBaseBranch());
        // Other colours, no assessment or another path: dropped
        assertFalse(extract(ETrafficLightColor.GREEN, "repo/src/A.java", "main").isPresent());
        // A finding with no colour at all is dropped, just like GREEN.
        assertFalse(extract(null, "repo/src/A.java", "main").isPresent());
        // Only the path differs from REMOTE's "repo/src/A.java", so the path alone decides.
        assertFalse(extract(ETrafficLightColor.RED, "repo/src/B.java", "main").isPresent());
    }

    /** The cache keeps a copy per commit and resource, tells listeners, removes only equal findings, holds 1000. */
    @Test
    void findingsCache() {
        FindingsCacheService cache = new FindingsCacheService();
        List<List<Finding>> notified = new ArrayList<>();
        // The listener copies each list it gets, so the checks below see the list as it was when
        // the listener was called.
        cache.addFindingsListener((resource, findings) -> notified.add(List.copyOf(findings)));
        List<Finding> findings = new ArrayList<>(List.of(finding("a"), finding("b")));
        // Clearing the caller's list afterwards must not empty the cache, which shows the cache
        // keeps a copy.
        cache.updateFindings("main", LOCAL, findings);
        findings.clear();
        assertEquals(List.of(finding("a"), finding("b")), cache.getFindings("main", LOCAL));
        assertNull(cache.getFindings("dev", LOCAL));
        // Removing a finding that is not cached changes nothing and notifies no listener; notified
        // ends up with just the update and the removal of "a".
        cache.removeFinding("main", LOCAL, finding("x"));
        cache.removeFinding("main", LOCAL, finding("a"));
        assertEquals(List.of(List.of(finding("a"), finding("b")), List.of(finding("b"))), notified);
        assertEquals(List.of(finding("b")), cache.getFindings("main", LOCAL));
        cache.invalidate();
        assertNull(cache.getFindings("main", LOCAL));
        // The bound counts findings, not entries: the older entry goes.
        cache.updateFindings("c1", LOCAL, Collections.nCopies(600, finding("a")));
        cache.updateFindings("c2", LOCAL, Collections.nCopies(600, finding("a")));
        assertNull(cache.getFindings("c1", LOCAL));
        assertEquals(600, cache.getFindings("c2", LOCAL).size());
    }

    /** The link is the details page that FindingsMarkerUtils builds by hand, at the head of the branch. */
    @Test
    void findingLink() {
        // The URL ends in '/', yet the link has no double slash; t=main:HEAD comes from the
        // finding's base branch "main".
        NamedServerDetails server = new NamedServerDetails("s", "http://h:8080/melnevo/", "u", "p", 0, true, null);
        assertEquals(URI.create("http://h:8080/melnevo/findings.html#details/proj/?id=f1&t=main:HEAD"),
                FindingUris.createUri(finding("f1"), server));
        // With a null commit the link has no t parameter, and a '/' is inserted after the bare
        // host.
        assertEquals("http://h/findings.html#details/proj/?id=f1",
                LinkCreationUtils.createFindingsDetailLink("http://h", "proj", "f1", null));
        assertThrows(IllegalArgumentException.class, () -> FindingUris.createUri(finding("f1"),
                new NamedServerDetails("t", "http://h", "u", "p", 0, true, null)));
    }

    /** Regions follow lines added above them, shrink to the lines still there and are gone with their text. */
    @Test
    void locationsFollowLocalEdits() {
        // server: a0 \n1 b2 b3 \n4 c5 \n6 d7; local: x0 \n1 a2 \n3 b4 b5 \n6 d7
        LocationAdjuster adjuster = new LocationAdjuster("a\nbb\nc\nd", "x\na\nbb\nd");
        assertEquals("4-5 3-3", text(adjuster.adjustLocation(new TextRegionLocation("f", 2, 3, 2, 2))));
        // Server offsets 2-5 cover "bb\nc"; "c" is gone locally, so the region shrinks to "bb".
        assertEquals("4-5 3-3", text(adjuster.adjustLocation(new TextRegionLocation("f", 2, 5, 2, 3))));
        assertEquals("7-7 4-4", text(adjuster.adjustLocation(new TextRegionLocation("f", 5, 7, 3, 4))));
        // The region holds only "c", which no longer exists locally, so no location is returned.
        assertNull(adjuster.adjustLocation(new TextRegionLocation("f", 5, 5, 3, 3)));
        ElementLocation file = new ElementLocation("f");
        // A whole-file location is returned as the same instance, not as a copy.
        assertSame(file, adjuster.adjustLocation(file));
    }

    /**
     * Formats a region as "startOffset-endOffset startLine-endLine", so one string checks all four
     * values.
     */
    private static String text(TextRegionLocation location) {
        return location.getRawStartOffset() + "-" + location.getRawEndOffset() + " " + location.getRawStartLine() + "-"
                + location.getRawEndLine();
    }

    private static Optional<Finding> extract(ETrafficLightColor color, String path, String birthBranch) {
        TrackedFinding dto = new TrackedFinding("f1", "msg", "g", "c", color,
                new TextRegionLocation(path, 10, 20, 3, 5), List.of(), new CommitDescriptor(birthBranch, 1), false);
        return FindingUtils.extractFinding(dto, "main", LOCAL, REMOTE);
    }

    /**
     * Only the id varies, so two calls with the same id build equal Findings; the cache checks
     * depend on this.
     */
    private static Finding finding(String id) {
        return new Finding(id, EAssessment.RED, "m", "g", "c", "main", 1, 2, LOCAL, REMOTE);
    }
}
