// Stand-in backend: donation box, orders, payment (answers unpaid), receipts.
package backend;

class Donations {

    static void register(final BackendServer s) {
    }
}
