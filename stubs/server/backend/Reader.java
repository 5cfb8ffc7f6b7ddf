// Stand-in backend: reading progress and memos.
package backend;

class Reader {

    static void register(final BackendServer s) {
    }
}
