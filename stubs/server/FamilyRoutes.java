/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of family members, real-name checks, recommendations, messages and articles.
 */
package server;

final class FamilyRoutes {

    private FamilyRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
