/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of reports, medical records, uploads and printing.
 */
package server;

final class RecordRoutes {

    private RecordRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
