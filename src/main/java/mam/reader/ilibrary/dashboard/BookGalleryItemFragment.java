/*
 * Shows one book's cover in a gallery page and hands that book back to the host activity when the
 * cover is tapped. onAttach stores the application and casts the host to BookGalleryListener, so
 * the host must implement that interface. onCreate reads the book from the "bookItem" argument,
 * and onCreateView loads its cover through the app's image loader. onClick passes the same book to
 * onOpenBookGallery.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;

public class BookGalleryItemFragment extends Fragment implements View.OnClickListener {
    AksaramayaApp app;
    BookGalleryListener listener;

    public interface BookGalleryListener {
        void onOpenBookGallery(BookItem bookItem);
    }

    BookItem bookItem;
    ImageView ivCover;
    View layout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp)activity.getApplication();
        listener = (BookGalleryListener)activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookItem = getArguments().getParcelable("bookItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.book_gallery_item, null);

        ivCover = (ImageView)layout.findViewById(R.id.book_gallery_item_ivCover);

        // Only the cover image reacts to taps, not the rest of the inflated layout.
        ivCover.setOnClickListener(this);

        // bookItem comes from the "bookItem" argument, read in onCreate.
        app.getUniversalImageLoader().displayImage(bookItem.getBook().getCover(), ivCover,
                app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER),
                app.getFirstAnimationDisplay());

        return layout;
    }

    @Override
    public void onClick(View v) {
        listener.onOpenBookGallery(bookItem);
    }
}
