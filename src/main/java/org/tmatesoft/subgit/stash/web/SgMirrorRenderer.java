/*
 * Builds the mirror page for one scope by filling the PAGE template with String.format: a title
 * from the model's data, a settings form and task buttons for a repository scope, only a bootstrap
 * button otherwise, the long-poll retry interval and a table of config keys. The page's script
 * then calls back to the same path with ?command=..., first get and then a chain of poll requests,
 * merging each streamed line into the state it shows.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorStartType;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;

/**
 * The mirror page in plain HTML. Its script shows the scope's state as the servlet's get and poll
 * commands give it (a poll answers the full state, then diffs, one per line) and posts the
 * commands with the snapshot bodies the servlet reads.
 */
public class SgMirrorRenderer {

    /**
     * Formatted with %1$s title (used twice), %2$s form, %3$s task buttons, %4$d retry
     * milliseconds and %5$s the key object, so a literal percent sign added to the script must be
     * written as %%. In the script, read keeps an unterminated tail of the streamed response until
     * more arrives, and a non-JSON line becomes {error: line}; merge replaces arrays and scalars,
     * recurses into objects and deletes a key whose diff value is Infinity; watch polls again at
     * once after success but waits retry after an error.
     */
    private static final String PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>SVN mirror: %1$s</title></head><body>
            <h1>SVN mirror: %1$s</h1>
            %2$s
            <p>%3$s <button onclick="run('cancel', {task: state && state.task})">cancel</button></p>
            <pre id="result"></pre><pre id="error"></pre><pre id="state"></pre>
            <script>
            var url = location.pathname, state = null, retry = %4$d, K = %5$s;
            function text(id, t) { document.getElementById(id).textContent = t; }
            function merge(a, d) {
              if (!a || !d || typeof a != 'object' || typeof d != 'object' || Array.isArray(d)) return d;
              for (var k in d) { if (d[k] === Infinity) delete a[k]; else a[k] = merge(a[k], d[k]); }
              return a;
            }
            function post(cmd, body, line, end) {
              var x = new XMLHttpRequest(), seen = 0;
              function read(last) {
                var t = x.responseText, parts = t.substring(seen).split('\\n'), rest = last ? '' : parts.pop();
                seen = t.length - rest.length;
                parts.forEach(function (p) { if (p.trim()) { try { line(JSON.parse(p)); } catch (e) { line({error: p}); } } });
              }
              x.open(cmd == 'get' ? 'GET' : 'POST', url + '?command=' + cmd);
              x.setRequestHeader('Content-Type', 'application/json; charset=utf-8');
              x.onprogress = function () { read(false); };
              x.onloadend = function () { read(true); if (end) end(); };
              x.send(body ? JSON.stringify(body) : '');
            }
            function watch(cmd) {
              var s = null, failed = false;
              post(cmd, null, function (o) {
                if (o && o.error !== undefined) { failed = true; text('error', o.error); return; }
                s = s ? merge(s, o) : o; state = s; text('error', ''); text('state', JSON.stringify(state, null, 2));
              }, function () { setTimeout(function () { watch('poll'); }, failed ? retry : 0); });
            }
            function run(cmd, body) {
              post(cmd, body, function (o) { text('result', cmd + ': ' + JSON.stringify(o, null, 2)); });
            }
            function task(cmd) { run(cmd, cmd == 'bootstrap' ? null : {data: state ? state.data : {}}); }
            function form() {
              var f = document.getElementById('f'), d = Object.assign({}, state && state.data);
              d[K.url] = f.url.value; d[K.layout] = f.layout.value; d[K.start] = f.start.value;
              d[K.credentials] = {type: 'SIMPLE', userName: f.user.value, password: f.password.value};
              return d;
            }
            watch('get');
            </script></body></html>
            """;

    /**
     * The three %s take the layout options, the start options and the form buttons; the input
     * names url, user, password, layout and start and the id f are what the page's form() reads.
     */
    private static final String FORM = """
            <form id="f" onsubmit="return false">
            SVN URL <input name="url" size="60"><br>
            User <input name="user"> Password <input name="password" type="password"><br>
            Layout <select name="layout">%s</select> Start <select name="start">%s</select><br>
            %s
            </form>
            """;

    /**
     * The plain page needs none of the host's links.
     */
    public SgMirrorRenderer(NavBuilder navBuilder) {
    }

    /**
     * The model must hold "longPollOptions" as SgLongPollOptions; "data" may be a Repository, a
     * Project or anything else, which titles the page "global".
     */
    public void render(SgMirrorScope scope, Map<String, Object> model, String[] scopePath,
                       HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object data = model.get("data");
        String title = data instanceof Repository ?
                "repository " + ((Repository) data).getProject().getKey() + "/" + ((Repository) data).getSlug() :
                data instanceof Project ? "project " + ((Project) data).getKey() : "global";
        // Only a repository scope gets the form; its buttons post form(), which is the current
        // state's data plus the form fields under their config keys.
        String form = scope.isRepository() ?
                String.format(FORM, options(SgLayoutType.values()), options(SgMirrorStartType.values()),
                        buttons("run('%1$s', {data: form()})", "test-connection", "get-subversion-tree", "configure")) :
                "";
        // Task buttons post the current state's data as {data: ...}, except bootstrap, which posts
        // no body.
        String tasks = scope.isRepository() ?
                buttons("task('%1$s')", "start", "start-import", "stop", "sync", "verify", "rebuild", "apply", "refresh", "reset", "bootstrap") :
                buttons("task('%1$s')", "bootstrap");
        // These config keys land in single-quoted script strings, and form() writes each field
        // under its key.
        String keys = String.format("{url: '%s', credentials: '%s', layout: '%s', start: '%s'}",
                SgMirrorOption.SVN_URL.getConfigKey(), SgMirrorOption.CREDENTIALS.getConfigKey(),
                SgMirrorOption.LAYOUT_TYPE.getConfigKey(), SgMirrorOption.START_MODE.getConfigKey());
        // The interval is in seconds; e.g. 5 becomes 5000 ms, the script's wait after a failed
        // poll.
        long retry = ((SgLongPollOptions) model.get("longPollOptions")).getInterval() * 1000L;

        response.setContentType("text/html; charset=utf-8");
        // Only the title is HTML-escaped; the other pieces are built here from enum names and
        // fixed command names.
        response.getWriter().write(String.format(PAGE, HtmlEscapers.htmlEscaper().escape(title), form, tasks, retry, keys));
    }

    private static String options(Enum<?>[] values) {
        // The options have no value attribute, so a select's value is the enum name itself.
        return Arrays.stream(values).map(value -> "<option>" + value.name() + "</option>").collect(Collectors.joining());
    }

    /**
     * The onclick template's %1$s is filled with the same command, e.g. buttons("task('%1$s')",
     * "sync") gives <button onclick="task('sync')">sync</button>.
     */
    private static String buttons(String onclick, String... commands) {
        return Arrays.stream(commands)
                .map(command -> String.format("<button onclick=\"" + onclick + "\">%1$s</button>", command))
                .collect(Collectors.joining(" "));
    }
}
