package com.melnevo.ide.commons.client;

import static com.melnevo.ide.commons.client.StandIn.ids;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** IdeServiceClient against the stand-in server. */
class IdeServiceClientTest {

	private static final String CALCULATOR = "src/com/example/Calculator.java";
	private static final CommitDescriptor MASTER = CommitDescriptor.latestOnBranch("master");

	@TempDir
	static Path data;
	private static StandIn standIn;
	private static NamedServerDetails server;
	private final IdeServiceClient client = new IdeServiceClient();

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn(data);
		server = standIn.server("admin");
	}

	/** Global services; a wrong password gives 401, which canConnect still takes for a server. */
	@Test
	void apiInfoProjectsAndConnect() throws Exception {
		assertEquals(5, client.getServiceAPIInfo(server).getApiVersion());
		assertArrayEquals(new String[] { "sample" }, client.getProjectList(server));
		assertEquals(401, assertThrows(ServiceCallException.class,
				() -> client.getProjectList(standIn.server("wrong"))).getStatusCode());
		assertTrue(IdeServiceClient.canConnect(standIn.server("wrong")));
		assertFalse(IdeServiceClient.canConnect(StandIn.other("http://localhost:" + StandIn.freePort())));
	}

	/** Findings of a file, all or new since a baseline, and below a folder; unknown baseline or path: null (404). */
	@Test
	void findings() throws Exception {
		assertEquals(List.of("clone-1", "comment-1", "division-1"),
				ids(client.getFindings(CALCULATOR, "sample", null, MASTER, false, server)));
		assertEquals(List.of("comment-1", "division-1"),
				ids(client.getFindings(CALCULATOR, "sample", "release-1.0", MASTER, false, server)));
		assertNull(client.getFindings(CALCULATOR, "sample", "release-0.1", MASTER, false, server));
		assertNull(client.getFindings("src/Missing.java", "sample", null, MASTER, false, server));
		// blacklisted findings included, so the blacklisting test does not matter
		assertEquals(List.of("catch-1", "clone-2"),
				ids(client.getFindingsRecursive("src/com/example/util", "sample", null, false, server, MASTER, true)));
	}

	/** Source code of a file; branches with the first as default; an unknown project gives null. */
	@Test
	void sourceCodeAndBranches() throws Exception {
		assertEquals(Files.readString(data.resolve("sample/" + CALCULATOR)),
				client.getSourceCode(MASTER, CALCULATOR, "sample", server));
		assertEquals("master", client.getBranches("sample", server).getDefaultBranchName());
		assertEquals(List.of("master", "develop"), client.getBranches("sample", server).getBranchNames());
		assertNull(client.getBranches("other", server));
	}

	/** A blacklisted finding is gone from later answers unless blacklisted ones are asked for. */
	@Test
	void blacklisting() throws Exception {
		String path = "src/com/example/util/Statistics.java";
		FindingBlacklistInfo info = new FindingBlacklistInfo("clone-2", 0, "admin", "ok",
				EFindingBlacklistType.TOLERATION);
		assertEquals("success", client.addFindingBlacklistInfo("sample", info, "master", server));
		assertEquals(List.of(), client.getFindings(path, "sample", null, MASTER, false, server));
		assertEquals(List.of("clone-2"),
				ids(client.getFindingsRecursive(path, "sample", null, false, server, MASTER, true)));
	}
}
