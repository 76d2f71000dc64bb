/* STAND-IN, not part of the app: the Admin calls of the backend stand-in (see BackendServer). */
package stubs.backend;

final class AdminRoutes {
    private AdminRoutes() {}

    static void register(BackendServer server) {
    }
}
