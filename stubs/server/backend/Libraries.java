// Stand-in backend: libraries, collections, membership, shelves, lists.
package backend;

class Libraries {

    static void register(final BackendServer s) {
    }
}
