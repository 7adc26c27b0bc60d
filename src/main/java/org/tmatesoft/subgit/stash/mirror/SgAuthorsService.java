package org.tmatesoft.subgit.stash.mirror;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.m.l;

/**
 * Authors files map SVN users to Git identities, a line "svnuser = Name <email>" each. Entries of
 * SVN users that are host users are commented out, and such users are mapped to the host user.
 */
public class SgAuthorsService {

    /** An entry, maybe commented out: comment mark, SVN user, identity. */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(#\\s*)?([^#=\\s][^#=]*?)\\s*=\\s*(.*?)\\s*$");

    private final ApplicationPropertiesService applicationPropertiesService;
    private final UserService userService;

    public SgAuthorsService(ApplicationPropertiesService applicationPropertiesService, UserService userService) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.userService = userService;
    }

    /**
     * The host's name, or "localhost" when it has none but its address.
     */
    public String findDefaultDomain() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            String host = address.getCanonicalHostName();
            return host.equals(address.getHostAddress()) ? "localhost" : host;
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public File getGlobalAuthorsFile() {
        return new File(applicationPropertiesService.getDataDir(), "subgit/authors.txt");
    }

    public File getLegacyGlobalAuthorsFile() {
        return new File(applicationPropertiesService.getHomeDir(), "subgit/authors.txt");
    }

    /**
     * Writes an entry "user = user <user@domain>" for every author in the repository's history,
     * in the order of their names. The repository's canceller can stop the scan.
     */
    @SneakyThrows
    public void generateAuthorsMapping(SVNRepository repository, String defaultDomain, String encoding, File authorsFile) {
        Set<String> authors = new TreeSet<>();
        repository.log(new String[] {""}, 0, -1, false, false, entry -> {
            if (entry.getAuthor() != null) {
                authors.add(entry.getAuthor());
            }
        });
        StringBuilder text = new StringBuilder();
        for (String author : authors) {
            text.append(author).append(" = ").append(author).append(" <").append(author.replaceAll("\\s+", ".")).append('@').append(defaultDomain).append(">\n");
        }
        Files.write(authorsFile.toPath(), text.toString().getBytes(encoding));
    }

    /**
     * Comments out the entries whose SVN user is a host user; a missing file is left missing.
     */
    @SneakyThrows
    public void commentOutMatchingStashUsers(File authorsFile, String encoding) {
        if (!authorsFile.isFile()) {
            return;
        }
        List<String> lines = Files.readAllLines(authorsFile.toPath(), Charset.forName(encoding));
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            Matcher entry = ENTRY.matcher(lines.get(i));
            if (entry.matches() && entry.group(1) == null && userService.getUserByName(entry.group(2)) != null) {
                lines.set(i, "# " + lines.get(i));
                changed = true;
            }
        }
        if (changed) {
            Files.write(authorsFile.toPath(), lines, Charset.forName(encoding));
        }
    }

    /**
     * SVN user to "Name <email>": the global authors file's entries, then the host users among the
     * commented-out entries of the repository's file (as "user <user@CORE_DEFAULT_DOMAIN>"), then
     * that file's entries.
     */
    public Map<String, String> loadAuthorsMapping(SgSettings settings, l area) {
        Map<String, String> mapping = new LinkedHashMap<>(readEntries(getGlobalAuthorsFile(), false));
        String domain = settings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN);
        for (String name : readEntries(area.m(), true).keySet()) {
            ApplicationUser user = userService.getUserByName(name);
            if (user != null) {
                mapping.put(name, user.getName() + " <" + user.getName() + "@" + ((domain != null) ? domain : findDefaultDomain()) + ">");
            }
        }
        mapping.putAll(readEntries(area.m(), false));
        return mapping;
    }

    @SneakyThrows
    private Map<String, String> readEntries(File authorsFile, boolean commented) {
        Map<String, String> entries = new LinkedHashMap<>();
        if (authorsFile.isFile()) {
            for (String line : Files.readAllLines(authorsFile.toPath(), StandardCharsets.UTF_8)) {
                Matcher entry = ENTRY.matcher(line);
                if (entry.matches() && (entry.group(1) != null) == commented) {
                    entries.put(entry.group(2), entry.group(3));
                }
            }
        }
        return entries;
    }
}
