package de.zendalio;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the backend's own classes from its jar before asking the parent, so a new jar replaces the
 * module code without a host restart. The host's API, the libraries and the JDK come from the
 * parent (they are not in the backend jar), so types like IRuntimeEnvironment are one type on
 * both sides.
 */
public class ChildFirstClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final String moduleId;

    public ChildFirstClassLoader(URL[] urls, ClassLoader parent, String moduleId) {
        super("module-" + moduleId, urls, parent);
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not in the backend jar: the parent's
                }
            }
            if (c == null) {
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
