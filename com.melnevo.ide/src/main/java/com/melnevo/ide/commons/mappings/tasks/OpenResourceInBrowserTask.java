/*
 * Builds the browser URI for a local file or folder as the createUri step of
 * OpenInBrowserTaskBase. It first finds the resource's project, then lets ValidationUtils check
 * the server and project settings and produce the mapped resource. It then reads the server and
 * project ids from the project settings and the primary branch from the checkout. These go into a
 * remote reference, whose URI is built against the server the server manager returns for that id.
 * The services it needs are fetched from the registry once, in the constructor.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.util.ValidationUtils;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;

/** Task for opening a resource in a browser. */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

    private final IPhysicalResource resource;
    private final IServiceRegistry serviceRegistry;
    private final IIDEProjectSettingsService settingsService;
    private final IMelnevoServerManager serverManager;
    private final ICheckoutFactory checkoutFactory;

    /**
     * requireNonNull makes a null resource fail here, at construction, instead of later inside
     * createUri.
     */
    public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, IPhysicalResource resource) {
        super(serviceRegistry, "Opening resource in browser");
        this.resource = Objects.requireNonNull(resource);
        this.serviceRegistry = serviceRegistry;
        this.settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
        this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
    }

    @Override
    protected Optional<URI> createUri() {
        IIDEProject project = resource.getIDEProject().orElse(null);
        // With no project there are no settings or mappings, so the user is told and an empty
        // Optional means no URI is produced.
        if (project == null) {
            notificationService.reportUserFriendlyError(
                    MessageFormat.format("Resource ''{0}'' is not part of a project.", resource.getPath()));
            return Optional.empty();
        }
        // An empty result stops the task here, and this method adds no notification of its own.
        Optional<MappedResource> optionalResource = ValidationUtils.validateServerAndProjectSettings(serviceRegistry,
                resource);
        if (!optionalResource.isPresent()) {
            return Optional.empty();
        }

        // The server and project ids come from the project settings, while only the uniform path
        // comes from the mapped resource.
        IDEProjectSettings settings = settingsService.getSettings(project);
        String serverId = settings.getMelnevoServer();
        String projectId = settings.getMelnevoProject();
        MappedResource mappedResource = optionalResource.get();
        // When no primary branch is found, branchName stays null and is passed on as null.
        String branchName = CheckoutUtils.getPrimaryBranch(checkoutFactory, resource).orElse(null);

        RemoteResourceReference remoteResource;
        // Folders and files take the same arguments but need different reference kinds, chosen
        // here by isFolder.
        if (resource.isFolder()) {
            remoteResource = RemoteResourceReference.forFolder(serverId, projectId, branchName,
                    mappedResource.getUniformPath());
        } else {
            remoteResource = RemoteResourceReference.forFile(serverId, projectId, branchName,
                    mappedResource.getUniformPath());
        }

        // The server is looked up by the same serverId that went into the remote reference, so the
        // URI is built against the configured server.
        return Optional.of(MappingUris.createUri(remoteResource, serverManager.getServer(serverId)));
    }
}
