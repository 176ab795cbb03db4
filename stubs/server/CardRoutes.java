/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of patients, patient cards, balances, recharges and trade records.
 */
package server;

final class CardRoutes {

    private CardRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
