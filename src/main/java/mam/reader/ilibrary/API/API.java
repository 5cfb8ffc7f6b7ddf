/*
 * Holds, as string and int constants, the client identity, the object type names, absolute URLs
 * built from the two domains, relative endpoint paths and the reply keys and codes. Nothing here
 * is computed per request. The domain-based constants are fixed once, when the class is
 * initialised.
 */
package mam.reader.ilibrary.API;

/**
 * Endpoints and keys of the backend. The two domains are settings (system properties
 * "api.domain.online" and "api.domain.offline"); every absolute URL derives from them, and the
 * paths are appended to app.getBaseUrl().
 */
public class API {

    public static final String DOMAIN_ONLINE = System.getProperty("api.domain.online", "http://localhost:8080/");
    public static final String DOMAIN_OFFLINE = System.getProperty("api.domain.offline", "http://localhost:8081/");

    /**
     * The client id is both a separate constant and part of the two online and one offline search
     * URLs below.
     */
    public static final String ANDROID_CLIENT_ID = "ikaltara-android";
    public static final String ANDROID_CLIENT_SECRET = "ikaltara-android-secret";
    /**
     * This is a compile-time constant equal to ANDROID_CLIENT_ID, so the two cannot differ.
     */
    public static final String VERIFICATION_CLIENT_ID = ANDROID_CLIENT_ID;
    public static final String VERIFICATION_PASS_CODE = "ikaltara-verification";
    /**
     * This is the one absolute URL outside the block below. It also depends on the online domain.
     */
    public static final String VERIFICATION_CONFIRM = DOMAIN_ONLINE + "users/confirm_email";

    /**
     * These are type names for liked, reported or commented objects, passed as values rather than
     * used as paths.
     */
    public static final String OBJECT_BOOK = "Book";
    public static final String OBJECT_REVIEW = "Review";
    public static final String OBJECT_COMMENT = "Comment";

    // absolute URLs
    public static final String CEK_DLS = DOMAIN_OFFLINE + "dls/check";
    /**
     * Each of these absolute URLs is the chosen domain plus a fixed suffix. The dls/check URL and
     * the DLS library search use the offline domain; every other URL here uses the online one.
     */
    public static final String CLIENTS_LATEST_VERSION = DOMAIN_ONLINE + "clients/latest_version";
    public static final String FAQ = DOMAIN_ONLINE + "static/faq.json";
    public static final String HOW_TO = DOMAIN_ONLINE + "static/how_to.json";
    public static final String SEARCH_GLOBAL_PEOPLE = DOMAIN_ONLINE + "search/people?client_id=" + ANDROID_CLIENT_ID;
    public static final String SEARCH_GLOBAL_LIBRARY = DOMAIN_ONLINE + "search/libraries?client_id=" + ANDROID_CLIENT_ID;
    /**
     * This is the same search path as SEARCH_GLOBAL_LIBRARY, sent to the offline domain. Because
     * the three search URLs already carry "?client_id=...", a caller adding parameters must start
     * with "&".
     */
    public static final String DLS_SEARCH_GLOBAL_LIBRARY = DOMAIN_OFFLINE + "search/libraries?client_id=" + ANDROID_CLIENT_ID;

    // paths
    public static final String AUTHOR_BOOKS_GET = "authors/books";
    /**
     * None of these paths has a leading slash. A joined URL therefore contains one separator only
     * if the base URL it is added to ends with "/". The _GET and _POST endpoint names are left
     * exactly as written.
     */
    public static final String AUTHOR_DETAIL_GET = "authors/detail";
    public static final String BOOKS_ALL = "books/all";
    public static final String BOOKS_BORROW_HISTORIES = "books/borrow_histories";
    public static final String BOOKS_BORROW_HISTORY_DELETE_POST = "books/borrow_history_delete";
    public static final String BOOKS_DETAIL_GET = "books/detail";
    public static final String BOOKS_HAS_BOOK_GET = "books/has_book";
    public static final String BOOKS_LIBRARY_GET = "books/library";
    public static final String BOOKS_RECOMMENDED_SIMILAR = "books/recommended_similar";
    public static final String BOOKS_USER_HAS_BORROW_THIS = "books/users_has_borrow";
    public static final String BOOKS_USER_HAS_READ_THIS = "books/users_has_read";
    public static final String BOOKS_USER_READING_THIS = "books/users_reading";
    public static final String BOOKS_USER_WANT_THIS = "books/users_want";
    public static final String BOOK_BORROW_BOOK_POST = "books/borrow";
    public static final String BOOK_BUY_POST = "books/buy";
    public static final String BOOK_DOWNLOAD_FREE_POST = "books/download_free";
    public static final String BOOK_RECOMMEND_POST = "books/recommend";
    public static final String BOOK_RENT_POST = "books/rent";
    public static final String BOOK_SEARCH_GET = "books/search";
    public static final String COLLECTION_ALL_GET = "collections/all";
    public static final String COMMEND_ADD_POST = "comments/add";
    public static final String COMMENTS_INDEX_GET = "comments/index";
    public static final String COMMENT_DELETE_POST = "comments/delete";
    public static final String DONATIONS_BOX_DELETE = "donations/box_delete";
    public static final String DONATIONS_BOX_EDIT = "donations/box_edit";
    public static final String DONATIONS_BOX_INDEX = "donations/box";
    public static final String DONATIONS_BOX_SAVE = "donations/box_save";
    public static final String DONATIONS_DETAIL = "donations/detail";
    public static final String DONATIONS_DONATOR_LIST = "donations/donators";
    public static final String DONATIONS_SAVE = "donations/save";
    public static final String DONATIONS_SUMMARY = "donations/summary";
    public static final String DONATIONS_UPLOAD_CONFIRMATION = "donations/upload_confirmation";
    public static final String DONATIONS_USER_DONATION_LIST = "donations/user_donations";
    public static final String FEED_DETAIL = "feeds/detail";
    public static final String FEED_INDEX_GET = "feeds/index";
    public static final String ITEM_UPDATE_READING_PERCENT = "items/update_reading_percent";
    public static final String ITEM_RETURN_POST = "items/return";
    public static final String ITEM_USER_READS_GET = "items/user_reads";
    public static final String LIBRARIES_DETAIL = "libraries/detail";
    public static final String LIBRARIES_FOLLOWERS = "libraries/followers";
    public static final String LIBRARIES_INDEX = "libraries/index";
    public static final String LIBRARIES_SEARCH = "libraries/search";
    public static final String LIBRARY_BROWSE_COLLECTIONS_GET = "libraries/browse_collections";
    public static final String LIBRARY_RECOMMENDED_BOOKS_GET = "libraries/recommended_books";
    public static final String LIKE_ADD_POST = "likes/add";
    public static final String LIKE_CANCEL_POST = "likes/cancel";
    public static final String LIKE_REPORT_POST = "likes/report";
    public static final String LIKE_USERS = "likes/users";
    public static final String MEMO_ADD_POST = "memos/add";
    public static final String MEMO_DELETE_POST = "memos/delete";
    public static final String MEMO_INDEX_GET = "memos/index";
    public static final String MESSAGE_BLOCK_POST = "messages/block";
    public static final String MESSAGE_CONVERSATION_GET = "messages/conversation";
    public static final String MESSAGE_HAS_BLOCK = "messages/has_block";
    public static final String MESSAGE_HAS_REPORT = "messages/has_report";
    public static final String MESSAGE_INDEX_GET = "messages/index";
    public static final String MESSAGE_MARK_READ_POST = "messages/mark_read";
    public static final String MESSAGE_REPORT_POST = "messages/report";
    public static final String MESSAGE_SEND_POST = "messages/send";
    public static final String MESSAGE_UNBLOCK_USER_POST = "messages/unblock";
    public static final String NOTE_ADD_POST = "notes/add";
    public static final String NOTE_DELETE_POST = "notes/delete";
    public static final String NOTE_EDIT_POST = "notes/edit";
    public static final String NOTE_READ_ALL_GET = "notes/read_all";
    public static final String NOTIFICATION_INDEX_GET = "notifications/index";
    public static final String NOTIFICATION_MARK_READ_POST = "notifications/mark_read";
    public static final String PERSONAL_PROFILE_KABUPATEN = "opac/kabupaten";
    public static final String PERSONAL_PROFILE_PROVINSI = "opac/provinsi";
    public static final String QUEUE_ADD = "queues/add";
    public static final String QUEUE_DELETE_POST = "queues/delete";
    public static final String QUEUE_INDEX = "queues/index";
    public static final String QUEUE_USER_WANT_THIS = "queues/users_want";
    public static final String RATE_ADD_POST = "rates/add";
    public static final String RATE_GET_GET = "rates/get";
    public static final String REVIEWS_INDEX_GET = "reviews/index";
    public static final String REVIEW_ADD_POST = "reviews/add";
    public static final String REVIEW_DELETE_POST = "reviews/delete";
    public static final String SEND_GIFT_POST = "gifts/send";
    public static final String STUDENT_EXTEND_MEMBERSHIP_POST = "students/extend_membership";
    public static final String STUDENT_IS_EXPIRED_GET = "students/is_expired";
    public static final String STUDENT_IS_MEMBER_GET = "students/is_member";
    public static final String STUDENT_SIGN_UP_POST = "students/sign_up";
    public static final String TWITTER_REGISTER = "users/register_twitter";
    public static final String USER_ACTIVITIES_SHARE_POST = "users/activities_share";
    public static final String USER_DETAIL_GET = "users/detail";
    public static final String USER_EDIT_PASSWORD_POST = "users/edit_password";
    public static final String USER_EDIT_PROFILE_POST = "users/edit_profile";
    public static final String USER_FOLLOWERS_GET = "users/followers";
    public static final String USER_FOLLOWING_FOLLOW_POST = "users/follow";
    public static final String USER_FOLLOWING_GET = "users/following";
    public static final String USER_FOLLOWING_HAS_FOLLOW_GET = "users/has_follow";
    public static final String USER_FOLLOWING_UNFOLLOW_POST = "users/unfollow";
    public static final String USER_FORGOT_PASSWORD_POST = "users/forgot_password";
    public static final String USER_HAS_MOCO_ACCOUNT_GET = "users/has_account";
    public static final String USER_LOGIN_BY_EMAIL_POST = "users/login_by_email";
    public static final String USER_LOGIN_BY_FACEBOOK = "users/login_by_facebook";
    public static final String USER_PROFILE_GET = "users/profile";
    public static final String USER_REFRESH_TOKEN_POST = "users/refresh_token";
    public static final String USER_RESEND_VERIFICATION = "users/resend_verification";
    public static final String USER_RESET_PASSWORD_POST = "users/reset_password";
    public static final String USER_SIGN_UP_FACEBOOK = "users/sign_up_facebook";
    public static final String USER_SIGN_UP_POST = "users/sign_up";
    public static final String USER_SUGGESTED_FRIENDS = "users/suggested_friends";
    public static final String USER_SYNCHRONIZE_ACCOUNT_POST = "users/synchronize_account";
    public static final String USER_UPLOAD_AVATAR_POST = "users/upload_avatar";
    public static final String VERIFICATION_EMAIL_POST = "verifications/email";

    /**
     * These are the field names and numeric codes of a server reply.
     */
    public static class RESPONSE {
        public static final String META = "meta";
        public static final String CODE = "code";
        public static final String DATA = "data";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String CONFIRM = "confirm";
        /**
         * The four codes have the same numbers as the HTTP statuses OK, Bad Request, Unauthorized
         * and Not Found.
         */
        public static final int SUCCESS = 200;
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int DATA_NOT_FOUND = 404;
    }
}
