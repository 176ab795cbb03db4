/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of outpatient bills and payments, in-patient stays and deposits.
 */
package server;

final class OutpatientRoutes {

    private OutpatientRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
