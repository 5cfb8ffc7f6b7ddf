// Stand-in backend: feed, likes, follows, notes, help pages, search.
package backend;

class Feeds {

    static void register(final BackendServer s) {
    }
}
