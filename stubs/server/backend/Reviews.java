// Stand-in backend: rating, reviews, comments, who borrowed or follows, recommending.
package backend;

class Reviews {

    static void register(final BackendServer s) {
    }
}
