/*
 * Stand-in for the support library's RenderScript context (android.support.v8.renderscript),
 * which no registry here serves and which cannot run on the JVM. Allocations live in memory and
 * the project's scripts run as plain Java on them.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
