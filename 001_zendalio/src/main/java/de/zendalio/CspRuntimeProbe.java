/*
 * Logs, step by step, how the module's runtime environment maps onto Tomcat's web context and
 * whether that context carries a CSPFilter definition. probe goes from the IRuntimeEnvironment to
 * its Spring ApplicationContext, then to a ServletContext via findServletContext, then asks
 * CspLocator for a StandardContext, and finally inspects that context's filter definitions and its
 * Content-Security-Policy init-param. Each outcome after the null check ends with an END marker
 * naming it: UNRESOLVED, WRONG CONTEXT, OK or ERROR. When the locator returns null, dumpFieldGraph
 * reflectively walks Tomcat objects from the ServletContext to show where a StandardContext can be
 * reached. All helpers are static, and the class holds no state beyond its logger and two constant
 * names.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * One-shot runtime diagnostic for the CSP meta-block. Logs which Tomcat context the
 * module's locator resolves to and which {@code CSPFilter} definition is registered there.
 *
 * <p>It is best-effort and never throws.</p>
 */
public final class CspRuntimeProbe {

    private static final Logger LOG = LogManager.getLogger(CspRuntimeProbe.class);

    private static final String CSP_FILTER_NAME = "CSPFilter";
    private static final String CSP_HEADER_NAME = "Content-Security-Policy";

    private CspRuntimeProbe() {
    }

    /**
     * Any Throwable, including reflection or Tomcat errors, is caught at the outermost level and
     * logged as END (ERROR), so callers never receive an exception from this method.
     */
    public static void probe(IRuntimeEnvironment env) {
        LOG.info("==== CSP runtime probe: START ====");
        try {
            // A null environment logs an error and returns before any END marker is written.
            if (env == null) {
                LOG.error("CSP probe: IRuntimeEnvironment is null — cannot probe");
                return;
            }

            // 1) Which Spring context does our module see?
            ApplicationContext ctx = env.springApplicationContext();
            LOG.info("CSP probe: springApplicationContext() = {}", ctx == null ? "null" : ctx.getClass().getName());

            // 2) The ServletContext reachable from that Spring context.
            ServletContext sc = findServletContext(ctx);
            if (sc == null) {
                LOG.error("CSP probe: no ServletContext reachable from the Spring context — locator will fail-closed");
            } else {
                LOG.info("CSP probe: ServletContext impl = {} (contextPath='{}')",
                        sc.getClass().getName(), safeGet(sc::getContextPath));
            }

            // 3) What does the locator resolve to?
            StandardContext raw = CspLocator.of(env).locate();
            // A null result means no StandardContext was found. The field graph is dumped only
            // when a ServletContext was reached, because dumpFieldGraph dereferences its root.
            if (raw == null) {
                LOG.error("CSP probe: locate() returned null — dumping ServletContext field graph for diagnosis");
                if (sc != null) {
                    dumpFieldGraph(sc);
                }
                LOG.info("==== CSP runtime probe: END (UNRESOLVED) ====");
                return;
            }
            LOG.info("CSP probe: resolved StandardContext name='{}' path='{}' baseName='{}'",
                    safeGet(raw::getName), safeGet(raw::getPath), safeGet(raw::getBaseName));

            // 4) The decisive check: is CSPFilter defined on THIS context?
            FilterDef def = raw.findFilterDef(CSP_FILTER_NAME);
            LOG.info("CSP probe: findFilterDef('{}') != null ? {}", CSP_FILTER_NAME, def != null);

            // Listing every defined filter name shows which filters the resolved context has in
            // place of CSPFilter.
            if (def == null) {
                List<String> seen = new ArrayList<>();
                for (FilterDef fd : raw.findFilterDefs()) {
                    seen.add(fd.getFilterName());
                }
                LOG.warn("CSP probe: '{}' NOT found on this context — this is likely a child/ROOT mismatch. "
                        + "FilterDefs present = {}", CSP_FILTER_NAME, seen);
                LOG.info("==== CSP runtime probe: END (WRONG CONTEXT) ====");
                return;
            }

            // 5) Show what init-param the resolved context's CSPFilter carries right now.
            Map<String, String> params = def.getParameterMap();
            // getParameterMap may yield null. liveParam then stays null and the 'present' line
            // logs false, as it also does for a blank value.
            String liveParam = params == null ? null : params.get(CSP_HEADER_NAME);
            LOG.info("CSP probe: '{}' init-param present ? {}", CSP_HEADER_NAME, liveParam != null && !liveParam.isBlank());
            LOG.info("CSP probe: live {} = {}", CSP_HEADER_NAME, liveParam);
            LOG.info("CSP probe: ^ compare this against WEB-INF/web.xml's CSPFilter init-param — "
                    + "they must match on first run (before any anchoring).");

            // 6) A context carrying CSPFilter is taken to be the main webapp.
            LOG.info("CSP probe: MAIN-webapp confirmation = {} present on the resolved context "
                    + "=> correct target.", CSP_FILTER_NAME);

            LOG.info("==== CSP runtime probe: END (OK) ====");
        } catch (Throwable t) {
            LOG.error("CSP probe: unexpected failure", t);
            LOG.info("==== CSP runtime probe: END (ERROR) ====");
        }
    }

    /**
     * Returns the ServletContext of the first web context in the parent chain,
     * else the ServletContext bean, else null.
     */
    private static ServletContext findServletContext(ApplicationContext ctx) {
        // Walks from child to parent, so the nearest WebApplicationContext with a non-null
        // ServletContext wins. A web context returning null is skipped and the walk continues
        // upward.
        for (ApplicationContext c = ctx; c != null; c = c.getParent()) {
            if (c instanceof WebApplicationContext) {
                ServletContext sc = ((WebApplicationContext) c).getServletContext();
                if (sc != null) {
                    return sc;
                }
            }
        }
        // Fallback is a ServletContext bean looked up on the original context. A missing or
        // ambiguous bean throws, and that is mapped to null.
        try {
            return ctx == null ? null : ctx.getBean(ServletContext.class);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reflectively walks the object graph from the given root, following only field values
     * whose runtime class is a Catalina/Tomcat type, and logs every node reached. The walk
     * does not descend below a StandardContext. Only called when the locator fails.
     */
    private static void dumpFieldGraph(Object root) {
        // Breadth-first queue of {object, depth, dotted field path} triples. seen compares by
        // identity, so objects with custom equals are still told apart and cycles are cut.
        Deque<Object[]> queue = new ArrayDeque<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new Object[]{root, 0, root.getClass().getSimpleName()});
        // At most 400 nodes are logged. Together with the depth cap of 4, this keeps the walk
        // bounded on large Tomcat graphs.
        int budget = 400;
        while (!queue.isEmpty() && budget > 0) {
            Object[] node = queue.poll();
            Object cur = node[0];
            int depth = (Integer) node[1];
            String path = (String) node[2];
            // Nodes deeper than 4 are dropped without using budget. For example, a node at depth 4
            // is logged and enqueues its children at depth 5, which are skipped here.
            if (cur == null || depth > 4 || !seen.add(cur)) {
                continue;
            }
            budget--;
            LOG.info("CSP probe graph: {} : {}", path, cur.getClass().getName());
            // A StandardContext is reported but not expanded, so none of its fields are queued.
            if (cur instanceof StandardContext) {
                LOG.info("CSP probe graph: ^ StandardContext reachable at '{}'", path);
                continue;
            }
            Class<?> k = cur.getClass();
            // Fields of every superclass up to Object are inspected, since getDeclaredFields
            // returns only the fields declared by one class.
            while (k != null && k != Object.class) {
                for (Field f : k.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    if (t.isPrimitive()) {
                        continue;
                    }
                    Object v;
                    try {
                        // setAccessible or get may fail under module access rules. Such fields are
                        // skipped silently.
                        f.setAccessible(true);
                        v = f.get(cur);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (v == null) {
                        continue;
                    }
                    String name = v.getClass().getName();
                    // The test uses the value's runtime class, not the field's declared type, so
                    // an Object-typed field holding a Catalina or Tomcat object is still followed.
                    if (name.startsWith("org.apache.catalina") || name.startsWith("org.apache.tomcat")) {
                        queue.add(new Object[]{v, depth + 1, path + "." + f.getName()});
                    }
                }
                k = k.getSuperclass();
            }
        }
    }

    /**
     * A failing accessor yields '<err>' in the log instead of aborting the probe. A null result
     * becomes the text 'null' via String.valueOf.
     */
    private static String safeGet(StringSup s) {
        try {
            return String.valueOf(s.get());
        } catch (Throwable t) {
            return "<err>";
        }
    }

    /**
     * Functional interface that lets getter method references be passed to safeGet.
     */
    private interface StringSup {
        String get();
    }
}
