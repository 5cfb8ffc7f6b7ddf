// Stand-in backend: notifications, inbox and chat, profiles, profile editing.
package backend;

class Social {

    static void register(final BackendServer s) {
    }
}
