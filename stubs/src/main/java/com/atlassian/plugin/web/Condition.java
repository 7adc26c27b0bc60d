// Stand-in for the host server's API: decides whether a web item is shown.
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition {

    void init(Map<String, String> params);

    boolean shouldDisplay(Map<String, Object> context);
}
