package com.melnevo.ide.commons.findings;

/** The assessment of a {@link Finding}, i.e. how severe it is. */
public enum EAssessment {

    /** A critical finding. */
    RED,

    /** A finding of normal severity. */
    YELLOW
}
