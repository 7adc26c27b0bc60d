// The stand-in host's in-process implementation: projects, repositories (bare Git repositories) and directories.
package standin.host;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;

/**
 * Keeps its state in {@code <data>/catalog.tsv}, so a host started again on the same data directory finds it.
 */
class Catalog implements RepositoryService, ApplicationPropertiesService {
    private final File dataDir;
    private final File stateFile;
    private final Map<Integer, Project> projects = new TreeMap<>();
    private final Map<Integer, Repository> repositories = new TreeMap<>();
    /**
     * Projects and repositories take their ids from this one counter, while the host numbers each
     * kind separately.
     */
    private int nextId = 1;

    private record Proj(int getId, String getKey, String getName) implements Project {
    }

    /**
     * The name is always the slug here, while the host keeps a repository's name apart from its
     * slug. Lines read back from catalog.tsv also set both from the slug.
     */
    private record Repo(int getId, String getSlug, String getName, Project getProject) implements Repository {
    }

    private record Slice<T>(Iterable<T> getValues, int getSize, boolean getIsLastPage,
                            PageRequest getNextPageRequest) implements Page<T> {
    }

    @SneakyThrows
    Catalog(File dataDir) {
        this.dataDir = dataDir;
        stateFile = new File(dataDir, "catalog.tsv");
        dataDir.mkdirs();
        if (stateFile.isFile()) {
            for (String line : Files.readAllLines(stateFile.toPath())) {
                String[] f = line.split("\t");
                switch (f[0]) {
                    case "N" -> nextId = Integer.parseInt(f[1]);
                    case "P" -> projects.put(Integer.valueOf(f[1]), new Proj(Integer.parseInt(f[1]), f[2], f[3]));
                    case "R" -> repositories.put(Integer.valueOf(f[1]),
                            new Repo(Integer.parseInt(f[1]), f[3], f[3], projects.get(Integer.valueOf(f[2]))));
                }
            }
        }
    }

    @SneakyThrows
    private void save() {
        List<String> lines = new ArrayList<>(List.of("N\t" + nextId));
        projects.values().forEach(p -> lines.add("P\t" + p.getId() + "\t" + p.getKey() + "\t" + p.getName()));
        repositories.values().forEach(r -> lines.add("R\t" + r.getId() + "\t" + r.getProject().getId() + "\t" + r.getSlug()));
        Files.write(stateFile.toPath(), lines);
    }

    public File getHomeDir() {
        return dataDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getRepositoryDir(Repository repository) {
        return new File(dataDir, "repositories/" + repository.getId());
    }

    final ProjectService projectService = new ProjectService() {
        public Project getById(int id) {
            synchronized (Catalog.this) {
                return projects.get(id);
            }
        }

        public Project getByKey(String key) {
            return project(key);
        }
    };

    private synchronized Project project(String key) {
        return projects.values().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public synchronized Repository getById(int id) {
        return repositories.get(id);
    }

    public synchronized Repository getBySlug(String projectKey, String slug) {
        return repositories.values().stream().filter(r -> r.getSlug().equalsIgnoreCase(slug)
                && r.getProject().getKey().equalsIgnoreCase(projectKey)).findFirst().orElse(null);
    }

    public Page<Repository> findAll(PageRequest pageRequest) {
        return findByProjectKey(null, pageRequest);
    }

    /** A null key pages all repositories. */
    public synchronized Page<Repository> findByProjectKey(String projectKey, PageRequest request) {
        List<Repository> all = repositories.values().stream()
                .filter(r -> projectKey == null || r.getProject().getKey().equalsIgnoreCase(projectKey))
                .collect(Collectors.toList());
        int start = Math.min(request.getStart(), all.size());
        List<Repository> values = all.subList(start, (int) Math.min(all.size(), (long) start + request.getLimit()));
        boolean last = start + values.size() >= all.size();
        return new Slice<>(new ArrayList<>(values), values.size(), last,
                last ? null : new PageRequestImpl(start + values.size(), request.getLimit()));
    }

    synchronized Project createProject(String key, String name) {
        if (project(key) != null) {
            throw new IllegalArgumentException("Project " + key + " exists");
        }
        Project project = new Proj(nextId++, key, name);
        projects.put(project.getId(), project);
        save();
        return project;
    }

    @SneakyThrows
    synchronized Repository createRepository(String projectKey, String slug) {
        Project project = project(projectKey);
        if (project == null || getBySlug(projectKey, slug) != null) {
            throw new IllegalArgumentException("Cannot create repository " + projectKey + "/" + slug);
        }
        Repository repository = new Repo(nextId++, slug, slug, project);
        Git.init().setBare(true).setDirectory(getRepositoryDir(repository)).call().close();
        repositories.put(repository.getId(), repository);
        save();
        return repository;
    }

    @SneakyThrows
    synchronized void deleteRepository(Repository repository) {
        repositories.remove(repository.getId());
        save();
        FileUtils.delete(getRepositoryDir(repository), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
    }

    /** Deletes the project's repositories with it. */
    synchronized void deleteProject(Project project) {
        repositories.values().stream().filter(r -> r.getProject().getId() == project.getId())
                .collect(Collectors.toList()).forEach(this::deleteRepository);
        projects.remove(project.getId());
        save();
    }

    synchronized Repository moveRepository(Repository repository, String newProjectKey) {
        Project project = project(newProjectKey);
        if (project == null || getBySlug(newProjectKey, repository.getSlug()) != null) {
            throw new IllegalArgumentException("Cannot move repository to " + newProjectKey);
        }
        Repository moved = new Repo(repository.getId(), repository.getSlug(), repository.getName(), project);
        repositories.put(moved.getId(), moved);
        save();
        return moved;
    }
}
