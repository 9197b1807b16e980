/*
 * Stand-in for the Xposed framework's module callbacks (io.github.libxposed.api): only what this
 * project calls. The framework stand-in, XposedFramework, creates the params.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    /**
     * Here the params are final classes with public constructors, whereas in libxposed they are
     * interfaces that the framework implements.
     */
    final class ModuleLoadedParam {
        private final String processName;

        public ModuleLoadedParam(String processName) { this.processName = processName; }

        public String getProcessName() { return processName; }
    }

    final class SystemServerStartingParam {
        private final ClassLoader classLoader;

        public SystemServerStartingParam(ClassLoader classLoader) { this.classLoader = classLoader; }

        public ClassLoader getClassLoader() { return classLoader; }
    }

    final class PackageReadyParam {
        private final String packageName;
        private final ClassLoader classLoader;

        public PackageReadyParam(String packageName, ClassLoader classLoader) {
            this.packageName = packageName;
            this.classLoader = classLoader;
        }

        public String getPackageName() { return packageName; }

        public ClassLoader getClassLoader() { return classLoader; }
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
