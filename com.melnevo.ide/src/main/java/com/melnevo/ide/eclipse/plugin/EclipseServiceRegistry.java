/*
 * Builds one plugin-wide set of Eclipse-specific and shared services and hands lookups to a
 * generic ServiceRegistry. The constructor creates each service once and registers it with the
 * delegate. Services that depend on others receive the same instances that were registered, so
 * code that later fetches the notification or server-state service through getService sees the
 * objects those dependants hold. getInstance builds nothing itself; it fetches the registry
 * published in the OSGi service registry for this bundle.
 */
package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.precommit.services.impl.PreCommitResultsStore;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.mappings.services.EclipseProjectSettingsService;
import com.melnevo.ide.eclipse.notification.services.EclipseNotificationService;
import com.melnevo.ide.eclipse.plugin.services.EclipseResourceResolutionService;
import com.melnevo.ide.eclipse.plugin.services.EclipseTaskExecutor;
import com.melnevo.ide.eclipse.plugin.services.EclipseWebBrowserService;
import com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager;
import com.melnevo.ide.eclipse.vcs.services.EclipseCheckoutFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Service registry for the Eclipse plugin. This registry allows registering and accessing
 * {@link IPluginService}s and delegates to {@link com.melnevo.ide.commons.plugin.ServiceRegistry}.
 *
 */
public class EclipseServiceRegistry implements IServiceRegistry {

    /**
     * All registration and lookup go to this instance; this class keeps no other state.
     */
    private final ServiceRegistry delegate;

    public EclipseServiceRegistry() {
        delegate = new ServiceRegistry();

        // Created first because the browser, resource-resolution and connector services below take
        // it as a constructor argument, so it must exist before those lines run.
        INotificationService notificationService = new EclipseNotificationService(IUiPreferences.getInstance());
        delegate.registerService(notificationService);

        delegate.registerService(new EclipseTaskExecutor());
        delegate.registerService(new EclipseWebBrowserService(notificationService));

        IFindingsCacheService findingsCache = new FindingsCacheService();
        delegate.registerService(findingsCache);

        // Kept in a variable so the connector service further down gets the very instance that is
        // registered here.
        IServerStateBroadcastService serverStateBroadcastService = new ServerStateBroadcastService();
        delegate.registerService(serverStateBroadcastService);

        EclipseProjectSettingsService projectSettingsService = new EclipseProjectSettingsService();
        delegate.registerService(projectSettingsService);

        delegate.registerService(new EclipseResourceResolutionService(notificationService));

        // Receives the shared server-state and notification instances, so its broadcasts and
        // warnings reach whoever looks those services up in this registry.
        delegate.registerService(new MelnevoConnectorService(serverStateBroadcastService, notificationService));
        delegate.registerService(new EclipseMelnevoServerManager());
        delegate.registerService(new EclipseCheckoutFactory());
        delegate.registerService(new PreCommitResultsStore());
    }

    /**
     * Answers only from the services registered in the constructor, by way of the delegate.
     */
    @Override
    public <T extends IPluginService> T getService(Class<T> clazz) {
        return delegate.getService(clazz);
    }

    /**
     * Returns the registry instance, retrieving it from the OSGi context.
     */
    public static IServiceRegistry getInstance() {
        // Finds the bundle that loaded this class and asks its context for the service published
        // under IServiceRegistry; a bundle context exists only while the bundle is starting or
        // active.
        Bundle bundle = FrameworkUtil.getBundle(EclipseServiceRegistry.class);
        BundleContext bundleContext = bundle.getBundleContext();
        return bundleContext.getService(bundleContext.getServiceReference(IServiceRegistry.class));
    }
}
