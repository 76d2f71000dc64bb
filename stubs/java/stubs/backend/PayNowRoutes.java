/* STAND-IN, not part of the app: the PayNow calls of the backend stand-in (see BackendServer). */
package stubs.backend;

final class PayNowRoutes {
    private PayNowRoutes() {}

    static void register(BackendServer server) {
    }
}
