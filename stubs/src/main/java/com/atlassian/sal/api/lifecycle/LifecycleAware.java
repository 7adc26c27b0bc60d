// Stand-in for the host server's API: a component told when the host starts and stops.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    void onStart();

    void onStop();
}
