package com.lanraria.siteremote.webdav;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.security.Credential;

/**
 * The team's file share for the tests: Jetty (a served package) on a free port of this machine,
 * serving a temporary folder with Range support, behind Basic or Digest authentication for one
 * user. Paths listed in {@link #failing} answer 500. Each request is recorded as
 * "path range-header".
 */
public class TeamShare {
    public final File root;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> failing = new CopyOnWriteArrayList<>();
    /** Paths answered only after five seconds: a download still under way. */
    public final List<String> stalled = new CopyOnWriteArrayList<>();
    private final Server server = new Server(0);

    public TeamShare(String user, String password, boolean digest) throws Exception {
        root = Files.createTempDirectory("teamshare").toFile();
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(files).newResource(root.toPath()));
        SecurityHandler.PathMapped security = new SecurityHandler.PathMapped();
        security.put("/*", Constraint.ANY_USER);
        if (digest) {
            // RFC 2617's MD5, the one the client answers.
            DigestAuthenticator authenticator = new DigestAuthenticator();
            authenticator.setAlgorithm("MD5");
            security.setAuthenticator(authenticator);
        } else {
            security.setAuthenticator(new BasicAuthenticator());
        }
        HashLoginService login = new HashLoginService("team");
        UserStore users = new UserStore();
        users.addUser(user, Credential.getCredential(password), new String[] { "user" });
        login.setUserStore(users);
        security.setLoginService(login);
        security.setHandler(files);
        server.setHandler(new Handler.Wrapper(security) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String path = Request.getPathInContext(request);
                requests.add(path + " " + request.getHeaders().get("Range"));
                if (failing.contains(path)) {
                    Response.writeError(request, response, callback, 500);
                    return true;
                }
                if (stalled.contains(path)) Thread.sleep(5000);
                return super.handle(request, response, callback);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    public File put(String path, byte[] content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
