package com.melnevo.ide.precommit;

import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/** Lists the results of the pre-commit analyses held by the {@link IPreCommitResultsStore} and follows its updates. */
public class PreCommitResultsView extends ViewPart {

	/** The id of the view. */
	public static final String ID = "com.melnevo.ide.eclipse.descriptors.preCommitResults";

	private final IPreCommitResultsStore store = EclipseServiceRegistry.getInstance()
			.getService(IPreCommitResultsStore.class);

	/** The store tells its listeners on the thread of the task, so the table is refreshed on the UI thread. */
	private final Consumer<TargetSlot> listener = slot -> DisplayUtils.asyncExec(display -> refresh());

	private TableViewer viewer;

	/** Creates the table: change type, message, file and line of each finding update. */
	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		addColumn("Change", 70, update -> update.getType().name().toLowerCase());
		addColumn("Message", 320, update -> update.getFinding().getMessage());
		addColumn("File", 260, update -> update.getFinding().getRemoteResource().getUniformPath().toString());
		// Line 0: the finding is on the whole file.
		addColumn("Line", 50, update -> update.getFinding().getFirstLine() > 0
				? String.valueOf(update.getFinding().getFirstLine()) : "");
		store.addListener(listener);
		refresh();
	}

	private void addColumn(String title, int width, Function<FindingUpdate, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(element -> text.apply((FindingUpdate) element)));
	}

	private void refresh() {
		if (!viewer.getControl().isDisposed()) {
			viewer.setInput(store.getResults().values().stream().flatMap(Collection::stream).toArray());
		}
	}

	/** Focuses the table. */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/** Stops following the store. */
	@Override
	public void dispose() {
		store.removeListener(listener);
		super.dispose();
	}
}
