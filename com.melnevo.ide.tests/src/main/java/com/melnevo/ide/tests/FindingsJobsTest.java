/*
 * Drives the plug-in's findings features inside the running workbench against the server on
 * -Dmelnevo.server.port. setUp registers the server, creates project demo with a prefix mapping
 * and copies three server files into it. Each test then starts a load through an editor, a job, a
 * command or a menu, and checks markers, the findings view or the server's answers. The tests
 * share the static url, the project and the markers left on its files, so a test that needs
 * markers clears them or reloads them through load. Widget work goes through ui, which runs on the
 * display thread and waits, while Job.getJobManager().join on a resource waits for the jobs whose
 * family is that resource.
 */
package com.melnevo.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.EclipseServiceClient;
import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.findings.FindingsContributionItem;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.ide.findings.LoadFindingMarkersJob;
import com.melnevo.ide.findings.NullJumpFinder;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.views.markers.MarkerItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's workbench jobs against the stand-in server (-Dmelnevo.server.port, its sample data):
 * Eclipse project "demo" maps its folder "java" to "src" of Melnevo project "sample".
 */
class FindingsJobsTest {

	/**
	 * Server-side folder of the sample sources. Local files sit under java/com/example/ because
	 * the mapping replaces the local prefix java with src, as resourceMapperMapsBothWays checks.
	 */
	private static final String SRC = "src/com/example/";

	/**
	 * Command id of the Show Findings toggle; showFindingsCommandLoadsSelectedFolder runs it twice
	 * to turn findings off and then on again.
	 */
	private static final String SHOW_FINDINGS = "com.melnevo.ide.commands.showFindings";

	/**
	 * Base URL of the server, set in setUp and reused by get and by the disabled-server test to
	 * re-register the same server.
	 */
	private static String url;

	/**
	 * Workspace project demo, created once for all tests; file() resolves names below its
	 * java/com/example folder.
	 */
	private static IProject project;

	/** Configures the server and the mapped project with the server's files, Calculator.java edited locally. */
	@BeforeAll
	static void setUp() throws Exception {
		// Integer.getInteger reads a system property, so a run without -Dmelnevo.server.port
		// yields null and the assumption aborts every test of the class instead of failing them.
		Integer port = Integer.getInteger("melnevo.server.port");
		assumeTrue(port != null, "stand-in server not started");
		url = "http://localhost:" + port;
		MelnevoConnectionRegistry.getInstance()
				.putServer(new NamedServerDetails("standin", url, "admin", "admin", 30, true, "__precommit__admin"));
		// create and open take null progress monitors; the project is empty until the loop below
		// writes files into its file-system location.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		project.create(null);
		project.open(null);
		// Maps local prefix java to server prefix src of project sample, with master as the
		// branch, for server standin, so java/com/example/X.java corresponds to
		// src/com/example/X.java.
		PrefixMappingRegistry.getInstance(project).store("standin", "sample", "master", Map.of("java", "src"));
		// Each file is fetched from the server's source-code endpoint and written straight to
		// disk, bypassing the workspace API, which is why the refresh after the loop is needed.
		for (String name : List.of("Calculator.java", "util/Statistics.java", "util/TextReader.java")) {
			// two lines inserted at the top of Calculator.java
			String text = (name.startsWith("Calc") ? "// local\n// edit\n" : "") + get("/p/sample/source-code/" + SRC + name);
			// getLocation gives the project's folder on disk; the parent directories, including
			// util, are created before writing.
			Path path = project.getLocation().toFile().toPath().resolve("java/com/example/" + name);
			Files.createDirectories(path.getParent());
			Files.writeString(path, text);
		}
		// Without this refresh the workspace would not know the written files, and the IFile
		// handles used by the tests would not exist.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		// If Show Findings is off, one execution of the command turns it on, so every test starts
		// with findings shown; the command runs on the display thread through ui.
		if (!MelnevoIDEActivator.isShowFindingsCommandEnabled()) {
			ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(SHOW_FINDINGS, null));
		}
	}

	@Test
	void activatorPublishesRegistry() {
		assertNotNull(EclipseServiceRegistry.getInstance());
	}

	/** Opening the file in an editor loads its findings, at the lines of the local file. */
	@Test
	void openingEditorLoadsAdjustedMarkers() throws Exception {
		IFile file = file("Calculator.java");
		// Clears earlier markers so the assertions only see markers created by opening the editor.
		FindingsMarkerUtils.removeAllMarkers(project);
		ui(() -> {
			// Closing all editors first makes openEditor open a new editor instead of activating
			// one already open.
			page().closeAllEditors(false);
			return IDE.openEditor(page(), file);
		});
		// Waits until no job whose family is the file is running or waiting.
		Job.getJobManager().join(file, null);
		Map<String, String> locations = new HashMap<>();
		// setUp prepended two lines to the local copy, so each server line moves down by two: 8-17
		// becomes 10-19 and 19 becomes 21.
		for (IMarker marker : FindingsMarkerUtils.getFindingMarkers(file)) {
			locations.put(marker.getAttribute(IMarker.MESSAGE, ""), marker.getAttribute(IMarker.LOCATION, ""));
		}
		// on the server 8-17 and 19
		assertEquals("10-19", locations.get("Clone with 1 sibling"));
		assertEquals("21", locations.get("Interface comment missing"));
	}

	/** A disabled server: no markers on a folder's files, and the findings view says why. */
	@Test
	void disabledServerIsShownInView() throws Exception {
		// The folder holds Statistics.java and TextReader.java; one job is scheduled for the whole
		// folder.
		IResource folder = project.getFolder("java/com/example/util");
		MelnevoConnectionRegistry registry = MelnevoConnectionRegistry.getInstance();
		// Replaces standin with the same details but the enabled flag false; the finally block
		// restores it enabled so later tests still reach the server.
		registry.putServer(new NamedServerDetails("standin", url, "admin", "admin", 30, false, "__precommit__admin"));
		try {
			LoadFindingMarkersJob.schedule(folder, new NullJumpFinder());
			Job.getJobManager().join(folder, null);
			assertFalse(FindingsMarkerUtils.hasFindingMarkers(file("util/TextReader.java")));
			// The view's content description starts with the reason and goes on after three
			// spaces; split keeps only the part before them.
			assertEquals("Server 'standin' is disabled!", ui(() -> ((IWorkbenchPart2) page()
					.showView("com.melnevo.ide.findings.view.FindingsMarkerView")).getContentDescription()).split("   ")[0]);
		} finally {
			registry.putServer(new NamedServerDetails("standin", url, "admin", "admin", 30, true, "__precommit__admin"));
		}
	}

	/** Show Findings turned off removes the markers; turned on in the Project Explorer, it loads the selected folder's. */
	@Test
	void showFindingsCommandLoadsSelectedFolder() throws Exception {
		// Loads Calculator.java's markers first, so the first command execution below has markers
		// to remove.
		load(file("Calculator.java"), "Clone with 1 sibling");
		IResource folder = project.getFolder("java/com/example");
		// Selects the folder in the Project Explorer and runs the command through that view's own
		// handler service, which is returned so the second run uses the same service.
		IHandlerService handlers = ui(() -> {
			IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(folder));
			IHandlerService service = explorer.getSite().getService(IHandlerService.class);
			// This first execution turns Show Findings off, so Calculator.java's markers must be
			// gone right after the call.
			service.executeCommand(SHOW_FINDINGS, null);
			return service;
		});
		assertFalse(FindingsMarkerUtils.hasFindingMarkers(file("Calculator.java")));
		// The second execution turns it back on; the load for the selected folder is then joined
		// before checking.
		ui(() -> handlers.executeCommand(SHOW_FINDINGS, null));
		Job.getJobManager().join(folder, null);
		assertTrue(MelnevoIDEActivator.isShowFindingsCommandEnabled());
		// Both files lie in util below the selected folder, so their markers show the load went
		// down into subfolders.
		assertTrue(FindingsMarkerUtils.hasFindingMarkers(file("util/TextReader.java")));
		assertTrue(FindingsMarkerUtils.hasFindingMarkers(file("util/Statistics.java")));
	}

	/** The findings view's context menu for a clone finding. */
	@Test
	void contextMenuOffersFindingActions() throws Exception {
		// Empty strings stand for menu items with no text; the sibling entries name the clone's
		// sibling file and its range 8-17.
		Menu menu = menuFor(load(file("Calculator.java"), "Clone with 1 sibling"));
		List<String> texts = ui(() -> Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList()));
		assertEquals(List.of("Open Sibling: Statistics.java (8-17)", "", "Compare to: Statistics.java (8-17)", "",
				"Flag as Tolerated...", "Flag as False Positive...", "Open in Web Browser"), texts);
	}

	/** Flag as Tolerated (rationale dialog answered) removes the marker, and the server drops the finding. */
	@Test
	void flaggingBlacklistsFinding() throws Exception {
		IMarker marker = load(file("Calculator.java"), "Possible division by zero");
		Menu menu = menuFor(marker);
		ui(() -> {
			Display display = Display.getCurrent();
			// If the Selection event opens a blocking dialog, the call below returns only once it
			// closes. The timer, registered first, runs from the dialog's event loop after 500 ms
			// and presses the default button of the shell titled Flag as Tolerated.
			display.timerExec(500, () -> Arrays.stream(display.getShells())
					.filter(shell -> "Flag as Tolerated".equals(shell.getText()))
					.forEach(shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event())));
			// Finds the item by its text and sends it a Selection event, as a click would;
			// orElseThrow fails the test when the menu lacks the item.
			Arrays.stream(menu.getItems()).filter(item -> item.getText().equals("Flag as Tolerated...")).findFirst()
					.orElseThrow().notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// The marker must be gone locally right after the action; the server side is polled below.
		assertFalse(marker.exists());
		// Polls the server's findings of Calculator.java up to 50 times, 200 ms apart (about 10
		// s), until division-1 no longer appears; the assertion after the loop turns a timeout
		// into a failure.
		for (int i = 0; i < 50 && get("/p/sample/findings/" + SRC + "Calculator.java").contains("division-1"); i++) {
			Thread.sleep(200);
		}
		assertFalse(get("/p/sample/findings/" + SRC + "Calculator.java").contains("division-1"));
	}

	@Test
	void resourceMapperMapsBothWays() throws Exception {
		IFile file = file("util/Statistics.java");
		// Local to server: java/com/example/util/Statistics.java becomes
		// src/com/example/util/Statistics.java in project sample, and the reverse call must give
		// back the same IFile.
		MappedResource mapped = ResourceMapper.localToMelnevoResource(file);
		assertEquals("sample", mapped.getProjectName());
		assertEquals(SRC + "util/Statistics.java", mapped.getUniformPath());
		assertEquals(file, ResourceMapper.melnevoToLocalResource("sample", SRC + "util/Statistics.java"));
	}

	/** Source code and test coverage of a mapped file, through its mapping. */
	@Test
	void serviceClientReadsSourceAndCoverage() throws Exception {
		IFile file = file("util/Statistics.java");
		// Statistics.java on disk equals the server's copy, because setUp only prepended lines to
		// Calculator.java.
		assertEquals(Files.readString(file.getLocation().toFile().toPath()), EclipseServiceClient.getSourceCode(file));
		// Coverage is requested for Calculator.java, and the expected text is the result's
		// toString.
		assertEquals("Covered: [8, 9, 12, 13, 14, 15, 16]; uncovered: [10, 20]",
				EclipseServiceClient.getTestCoverage(file("Calculator.java")).toString());
	}

	private static IFile file(String name) {
		// Returns a handle below java/com/example of project demo; the file need not exist.
		return project.getFile("java/com/example/" + name);
	}

	/** Loads the findings of the file (no editor open) and returns its marker with the message. */
	private static IMarker load(IFile file, String message) throws Exception {
		// Editors are closed so the markers come from the job below and not from opening an
		// editor.
		ui(() -> page().closeAllEditors(false));
		LoadFindingMarkersJob.schedule(file, new NullJumpFinder());
		Job.getJobManager().join(file, null);
		// orElseThrow fails the caller with NoSuchElementException when no marker carries the
		// message.
		return Arrays.stream(FindingsMarkerUtils.getFindingMarkers(file))
				.filter(marker -> message.equals(marker.getAttribute(IMarker.MESSAGE, ""))).findFirst().orElseThrow();
	}

	/** Selects the marker in the findings view, once the view lists it, and fills a menu for it. */
	private static Menu menuFor(IMarker marker) throws Exception {
		// Tries up to 100 times, 200 ms apart (about 20 s), because the view may list the marker
		// only after it has updated.
		for (int i = 0; i < 100; i++) {
			Menu menu = ui(() -> {
				IViewPart view = page().showView("com.melnevo.ide.findings.view.FindingsMarkerView");
				// The view's selection provider is cast to TreeViewer to reach its SWT Tree; only
				// top-level items are searched.
				Tree tree = ((TreeViewer) view.getSite().getSelectionProvider()).getTree();
				for (TreeItem item : tree.getItems()) {
					if (item.getData() instanceof MarkerItem && marker.equals(((MarkerItem) item.getData()).getMarker())) {
						// The tree selection is set before fill, so the contribution item builds
						// its entries for this marker.
						tree.setSelection(item);
						Menu result = new Menu(tree);
						new FindingsContributionItem().fill(result, 0);
						return result;
					}
				}
				// null tells the loop that the marker is not listed yet.
				return null;
			});
			if (menu != null) {
				return menu;
			}
			Thread.sleep(200);
		}
		// fail always throws, so this return only gives the method its required value.
		return fail("marker not listed in " + FindingsMarkerView.class.getSimpleName());
	}

	private static IWorkbenchPage page() {
		// Uses the active page of the first workbench window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static <T> T ui(SwtCallable<T, Exception> call) throws Exception {
		// syncCall runs the callable on the display thread, waits for it and passes on its result
		// or exception; all widget access in these tests goes through it.
		return Display.getDefault().syncCall(call);
	}

	private static String get(String path) throws Exception {
		// Requests carry HTTP Basic credentials for admin:admin, the same user the registered
		// server uses.
		String auth = Base64.getEncoder().encodeToString("admin:admin".getBytes());
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
				.header("Authorization", "Basic " + auth).build(), BodyHandlers.ofString()).body();
	}
}
