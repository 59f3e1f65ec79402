/*
 * Maps ResourceReferences to Eclipse workspace files to find their project and read their text,
 * and asks the Eclipse file system directly for sizes. getContainingProject and readContents both
 * go through getFile, so a reference outside the workspace, or one whose matching files don't
 * exist, yields an empty result. determineSize works on the raw URI and can report files the
 * workspace does not track. Read failures become warnings through the injected notification
 * service instead of exceptions.
 */
package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.model.EclipseProject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class EclipseResourceResolutionService implements IResourceResolutionService {

    /**
     * Used only to warn when readContents fails; size and project lookups never consult it.
     */
    private final INotificationService notificationService;

    public EclipseResourceResolutionService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public Optional<IIDEProject> getContainingProject(ResourceReference reference) {
        // A resource without a project is dropped here, so the result is empty instead of an
        // EclipseProject wrapping null.
        return getFile(reference).map(IResource::getProject).filter(Objects::nonNull).map(EclipseProject::new);
    }

    @Override
    public Optional<String> readContents(ResourceReference resource) {
        Optional<IFile> file = getFile(resource);
        if (!file.isPresent()) {
            return Optional.empty();
        }

        StringBuilder contents = new StringBuilder();
        // getContents(true) reads even when the workspace is out of sync with the disk, and the
        // file's own charset decodes the bytes; try-with-resources closes the stream on success
        // and on failure alike.
        try (Reader reader = new BufferedReader(
                new InputStreamReader(file.get().getContents(true), file.get().getCharset()))) {
            int c;
            // Reads one char at a time until read returns -1; an empty file gives an empty string,
            // not an empty Optional.
            while ((c = reader.read()) >= 0) {
                contents.append((char) c);
            }

            return Optional.of(contents.toString());
        } catch (CoreException | IOException e) {
            notificationService.warn(MessageFormat.format("Failed to read contents: {0}", resource), e);
            return Optional.empty();
        }
    }

    private static Optional<IFile> getFile(ResourceReference resource) {
        // One location URI can map to several workspace files, for example through linked folders;
        // the first existing one in the returned array wins.
        for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resource.toUri())) {
            if (file.exists()) {
                return Optional.of(file);
            }
        }
        return Optional.empty();
    }

    @Override
    public long determineSize(ResourceReference resource) {
        try {
            IFileStore store = EFS.getStore(resource.toUri());
            IFileInfo info = store.fetchInfo();

            // -1 stands for a missing file here and for a store error below, leaving 0 to mean an
            // existing empty file.
            if (!info.exists()) {
                return -1L;
            }

            return info.getLength();
        } catch (CoreException e) {
            return -1L;
        }
    }
}
