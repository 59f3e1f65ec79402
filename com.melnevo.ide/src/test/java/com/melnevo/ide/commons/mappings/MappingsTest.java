/*
 * Tests project settings and their prefix mappings, the round trip from resource to uniform path
 * and back, OpenResourceInBrowserTask and Git branch detection. Real files live only in a fresh
 * @TempDir: .git data is written there, and the resources and projects are JDK proxies that answer
 * from URIs under it. For the browser task, services go into a ServiceRegistry, and persistence
 * and notification calls are recorded by method name in one list, so a single assertion checks
 * both their order and their count.
 */
package com.melnevo.ide.commons.mappings;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.tasks.OpenResourceInBrowserTask;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project settings and their mapping rules, opening a resource in the browser, Git branch detection. */
class MappingsTest {

    /**
     * JUnit injects a new temporary folder before each test method runs; every resource URI is
     * resolved against it.
     */
    @TempDir
    Path dir;

    /**
     * The field is set before dir is injected; this works because projectAt's lambda reads dir
     * only when the project root is asked for.
     */
    private final IIDEProject project = projectAt("");

    /**
     * Mappings load from their XML form, sorted; the longest mapped prefix wins both ways, segment-wise, and the
     * empty one maps the rest. An added mapping replaces the one of its local prefix both ways. A malformed store
     * fails and no XML clears them.
     */
    @Test
    void prefixMappingRules() throws Exception {
        IDEProjectSettings settings = new IDEProjectSettings();
        List<PrefixMapping> mappings = List.of(new PrefixMapping("", "repo"), new PrefixMapping("src", "repo/src"),
                new PrefixMapping("src/gen", "generated"));
        // The mappings are given in the order src/gen, "", src; the next assertion expects them
        // sorted by local prefix.
        settings.loadMappingsFromXML("<prefix-mappings><mapping localPrefix=\"src/gen\" melnevoPrefix=\"generated\"/>"
                + "<mapping localPrefix=\"\" melnevoPrefix=\"repo\"/>"
                + "<mapping localPrefix=\"src\" melnevoPrefix=\"repo/src\"/></prefix-mappings>");
        assertEquals(mappings, settings.getMappings());
        assertEquals("generated", settings.findMelnevoPrefixMapping("src/gen/A.java").getMelnevoPrefix());
        // "src/general" does not match "src/gen", because matching is by whole segment, so the
        // shorter "src" mapping applies.
        assertEquals("repo/src", settings.findMelnevoPrefixMapping("src/general/A.java").getMelnevoPrefix());
        // No other prefix matches "lib/B.java", so the empty local prefix applies.
        assertEquals("", settings.findMelnevoPrefixMapping("lib/B.java").getLocalPrefix());
        // In reverse direction "generated" is the longest Melnevo prefix that matches, so the
        // result is the local prefix "src/gen".
        assertEquals("src/gen", settings.findLocalPrefixMapping("generated/X.java").getLocalPrefix());
        settings.addMapping(new PrefixMapping("src", "repo/source"));
        // The new "src" mapping has replaced "src"→"repo/src", so "repo/src/A.java" now matches
        // only the "" ↔ "repo" mapping.
        assertEquals("repo", settings.findLocalPrefixMapping("repo/src/A.java").getMelnevoPrefix());
        assertThrows(MelnevoPersistenceException.class, () -> settings.loadMappingsFromXML("<oops"));
        // A null XML clears every mapping instead of failing.
        settings.loadMappingsFromXML(null);
        assertFalse(settings.hasMappings());
    }

    /**
     * A resource mapped to Melnevo resolves back to itself, also a mapped single file; unmapped paths give null. A
     * folder on a network share (a URI with a host) keeps its path when marked as a folder.
     */
    @Test
    void resourcesMapToUniformPathsAndBack() throws Exception {
        IDEProjectSettings settings = configured();
        // Maps one file to another name so that the round trip also covers a mapping whose prefix
        // is a whole file path.
        settings.addMapping(new PrefixMapping("doc/README.md", "docs/README.md"));
        ResourceReference root = project.getRootDirectory().toReference();
        // "a b" contains a space, so the round trip also covers encoding of path segments.
        for (String path : List.of("src/a b/A.java", "doc/README.md")) {
            ResourceReference local = res(path, project).toReference();
            String uniformPath = IIDEProjectSettingsService.getMappedResource(local, root, settings).getUniformPath()
                    .toString();
            assertEquals(local, IIDEProjectSettingsService.resolveUniformPath(project, uniformPath, settings));
        }
        // configured() has no empty-prefix mapping, so a path outside "repo/src" resolves to
        // nothing.
        assertNull(IIDEProjectSettingsService.resolveUniformPath(project, "other/A.java", settings));
        // The host "srv" is kept and only the path gets its trailing '/'.
        assertEquals(URI.create("file://srv/proj/"),
                ResourceReference.ensurePathHasTrailingSlash(URI.create("file://srv/proj")));
    }

    /**
     * A mapped file opens as code, a folder as findings, at the Git branch; failures only tell the user. The settings
     * come once from the caller's store; an update is stored, used and drops the cached findings.
     */
    @Test
    void openResourceInBrowser() throws Exception {
        Files.createDirectories(dir.resolve(".git"));
        // The project root is the temp folder, so this HEAD puts branch "feature/x" into each URL
        // as t=feature/x:HEAD.
        Files.writeString(dir.resolve(".git/HEAD"), "ref: refs/heads/feature/x\n");
        List<URI> opened = new ArrayList<>();
        List<String> told = new ArrayList<>();
        NamedServerDetails server = new NamedServerDetails("s", "http://h/melnevo", "u", "p", 0, true, null);
        ServiceRegistry registry = new ServiceRegistry();
        FindingsCacheService cache = new FindingsCacheService();
        // The store records into told, the same list as the notifications, which tests when
        // loadSettings and persistSettings are called relative to user messages.
        IDEProjectSettingsService settingsService = new IDEProjectSettingsService(store(configured(), told), cache);
        registry.registerService(settingsService);
        // A call without arguments gets the list of servers; a call with argument "s" gets that
        // server and any other name gets null.
        registry.registerService(proxy(IMelnevoServerManager.class,
                (proxy, method, args) -> args == null ? List.of(server) : "s".equals(args[0]) ? server : null));
        registry.registerService(new ServerStateBroadcastService());
        registry.registerService(new GenericCheckoutFactory());
        registry.registerService((IWebBrowserService) opened::add);
        registry.registerService(
                proxy(INotificationService.class, (proxy, method, args) -> told.add(method.getName())));
        // The file opens as code and the folder as findings without its trailing '/'; "lib/B.java"
        // has no mapping and only produces showMappingMissingError.
        for (String path : List.of("src/A.java", "src/main/", "lib/B.java")) {
            new OpenResourceInBrowserTask(registry, res(path, project)).execute();
        }
        // A resource with no IDE project opens nothing and only reports an error.
        new OpenResourceInBrowserTask(registry, res("x.txt", null)).execute();
        ResourceReference file = res("src/A.java", project).toReference();
        cache.updateFindings("main", file, List.of());
        // Updating the settings stores them through persistSettings and drops the cached findings,
        // as the assertNull below checks; the new empty settings name no server.
        settingsService.updateSettings(project, new IDEProjectSettings());
        // With no server set this task opens no URL and shows showServerNotSetError.
        new OpenResourceInBrowserTask(registry, res("src/A.java", project)).execute();
        assertNull(cache.getFindings("main", file));
        assertEquals(List.of(URI.create("http://h/melnevo/code.html#code/proj/repo/src/A.java?t=feature/x:HEAD"),
                URI.create("http://h/melnevo/findings.html#findings/proj/repo/src/main?t=feature/x:HEAD")), opened);
        // loadSettings appears only once, although four tasks ran with the first settings.
        assertEquals(List.of("loadSettings", "showMappingMissingError", "reportUserFriendlyError", "persistSettings",
                "showServerNotSetError"), told);
    }

    /** The branch comes from the nearest .git above the project, also through a gitdir file; detached has none. */
    @Test
    void gitBranchDetection() throws Exception {
        Path linked = Files.createDirectories(dir.resolve("main/.git/worktrees/wt"));
        // The linked worktree's own HEAD names "topic".
        Files.writeString(linked.resolve("HEAD"), "ref: refs/heads/topic\n");
        // Holds no "ref:" line, so the main checkout counts as detached and has no branch.
        Files.writeString(dir.resolve("main/.git/HEAD"), "3f2a6c0d9e8b7a6c5d4e3f2a1b0c9d8e7f6a5b4c\n");
        Files.createDirectories(dir.resolve("wt/sub"));
        // A .git that is a file: its gitdir path is resolved from wt, which leads to the worktree
        // folder created above.
        Files.writeString(dir.resolve("wt/.git"), "gitdir: ../main/.git/worktrees/wt\n");
        GenericCheckoutFactory factory = new GenericCheckoutFactory();
        // The nearest .git above wt/sub is wt/.git, so the branch comes through its gitdir file.
        assertEquals(Optional.of("topic"),
                CheckoutUtils.getPrimaryBranch(factory, res("wt/sub/A.java", projectAt("wt/sub/"))));
        assertEquals(Optional.empty(), CheckoutUtils.getPrimaryBranch(factory, res("main/A.java", projectAt("main/"))));
    }

    /**
     * Server "s", project "proj" and the single mapping "src"→"repo/src" are what
     * openResourceInBrowser expects in its URLs.
     */
    private static IDEProjectSettings configured() {
        IDEProjectSettings settings = new IDEProjectSettings();
        settings.setMelnevoServer("s");
        settings.setMelnevoProject("proj");
        settings.setMappings(List.of(new PrefixMapping("src", "repo/src")));
        return settings;
    }

    /** The caller's store: hands out the settings and records the calls. */
    private static IPersistenceService store(IDEProjectSettings stored, List<String> calls) {
        // Every call on the store is recorded by name and answered with the same settings object.
        return proxy(IPersistenceService.class, (proxy, method, args) -> {
            calls.add(method.getName());
            return stored;
        });
    }

    private IIDEProject projectAt(String relative) {
        return () -> res(relative, null);
    }

    /** A resource at the path relative to the temporary folder; folders end in '/'. */
    private IPhysicalResource res(String relative, IIDEProject ideProject) {
        // The temp folder's URI ends in '/', so resolve appends the path; UriPathUtils first turns
        // it into a URI path, which a name such as "a b" needs.
        URI uri = dir.toUri().resolve(UriPathUtils.toRelativeUriPath(relative));
        // The empty path is the temp folder itself and so counts as a folder.
        boolean folder = relative.isEmpty() || relative.endsWith("/");
        return proxy(IPhysicalResource.class, (proxy, method, args) -> switch (method.getName()) {
            case "isFolder" -> folder;
            case "toReference" -> folder ? ResourceReference.forFolder(uri) : ResourceReference.forFile(uri);
            case "getIDEProject" -> Optional.ofNullable(ideProject);
            // Every other method returns the URI's path.
            default -> uri.getPath();
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A JDK dynamic proxy for the one interface; each of its method calls goes to the handler
        // with its name and arguments.
        return type.cast(Proxy.newProxyInstance(MappingsTest.class.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
