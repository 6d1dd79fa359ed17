package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Finds the host's Tomcat {@link StandardContext} behind the ServletContext that the host's Spring
 * context reaches (Tomcat keeps it in private fields: facade, application context, standard context).
 * Fails closed: null when none is found.
 */
public final class CspLocator {

    private static final int MAX_DEPTH = 4;

    private final IRuntimeEnvironment env;

    private CspLocator(IRuntimeEnvironment env) {
        this.env = env;
    }

    public static CspLocator of(IRuntimeEnvironment env) {
        return new CspLocator(env);
    }

    public StandardContext locate() {
        ServletContext servletContext = env == null ? null : findServletContext(env.springApplicationContext());
        return servletContext == null ? null : findStandardContext(servletContext);
    }

    private static ServletContext findServletContext(ApplicationContext ctx) {
        for (ApplicationContext c = ctx; c != null; c = c.getParent()) {
            if (c instanceof WebApplicationContext web && web.getServletContext() != null) {
                return web.getServletContext();
            }
        }
        try {
            return ctx == null ? null : ctx.getBean(ServletContext.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Breadth-first over fields holding Catalina/Tomcat objects, the first StandardContext wins. */
    private static StandardContext findStandardContext(Object root) {
        Deque<Object[]> queue = new ArrayDeque<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new Object[]{root, 0});
        while (!queue.isEmpty()) {
            Object[] node = queue.poll();
            Object cur = node[0];
            int depth = (Integer) node[1];
            if (cur instanceof StandardContext standardContext) {
                return standardContext;
            }
            if (depth >= MAX_DEPTH || !seen.add(cur)) {
                continue;
            }
            for (Class<?> k = cur.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        Object v = f.get(cur);
                        String name = v == null ? "" : v.getClass().getName();
                        if (name.startsWith("org.apache.catalina") || name.startsWith("org.apache.tomcat")) {
                            queue.add(new Object[]{v, depth + 1});
                        }
                    } catch (RuntimeException | IllegalAccessException e) {
                        // not accessible: skip
                    }
                }
            }
        }
        return null;
    }
}
