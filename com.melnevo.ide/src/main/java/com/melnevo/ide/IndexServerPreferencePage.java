/*
 * Lets the user edit the Melnevo servers stored in MelnevoConnectionRegistry, one server at a
 * time. Choosing a server in the list loads it into the text fields through show. Save reads the
 * fields with fromFields, writes them with putServer, then calls refresh to rebuild the list and
 * reselect the saved name. Remove deletes the selected entry, and Validate checks the fields'
 * server in a background job whose callback returns to the UI thread. All helpers use the widgets,
 * so createContents must run before any of them.
 */
package com.melnevo.ide;

import com.melnevo.ide.client.ConnectionValidationJob;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference page "Melnevo": the servers of {@link MelnevoConnectionRegistry}. Selecting a server shows it in the
 * fields beside the list; Save (and OK/Apply) stores the fields under their name, Remove deletes the selected one.
 */
public class IndexServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private final MelnevoConnectionRegistry registry = MelnevoConnectionRegistry.getInstance();

	private List servers;
	private Text name;
	private Text url;
	private Text username;
	private Text password;
	private Text timeout;
	private Text preCommitBranch;
	private Button enabled;

	/** {@inheritDoc} */
	@Override
	public void init(IWorkbench workbench) {
		// Only Restore Defaults is hidden; Apply stays, and PreferencePage routes it to performOk
		// like OK.
		noDefaultButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		servers = new List(page, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().hint(150, SWT.DEFAULT).grab(false, true).applyTo(servers);
		// With no selection, selectedName is null, getServer(null) returns null, and show clears
		// the fields.
		servers.addListener(SWT.Selection, event -> show(registry.getServer(selectedName())));
		Composite fields = new Composite(page, SWT.NONE);
		fields.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fields);
		name = field(fields, "Name:", SWT.NONE);
		url = field(fields, "URL:", SWT.NONE);
		username = field(fields, "User:", SWT.NONE);
		password = field(fields, "Password:", SWT.PASSWORD);
		timeout = field(fields, "Timeout (s):", SWT.NONE);
		preCommitBranch = field(fields, "Pre-commit branch:", SWT.NONE);
		// The hint matches the fallback in fromFields, which uses __precommit__ plus the user when
		// the branch is left empty.
		preCommitBranch.setMessage("__precommit__<user>");
		// The empty label fills the first column of the two-column grid, so the checkbox lines up
		// under the text fields.
		new Label(fields, SWT.NONE);
		enabled = new Button(fields, SWT.CHECK);
		enabled.setText("Enabled");
		Composite buttons = new Composite(page, SWT.NONE);
		buttons.setLayout(new GridLayout(4, true));
		// Spanning both columns puts the button row under the list and the fields together.
		GridDataFactory.fillDefaults().span(2, 1).applyTo(buttons);
		// New only clears the fields; nothing is stored until Save.
		button(buttons, "New").addListener(SWT.Selection, event -> show(null));
		button(buttons, "Save").addListener(SWT.Selection, event -> save());
		button(buttons, "Remove").addListener(SWT.Selection, event -> remove());
		button(buttons, "Validate").addListener(SWT.Selection, event -> validate());
		// Starts with a filled list and empty fields: timeout 30 and Enabled checked.
		refresh(null);
		return page;
	}

	/** Saves the server being edited (if it has a name) and closes the page. */
	@Override
	public boolean performOk() {
		// Closes without saving when the widgets are missing or the name is blank; otherwise the
		// dialog closes only if save succeeds. For example, name "local" with timeout "abc" keeps
		// the page open with an error.
		return name == null || name.isDisposed() || name.getText().isBlank() || save();
	}

	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT).applyTo(text);
		return text;
	}

	private static Button button(Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(button);
		return button;
	}

	private String selectedName() {
		// The list is SWT.SINGLE, so at most one item is selected.
		return servers.getSelectionCount() == 0 ? null : servers.getSelection()[0];
	}

	/** Fills the list with the registry's servers and shows the one with the given name (none: empty fields). */
	private void refresh(String selection) {
		servers.removeAll();
		registry.getServers().forEach(server -> servers.add(server.getSymbolicName()));
		if (selection != null) {
			servers.setSelection(new String[] { selection });
		}
		// Re-reading from the registry shows the stored values, including defaults filled in on
		// load.
		show(registry.getServer(selection));
	}

	private void show(NamedServerDetails server) {
		name.setText(server == null ? "" : server.getSymbolicName());
		url.setText(server == null ? "" : server.getUrl());
		username.setText(server == null ? "" : server.getUsername());
		password.setText(server == null ? "" : server.getPassword());
		// 30 matches the registry's default timeout.
		timeout.setText(String.valueOf(server == null ? 30 : server.getTimeoutSeconds()));
		preCommitBranch.setText(server == null ? "" : server.getPreCommitBranch());
		enabled.setSelection(server == null || server.isEnabled());
		// Clears messages left over from an earlier save or validation.
		setErrorMessage(null);
		setMessage(null);
	}

	/** Returns the server in the fields, or null (with an error message) if a field is invalid. */
	private NamedServerDetails fromFields() {
		// The user is trimmed before it forms the default branch: user " bob " with an empty
		// branch gives "__precommit__bob".
		String user = username.getText().trim();
		String branch = preCommitBranch.getText().trim();
		try {
			// The password is not trimmed. A blank timeout, "30s" or a value outside the int range
			// throws NumberFormatException.
			return new NamedServerDetails(name.getText().trim(), url.getText().trim(), user, password.getText(),
					Integer.parseInt(timeout.getText().trim()), enabled.getSelection(),
					branch.isEmpty() ? "__precommit__" + user : branch);
		} catch (NumberFormatException e) {
			setErrorMessage("The timeout must be a number of seconds.");
			return null;
		}
	}

	private boolean save() {
		// Checked before fromFields, so only one error shows at a time; whitespace-only text
		// counts as blank.
		if (name.getText().isBlank() || url.getText().isBlank()) {
			setErrorMessage("A server needs a name and a URL.");
			return false;
		}
		NamedServerDetails server = fromFields();
		if (server == null) {
			return false;
		}
		try {
			// The entry is keyed by the name field, so a changed name adds a new server and the
			// old name stays listed.
			registry.putServer(server);
		} catch (BackingStoreException e) {
			setErrorMessage("Could not save the server: " + e.getMessage());
			return false;
		}
		refresh(server.getSymbolicName());
		return true;
	}

	private void remove() {
		try {
			// With nothing selected, nothing is removed, but refresh still clears the fields.
			if (selectedName() != null) {
				registry.removeServer(selectedName());
			}
			refresh(null);
		} catch (BackingStoreException e) {
			setErrorMessage("Could not remove the server: " + e.getMessage());
		}
	}

	/** Checks the server in the fields in a job; its result shows as the page's message. */
	private void validate() {
		// Validates the unsaved fields; unlike save, it does not require a name or URL.
		NamedServerDetails server = fromFields();
		if (server == null) {
			return;
		}
		setErrorMessage(null);
		// INFORMATION, not NONE: a PreferenceDialog would keep a NONE message as its title
		setMessage("Validating " + server.getUrl() + " ...", IMessageProvider.INFORMATION);
		// The display is taken here on the UI thread because the callback runs on a job thread and
		// must post back through asyncExec.
		Display display = getShell().getDisplay();
		new ConnectionValidationJob("Validating Melnevo server " + server.getUrl(), server,
				(details, connectable, message, apiInfo) -> display.asyncExec(() -> {
					// The page may be closed before the job ends, so a disposed widget means the
					// result is dropped.
					if (timeout.isDisposed()) {
						return;
					}
					// On success the info message names the URL; on failure the info is cleared
					// and the job's message becomes the error.
					setMessage(connectable ? "Connected to " + details.getUrl() : null, IMessageProvider.INFORMATION);
					setErrorMessage(connectable ? null : message);
				})).schedule();
	}
}
