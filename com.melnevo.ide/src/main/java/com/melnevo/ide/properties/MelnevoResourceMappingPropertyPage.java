/*
 * Edits which Melnevo server, project, branch and prefix mappings an Eclipse project uses.
 * createContents fills the widgets from the project's PrefixMappingRegistry. performOk parses the
 * widgets back and writes everything to that registry in one store call. getProject resolves the
 * project from the page element each time, so both methods use the same registry. The mappings are
 * edited as text, one local=Melnevo pair per line.
 */
package com.melnevo.ide.properties;

import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.PrefixMappingRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Property page "Melnevo" of a project: its Melnevo server, project, branch and prefix mappings, kept in its
 * {@link PrefixMappingRegistry}.
 */
public class MelnevoResourceMappingPropertyPage extends PropertyPage {

	private Combo server;
	private Text project;
	private Text branch;
	private Text mappings;

	@Override
	protected Control createContents(Composite parent) {
		noDefaultButton();
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(getProject());
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		new Label(page, SWT.NONE).setText("Server:");
		server = new Combo(page, SWT.READ_ONLY);
		MelnevoConnectionRegistry.getInstance().getServers().forEach(details -> server.add(details.getSymbolicName()));
		String current = registry.getMelnevoServer();
		// a server that is no longer configured still shows, so that saving does not drop it silently
		if (current != null && server.indexOf(current) < 0) {
			server.add(current);
		}
		// With no stored server, the first entry is preselected. Otherwise the stored server is
		// selected; the lines above guarantee it is in the list.
		server.select(current == null ? 0 : server.indexOf(current));
		project = field(page, "Melnevo project:", SWT.BORDER, registry.getMelnevoProject());
		branch = field(page, "Branch:", SWT.BORDER, registry.getBranch());
		branch.setMessage("(the server's default branch)");
		// Each mapping is shown as key=value on its own line, the same form performOk parses back.
		mappings = field(page, "Prefix mappings\n(local=Melnevo,\none a line):", SWT.BORDER | SWT.MULTI | SWT.V_SCROLL,
				registry.getPrefixMappings().entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
						.collect(Collectors.joining("\n")));
		GridDataFactory.fillDefaults().grab(true, true).hint(300, 100).applyTo(mappings);
		return page;
	}

	/** Stores the fields in the project's {@link PrefixMappingRegistry}. */
	@Override
	public boolean performOk() {
		// A null combo means createContents never ran, so there is nothing to save and the stored
		// mapping is left untouched.
		if (server == null) {
			return true;
		}
		Map<String, String> prefixMappings = new LinkedHashMap<>();
		// \R splits on any line break, so Windows and Unix line endings parse alike. Blank lines
		// are ignored.
		for (String line : mappings.getText().split("\\R")) {
			if (line.isBlank()) {
				continue;
			}
			// The limit of 2 splits only at the first '=', so 'src/a=b=c' gives local 'src/a' and
			// Melnevo 'b=c'. A repeated local prefix overwrites the earlier value.
			String[] prefixes = line.split("=", 2);
			if (prefixes.length < 2) {
				setErrorMessage("A prefix mapping needs the form local=Melnevo: " + line);
				// One malformed line rejects the whole page before anything is stored.
				return false;
			}
			prefixMappings.put(prefixes[0].trim(), prefixes[1].trim());
		}
		try {
			// The project and branch are stored trimmed, so an empty branch field is stored as an
			// empty string.
			PrefixMappingRegistry.getInstance(getProject()).store(server.getText(), project.getText().trim(),
					branch.getText().trim(), prefixMappings);
		} catch (BackingStoreException e) {
			setErrorMessage("Could not save the mapping: " + e.getMessage());
			return false;
		}
		// Clears an error left by an earlier failed attempt.
		setErrorMessage(null);
		return true;
	}

	private IProject getProject() {
		return Adapters.adapt(getElement(), IProject.class);
	}

	private static Text field(Composite parent, String label, int style, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		// A null stored value shows as an empty field.
		text.setText(Objects.toString(value, ""));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
		return text;
	}
}
