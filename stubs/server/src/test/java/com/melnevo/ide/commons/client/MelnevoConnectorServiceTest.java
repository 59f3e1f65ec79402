package com.melnevo.ide.commons.client;

import static com.melnevo.ide.commons.client.StandIn.ids;
import static com.melnevo.ide.commons.servers.EMelnevoServerState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * MelnevoConnectorService and the server states of MelnevoConnectorUtils against the stand-in server. (Its
 * blacklisting and pre-commit calls are run by the tasks in ClientTasksTest.)
 */
class MelnevoConnectorServiceTest {

	@TempDir
	static Path data;
	private static StandIn standIn;
	private static NamedServerDetails server;
	private static ServiceRegistry registry;
	private static IMelnevoConnectorService connector;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn(data);
		server = standIn.server("admin");
		registry = standIn.registry(server);
		connector = registry.getService(IMelnevoConnectorService.class);
	}

	private static List<String> findings(String path) throws ServiceCallException {
		MappedResource resource = new MappedResource("sample", UniformPathCompatibilityUtil.convert(path));
		return ids(connector.getFindings(server, resource, "master", false));
	}

	private static EMelnevoServerState state(NamedServerDetails server) {
		return registry.getService(IServerStateBroadcastService.class).getServerState(server);
	}

	private static EMelnevoServerState check(NamedServerDetails server) {
		return MelnevoConnectorUtils.getServerState(registry, server, true, false);
	}

	/** Findings of a file (of a folder: see FetchFindingsTask); an unknown path has none, which is told as info. */
	@Test
	void findings() throws Exception {
		assertEquals(List.of("clone-2"), findings("src/com/example/util/Statistics.java"));
		assertEquals(List.of(), findings("src/New.java"));
		assertTrue(standIn.notes.contains("info: Server standin knows no sample:src/New.java"));
		assertEquals(REACHABLE, state(server));
	}

	/** A known branch is kept, another falls back to the default; an unknown project fails with 404. */
	@Test
	void validatedBranch() throws Exception {
		assertEquals("develop", connector.getValidatedBranch(server, "sample", "develop"));
		assertEquals("master", connector.getValidatedBranch(server, "sample", "feature"));
		assertTrue(standIn.notes.contains("info: Branch feature not in project sample, using default branch master"));
		assertEquals(404, assertThrows(ServiceCallException.class,
				() -> connector.getValidatedBranch(server, "other", "master")).getStatusCode());
	}

	/** Failed calls broadcast not authenticated (401) or unreachable (no answer). */
	@Test
	void failedCallStates() throws Exception {
		NamedServerDetails wrong = standIn.server("wrong");
		assertThrows(ServiceCallException.class, () -> connector.getValidatedBranch(wrong, "sample", null));
		assertEquals(NOT_AUTHENTICATED, state(wrong));
		NamedServerDetails none = StandIn.other("http://localhost:" + StandIn.freePort());
		assertThrows(ServiceCallException.class, () -> connector.getValidatedBranch(none, "sample", null));
		assertEquals(UNREACHABLE, state(none));
	}

	/** Reachable, unreachable (no answer, or no Melnevo server at the URL), not authenticated, API mismatch. */
	@Test
	void serverStates() throws Exception {
		assertEquals(REACHABLE, check(server));
		assertEquals(UNREACHABLE, check(StandIn.other("http://localhost:" + StandIn.freePort())));
		assertEquals(UNREACHABLE, check(StandIn.other(server.getUrl() + "nothing/")));
		assertEquals(NOT_AUTHENTICATED, check(standIn.server("wrong")));
		StandIn old = new StandIn(data.resolve("old"), "--api-version", "3");
		assertEquals(API_VERSION_MISMATCH, check(old.server("admin")));
	}

	/** Without a server or switched off, the server is not asked; the user is told if asked to. */
	@Test
	void configurationStates() {
		NamedServerDetails off = new NamedServerDetails("off", server.getUrl(), "admin", "admin", 10, false, null);
		assertEquals(NOT_CONFIGURED, check(null));
		assertEquals(DISABLED_FOR_PROJECT, check(off));
		assertEquals(DISABLED_FOR_PROJECT, MelnevoConnectorUtils.getServerState(registry, server, false, true));
		assertTrue(standIn.notes.contains("reportUserFriendlyWarning: Melnevo: Melnevo is disabled for this project."));
	}
}
