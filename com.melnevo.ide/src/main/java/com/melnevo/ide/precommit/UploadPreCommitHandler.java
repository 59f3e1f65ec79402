/*
 * Uploads the files selected in a view as pre-commit data. execute groups the selected files by
 * Eclipse project and calls upload once per project. upload runs an Eclipse job that maps each
 * file to its Melnevo resource, validates the branch on the server and hands one
 * UploadUploadItemsTask to the task executor. Mapping and server-call failures end as
 * notifications instead of exceptions.
 */
package com.melnevo.ide.precommit;

import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.tasks.UploadUploadItemsTask;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.handlers.HandlerUtil;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Uploads the selected files as pre-commit data to the Melnevo project that their project is mapped to. */
public class UploadPreCommitHandler extends AbstractHandler {

	/** Starts one upload per Eclipse project of the selected files. */
	@Override
	public Object execute(ExecutionEvent event) {
		// The LinkedHashMap keeps the projects in the order they first appear in the selection, so
		// upload is called in that order. Elements that do not adapt to an IFile are skipped.
		Map<IProject, List<IFile>> filesByProject = new LinkedHashMap<>();
		for (Object element : HandlerUtil.getCurrentStructuredSelection(event)) {
			IFile file = Adapters.adapt(element, IFile.class);
			if (file != null) {
				filesByProject.computeIfAbsent(file.getProject(), project -> new ArrayList<>()).add(file);
			}
		}
		filesByProject.forEach(UploadPreCommitHandler::upload);
		// An empty selection, or one without files, starts no upload.
		return null;
	}

	/** Runs an {@link UploadUploadItemsTask} for the files, based on the latest commit of the mapped branch. */
	private static void upload(IProject project, List<IFile> files) {
		IServiceRegistry services = EclipseServiceRegistry.getInstance();
		INotificationService notificationService = services.getService(INotificationService.class);
		// The branch may have to be asked from the server, so this runs outside the UI thread.
		Job.create("Preparing the Melnevo pre-commit upload", monitor -> {
			try {
				// Files the mapper returns null for are left out without notice. Insertion order
				// is kept, so the first entry is the first selected file that maps.
				Map<IFile, MappedResource> mappedFiles = new LinkedHashMap<>();
				for (IFile file : files) {
					MappedResource mappedResource = ResourceMapper.localToMelnevoResource(file);
					if (mappedResource != null) {
						mappedFiles.put(file, mappedResource);
					}
				}
				if (mappedFiles.isEmpty()) {
					notificationService.showConfigurationError(new EclipseProject(project),
							"None of the selected files is covered by the prefix mappings of project '"
									+ project.getName() + "'.");
					return;
				}
				// The server, Melnevo project and branch of the first mapped file are used for
				// every item, whatever the other files map to.
				MappedResource first = mappedFiles.values().iterator().next();
				NamedServerDetails server = first.getServerDetails();
				String melnevoProject = first.getProjectName();
				// The validated branch, not the mapped one, goes into every remote reference and
				// into the commit descriptor.
				String branch = services.getService(IMelnevoConnectorService.class).getValidatedBranch(server,
						melnevoProject, first.getBranch());
				List<UploadItem> items = new ArrayList<>();
				mappedFiles.forEach((file, mappedResource) -> items.add(new UploadItem(
						new EclipseResource(file).toReference(),
						RemoteResourceReference.forFile(server.getSymbolicName(), melnevoProject, branch,
								UniformPathCompatibilityUtil.convert(mappedResource.getUniformPath())),
						false)));
				// The upload is based on the latest commit of the branch, which
				// toServiceCallFormat renders as branch:HEAD.
				UploadTarget target = new UploadTarget(new TargetSlot(server.getSymbolicName(), melnevoProject),
						CommitDescriptor.latestOnBranch(branch));
				// Only this call starts the actual upload. An earlier return or exception leaves
				// nothing uploaded.
				services.getService(ITaskExecutor.class).execute(new UploadUploadItemsTask(services, target, items));
			} catch (ResourceMapperException e) {
				// A mapping failure is shown as a configuration error of the Eclipse project. A
				// failed server call, such as the branch validation, is shown as a user-facing
				// error.
				notificationService.showConfigurationError(new EclipseProject(project), e.getMessage());
			} catch (ServiceCallException e) {
				notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			}
		}).schedule();
	}
}
