// Stand-in for the Melnevo server, which cannot be had: it answers the plug-in's service calls from hand-written data.
package com.melnevo.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Stand-in Melnevo server. Start: {@code java -jar melnevo-standin-server.jar --port 8080 --data DIR
 * [--user U --password P] [--api-version N]} (defaults: port 8080, admin/admin, the plug-in's API).
 * <p>
 * Data: {@code DIR/<project>/} holds the project's source files (uniform paths are relative to
 * it), {@code DIR/<project>.findings} its findings, read anew on each request. Lines of a
 * findings file ('#' starts a comment, fields are separated by '|', dates are yyyy-MM-dd, a
 * location is {@code <path>:<first line>[-<last line>]}, or {@code <path>} for the whole file):
 *
 * <pre>
 * branches: master | develop                 the first is the default branch (default: master)
 * baseline: release-1.0 | 2024-06-01         findings born after the day are new for ?baseline=
 * finding: &lt;id&gt; | RED|YELLOW|GREEN | &lt;category&gt; | &lt;group&gt; | &lt;location&gt; | &lt;born&gt; | &lt;message&gt;
 * sibling: &lt;location&gt;                         a clone sibling of the finding above (one line each)
 * coverage: &lt;path&gt; | &lt;covered lines, e.g. 1-4,7&gt; | &lt;uncovered lines&gt;
 * </pre>
 *
 * Services (basic auth; 404 for an unknown project, path, finding or baseline):
 * {@code GET /api-info}, {@code GET /projects}, and below {@code /p/<project>/}:
 * {@code GET branches/}, {@code GET findings/<path>?t=&baseline=&include-changed-code=&recursive=&blacklisted=},
 * {@code GET source-code/<path>}, {@code GET test-coverage/<path>}, {@code PUT finding-blacklist/<id>}
 * (JSON FindingBlacklistInfo; replies "success"), {@code POST pre-commit/?t=<base>} (XML map from
 * path to new content, null for a removed file) and {@code GET pre-commit/?t=<base>} (204 the first
 * time, then the FindingDelta). Option t is accepted on every branch: the data are the same on all.
 */
public class StandInServer {

	private final Path dataDir;
	private final String user;
	private final String expectedAuthorization;
	private final int apiVersion;

	/** Blacklisted finding ids per project. */
	private final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();

	/** Last pre-commit upload per project and base commit, with the number of result fetches. */
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	/** A location in the data: first == 0 means the whole file. */
	private record Location(String path, int first, int last) {
	}

	private record Finding(String id, ETrafficLightColor color, String category, String group, Location location,
			long born, String message, List<Location> siblings) {
	}

	private record Project(String name, Path root, List<String> branches, Map<String, Long> baselines,
			List<Finding> findings, Map<String, LineCoverageInfo> coverage) {
	}

	private static final class Upload {
		private final Map<String, String> contents;
		private int fetches;

		private Upload(Map<String, String> contents) {
			this.contents = contents;
		}
	}

	/** Ends a request with the given HTTP status. */
	private static final class HttpError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int status;

		private HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private StandInServer(Path dataDir, String user, String password, int apiVersion) {
		this.dataDir = dataDir.toAbsolutePath().normalize();
		this.user = user;
		this.expectedAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.apiVersion = apiVersion;
	}

	/** Starts the server. */
	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if (!options.containsKey("--data")) {
			System.err.println("Usage: --port P --data DIR [--user U --password P] [--api-version N]");
			System.exit(2);
		}
		int port = Integer.parseInt(options.getOrDefault("--port", "8080"));
		StandInServer standIn = new StandInServer(Paths.get(options.get("--data")),
				options.getOrDefault("--user", "admin"), options.getOrDefault("--password", "admin"),
				Integer.parseInt(options.getOrDefault("--api-version",
						String.valueOf(MelnevoConnectorUtils.SUPPORTED_API.getApiVersion()))));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("Stand-in Melnevo server at http://localhost:" + port + "/, data " + standIn.dataDir);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Melnevo\"");
				throw new HttpError(401, "Wrong user or password");
			}
			Object result = answer(exchange);
			if (result == null || result instanceof String) {
				send(exchange, result == null ? 204 : 200, "text/plain", (String) result);
			} else {
				send(exchange, 200, "application/xml", XmlSerializationUtils.serializeToXML(result));
			}
		} catch (HttpError e) {
			send(exchange, e.status, "text/plain", e.getMessage());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private Object answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		if (path.equals("api-info")) {
			return new ServiceApiInfo(apiVersion, apiVersion,
					"http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
		}
		if (path.equals("projects")) {
			try (var dirs = Files.list(dataDir)) {
				return dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).sorted()
						.toArray(String[]::new);
			}
		}
		String[] parts = path.split("/", 4);
		if (parts.length < 3 || !parts[0].equals("p")) {
			throw new HttpError(404, "Unknown service " + path);
		}
		Project project = loadProject(parts[1]);
		String uniformPath = parts.length > 3 ? parts[3] : "";
		switch (method + " " + parts[2]) {
		case "GET branches":
			return new BranchesInfo(project.branches().get(0), project.branches());
		case "GET findings":
			return findings(project, uniformPath, query).toArray(new TrackedFinding[0]);
		case "GET source-code":
			return Files.readString(file(project, uniformPath, true));
		case "GET test-coverage":
			file(project, uniformPath, true);
			return orNotFound(project.coverage().get(uniformPath), "No coverage for " + uniformPath);
		case "PUT finding-blacklist":
			return blacklist(project, uniformPath, readBody(exchange));
		case "POST pre-commit":
			uploads.put(project.name() + " " + query.get("t"), new Upload(
					castMap(XmlSerializationUtils.deserializeFromXML(readBody(exchange), HashMap.class))));
			return "success";
		case "GET pre-commit":
			Upload upload = orNotFound(uploads.get(project.name() + " " + query.get("t")), "No upload");
			// The first fetch finds the analysis "not ready" (204).
			return upload.fetches++ == 0 ? null : preCommitDelta(project, upload.contents);
		default:
			throw new HttpError(404, "Unknown service " + method + " " + path);
		}
	}

	/** Findings of the path (recursive: of all files below it), filtered by baseline and blacklist. */
	private List<TrackedFinding> findings(Project project, String uniformPath, Map<String, String> query)
			throws IOException {
		file(project, uniformPath, false);
		boolean recursive = "true".equals(query.get("recursive"));
		Long since = query.containsKey("baseline")
				? orNotFound(project.baselines().get(query.get("baseline")), "Unknown baseline") : null;
		List<TrackedFinding> result = new ArrayList<>();
		for (Finding finding : visibleFindings(project, "true".equals(query.get("blacklisted")))) {
			String path = finding.location().path();
			boolean inScope = path.equals(uniformPath)
					|| recursive && (uniformPath.isEmpty() || path.startsWith(uniformPath + "/"));
			// Without history, a file counts as changed since the baseline when a finding in it was born after it.
			boolean isNew = since == null || finding.born() > since || "true".equals(query.get("include-changed-code"))
					&& project.findings().stream().anyMatch(other -> other.location().path().equals(path)
							&& other.born() > since);
			if (inScope && isNew) {
				result.add(toTracked(project, finding, location(project, finding.location())));
			}
		}
		return result;
	}

	private String blacklist(Project project, String findingId, String json) throws IOException {
		FindingBlacklistInfo info = new ObjectMapper().readValue(json, FindingBlacklistInfo.class);
		if (project.findings().stream().noneMatch(finding -> finding.id().equals(findingId))) {
			throw new HttpError(404, "Unknown finding " + findingId);
		}
		blacklists.computeIfAbsent(project.name(), name -> ConcurrentHashMap.newKeySet()).add(findingId);
		System.out.println("Blacklisted " + findingId + " (" + info.getType() + "): " + info.getRationale());
		return "success";
	}

	/**
	 * Compares the uploaded files with the stored ones: findings whose region is gone are removed,
	 * those whose region changed are in changed code, and each new line with a TODO is a new finding.
	 */
	private FindingDelta preCommitDelta(Project project, Map<String, String> contents) throws IOException {
		List<TrackedFinding> added = new ArrayList<>();
		List<TrackedFinding> changed = new ArrayList<>();
		List<TrackedFinding> removed = new ArrayList<>();
		CommitDescriptor preCommit = new CommitDescriptor("__precommit__" + user, System.currentTimeMillis());
		for (Map.Entry<String, String> upload : contents.entrySet()) {
			String path = upload.getKey();
			String newText = upload.getValue();
			Path file = project.root().resolve(path).normalize();
			String oldText = file.startsWith(project.root()) && Files.isRegularFile(file) ? Files.readString(file) : "";
			LocationAdjuster adjuster = new LocationAdjuster(oldText, newText == null ? "" : newText);
			for (Finding finding : visibleFindings(project, false)) {
				if (!finding.location().path().equals(path)) {
					continue;
				}
				ElementLocation oldLocation = location(path, oldText, finding.location());
				ElementLocation newLocation = newText == null ? null : adjuster.adjustLocation(oldLocation);
				if (newLocation == null) {
					removed.add(toTracked(project, finding, oldLocation));
				} else if (!region(oldText, oldLocation).equals(region(newText, newLocation))) {
					changed.add(toTracked(project, finding, newLocation));
				}
			}
			List<String> oldLines = lines(oldText);
			List<String> newLines = newText == null ? List.of() : lines(newText);
			for (int line = 1; line <= newLines.size(); line++) {
				String text = newLines.get(line - 1);
				if (text.contains("TODO") && !oldLines.contains(text)) {
					added.add(new TrackedFinding("todo-" + path + ":" + line, "Open task: " + text, "Task tags",
							"Documentation", ETrafficLightColor.YELLOW,
							location(path, newText, new Location(path, line, line)), List.of(), preCommit, true));
				}
			}
		}
		return new FindingDelta(added, changed, removed);
	}

	private List<Finding> visibleFindings(Project project, boolean includeBlacklisted) {
		Set<String> blacklist = blacklists.getOrDefault(project.name(), Set.of());
		return project.findings().stream().filter(finding -> includeBlacklisted || !blacklist.contains(finding.id()))
				.collect(Collectors.toList());
	}

	private TrackedFinding toTracked(Project project, Finding finding, ElementLocation location) throws IOException {
		List<ElementLocation> siblings = new ArrayList<>();
		for (Location sibling : finding.siblings()) {
			siblings.add(location(project, sibling));
		}
		return new TrackedFinding(finding.id(), finding.message(), finding.group(), finding.category(),
				finding.color(), location, siblings, new CommitDescriptor(project.branches().get(0), finding.born()),
				true);
	}

	private static ElementLocation location(Project project, Location location) throws IOException {
		return location(location.path(), Files.readString(project.root().resolve(location.path())), location);
	}

	/** The location in the text; offsets span from the first line's start to the last line's end. */
	private static ElementLocation location(String path, String text, Location location) {
		if (location.first() == 0) {
			return new ElementLocation(path);
		}
		int start = lineStart(text, location.first());
		int end = Math.max(start, lineStart(text, location.last() + 1) - 2);
		return new TextRegionLocation(path, start, end, location.first(), location.last());
	}

	private static int lineStart(String text, int line) {
		int offset = 0;
		for (int i = 1; i < line; i++) {
			offset = text.indexOf('\n', offset) + 1;
			if (offset == 0) {
				// past the last line: as if the text ended with a line break
				return text.length() + 1;
			}
		}
		return offset;
	}

	/** The trimmed lines of the location's region. */
	private static List<String> region(String text, ElementLocation location) {
		List<String> lines = lines(text);
		if (!(location instanceof TextRegionLocation)) {
			return lines;
		}
		TextRegionLocation region = (TextRegionLocation) location;
		return lines.subList(region.getRawStartLine() - 1, Math.min(lines.size(), region.getRawEndLine()));
	}

	private static List<String> lines(String text) {
		return Arrays.stream(text.split("\n", -1)).map(String::strip).collect(Collectors.toList());
	}

	private Project loadProject(String name) throws IOException {
		Path root = dataDir.resolve(name).normalize();
		if (!root.getParent().equals(dataDir) || !Files.isDirectory(root)) {
			throw new HttpError(404, "Unknown project " + name);
		}
		Project project = new Project(name, root, new ArrayList<>(), new HashMap<>(), new ArrayList<>(),
				new HashMap<>());
		Path findingsFile = dataDir.resolve(name + ".findings");
		for (String line : Files.isRegularFile(findingsFile) ? Files.readAllLines(findingsFile) : List.<String>of()) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String key = line.substring(0, Math.max(0, line.indexOf(':')));
			String[] fields = line.substring(key.length() + 1).strip().split("\\s*\\|\\s*", key.equals("finding") ? 7 : -1);
			switch (key) {
			case "branches":
				project.branches().addAll(Arrays.asList(fields));
				break;
			case "baseline":
				project.baselines().put(fields[0], date(fields[1]));
				break;
			case "finding":
				project.findings().add(new Finding(fields[0], ETrafficLightColor.valueOf(fields[1]), fields[2], fields[3],
						parseLocation(fields[4]), date(fields[5]), fields[6], new ArrayList<>()));
				break;
			case "sibling":
				project.findings().get(project.findings().size() - 1).siblings().add(parseLocation(fields[0]));
				break;
			case "coverage":
				project.coverage().put(fields[0], new LineCoverageInfo(lineNumbers(fields[1]), lineNumbers(fields[2])));
				break;
			default:
				throw new IOException("Unknown line in " + findingsFile + ": " + line);
			}
		}
		if (project.branches().isEmpty()) {
			project.branches().add("master");
		}
		return project;
	}

	private static Location parseLocation(String location) {
		int colon = location.lastIndexOf(':');
		if (colon < 0) {
			return new Location(location, 0, 0);
		}
		String[] lines = location.substring(colon + 1).split("-");
		return new Location(location.substring(0, colon), Integer.parseInt(lines[0]),
				Integer.parseInt(lines[lines.length - 1]));
	}

	/** Line numbers of ranges like "1-4,7". */
	private static List<Integer> lineNumbers(String ranges) {
		Set<Integer> lines = new TreeSet<>();
		for (String range : ranges.split(",")) {
			if (!range.isBlank()) {
				String[] bounds = range.strip().split("-");
				for (int line = Integer.parseInt(bounds[0]); line <= Integer.parseInt(bounds[bounds.length - 1]); line++) {
					lines.add(line);
				}
			}
		}
		return new ArrayList<>(lines);
	}

	private static long date(String date) {
		return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/** The file or folder of the uniform path; 404 if it does not exist (or is no file when required). */
	private static Path file(Project project, String uniformPath, boolean regularFile) {
		Path file = project.root().resolve(uniformPath).normalize();
		if (!file.startsWith(project.root()) || !(regularFile ? Files.isRegularFile(file) : Files.exists(file))) {
			throw new HttpError(404, "Unknown path " + uniformPath);
		}
		return file;
	}

	private static <T> T orNotFound(T value, String message) {
		if (value == null) {
			throw new HttpError(404, message);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> castMap(Map<?, ?> map) {
		return (Map<String, String>) map;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Sends the answer; no body for 204. */
	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
