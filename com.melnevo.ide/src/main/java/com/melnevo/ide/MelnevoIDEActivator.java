package com.melnevo.ide;

import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The activator of the Melnevo plug-in; publishes the plug-in's service registry while started. */
public class MelnevoIDEActivator extends AbstractUIPlugin {

	/** The service API versions this plug-in speaks. */
	public static final ServiceApiInfo SUPPORTED_API = MelnevoConnectorUtils.SUPPORTED_API;

	/** The toggle command that switches the display of findings on and off. */
	private static final String SHOW_FINDINGS_COMMAND_ID = "com.melnevo.ide.commands.showFindings";

	private static MelnevoIDEActivator plugin;

	/** Publishes a new {@link EclipseServiceRegistry} as the OSGi service {@link IServiceRegistry}. */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// OSGi unregisters it when the bundle stops.
		context.registerService(IServiceRegistry.class, new EclipseServiceRegistry(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** Returns the started plug-in, or null when it is not started. */
	public static MelnevoIDEActivator getDefault() {
		return plugin;
	}

	/** Returns whether the "show findings" toggle command is on; false without a running workbench. */
	public static boolean isShowFindingsCommandEnabled() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return false;
		}
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		State state = commandService.getCommand(SHOW_FINDINGS_COMMAND_ID).getState(RegistryToggleState.STATE_ID);
		return state != null && Boolean.TRUE.equals(state.getValue());
	}
}
