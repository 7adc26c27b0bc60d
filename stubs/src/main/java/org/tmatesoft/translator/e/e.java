// Stand-in for the translation engine: the post-receive hook process, which runs the same translation.
package org.tmatesoft.translator.e;

public class e extends h {

    public e(org.tmatesoft.translator.k.s env, b request) {
        super(env, request);
        hookName = "post-receive";
    }
}
