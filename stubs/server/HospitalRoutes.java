/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of areas, hospitals, departments, doctors, banners and introductions.
 */
package server;

final class HospitalRoutes {

    private HospitalRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
