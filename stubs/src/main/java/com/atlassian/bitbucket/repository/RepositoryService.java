// Stand-in for the host server's API: repository lookups; null when absent, pages in id order.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RepositoryService {

    Repository getById(int id);

    Repository getBySlug(String projectKey, String slug);

    Page<Repository> findAll(PageRequest pageRequest);

    Page<Repository> findByProjectKey(String projectKey, PageRequest pageRequest);
}
