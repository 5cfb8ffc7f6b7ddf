/*
 * onCreate picks the signed-in or guest layout from app.isLoggedIn(); when signed in, it reuses
 * the three tab fragments by tag after recreation or adds them all to one container. onStart shows
 * the first tab once, and setActive shows one fragment, hides the rest and loads a tab's data the
 * first time it is shown. The activity is the listener for those fragments: scroll callbacks hide
 * or show the top bar, shelf callbacks rebuild the cover strip and open book or donation screens,
 * and confirm-dialog answers go to the shelf's delete.
 */
package mam.reader.ilibrary.landingpage;

import android.content.Intent;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.dashboard.BookGalleryItemFragment;
import mam.reader.ilibrary.donation.DonationDetailAct;
import mam.reader.ilibrary.donation.DonationDetailActVirtual;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.library.SearchActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.login.SuggestedFriends;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.feed.FeedItem;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.note.NoteActivity;
import mam.reader.ilibrary.notification.MainNotificationFragment;
import mam.reader.ilibrary.shelf.ShelfBookFragment;

/**
 * Home screen. Signed in it holds the feed, the own shelf and the notifications as tabs;
 * signed out it offers only sign-in and search.
 */
public class LandingPageActivity extends AppCompatActivity implements FeedsFragment.FeedsListener,
        ShelfBookFragment.ShelfBookListener, BookAdapter.BookAdapterListener,
        MainNotificationFragment.MainNotificationListener, ConfirmDialogFragment.ConfirmDialogFragmentListener,
        BookGalleryItemFragment.BookGalleryListener {

    public static int REQUEST_OPEN_BOOK = 101;

    AksaramayaApp app;
    View bar;
    FeedsFragment feeds;
    ShelfBookFragment shelf;
    MainNotificationFragment notif;
    /**
     * Same order as tabIds (0 feed, 1 shelf, 2 notifications); stays null for guests.
     */
    Fragment[] fragments;
    int[] tabIds = {R.id.landing_page_activity_tabFeeds, R.id.landing_page_activity_tabShelf,
            R.id.landing_page_activity_tabNotif};
    /**
     * Per-tab flag for whether this activity instance has already loaded that tab's data.
     */
    boolean[] activated = new boolean[3];
    /**
     * Keeps onStart from jumping back to the first tab each time the activity returns to the
     * foreground.
     */
    boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_page_activity);
        app = (AksaramayaApp) getApplication();
        bar = findViewById(R.id.landing_page_activity_bar);

        boolean loggedIn = app.isLoggedIn();
        findViewById(R.id.landing_page_activity_vUser).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.landing_page_activity_vTabs).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.landing_page_activity_btnSignIn).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.landing_page_activity_tvGuest).setVisibility(loggedIn ? View.GONE : View.VISIBLE);

        if (loggedIn) {
            feeds = (FeedsFragment) getSupportFragmentManager().findFragmentByTag("feeds");
            shelf = (ShelfBookFragment) getSupportFragmentManager().findFragmentByTag("shelf");
            notif = (MainNotificationFragment) getSupportFragmentManager().findFragmentByTag("notif");
            // After recreation the fragment manager restores the tagged fragments, which are
            // reused here so they aren't added twice.
            if (feeds == null || shelf == null || notif == null) {
                feeds = new FeedsFragment();
                shelf = new ShelfBookFragment();
                Bundle b = new Bundle();
                // The landing shelf lists the current books.
                b.putInt(ShelfBookFragment.PARAM_LOAD_WHAT, ShelfBookFragment.LOAD_CURRENT_BOOK);
                shelf.setArguments(b);
                notif = new MainNotificationFragment();
                // commitNow attaches the fragments at once, before the fragments array is built
                // and before onStart shows a tab.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.landing_page_activity_container, feeds, "feeds")
                        .add(R.id.landing_page_activity_container, shelf, "shelf")
                        .add(R.id.landing_page_activity_container, notif, "notif")
                        .commitNow();
            }
            fragments = new Fragment[]{feeds, shelf, notif};
        }

        if (getIntent().getBooleanExtra("isAfterSignUp", false))
            startActivity(new Intent(this, SuggestedFriends.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragments' views exist from here on, so the first tab can load.
        if (fragments != null && !started)
            setActive(0);
        started = true;
    }

    public void showTab(View v) {
        // Matches the clicked button's id to its tab index; other ids do nothing.
        for (int i = 0; i < tabIds.length; i++)
            if (v.getId() == tabIds[i])
                setActive(i);
    }

    void setActive(int position) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // All three fragments share one container, so hiding rather than replacing keeps each
        // fragment's state; the selected tab's button is highlighted and the rest are greyed.
        for (int i = 0; i < fragments.length; i++) {
            if (i == position)
                t.show(fragments[i]);
            else
                t.hide(fragments[i]);
            ((Button) findViewById(tabIds[i])).setTextColor(i == position ? 0xFF1E88E5 : 0xFF757575);
        }
        ((View) findViewById(R.id.landing_page_activity_vGallery).getParent()).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        // The cover strip above is visible only on the shelf tab; commitNow shows the fragment
        // before its first reload below.
        t.commitNow();

        // Only a tab's first display loads it; for example, showing the shelf, then the feed, then
        // the shelf again reloads the shelf once.
        if (!activated[position]) {
            if (position == 0)
                feeds.reload();
            else if (position == 1)
                shelf.reload();
            else {
                // the notification pages exist only after the pager's first layout
                final View container = findViewById(R.id.landing_page_activity_container);
                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so that the notification tab is activated on the first
                        // layout only.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        notif.setActive(0);
                    }
                });
            }
        }
        activated[position] = true;
    }

    public void search(View v) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void signIn(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void showProfile(View v) {
        app.openUserDetail(this, app.getActiveUser());
    }

    public void showNotes(View v) {
        startActivity(new Intent(this, NoteActivity.class));
    }

    public void showFriends(View v) {
        startActivity(new Intent(this, SuggestedFriends.class));
    }

    public void showHelp(View v) {
        startActivity(new Intent(this, LegalHelpActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a shelf that has already been loaded is reloaded; one not yet shown loads on its
        // first display.
        super.onActivityResult(requestCode, resultCode, data);
        // a borrow or queue on the book screen changes the shelf
        if (requestCode == REQUEST_OPEN_BOOK && resultCode == RESULT_OK && shelf != null && activated[1])
            shelf.reload();
    }

    @Override
    public void onFeedSelected(FeedItem feedItem) {
        // Other feed object types are ignored.
        if (feedItem.getObject() instanceof BookItem || feedItem.getObject() instanceof StatusItem)
            feeds.showFeedDetail(feedItem, feeds.adapter.getPosition(feedItem));
    }

    @Override
    public void openShelfBookListener(BookItem book, int loadWhat) {
        // Donations open a donation screen instead: a pass of "02" picks DonationDetailActVirtual,
        // and anything else picks DonationDetailAct.
        if (loadWhat == ShelfBookFragment.LOAD_USER_DONATIONS) {
            startActivity(new Intent(this, "02".equals(book.getItem().getPass()) ? DonationDetailActVirtual.class : DonationDetailAct.class)
                    .putExtra("Order_ID", book.getItem().getOut()).putExtra("confirm", "").putExtra("donationId", (int) book.getItem().getId()));
            return;
        }
        // Current maps to the current tab, wanted to the want tab, and any other loadWhat to the
        // history tab; only current books pass true.
        int fromWhere = BookDetail.FROM_SHELF_PAGE_HISTORY_TAB;
        if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK)
            fromWhere = BookDetail.FROM_SHELF_PAGE_CURRENT_TAB;
        else if (loadWhat == ShelfBookFragment.LOAD_WANTED_BOOK)
            fromWhere = BookDetail.FROM_SHELF_PAGE_WANT_TAB;
        app.openBookDetail(this, book.getBook().getId(), book.getBook().getExtension(),
                loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK, fromWhere);
    }

    /** The shelf's books again as a strip of cover tiles above it. */
    @Override
    public void onDoneLoadingShelfBook(int totalResult) {
        // Rebuilds the strip from the shelf grid's adapter: every existing tile is removed and one
        // is added per book, so 3 books give 3 tiles in adapter order. commitAllowingStateLoss
        // lets this run even if loading ends after the activity's state was saved.
        BookAdapter books = (BookAdapter) shelfGrid().getAdapter();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof BookGalleryItemFragment)
                t.remove(f);
        for (int i = 0; i < books.getCount(); i++) {
            Bundle b = new Bundle();
            b.putParcelable("bookItem", books.getItem(i));
            BookGalleryItemFragment tile = new BookGalleryItemFragment();
            tile.setArguments(b);
            t.add(R.id.landing_page_activity_vGallery, tile);
        }
        t.commitAllowingStateLoss();
    }

    /** A cover tile opens its book as a tap on the same book in the shelf does. */
    @Override
    public void onOpenBookGallery(BookItem bookItem) {
        StaggeredGridView grid = shelfGrid();
        // Routes the tile through the shelf's own item-click handling, with no view and id 0,
        // using the book's position in the grid's adapter.
        shelf.onItemClick(grid, null, ((BookAdapter) grid.getAdapter()).getPosition(bookItem), 0);
    }

    StaggeredGridView shelfGrid() {
        // Requires the shelf fragment's view to exist.
        return (StaggeredGridView) ((PullToRefreshStaggeredGridView) shelf.getView()
                .findViewById(R.id.shelf_book_fragment_grid)).getRefreshableView();
    }

    @Override
    public void onConfirmDialogOk(int action, long id, int position) {
        // The dialog's position argument isn't used.
        shelf.onConfirmDelete(action, id);
    }

    @Override
    public void onConfirmDialogCancel() {
    }

    @Override
    public void onLastItem(int loadWhat) {
        // Loads the next shelf page whatever the loadWhat value is.
        shelf.loadMore();
    }

    @Override
    public void onScrollUpFromFeeds() {
        // Feed, shelf and notification scrolls all drive the same bar: scrolling up hides it and
        // scrolling down shows it.
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDownFromFeeds() {
        bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollUpFromShelf() {
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDownFromShelf() {
        bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollUpFromMainNotif() {
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDownFromMainNotif() {
        bar.setVisibility(View.VISIBLE);
    }
}
