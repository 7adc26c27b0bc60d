/*
 * Forwards console output over a cluster topic instead of writing it locally. Each line is
 * formatted and published with this node's id and the source message id. A flush goes out as a
 * message with null text, and the receiving scheduler treats that as the end: it flushes the
 * registered console and removes it, so later text for that id is dropped.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.proxy;

import com.atlassian.bitbucket.topic.TopicService;

import java.io.PrintStream;

import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgConsoleMessage;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.util.p;

public class SgProxyConsole implements ISgConsole {

    private static final String CONSOLE_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:console";

    private final TopicService topicService;
    private final String nodeId;
    private final long sourceMessageId;

    public SgProxyConsole(TopicService topicService, String nodeId, long sourceMessageId) {
        this.topicService = topicService;
        this.nodeId = nodeId;
        this.sourceMessageId = sourceMessageId;
    }

    @Override
    public s createProcessEnvironment(p prefs) {
        n svnLogs = new n(
                new PrintStream(SVNFileUtil.DUMMY_OUT),
                new PrintStream(SVNFileUtil.DUMMY_OUT));
        return new s(svnLogs, prefs);
    }

    @Override
    public void println(String text, Object... args) {
        String message = SgTextUtil.formatString(text, args);
        topicService.publish(CONSOLE_TOPIC, new SgConsoleMessage(message, nodeId, sourceMessageId));
    }

    @Override
    public void error(String text, Object... args) {
        // Errors are published exactly like println output, and the receiving scheduler passes
        // both to println, so they cannot be told apart there.
        String message = SgTextUtil.formatString(text, args);
        topicService.publish(CONSOLE_TOPIC, new SgConsoleMessage(message, nodeId, sourceMessageId));
    }

    @Override
    public void flush() {
        topicService.publish(CONSOLE_TOPIC, new SgConsoleMessage(null, nodeId, sourceMessageId));
    }

}
