package mam.reader.ilibrary.library;

import androidx.fragment.app.Fragment;

/**
 * Only its constants are used: the BookAdapter mode of the recommended-books lists and a
 * category-pick request code equal to EpustakaActivity.REQUEST_CHOOSE_CATEGORY.
 */
public class BookFragment extends Fragment {

    /**
     * Passed to BookAdapter as the mode of the recommended-books lists.
     */
    public static int RECOMMENDED_BOOKS = 10;
    /**
     * Keep equal to EpustakaActivity.REQUEST_CHOOSE_CATEGORY, as the class comment states.
     */
    public static int REQUEST_CHOOSE_CATEGORY = 2;
}
