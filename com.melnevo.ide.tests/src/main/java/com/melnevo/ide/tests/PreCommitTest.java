/*
 * Checks that the pre-commit upload command, run with a new file selected in the Project Explorer,
 * leads to results in both the results store and the results view. The test registers a server,
 * creates project precommit mapping src to src and writes a Calculator.java that differs from the
 * server's. It then runs the command on the display thread and polls the view's table and the
 * store until both hold data. findResultsTable locates the table inside the view's shell by its
 * columns.
 */
package com.melnevo.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;

/** Pre-commit analysis against the stand-in server (-Dmelnevo.server.port), started as a user starts it. */
class PreCommitTest {

	/** The upload command on a changed file in the Project Explorer fills the store; the view shows the delta. */
	@Test
	void uploadedChangeShowsInResultsView() throws Exception {
		// Without -Dmelnevo.server.port the assumption aborts the test instead of failing it.
		Integer port = Integer.getInteger("melnevo.server.port");
		assumeTrue(port != null, "stand-in server not started");
		MelnevoConnectionRegistry.getInstance().putServer(new NamedServerDetails("precommit-standin",
				"http://localhost:" + port, "admin", "admin", 30, true, "__precommit__admin"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("precommit");
		project.create(null);
		project.open(null);
		// Maps local src to src of server project sample, passing null for the branch.
		PrefixMappingRegistry.getInstance(project).store("precommit-standin", "sample", null, Map.of("src", "src"));
		// Folders are created parent first, since creating a folder requires its parent to exist.
		for (String folder : List.of("src", "src/com", "src/com/example")) {
			project.getFolder(folder).create(true, true, null);
		}
		// The stored Calculator.java has no such line: the server reports it as an added finding.
		IFile file = project.getFile("src/com/example/Calculator.java");
		String contents = "package com.example;\n\n// TODO check the divisor\nclass Calculator {\n}\n";
		file.create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), true, null);

		Display display = PlatformUI.getWorkbench().getDisplay();
		// One-element array so the lambda running on the display thread can hand the table back.
		Table[] table = new Table[1];
		display.syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
				// The results view is shown before the command runs, so its table already exists
				// when results arrive.
				table[0] = findResultsTable(page.showView("com.melnevo.ide.eclipse.descriptors.preCommitResults")
						.getSite().getShell());
				((ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER))
						.selectReveal(new StructuredSelection(file));
				// The command runs through the workbench's handler service right after the Project
				// Explorer was shown with the file selected.
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.melnevo.ide.commands.uploadPreCommit", null);
			} catch (Exception e) {
				// Checked exceptions are wrapped because syncExec takes a Runnable.
				throw new IllegalStateException(e);
			}
		});
		assertNotNull(table[0], "no results table");

		// The task polls the server every 5 seconds; the stand-in is ready at the second fetch.
		IPreCommitResultsStore store = EclipseServiceRegistry.getInstance().getService(IPreCommitResultsStore.class);
		TargetSlot slot = new TargetSlot("precommit-standin", "sample");
		List<String> rows = new ArrayList<>();
		// Polls up to 300 times, 100 ms apart (about 30 s), until the table has rows and the store
		// has results for the slot; rows are cleared and read again on each pass, so they match
		// the table's latest state.
		for (int i = 0; i < 300 && (rows.isEmpty() || store.getResults().get(slot) == null); i++) {
			Thread.sleep(100);
			rows.clear();
			display.syncExec(() -> {
				for (TableItem item : table[0].getItems()) {
					rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2) + "|" + item.getText(3));
				}
			});
		}
		Collection<FindingUpdate> updates = store.getResults().get(slot);
		assertNotNull(updates, "no pre-commit results");
		assertTrue(updates.stream().anyMatch(update -> update.getType() == FindingUpdate.EType.ADDED),
				updates.toString());
		// Equal counts mean the view lists as many rows as the store holds updates.
		assertEquals(updates.size(), rows.size(), rows.toString());
		assertTrue(rows.contains("added|Open task: // TODO check the divisor|src/com/example/Calculator.java|3"),
				rows.toString());
	}

	/**
	 * Depth-first search for a four-column table whose first column is headed Change; returns null
	 * when none is found, which assertNotNull above reports.
	 */
	private static Table findResultsTable(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Table && ((Table) child).getColumnCount() == 4
					&& "Change".equals(((Table) child).getColumn(0).getText())) {
				return (Table) child;
			}
			Table table = child instanceof Composite ? findResultsTable((Composite) child) : null;
			if (table != null) {
				return table;
			}
		}
		return null;
	}
}
