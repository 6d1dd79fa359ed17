/*
 * Installs an HttpRoute as a servlet filter in the host's Tomcat context and removes it again,
 * with the filter name taken from the route's cache key. install first clears any filter of that
 * name, then adds the definition, a URL mapping placed before the host's own mappings, and a
 * filter config that it builds by reflection and puts into the context's private filterConfigs
 * map. If that reflective step fails, the parts already added are removed again and install
 * returns false. Both public methods are synchronized on the class, so installs and uninstalls
 * never interleave.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.core.ApplicationFilterConfig;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Installs an {@link HttpRoute} as {@link HttpRouteFilter} in the host's web context (the one {@link CspLocator}
 * finds) and removes it again. The route's cache key is the filter name, so installing a route again replaces the
 * old filter.
 */
public final class HttpRouteInstaller {

    private HttpRouteInstaller() {
    }

    /**
     * @return whether the route is installed; false when no web context was found
     */
    public static synchronized boolean install(IRuntimeEnvironment env, HttpRoute route) {
        StandardContext context = CspLocator.of(env).locate();
        if (context == null) {
            route.getLog().warn("HTTP route " + route + ": no web context found");
            return false;
        }
        // Clearing the name first means installing a route again replaces its filter instead of
        // leaving a second mapping or a stale definition.
        remove(context, route);
        FilterDef def = new FilterDef();
        def.setFilterName(route.cacheKey());
        def.setFilter(new HttpRouteFilter(route));
        def.setFilterClass(HttpRouteFilter.class.getName());
        def.setAsyncSupported("true");
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(route.cacheKey());
        map.addURLPattern(route.pathPattern());
        // Only the REQUEST dispatcher is mapped, so forwards, includes and error dispatches pass
        // the filter by.
        map.setDispatcher("REQUEST");
        // Before the host's own filters, so the route answers first.
        context.addFilterMapBefore(map);
        // The definition and mapping alone do not give the context a filter config for this name,
        // so the config is built here through the non-public constructor and stored under the
        // filter name.
        try {
            Constructor<ApplicationFilterConfig> constructor =
                    ApplicationFilterConfig.class.getDeclaredConstructor(Context.class, FilterDef.class);
            constructor.setAccessible(true);
            filterConfigs(context).put(route.cacheKey(), constructor.newInstance(context, def));
        } catch (ReflectiveOperationException e) {
            // Undoes the definition and mapping added above, so a filter that could not be started
            // is never left mapped.
            remove(context, route);
            route.getLog().warnWithStack("HTTP route " + route + ": filter can't be started", e);
            return false;
        }
        route.getLog().debug("HTTP route " + route + " installed");
        return true;
    }

    public static synchronized void uninstall(IRuntimeEnvironment env, HttpRoute route) {
        StandardContext context = CspLocator.of(env).locate();
        if (context != null) {
            remove(context, route);
            route.getLog().debug("HTTP route " + route + " removed");
        }
    }

    private static void remove(StandardContext context, HttpRoute route) {
        String name = route.cacheKey();
        // Every mapping carrying the name is removed, not just the first one found.
        for (FilterMap map : context.findFilterMaps()) {
            if (name.equals(map.getFilterName())) {
                context.removeFilterMap(map);
            }
        }
        FilterDef def = context.findFilterDef(name);
        if (def != null) {
            context.removeFilterDef(def);
        }
        // If the private map cannot be reached, this is only logged at debug level, and the
        // mapping and definition removals above still stand.
        try {
            filterConfigs(context).remove(name);
        } catch (ReflectiveOperationException e) {
            route.getLog().debugException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> filterConfigs(StandardContext context) throws ReflectiveOperationException {
        // The private field is looked up by name, so if StandardContext has no field of that name,
        // a NoSuchFieldException reaches the caller.
        Field field = StandardContext.class.getDeclaredField("filterConfigs");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(context);
    }
}
