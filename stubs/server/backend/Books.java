// Stand-in backend: book detail, borrow, queue, download (book files).
package backend;

class Books {

    static void register(final BackendServer s) {
    }
}
