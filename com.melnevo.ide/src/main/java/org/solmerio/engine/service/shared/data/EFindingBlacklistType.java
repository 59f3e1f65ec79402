package org.solmerio.engine.service.shared.data;

/** Why a finding is blacklisted. */
public enum EFindingBlacklistType {

	/** The finding is real but accepted. */
	TOLERATION,

	/** The finding is wrong. */
	FALSE_POSITIVE
}
