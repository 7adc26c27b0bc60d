// The stand-in host's in-process implementation: a user from the host's settings.
package standin.host;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.Set;

public class HostUser implements ApplicationUser {
    private final String name;
    private final String password;
    private final boolean admin;
    private final Set<String> groups;

    public HostUser(String name, String password, boolean admin, Set<String> groups) {
        this.name = name;
        this.password = password;
        this.admin = admin;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    /** An admin holds every permission. */
    public boolean isAdmin() {
        return admin;
    }

    public Set<String> getGroups() {
        return groups;
    }
}
