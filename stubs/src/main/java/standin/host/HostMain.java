// Stand-in for the host server that loads the add-on: builds the host services and the add-on's components as the
// host would, calls the add-on's life cycle and serves its servlet, REST resource and hook with Git over HTTP.
package standin.host;

import com.atlassian.bitbucket.hook.HookResponse;
import com.atlassian.bitbucket.hook.PreReceiveHook;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonAdapterFactoryService;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.rest.SgMirrorRestService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTaskFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgHasImportOrMirrorPermission;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgMirrorRenderer;
import org.tmatesoft.subgit.stash.web.SgMirrorServlet;
import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.hooks.SgPreReceiveRepositoryHook;

/**
 * Settings: {@code data.dir}, {@code port} (0 picks a free one), and per user {@code user.NAME.password},
 * {@code user.NAME.admin}, {@code user.NAME.groups} (comma separated); {@code node} is the port of a second node.
 */
public class HostMain {
    private final Properties settings;
    private final List<Node> nodes = new ArrayList<>();

    private record Node(HostServices services, SgPluginManager pluginManager, ExecutorService executor, Server server) {
    }

    public HostMain(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : System.getProperty("host.settings", "stubs/host.properties"))) {
            settings.load(in);
        }
        if (args.length > 1) {
            settings.setProperty("node", args[1]);
        }
        HostMain host = new HostMain(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("node-1 serves http://127.0.0.1:" + host.start() + "/");
        if (settings.getProperty("node") != null) {
            System.out.println("node-2 serves http://127.0.0.1:" + host.startSecondNode(Integer.parseInt(settings.getProperty("node").trim())) + "/");
        }
    }

    /** Starts the first node; returns its port. */
    public int start() throws Exception {
        List<HostUser> users = new ArrayList<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".password")) {
                String name = key.substring(5, key.length() - 9);
                users.add(new HostUser(name, settings.getProperty(key), Boolean.parseBoolean(settings.getProperty("user." + name + ".admin")),
                        Arrays.stream(settings.getProperty("user." + name + ".groups", "").split(","))
                                .map(String::trim).filter(group -> !group.isEmpty()).collect(Collectors.toSet())));
            }
        }
        HostServices services = new HostServices(new File(settings.getProperty("data.dir", "target/host-data")).getAbsoluteFile(), users);
        return startNode(services, Integer.parseInt(settings.getProperty("port", "7990").trim()));
    }

    /** Starts node "node-2" on the first node's data; returns its port. */
    public int startSecondNode(int port) throws Exception {
        return startNode(new HostServices(getServices(), "node-2"), port);
    }

    /** The first node's host services. */
    public HostServices getServices() {
        return nodes.get(0).services();
    }

    /** Stops the add-on and the host of every node, the last started first. */
    public synchronized void stop() {
        while (!nodes.isEmpty()) {
            Node node = nodes.remove(nodes.size() - 1);
            node.pluginManager().onStop();
            try {
                node.server().stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            node.executor().shutdownNow();
            node.services().shutdown();
        }
    }

    private synchronized int startNode(HostServices s, int port) throws Exception {
        ApplicationPropertiesService properties = s.getApplicationPropertiesService();
        SgLoggerFactory loggerFactory = new SgLoggerFactory(properties);
        SgSubversionService subversionService = new SgSubversionService();
        SgLicenseManager licenseManager = new SgLicenseManager(properties);
        SgAuthorsService authorsService = new SgAuthorsService(properties, s.getUserService());
        SgMirrorService mirrorService = new SgMirrorService(properties, s.getRepositoryService(), s.getProjectService(),
                s.getEventPublisher(), authorsService, subversionService, licenseManager, loggerFactory);
        SgMirrorTaskFactory taskFactory = new SgMirrorTaskFactory(mirrorService, s.getSecurityService(), loggerFactory);
        ExecutorService executor = Executors.newCachedThreadPool();
        SgTaskSchedulerService taskSchedulerService = new SgTaskSchedulerService(loggerFactory, taskFactory, s.getClusterService(),
                s.getTopicService(), s.getLockService(), s.getActiveObjects(), executor);
        SgJsonService jsonService = new SgJsonService(loggerFactory, new SgJsonAdapterFactoryService());
        SgMirrorRenderer mirrorRenderer = new SgMirrorRenderer(s.getNavBuilder());
        SgPluginManager pluginManager = new SgPluginManager(properties, loggerFactory, taskSchedulerService, jsonService,
                licenseManager, s.getSchedulerService());
        SgMirrorServlet mirrorServlet = new SgMirrorServlet(s.getRepositoryService(), s.getProjectService(),
                s.getPermissionValidationService(), s.getAuthenticationContext(), s.getUserService(), s.getNavBuilder(),
                subversionService, taskSchedulerService, jsonService, mirrorService, loggerFactory, mirrorRenderer);
        SgMirrorRestService restService = new SgMirrorRestService(properties, s.getRepositoryService(), s.getProjectService(),
                s.getSecurityService(), s.getPermissionValidationService(), taskSchedulerService, authorsService, jsonService, loggerFactory);
        SgPreReceiveRepositoryHook hook = new SgPreReceiveRepositoryHook(mirrorService, taskSchedulerService, loggerFactory);
        s.getEventPublisher().register(hook);
        SgHasImportOrMirrorPermission condition = new SgHasImportOrMirrorPermission(mirrorService, s.getAuthenticationContext(),
                s.getUserService(), s.getPermissionValidationService());
        pluginManager.onStart();

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(mirrorServlet), "/plugins/servlet/svnmirror/*");
        DefaultResourceConfig resources = new DefaultResourceConfig();
        resources.getSingletons().add(restService);
        resources.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        context.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest/svnmirror/1.0/*");
        context.addServlet(new ServletHolder(git(s, hook)), "/scm/*");
        context.addServlet(new ServletHolder(new HostActions(s, condition)), "/host/*");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        // a push waits for the hook up to its timeout without a byte on the wire
        connector.setIdleTimeout(600_000);
        server.addConnector(connector);
        server.setHandler(signIn(s, context));
        nodes.add(new Node(s, pluginManager, executor, server));
        server.start();
        return connector.getLocalPort();
    }

    /**
     * HTTP Basic sign-in: a known user becomes the request's current user. Wrong credentials, a push, a POST to
     * /host/ and /login ask for sign-in; /login then returns to its {@code next} page.
     */
    private static HandlerWrapper signIn(HostServices s, ServletContextHandler context) {
        HandlerWrapper signIn = new HandlerWrapper() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                String header = request.getHeader("Authorization");
                ApplicationUser user = null;
                if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                    String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                    user = pair.length == 2 ? s.authenticate(pair[0], pair[1]) : null;
                }
                boolean push = target.startsWith("/scm/")
                        && (target.endsWith("/git-receive-pack") || "git-receive-pack".equals(request.getParameter("service")));
                if (user == null && (header != null || push || target.equals("/login")
                        || target.startsWith("/host/") && "POST".equals(request.getMethod()))) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    base.setHandled(true);
                } else if (target.equals("/login")) {
                    String next = request.getParameter("next");
                    response.sendRedirect(next != null ? next : "/plugins/servlet/svnmirror/");
                    base.setHandled(true);
                } else {
                    s.runAs(user, () -> {
                        super.handle(target, base, request, response);
                        return null;
                    });
                }
            }
        };
        signIn.setHandler(context);
        return signIn;
    }

    /** Git over smart HTTP at /scm/KEY/slug.git; the add-on's hook runs before a push updates any ref. */
    private static GitServlet git(HostServices s, PreReceiveHook hook) {
        GitServlet git = new GitServlet();
        git.setRepositoryResolver((request, name) -> {
            String[] path = name.replaceFirst("\\.git$", "").split("/");
            Repository repository = path.length == 2 ? s.getRepositoryService().getBySlug(path[0], path[1]) : null;
            if (repository == null) {
                throw new RepositoryNotFoundException(name);
            }
            request.setAttribute(Repository.class.getName(), repository);
            try {
                return new FileRepository(s.getApplicationPropertiesService().getRepositoryDir(repository));
            } catch (IOException e) {
                throw new RepositoryNotFoundException(name, e);
            }
        });
        git.setReceivePackFactory((request, db) -> {
            Repository repository = (Repository) request.getAttribute(Repository.class.getName());
            ReceivePack receivePack = new ReceivePack(db);
            receivePack.setPreReceiveHook((pack, commands) -> preReceive(hook, repository, pack, commands));
            return receivePack;
        });
        return git;
    }

    /** A {@code false} from the hook rejects every command; its output goes to the client's "remote:" lines. */
    private static void preReceive(PreReceiveHook hook, Repository repository, ReceivePack pack, Collection<ReceiveCommand> commands) {
        List<ReceiveCommand> pending = commands.stream()
                .filter(command -> command.getResult() == ReceiveCommand.Result.NOT_ATTEMPTED).collect(Collectors.toList());
        List<RefChange> refChanges = pending.stream()
                .map(command -> HostActions.refChange(command.getRefName(), command.getOldId(), command.getNewId()))
                .collect(Collectors.toList());
        PrintWriter console = new PrintWriter(new OutputStreamWriter(pack.getMessageOutputStream(), StandardCharsets.UTF_8), true);
        // Here out() and err() return one shared writer, so text from both reaches the pusher's
        // "remote:" lines in the order it was written, whereas the real host hands the hook two
        // separate writers.
        HookResponse response = new HookResponse() {
            public PrintWriter out() {
                return console;
            }

            public PrintWriter err() {
                return console;
            }
        };
        boolean accepted = pending.isEmpty() || hook.onReceive(repository, refChanges, response);
        console.flush();
        if (!accepted) {
            pending.forEach(command -> command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, "pre-receive hook declined"));
        }
    }
}
