/*
 * Opens the Melnevo preference and property pages without blocking, drives them by locating
 * widgets through their labels and sending Selection events, then checks what the registries and
 * services return afterwards. The helpers find, after, field and click search the dialog shell
 * depth first. validate and waitFor poll the display thread until an asynchronous validation has
 * finished. preferencePageValidates also starts a second server process from -Dmelnevo.server.jar
 * on a free port, so it can check the message for an API version mismatch. All widget access runs
 * on the display thread through syncCall or syncExec.
 */
package com.melnevo.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/**
 * The Melnevo preference and property pages, opened as the error dialogs' links open them and driven through their
 * widgets; the stand-in server runs on -Dmelnevo.server.port (user admin/admin).
 */
class SettingsPagesTest {

	private static final String PREFERENCE_PAGE = "com.melnevo.ide.IndexServerPreferencePage";
	private static final String PROPERTY_PAGE = "com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage";
	/**
	 * The port defaults to 1 when the property is missing, so the URL is still well formed.
	 */
	private static final String URL = "http://localhost:" + System.getProperty("melnevo.server.port", "1");

	/** A server added on the preference page and saved with "Apply and Close" is what the registry returns. */
	@Test
	void preferencePageSavesServer() throws Exception {
		// The whole dialog interaction fits in one syncCall because open makes the dialog
		// non-blocking.
		Display.getDefault().syncCall(() -> {
			PreferenceDialog dialog = open(PreferencesUtil.createPreferenceDialogOn(null, PREFERENCE_PAGE, null, null));
			// Confirms that the dialog selected the requested page: the page's class name equals
			// the page id.
			assertEquals(PREFERENCE_PAGE, dialog.getSelectedPage().getClass().getName());
			fillServer(dialog.getShell(), "page-server", URL, "admin", "secret");
			// The timeout typed here is what getTimeoutSeconds must return below.
			field(dialog.getShell(), "Timeout").setText("12");
			// Apply and Close saves the page and closes the dialog; the assertions read the
			// registry afterwards.
			click(dialog.getShell(), "Apply and Close");
			return null;
		});
		NamedServerDetails server = MelnevoConnectionRegistry.getInstance().getServer("page-server");
		assertNotNull(server);
		// Expected: the typed URL, user and password, timeout 12, and then enabled true and branch
		// __precommit__admin, neither of which the test typed.
		assertEquals(List.of(URL, "admin", "secret", 12, true, "__precommit__admin"), List.of(server.getUrl(),
				server.getUsername(), server.getPassword(), server.getTimeoutSeconds(), server.isEnabled(),
				server.getPreCommitBranch()));
	}

	/** A mapping saved on the property page is what ResourceMapper and EclipseProjectSettingsService use. */
	@Test
	void propertyPageSavesMapping() throws Exception {
		// Registers map-server so that the property page's Server combo lists it.
		MelnevoConnectionRegistry.getInstance()
				.putServer(new NamedServerDetails("map-server", URL, "admin", "admin", 30, true, "pc"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mapped");
		project.create(null);
		project.open(null);
		project.getFolder("source").create(true, true, null);
		IFile file = project.getFile("source/Calculator.java");
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		Display.getDefault().syncCall(() -> {
			PreferenceDialog dialog = open(PreferencesUtil.createPropertyDialogOn(null, project, PROPERTY_PAGE, null, null));
			assertEquals(PROPERTY_PAGE, dialog.getSelectedPage().getClass().getName());
			// The combo is the control right after the Server: label; indexOf returns -1 when the
			// name is not listed.
			Combo server = (Combo) after(dialog.getShell(), "Server:");
			server.select(server.indexOf("map-server"));
			field(dialog.getShell(), "Melnevo project:").setText("sample");
			field(dialog.getShell(), "Branch:").setText("develop");
			// Two mappings, the second with spaces around = and a trailing newline; the registry
			// must hold both as plain key and value pairs, as asserted below.
			field(dialog.getShell(), "Prefix mappings").setText("other=x\nsource = src/com/example\n");
			click(dialog.getShell(), "Apply and Close");
			return null;
		});
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		assertEquals(Map.of("other", "x", "source", "src/com/example"), registry.getPrefixMappings());
		assertEquals("develop", registry.getBranch());
		// (the branch of a mapped resource is the local checkout's, if any: the workspace may lie in a Git clone)
		MappedResource mapped = ResourceMapper.localToMelnevoResource(file);
		assertEquals(List.of("src/com/example/Calculator.java", "sample", "map-server"), List.of(
				mapped.getUniformPath(), mapped.getProjectName(), mapped.getServerDetails().getSymbolicName()));
		// The settings service gives the same mapping, printed as project:path.
		assertEquals("sample:src/com/example/Calculator.java", EclipseServiceRegistry.getInstance()
				.getService(IIDEProjectSettingsService.class).getMappedResource(new EclipseResource(file)).toString());
	}

	/** Validate on the preference page: no server, connectable, a wrong password, and a stand-in with a too-new API. */
	@Test
	void preferencePageValidates() throws Exception {
		String jar = System.getProperty("melnevo.server.jar");
		// Needs both the jar for the second server process and the server already running on the
		// property's port.
		assumeTrue(jar != null && System.getProperty("melnevo.server.port") != null, "no stand-in server");
		int port;
		// Port 0 lets the operating system pick a free port; the socket closes at once, so the new
		// process can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PreferenceDialog dialog = Display.getDefault()
				.syncCall(() -> open(PreferencesUtil.createPreferenceDialogOn(null, PREFERENCE_PAGE, null, null)));
		// nothing listens on the port yet, and the stand-in answers 404 below its root
		for (String absent : List.of("http://localhost:" + port, URL + "/foo")) {
			assertEquals("No Melnevo is running at the given URL", validate(dialog, absent, "admin"));
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Starts a second server from the jar with an empty temporary data folder and API version
		// 9; inheritIO sends its output to this process's streams.
		Process newServer = new ProcessBuilder(java, "-jar", jar, "--port", String.valueOf(port), "--data",
				Files.createTempDirectory("melnevo").toString(), "--api-version", "9").inheritIO().start();
		try {
			// Waits until a TCP connection to the port succeeds, meaning the new server is
			// listening.
			waitFor(() -> {
				try (Socket socket = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			// null means the running server accepts admin/admin; a wrong password must produce
			// some error message.
			assertNull(validate(dialog, URL, "admin"));
			assertNotNull(validate(dialog, URL, "wrong"));
			String tooNew = validate(dialog, "http://localhost:" + port, "admin");
			assertTrue(tooNew.contains("too old to connect to this Melnevo server (API version 9)"), tooNew);
			// The dialog is closed here, while the finally block stops the process in any case.
			Display.getDefault().syncExec(dialog::close);
		} finally {
			newServer.destroy();
		}
	}

	/** The link of the connection error dialog opens the preference page. */
	@Test
	void connectionErrorLinksToPreferencePage() throws Exception {
		// Opens the connection error dialog through the notification service; shell then polls for
		// it by its title.
		EclipseServiceRegistry.getInstance().getService(INotificationService.class).showConnectionError("down");
		Shell error = shell(shell -> "Connection Error".equals(shell.getText()));
		// asyncExec, so that if the link opens the preference dialog in a blocking way, this
		// thread is not held until it closes.
		Display.getDefault().asyncExec(() -> find(error, control -> control instanceof Link)
				.notifyListeners(SWT.Selection, new Event()));
		// The preference dialog is recognised by its shell's data being a PreferenceDialog.
		Shell preferences = shell(shell -> shell.getData() instanceof PreferenceDialog);
		Display.getDefault().syncExec(() -> {
			PreferenceDialog dialog = (PreferenceDialog) preferences.getData();
			assertEquals(PREFERENCE_PAGE, dialog.getSelectedPage().getClass().getName());
			dialog.close();
			error.close();
		});
	}

	/** Waits for an open shell that the predicate accepts and returns it. */
	private static Shell shell(Predicate<Shell> predicate) throws Exception {
		// Each call searches the current shells on the display thread; waitFor calls it until it
		// finds one, and the return calls it once more.
		Callable<Shell> find = () -> Display.getDefault().syncCall(
				() -> Arrays.stream(Display.getDefault().getShells()).filter(predicate).findFirst().orElse(null));
		waitFor(() -> find.call() != null);
		return find.call();
	}

	/** Fills the page, presses Validate and returns the error message that the result shows (null: connectable). */
	private static String validate(PreferenceDialog dialog, String url, String password) throws Exception {
		Display.getDefault().syncExec(() -> {
			fillServer(dialog.getShell(), "validated", url, "admin", password);
			click(dialog.getShell(), "Validate");
		});
		IDialogPage page = (IDialogPage) dialog.getSelectedPage();
		// Validation counts as finished when the page message no longer starts with Validating or
		// an error message is set; String.valueOf turns a null message into "null" instead of
		// throwing.
		waitFor(() -> Display.getDefault().syncCall(
				() -> !String.valueOf(page.getMessage()).startsWith("Validating") || page.getErrorMessage() != null));
		// A null error message means the server was connectable.
		return Display.getDefault().syncCall(page::getErrorMessage);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 checks, 100 ms apart (about 20 s); a final check decides, failing with timed
		// out.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call(), "timed out");
	}

	private static PreferenceDialog open(PreferenceDialog dialog) {
		// Non-blocking open returns at once, so the test keeps control of the display thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static void fillServer(Composite root, String name, String url, String user, String password) {
		field(root, "Name:").setText(name);
		field(root, "URL:").setText(url);
		field(root, "User:").setText(user);
		field(root, "Password:").setText(password);
	}

	private static void click(Composite root, String label) {
		// Sends a Selection event to the first button with exactly this text, as a click would; if
		// no button matches, find returns null and the call throws a NullPointerException.
		find(root, control -> control instanceof Button && label.equals(((Button) control).getText()))
				.notifyListeners(SWT.Selection, new Event());
	}

	private static Text field(Composite root, String label) {
		return (Text) after(root, label);
	}

	/** Returns the control that follows the label starting with the given text. */
	private static Control after(Composite root, String label) {
		Control labelControl = find(root, control -> control instanceof Label
				&& ((Label) control).getText().startsWith(label));
		List<Control> siblings = Arrays.asList(labelControl.getParent().getChildren());
		// Takes the control right after the label in its parent's child order as the label's
		// input; startsWith lets a short text match a longer label.
		return siblings.get(siblings.indexOf(labelControl) + 1);
	}

	/** Returns the first control below root (depth first) that the predicate accepts. */
	private static Control find(Composite root, Predicate<Control> predicate) {
		for (Control child : root.getChildren()) {
			// A matching control is returned without searching its children; otherwise composites
			// are searched recursively, and other controls are skipped.
			Control found = predicate.test(child) ? child
					: child instanceof Composite ? find((Composite) child, predicate) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
