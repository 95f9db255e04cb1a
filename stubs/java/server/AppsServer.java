// STAND-IN: the more-apps list server (apps.example): answers more_app_bar.php with the list it is given and serves the icon files.
package server;

import java.io.File;

/**
 * The list server on the one local server: more_app_bar.php answers the given list (a JSON array of
 * apps, whatever package asks) and /icons/&lt;name&gt; the icon files given. The list's icon_url
 * entries name {@code LocalServer.get().baseUrl() + "/icons/<name>"}.
 */
public final class AppsServer {
    private AppsServer() {
    }

    public static void install(final String list, File... icons) {
        LocalServer server = LocalServer.get();
        server.handle("apps.example", "/more_app_bar.php", fields -> list);
        for (File icon : icons) {
            server.file("apps.example", "/icons/" + icon.getName(), icon);
        }
    }
}
