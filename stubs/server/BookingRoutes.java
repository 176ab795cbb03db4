/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of appointments, same-day registration, registration orders, reviews, taking a number.
 */
package server;

final class BookingRoutes {

    private BookingRoutes() {
    }

    static void register(final HospitalServer s) {
    }
}
