/*
 * Turns a TrackedFinding received from the server into a Finding tied to a given local and remote
 * resource. extractFinding reads the fields and maps the traffic-light color to an assessment. It
 * then checks that the finding's location lies in the expected remote path, takes its line span,
 * and clears the base branch for pre-commit findings. Any IllegalArgumentException raised along
 * this path, whether by the color mapping, the path check or the Finding constructor, makes the
 * result empty instead of failing.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Creates {@link Finding} objects from data from Melnevo. */
public class FindingUtils {

    private static final Logger LOGGER = LogManager.getLogger(FindingUtils.class);

    /**
     * Extracts a finding from the passed {@link TrackedFinding}. Returns an empty value if the finding has an
     * unexpected assessment or its location does not match the remote reference.
     */
    public static Optional<Finding> extractFinding(TrackedFinding findingDto, String baseBranch,
                                                   ResourceReference localReference,
                                                   RemoteResourceReference remoteReference) {

        LOGGER.traceEntry((String) null, findingDto, baseBranch, localReference, remoteReference);

        try {
            String id =  findingDto.getId();
            EAssessment assessment = extractAssessmentFromColor(findingDto.getAssessment());
            String message = findingDto.getMessage();
            String group = findingDto.getGroupName();
            String category = findingDto.getCategoryName();
            // Throws IllegalArgumentException when the location's path differs from
            // remoteReference's path, which ends in an empty result.
            ElementLocation location = checkLocation(findingDto.getLocation(), remoteReference);
            // Locations that are not text regions keep the line span 0 to 0.
            int firstLine = 0;
            int lastLine = 0;
            // Raw start and end lines are copied unchanged; a negative value makes the Finding
            // constructor throw, which also yields an empty result.
            if (location instanceof TextRegionLocation) {
                TextRegionLocation textRegion = (TextRegionLocation) location;
                firstLine = textRegion.getRawStartLine();
                lastLine = textRegion.getRawEndLine();
            }

            // Findings born in a pre-commit branch get no base branch
            if (findingDto.getBirthCommit().getBranchName()
                    .startsWith("__precommit__")) {
                baseBranch = null;
            }

            Finding finding = new Finding(id, assessment, message, group, category, baseBranch, firstLine, lastLine,
                    localReference, remoteReference);
            return LOGGER.traceExit(Optional.of(finding));
        } catch (IllegalArgumentException e) {
            LOGGER.catching(e);
            return LOGGER.traceExit(Optional.empty());
        }
    }

    /**
     * Only RED and YELLOW are accepted; any other color, or null, throws IllegalArgumentException,
     * so the finding is dropped.
     */
    private static EAssessment extractAssessmentFromColor(ETrafficLightColor colorAssessment) {
        Preconditions.checkArgument(colorAssessment != null, "Null assessment");
        switch (colorAssessment) {
            case RED:
                return EAssessment.RED;
            case YELLOW:
                return EAssessment.YELLOW;
            default:
                throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
        }
    }

    /**
     * Ensures the given location matches the expected remote reference. Returns the location again if it does,
     * otherwise throws an {@link IllegalArgumentException}.
     */
    private static ElementLocation checkLocation(ElementLocation location, RemoteResourceReference remoteReference) {
        // The location's path is converted with UniformPathCompatibilityUtil first, so both sides
        // are UniformPath objects compared with equals.
        UniformPath actualUniformPath = UniformPathCompatibilityUtil.convert(location.getUniformPath());
        UniformPath expectedUniformPath = remoteReference.getUniformPath();
        Preconditions.checkArgument(actualUniformPath.equals(expectedUniformPath),
                "Expected uniform path %s but was %s", expectedUniformPath, actualUniformPath);

        return location;
    }

}
