package com.melnevo.ide.commons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.client.MelnevoServiceClientJobBase;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTask;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.precommit.tasks.UploadUploadItemsTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** The pre-commit upload, findings and blacklisting tasks and the project check of client jobs, end to end. */
class ClientTasksTest {

	private static final String CALCULATOR = "src/com/example/Calculator.java";

	@TempDir
	static Path data;
	private static StandIn standIn;
	private static ServiceRegistry registry;
	private static IFindingsCacheService cache;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn(data);
		registry = standIn.registry(standIn.server("admin"));
		cache = registry.getService(IFindingsCacheService.class);
	}

	private static RemoteResourceReference remote(String serverId, String path) {
		return RemoteResourceReference.forFile(serverId, "sample", "master",
				UniformPathCompatibilityUtil.convert(path));
	}

	private static <T> List<String> sorted(Collection<T> items, Function<T, String> key) {
		return items.stream().map(key).sorted().collect(Collectors.toList());
	}

	/** Uploads a changed and a removed file, polls until the analysis is ready and stores the finding updates. */
	@Test
	void uploadUploadItems() throws Exception {
		String text = Files.readString(data.resolve("sample/" + CALCULATOR));
		Path changed = Files.writeString(data.resolve("Calculator.java"),
				text.replace("int result = 0;", "int result = 0; // TODO"));
		String textReader = "src/com/example/util/TextReader.java";
		List<UploadItem> items = List.of(
				new UploadItem(ResourceReference.forFile(changed.toUri()), remote("standin", CALCULATOR), false),
				new UploadItem(standIn.resource(textReader).toReference(), remote("standin", textReader), true));
		IPreCommitResultsStore store = registry.getService(IPreCommitResultsStore.class);
		for (String project : List.of("sample", "other")) {
			CommitDescriptor base = CommitDescriptor.latestOnBranch("master");
			new UploadUploadItemsTask(registry, new UploadTarget(new TargetSlot("standin", project), base), items)
					.execute();
		}
		assertEquals(List.of("ADDED todo-src/com/example/Calculator.java:12", "MISSED clone-1", "REMOVED catch-1"),
				sorted(store.getResults().get(new TargetSlot("standin", "sample")),
						update -> update.getType() + " " + update.getFinding().getId()));
		assertTrue(standIn.notes.contains("showPreCommitResultsAvailableInfo: sample @ standin"));
		// an unknown project: no results, an error for the user
		assertEquals(List.of(), store.getResults().get(new TargetSlot("standin", "other")));
		assertTrue(standIn.notes.contains("reportUserFriendlyError: Project other not found on standin"));
	}

	/**
	 * Findings of a folder on the pre-commit branch go to the cache with their local files and base branch; an
	 * unforced fetch of a file takes the findings cached under its validated branch.
	 */
	@Test
	void fetchFindings() {
		IPhysicalResource folder = standIn.resource("src/com/example/util");
		new FetchFindingsTask(registry, folder, true, true).execute();
		List<Finding> findings = cache.getFindings("__precommit__admin", folder.toReference());
		assertEquals(List.of("catch-1", "clone-2"), sorted(findings, Finding::getId));
		assertEquals("master", findings.get(0).getBaseBranch().get());
		assertEquals(standIn.resource("src/com/example/util/Statistics.java").toReference(),
				findings.get(0).getLocalResource());
		IPhysicalResource file = standIn.resource(CALCULATOR);
		new FetchFindingsTask(registry, file, true, false).execute();
		new FetchFindingsTask(registry, file, false, false).execute();
		assertTrue(standIn.notes.stream().anyMatch(note -> note.contains("(Calculator.java): Using cached findings")));
	}

	/** A server that rejects the user fails the fetch and warns the user. */
	@Test
	void fetchFindingsNotAuthenticated() {
		List<Exception> errors = new ArrayList<>();
		new FetchFindingsTask(standIn.registry(standIn.server("wrong")), standIn.resource(CALCULATOR), true, false,
				errors::add).execute();
		assertEquals(1, errors.size());
		assertTrue(standIn.notes.stream().anyMatch(note -> note.contains("Incorrect credentials")));
	}

	/** A blacklisted finding leaves the cache; an unknown finding, an unknown server or a failed call do not fail. */
	@Test
	void blacklistFinding() {
		IPhysicalResource file = standIn.resource(CALCULATOR);
		new FetchFindingsTask(registry, file, true, false).execute();
		List<Finding> findings = new ArrayList<>(cache.getFindings("master", file.toReference()));
		findings.removeIf(finding -> !finding.getId().equals("comment-1"));
		for (String serverId : List.of("standin", "gone")) {
			findings.add(new Finding("none", EAssessment.RED, "m", "g", "c", "master", 1, 1, file.toReference(),
					remote(serverId, CALCULATOR)));
		}
		new BlacklistFindingTask(standIn.registry(standIn.server("wrong")), findings.get(0), "ok",
				EFindingBlacklistType.TOLERATION).execute();
		for (Finding finding : findings) {
			new BlacklistFindingTask(registry, finding, "ok", EFindingBlacklistType.TOLERATION).execute();
		}
		assertEquals(List.of("clone-1", "division-1"),
				sorted(cache.getFindings("master", file.toReference()), Finding::getId));
		assertTrue(standIn.notes.contains("warn: Server gone not found in registry"));
		assertTrue(standIn.notes.stream().anyMatch(note -> note.matches("error: .*status code 401(?s).*")));
	}

	/** A job does its work if the server has the project (the dialog for a missing one needs a workbench). */
	@Test
	void projectCheckOfClientJob() {
		List<String> ran = new ArrayList<>();
		var job = new MelnevoServiceClientJobBase("check", "sample", standIn.server("admin")) {
			IStatus check() {
				return run(new NullProgressMonitor());
			}

			@Override
			protected IStatus doRun(IProgressMonitor monitor) {
				ran.add(projectName);
				return Status.OK_STATUS;
			}
		};
		assertEquals(IStatus.OK, job.check().getSeverity());
		assertEquals(List.of("sample"), ran);
	}
}
