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
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The stand-in Melnevo server, started in process on a temp copy of the sample data, and the services of the tests
 * wired as EclipseServiceRegistry wires them. The data's project "sample" is also the local IDE project.
 */
final class StandIn {

	/** The copy of the sample data. */
	final Path data = Files.createTempDirectory("melnevo-data");

	final int port = freePort();

	/** The calls to the notification service: method name, ": " and first argument. */
	final List<String> notes = new CopyOnWriteArrayList<>();

	final INotificationService notifications = (INotificationService) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { INotificationService.class }, this::note);

	/** The local project, mapped by "src" to "src", on server "standin" and Melnevo project "sample". */
	final IDEProjectSettings settings = new IDEProjectSettings();
	final IIDEProject project = () -> new Resource(data.resolve("sample"), null);

	StandIn(String... options) throws IOException {
		Path sample = Paths.get("sample-data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StandInServer.main(Stream.concat(Stream.of("--port", "" + port, "--data", data.toString()), Stream.of(options))
				.toArray(String[]::new));
		settings.setMelnevoServer("standin");
		settings.setMelnevoProject("sample");
		settings.addMapping(new PrefixMapping("src", "src"));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private Object note(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		notes.add(method.getName() + ": " + (args == null ? "" : args[0]));
		return null;
	}

	/** The server "standin" with the given password (the stand-in's is "admin"). */
	NamedServerDetails server(String password) {
		return new NamedServerDetails("standin", "http://localhost:" + port + "/", "admin", password, 10, true,
				"__precommit__admin");
	}

	/** The local file or folder at the path below the local project. */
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
		registry.registerService(new IDEProjectSettingsService(new IPersistenceService() {
			public IDEProjectSettings loadSettings(IIDEProject ideProject) {
				return settings;
			}

			public void persistSettings(IIDEProject ideProject, IDEProjectSettings newSettings) {
			}
		}, cache));
		registry.registerService(new IResourceResolutionService() {
			public Optional<IIDEProject> getContainingProject(ResourceReference reference) {
				return Optional.of(project);
			}

			public Optional<String> readContents(ResourceReference resource) {
				try {
					return Optional.of(Files.readString(resource.toPath()));
				} catch (IOException e) {
					return Optional.empty();
				}
			}

			public long determineSize(ResourceReference resource) {
				return -1;
			}
		});
		registry.registerService(new MelnevoConnectorService(broadcast, notifications));
		registry.registerService(new IMelnevoServerManager() {
			public NamedServerDetails getServer(String name) {
				return server.getSymbolicName().equals(name) ? server : null;
			}

			public Collection<NamedServerDetails> getServers() {
				return List.of(server);
			}
		});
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
