/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of accounts: registration, password reset, settings, profile, feedback.
 */
package server;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
