/*
 * Maps a registry configuration onto a directory tree. The registry path, made absolute, is the
 * root, and each child directory is named after a repository or a settings entry. Instances come
 * only from create, which rejects any configuration whose scheme is not RegistryConfig.SCHEME.
 * Lookups open a Repository or a RepositoryLicense under that root.
 */
package org.tmatesoft.translator.license;

import com.a.a.a.b.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.model.RepositoryName;
import org.tmatesoft.translator.repository.Repository;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseRegistry {

    @NotNull
    private final TranslatorContext context;

    @NotNull
    private final RegistryConfig registry;

    @NotNull
    public static LicenseRegistry create(TranslatorContext context, @NotNull RegistryConfig registry) throws TranslatorException {
        if (!RegistryConfig.SCHEME.equals(registry.getScheme())) {
            throw TranslatorException.create("Invalid registry scheme provided '%s'", registry.getScheme());
        }

        return new LicenseRegistry(context, registry);
    }

    private LicenseRegistry(@NotNull TranslatorContext context, @NotNull RegistryConfig registry) {
        this.context = context;
        this.registry = registry;
    }

    @NotNull
    public RegistryConfig getRegistry() {
        return registry;
    }

    private File getRootDirectory() {
        // A relative registry path is resolved against the process working directory.
        return new File(registry.getPath()).getAbsoluteFile();
    }

    private File getRepositoryDirectory(@NotNull RepositoryName repositoryName) {
        final File root = getRootDirectory();
        // The repository's string form is used directly as the directory name under the root.
        return new File(root, repositoryName.toString());
    }

    @NotNull
    public Repository openRepository(@NotNull RepositoryName repositoryName) {
        final File repositoryDirectory = getRepositoryDirectory(repositoryName);
        return Repository.open(context, repositoryDirectory);
    }

    /**
     * The raw collection holds plain String file names, not RepositoryName values, so callers must
     * parse them.
     */
    @NotNull
    public Collection listRepositoryNames() {
        final File[] directories = FileUtils.listFiles(getRootDirectory());
        final List result = new ArrayList();

        for (File file : directories) {
            final String repositoryName = SVNFileUtil.getFileName(file);
            result.add(repositoryName);
        }

        return result;
    }

    @NotNull
    private File getDirectoryNamed(@NotNull String name) {
        return new File(getRootDirectory(), name);
    }

    @NotNull
    public RepositoryLicense openSettings(@NotNull String name) {
        final File directory = getDirectoryNamed(name);
        return RepositoryLicense.create(context, directory, name);
    }

    public void onTransfer(@NotNull Repository source, @NotNull Repository target, @NotNull RepositoryLicense license) {
    }

    public boolean canTransfer(@NotNull Repository source, @NotNull Repository target, @NotNull RepositoryLicense license) {
        return false;
    }

}
