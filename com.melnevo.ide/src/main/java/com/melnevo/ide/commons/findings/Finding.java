/*
 * Holds one finding as an immutable value: its id, assessment, message, group and category, a line
 * span, an optional base branch, and the local and remote resource it belongs to. The constructor
 * checks the lines and rejects null for every field except the base branch, so every getter other
 * than getBaseBranch returns a non-null value. Equality and hashing cover all ten fields, so two
 * findings are equal only if every field matches.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;
import java.util.Optional;

/**
 * Representation of a finding, referencing both the local {@link ResourceReference} and the
 * {@link RemoteResourceReference} it belongs to.
 */
public final class Finding {

    private final String id;

    private final EAssessment assessment;

    private final String message;

    private final String group;

    private final String category;

    private final int firstLine;

    private final int lastLine;

    private final String baseBranch;

    private final ResourceReference localResource;

    private final RemoteResourceReference remoteResource;

    /**
     * Both line checks run before any field is set and throw IllegalArgumentException for a
     * negative line. A null in any argument other than baseBranch throws NullPointerException
     * instead.
     */
    public Finding(String id, EAssessment assessment, String message, String group, String category, String baseBranch,
                   int firstLine, int lastLine, ResourceReference localResource,
                   RemoteResourceReference remoteResource) {
        Preconditions.checkArgument(firstLine >= 0, "First line must be non-negative: %s", firstLine);
        Preconditions.checkArgument(lastLine >= 0, "Last line must be non-negative: %s", lastLine);
        this.id = Objects.requireNonNull(id);
        this.assessment = Objects.requireNonNull(assessment);
        this.message = Objects.requireNonNull(message);
        this.group = Objects.requireNonNull(group);
        this.category = Objects.requireNonNull(category);
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        // May be null; getBaseBranch wraps it in an Optional.
        this.baseBranch = baseBranch;
        this.localResource = Objects.requireNonNull(localResource);
        this.remoteResource = Objects.requireNonNull(remoteResource);
    }

    public String getId() {
        return id;
    }

    public EAssessment getAssessment() {
        return assessment;
    }

    public String getMessage() {
        return message;
    }

    public String getGroup() {
        return group;
    }

    public String getCategory() {
        return category;
    }

    /** Returns the line (starting at 0) at which the finding starts. */
    public int getFirstLine() {
        return firstLine;
    }

    /** Returns the line (starting at 0) at which the finding ends. */
    public int getLastLine() {
        return lastLine;
    }

    /**
     * Empty when the finding was built with a null base branch, such as one that FindingUtils
     * finds was born in a pre-commit branch.
     */
    public Optional<String> getBaseBranch() {
        return Optional.ofNullable(baseBranch);
    }

    public ResourceReference getLocalResource() {
        return localResource;
    }

    public RemoteResourceReference getRemoteResource() {
        return remoteResource;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Comparing exact classes rejects subclasses; since the class is final, this gives the
        // same result as an instanceof check.
        if (getClass() != other.getClass()) {
            return false;
        }
        Finding that = (Finding) other;
        // The same fields feed hashCode, so equal findings always have equal hash codes.
        // FindingsCacheService.removeFinding relies on this equality to drop a finding from a
        // cached list.
        if (Objects.equals(this.id, that.id) &&
                this.assessment == that.assessment &&
                Objects.equals(this.message, that.message) &&
                Objects.equals(this.group, that.group) &&
                Objects.equals(this.category, that.category) &&
                this.lastLine == that.lastLine &&
                this.firstLine == that.firstLine &&
                Objects.equals(this.baseBranch, that.baseBranch) &&
                Objects.equals(this.localResource, that.localResource) &&
                Objects.equals(this.remoteResource, that.remoteResource)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, assessment, message, group, category, baseBranch, firstLine, lastLine, localResource,
                remoteResource);
    }

}
