package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.EventListener;
import java.util.List;

/**
 * Receives the complete new list of findings for a resource each time it is replaced.
 */
public interface IFindingsListener extends EventListener {

    /** Notifies the listener about the new findings for the given element. */
    void updateFindings(ResourceReference resourceRef, List<Finding> findings);

}
