package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Immutable information for a blacklisted finding.
 */
@ExportToJavaScript
public class FindingBlacklistInfo implements Serializable{

	/** Version Id. */
	private static final long serialVersionUID = 1L;

	/** Property name of the field {@link #findingId} for JSON serialization. */
	private static final String FINDING_ID_PROPERTY = "findingId";
	/** Property name of the field {@link #timestamp} for JSON serialization. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	/** Property name of the field {@link #user} for JSON serialization. */
	private static final String USER_PROPERTY = "user";
	/** Property name of the field {@link #rationale} for JSON serialization. */
	private static final String RATIONALE_PROPERTY = "rationale";
	/** Property name of the field {@link #type} for JSON serialization. */
	private static final String TYPE_PROPERTY = "type";

	/**
	 * Copy constructor.
	 * 
	 * @param info
	 *            Instance to copy the properties from
	 */
	public FindingBlacklistInfo(FindingBlacklistInfo info) {
		// All fields are final and hold strings, a long and an enum, so the copy shares the
		// references; a null type stays null.
		findingId = info.findingId;
		timestamp = info.timestamp;
		user = info.user;
		rationale = info.rationale;
		type = info.type;
	}

	/** Constructor */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp, @JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(RATIONALE_PROPERTY) String rationale, @JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}
	
	/**
	 * Returns a new instance with the old values, but the provided finding ID.
	 * 
	 * @param findingId
	 *            New finding ID to use.
	 * @see #findingId
	 */
	public FindingBlacklistInfo cloneWithNewFindingId(String findingId) {
		// Returns a new instance and leaves this one unchanged, which keeps the class immutable.
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type);
	}


	/**
	 * Returns a new instance with the old values except for the type, which is
	 * set to the provided value.
	 *
	 * @param newType
	 *            new type to use
	 * @see #type
	 */
	public FindingBlacklistInfo cloneWithNewType(EFindingBlacklistType newType) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

	/**
	 * If the blacklist info has a type, it is returned. If it does not, the
	 * info is cloned and a type is inferred from the rationale. This method is
	 * used to migrate old blacklists to new ones.
	 */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo blacklistInfo) {
		// Entries that already have a type are returned without using the
		// rationale for inferring the type
		if (blacklistInfo.getType() != null) {
			// The same instance is returned here, not a copy, so callers must not rely on getting
			// a new object.
			return blacklistInfo;
		}

		String rationale = blacklistInfo.getRationale();

		// The rationale field may be null, so this check must run before toLowerCase below.
		if (StringUtils.isEmpty(rationale)) {
			// If the rationale is empty, we assume this blacklists a toleration
			return blacklistInfo.cloneWithNewType(EFindingBlacklistType.TOLERATION);
		}
		// The case of the rationale is not known, so compare in lower case
		if (rationale.toLowerCase().contains("false") && rationale.toLowerCase().contains("positive")) {
			return blacklistInfo.cloneWithNewType(EFindingBlacklistType.FALSE_POSITIVE);
		}
		// Every path through this method yields a non-null type.
		return blacklistInfo.cloneWithNewType(EFindingBlacklistType.TOLERATION);
	}

	/**
	 * ID of the blacklisted issue This may be anything depending on the
	 * analysis being run
	 */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/**
	 * The timestamp of blacklisting the finding
	 * 
	 * @see System#currentTimeMillis()
	 */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/**
	 * Name of the user who blacklisted the finding
	 */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/**
	 * Rationale for blacklisting this finding May be <code>null</code>.
	 */
	@JsonProperty(RATIONALE_PROPERTY)
	private final String rationale;

	/**
	 * Type of blacklisting for this finding. For old blacklist entries, this
	 * might be <code>null</code>.
	 */
	@JsonProperty(TYPE_PROPERTY)
	@Nullable
	private final EFindingBlacklistType type;

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #rationale */
	public String getRationale() {
		return rationale;
	}

	/** @see #type */
	public EFindingBlacklistType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object obj) {
		// A null argument fails instanceof and yields false.
		if (obj instanceof FindingBlacklistInfo) {
			FindingBlacklistInfo other = (FindingBlacklistInfo) obj;
			// All five fields take part, and a null type or rationale equals only another null.
			if (Objects.equals(findingId, other.findingId) && Objects.equals(rationale, other.rationale)
					&& timestamp == other.timestamp && Objects.equals(user, other.user)
					&& Objects.equals(type, other.type)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		// Must hash the same fields that equals compares, or equal entries would land in different
		// hash buckets.
		return Objects.hash(findingId, rationale, timestamp, user, type);
	}
}
