/*
 * Shows the catalog details of one book and launches the related screens: recommend, share, want
 * and read lists, reviews, borrow order and print copy. onCreate first resolves the book into
 * bookItem by calling initBook, which reads one of three sources: a saved-state bundle, an
 * ACTION_VIEW deep link, or the launching intent's extras. It then calls initView, which binds the
 * views and registers the click listeners. Every handler reads the shared bookItem, and the borrow
 * and print handlers also read elibrary. onSaveInstanceState writes back the keys that initBook
 * reads on its restore path.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.opac.CetakCopyActivity;
import mam.reader.ilibrary.opac.PesanPinjamActivity;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

public class CatalogDetail extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    VerticalScrollview scroll;
    ImageView ivCover;
    MocoTextView tvTitle;
    MocoTextView tvAuthor;
    MocoTextView tvTotalExemplars;
    MocoTextView tvPublisher;
    MocoTextView tvSubject;
    MocoTextView tvTypeOfMaterial;
    MocoTextView tvPublicationDate;
    MocoTextView tvDialNumber;
    MocoTextView tvISBN;
    MocoTextView tvDDC;
    MocoTextView tvSynopsis;
    ListView lvCollection;
    /**
     * Read from BUNDLE_PARAM_IS_EPUSTAKA_BOOK. When true, elibrary is also read from, and saved
     * to, the bundle under "elibrary".
     */
    boolean isEpustakaBook;
    /**
     * Saved and restored together with isEpustakaBook. A deep link always sets it to false.
     */
    boolean isOpenFromCurrentTab;
    AksaramayaApp app;

    View mainLayout;
    View vBorrowMessage;
    MocoTextView tvBorrowMessage;
    /**
     * initBook builds this on every path, so it is non-null once onCreate has run. Every click
     * handler reads its Book id.
     */
    BookItem bookItem;
    View vPrintCopy;
    MocoTextView tvPrintCopy;
    View vTotalWant;
    View vTotalRead;
    View vTotalReview;
    MocoTextView tvAvailableCollection;
    ProgressBar progressBar;
    /**
     * The same object as this, set in onCreate. It is the Context for the intents and for the
     * popup menu.
     */
    FragmentActivity mContext;

    /**
     * Non-null only on the epustaka path. borrowOrder and printCopy add its library id to their
     * intents only when it is set.
     */
    ELibrary elibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_detail);
        app = (AksaramayaApp) getApplication();
        mContext = this;

        // initBook touches no views, so it can run before initView. The listeners registered in
        // initView all expect bookItem to exist already.
        initBook(savedInstanceState);

        initView();
    }

    private void initView() {
        scroll = (VerticalScrollview) findViewById(R.id.catalog_detail_scroll);
        mainLayout = findViewById(R.id.layout);
        vBorrowMessage = findViewById(R.id.catalog_detail_vBorrowOrder);
        vPrintCopy = findViewById(R.id.catalog_detail_vPrintCopy);
        vTotalWant = findViewById(R.id.catalog_detail_new_tvTotalWant);
        vTotalRead = findViewById(R.id.catalog_detail_new_tvTotalReads);
        vTotalReview = findViewById(R.id.catalog_detail_new_tvTotalReviews);

        // These three views share onClick, which tells them apart by reference. The instances
        // registered here must be the same fields that onClick compares against.
        vTotalWant.setOnClickListener(this);
        vTotalRead.setOnClickListener(this);
        vTotalReview.setOnClickListener(this);

        tvBorrowMessage = (MocoTextView) findViewById(R.id.catalog_detail_tvGetBorrowMessag);
        tvPrintCopy = (MocoTextView) findViewById(R.id.catalog_detail_tvPrintCopy);
        tvTitle = (MocoTextView) findViewById(R.id.catalog_detail_tvTitle);
        tvTotalExemplars = (MocoTextView) findViewById(R.id.catalog_detail_tvTotalExemplar);
        tvAuthor = (MocoTextView) findViewById(R.id.catalog_detail_tvAuthor);
        tvPublisher = (MocoTextView) findViewById(R.id.catalog_detail_tvPublisher);
        tvSubject = (MocoTextView) findViewById(R.id.catalog_detail_tvSubject);
        tvTypeOfMaterial = (MocoTextView) findViewById(R.id.catalog_detail_tvTypeOfMaterial);
        tvPublicationDate = (MocoTextView) findViewById(R.id.catalog_detail_tvPublicationDate);
        tvDialNumber = (MocoTextView) findViewById(R.id.catalog_detail_tvDialNumber);
        tvISBN = (MocoTextView) findViewById(R.id.catalog_detail_tvISBN);
        tvDDC = (MocoTextView) findViewById(R.id.catalog_detail_tvDDC);
        tvSynopsis = (MocoTextView) findViewById(R.id.catalog_detail_tvSynopsis);
        tvAvailableCollection = (MocoTextView) findViewById(R.id.catalog_detail_tvAvailableCollection);
        ivCover = (ImageView) findViewById(R.id.catalog_detail_ivCover);
        lvCollection = (ListView) findViewById(R.id.catalog_detail_lvCollection);
        lvCollection.setOnItemClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.catalog_detail_progress_bar);
    }

    void initBook(Bundle savedInstanceState) {
        Bundle data = null;

        // jika ada savedInstanceState
        if (savedInstanceState != null) {
            data = savedInstanceState;

            // jika Bundle Nol dan ada action
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // A deep link carries no extras, so the flags are built here: not an epustaka book,
            // not opened from the current tab, and origin FROM_LIBRARY_PAGE.
            data = new Bundle();
            data.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
            data.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
            data.putInt(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE);

            // selain diatas
        } else {
            // Precondition: a launch that is neither a restore nor ACTION_VIEW must carry extras,
            // because data is dereferenced right below.
            data = getIntent().getExtras();
        }

        // Bundle.getBoolean returns false for a missing key, so a caller that leaves out the flag
        // gets the non-epustaka path.
        isEpustakaBook = data.getBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK);
        if (isEpustakaBook) {
            elibrary = (ELibrary) data.getParcelable("elibrary");
            data.getBoolean("isMember");
            data.getBoolean("isExpired");
            elibrary.getLibrary().getId();
        }

        isOpenFromCurrentTab = data.getBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB);
        if (!isOpenFromCurrentTab) {
            data.getInt(BookDetail.BUNDLE_PARAM_FROM_WHERE);
        }

        // These branches follow the same three sources chosen above. On restore, each optional
        // part of bookItem is copied only if its key exists in the bundle.
        if (savedInstanceState != null) {
            bookItem = new BookItem();
            bookItem.setBook((Book) data.getParcelable(BookItem.BOOK));
            if (data.containsKey(BookItem.STATISTIC)) {
                bookItem.setStatistic((Statistic) data.getParcelable(BookItem.STATISTIC));
            }
            if (data.containsKey(BookItem.STORE)) {
                bookItem.setStore((Store) data.getParcelable(BookItem.STORE));
            }
            if (data.containsKey(BookItem.PUBLISHER)) {
                bookItem.setPublisher((Publisher) data.getParcelable(BookItem.PUBLISHER));
            }
            if (data.containsKey(BookItem.ITEM)) {
                bookItem.setItem((Item) data.getParcelable(BookItem.ITEM));
            }

        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // The book id comes from the last URI path segment. For example, a link ending in /123
            // gives "123" and bookId 123. A non-numeric segment leaves bookId at 0.
            String lastSegment = getIntent().getData().getLastPathSegment();

            if (lastSegment.contains("/")) {
                lastSegment.replace("/", "");
            }

            int bookId = 0;
            try {
                bookId = Integer.parseInt(lastSegment);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the id is known at this point; the rest of the Book keeps its defaults.
            bookItem = new BookItem();
            Book book = new Book();
            book.setId(bookId);
            bookItem.setBook(book);
        } else {
            bookItem = new BookItem();
            Book book = new Book();
            // The extras supply the id under "bookId" (0 when absent) and the file extension under
            // "extension".
            book.setId(data.getLong("bookId"));
            book.setExtension(data.getString("extension"));
            bookItem.setBook(book);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that initBook reads on its restore path, so a recreated activity
        // rebuilds bookItem from this bundle instead of from the intent.
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isOpenFromCurrentTab);
        // elibrary is written under the same condition under which initBook reads it.
        if (isEpustakaBook) {
            outState.putParcelable("elibrary", elibrary);
        }
        // Only the Book part of bookItem is written to the bundle.
        outState.putParcelable(BookItem.BOOK, bookItem.getBook());
    }

    public void back(View v) {
        finish();
    }

    public void shareOrRecommend(View v) {
        // The tapped view anchors the popup. One of two menu resources is inflated, depending on
        // whether the app reports a reachable connection.
        PopupMenu popup = new PopupMenu(mContext, v);
        if (app.isConnReachable()) {
            popup.getMenuInflater().inflate(R.menu.book_item_menu, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks every menu click as handled, including ids not listed in
                // this switch.
                switch (item.getItemId()) {
                    case R.id.book_item_menu_recommend:
                        // Recommending needs a logged-in user; otherwise the handler falls through
                        // to loginFirst.
                        if (app.isLoggedIn()) {
                            Intent intent = new Intent(mContext, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
                            startActivity(intent);
                        } else {
                            loginFirst();
                        }
                        break;

                    case R.id.book_item_menu_share:
                        // Sharing needs no login. It reports a Book/Share event with the title,
                        // then shares the book's profile URL with the title as text.
                        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0L);
                        app.shareLinkOrText(mContext, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        popup.show();

    }

    void loginFirst() {
        // The login result comes back to this activity under AksaramayaApp.LOGIN_REQUEST_CODE.
        startActivityForResult(new Intent(this, LoginActivity.class), AksaramayaApp.LOGIN_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        // The want and read lists open UserActionActivity with a nested "data" bundle. It holds
        // the list type and, under "key", the book id. Both lists require login.
        if (v == vTotalWant) {
            if (app.isLoggedIn()) {
                Intent intent = new Intent(mContext, UserActionActivity.class);
                Bundle data = new Bundle();
                data.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
                data.putLong("key", bookItem.getBook().getId());
                intent.putExtra("data", data);
                startActivity(intent);
            } else {
                loginFirst();
            }

        } else if (v == vTotalRead) {
            if (app.isLoggedIn()) {
                Intent intent = new Intent(mContext, UserActionActivity.class);
                Bundle data = new Bundle();
                data.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_BORROW_THIS);
                data.putLong("key", bookItem.getBook().getId());
                intent.putExtra("data", data);
                startActivity(intent);
            } else {
                loginFirst();
            }
        } else if (v == vTotalReview) {
            // Reviews open without a login check. The id key here is "bookid", not "key".
            Intent intent = new Intent(mContext, ReviewActivity.class);
            Bundle data = new Bundle();
            data.putLong("bookid", bookItem.getBook().getId());
            intent.putExtra("data", data);
            startActivity(intent);
        }

    }

    public void borrowOrder(View v) {
        Intent intent = new Intent(mContext, PesanPinjamActivity.class);
        app.log(this, "bookId : " + bookItem.getBook().getId());
        // The id is passed as a long under "book_id". "library_id" is added only when an e-library
        // is known, so the target screen receives it only on the epustaka path.
        intent.putExtra("book_id", bookItem.getBook().getId());
        if (elibrary != null) {
            intent.putExtra("library_id", elibrary.getLibrary().getId());
        }
        startActivity(intent);
    }

    public void printCopy(View v) {
        Intent intent = new Intent(mContext, CetakCopyActivity.class);
        app.log(this, "bookId : " + bookItem.getBook().getId());
        // Sends the same extras as borrowOrder, but to the print-copy screen.
        intent.putExtra("book_id", bookItem.getBook().getId());
        if (elibrary != null) {
            intent.putExtra("library_id", elibrary.getLibrary().getId());
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int p, long id) {

    }
}
