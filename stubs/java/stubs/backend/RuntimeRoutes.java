/* STAND-IN, not part of the app: the Runtime calls of the backend stand-in (see BackendServer). */
package stubs.backend;

final class RuntimeRoutes {
    private RuntimeRoutes() {}

    static void register(BackendServer server) {
    }
}
