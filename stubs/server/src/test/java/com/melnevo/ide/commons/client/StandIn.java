package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.precommit.services.impl.PreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;
import com.melnevo.standin.StandInServer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The stand-in server, started in process on a copy of the sample data, and the services of the tests wired as
 * EclipseServiceRegistry wires them. The data's project "sample" is also the local IDE project.
 */
final class StandIn {

	final Path data;
	final int port = freePort();

	/** The calls to the notification service: method name, ": " and first argument. */
	final List<String> notes = new CopyOnWriteArrayList<>();
	final INotificationService notifications = fake(INotificationService.class, (proxy, method, args) -> {
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		notes.add(method.getName() + ": " + args[0]);
		return null;
	});

	/** The local project: server "standin", Melnevo project "sample", mapping "src" to "src". */
	final IIDEProject project;
	final IDEProjectSettings settings = new IDEProjectSettings();

	/** Starts the stand-in on a copy of the sample data in the folder, with the further options. */
	StandIn(Path data, String... options) throws IOException {
		this.data = data;
		Path sample = Paths.get("sample-data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StandInServer.main(Stream.concat(Stream.of("--port", "" + port, "--data", data.toString()), Stream.of(options))
				.toArray(String[]::new));
		project = () -> new Resource(data.resolve("sample"), null);
		settings.setMelnevoServer("standin");
		settings.setMelnevoProject("sample");
		settings.addMapping(new PrefixMapping("src", "src"));
	}

	/** An implementation of the interface whose methods the handler answers. */
	static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static List<String> ids(List<TrackedFinding> findings) {
		return findings.stream().map(TrackedFinding::getId).sorted().collect(Collectors.toList());
	}

	/** The server "standin" with the given password (the stand-in's is "admin"). */
	NamedServerDetails server(String password) {
		return new NamedServerDetails("standin", "http://localhost:" + port + "/", "admin", password, 10, true,
				"__precommit__admin");
	}

	/** A server "other" at the URL. */
	static NamedServerDetails other(String url) {
		return new NamedServerDetails("other", url, "admin", "admin", 10, true, null);
	}

	/** The local file or folder at the path in the local project. */
	IPhysicalResource resource(String path) {
		return new Resource(data.resolve("sample").resolve(path), project);
	}

	/** The services, with the given server as the only one. */
	ServiceRegistry registry(NamedServerDetails server) {
		ServiceRegistry registry = new ServiceRegistry();
		registry.registerService(notifications);
		FindingsCacheService cache = new FindingsCacheService();
		registry.registerService(cache);
		ServerStateBroadcastService broadcast = new ServerStateBroadcastService();
		registry.registerService(broadcast);
		// the fakes answer only what is called: loadSettings, readContents, getServer(s)
		registry.registerService(
				new IDEProjectSettingsService(fake(IPersistenceService.class, (p, m, a) -> settings), cache));
		registry.registerService(fake(IResourceResolutionService.class,
				(p, m, a) -> Optional.of(Files.readString(((ResourceReference) a[0]).toPath()))));
		registry.registerService(new MelnevoConnectorService(broadcast, notifications));
		registry.registerService(fake(IMelnevoServerManager.class, (p, m, a) -> m.getName().equals("getServers")
				? List.of(server) : server.getSymbolicName().equals(a[0]) ? server : null));
		registry.registerService(new GenericCheckoutFactory());
		registry.registerService(new PreCommitResultsStore());
		return registry;
	}

	/** A local file or folder. */
	private record Resource(Path path, IIDEProject ideProject) implements IPhysicalResource {

		public boolean isFolder() {
			return Files.isDirectory(path);
		}

		public ResourceReference toReference() {
			// the URI of an existing folder ends with a slash
			return isFolder() ? ResourceReference.forFolder(path.toUri()) : ResourceReference.forFile(path.toUri());
		}

		public String getName() {
			return path.getFileName().toString();
		}

		public String getPath() {
			return path.toString();
		}

		public Optional<IIDEProject> getIDEProject() {
			return Optional.ofNullable(ideProject);
		}
	}
}
