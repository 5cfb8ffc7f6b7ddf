/*
 * Runs a paged search over either books or libraries and shows the results in one list whose
 * adapter is swapped with the mode. searchWhat, query, filterUrl, currentPage and totalResult are
 * shared state. reload resets paging and both adapters and calls load, which builds the URL from
 * that state, tags the request "search" so a later reload can cancel it, and parses the reply into
 * the matching adapter. More pages load when adapter callbacks report the end of the list, as long
 * as fewer rows are shown than the server's total. FilteringActivity can return a mode and a
 * query-string fragment, which becomes filterUrl before a reload.
 */
package mam.reader.ilibrary.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CatalogDetail;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.ResponseParser2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches books (BOOK_SEARCH_GET) or libraries (the global library search) and narrows the
 * results with FilteringActivity, whose query-string result is appended to the search URL.
 */
public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        BookAdapter.BookAdapterListener, MObjectAdapter.MObjectAdapterListener {

    public static String ARGS_FILTER_WHAT = "filterWhat";
    public static String ARGS_QUERY = "query";
    public static String BUNDLE_PARAM_SEARCH_WHAT = "searchWhat";
    /**
     * SEARCH_COLLECTION and SEARCH_LIBRARY are the two values searchWhat takes; REQUEST_FILTER is
     * the request code matched in onActivityResult.
     */
    public static int SEARCH_COLLECTION = 1;
    static int SEARCH_LIBRARY = 2;
    static int REQUEST_FILTER = 1;

    AksaramayaApp app;
    EditText etQuery;
    ListView lv;
    View progress, tvEmpty;
    BookAdapter books;
    MObjectAdapter libraries;
    int searchWhat;
    String query = "";
    /**
     * Appended as-is after the paging parameters of every page URL; an empty string means no
     * filter.
     */
    String filterUrl = "";
    /**
     * currentPage is the last page the server reported (0 before any reply), and totalResult is
     * the server's row count that stops paging.
     */
    int currentPage, totalResult;
    /**
     * True while a request is in flight, so scroll callbacks cannot start a second page load.
     */
    boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        app = (AksaramayaApp) getApplication();
        etQuery = (EditText) findViewById(R.id.search_activity_etQuery);
        lv = (ListView) findViewById(R.id.search_activity_list);
        progress = findViewById(R.id.search_activity_progress);
        tvEmpty = findViewById(R.id.search_activity_tvEmpty);

        books = new BookAdapter(this, R.layout.book_item, 0, 1);
        books.setRescale(false);
        libraries = new MObjectAdapter(this, R.layout.mobject_adapter);
        libraries.setListener(this);
        lv.setOnItemClickListener(this);
        setSearchWhat(SEARCH_COLLECTION);
    }

    void setSearchWhat(int what) {
        searchWhat = what;
        // Switching mode drops the filter, so a filter picked in one mode is not sent with the
        // other mode's search.
        filterUrl = "";
        lv.setAdapter(what == SEARCH_COLLECTION ? books : libraries);
        ((Button) findViewById(R.id.search_activity_tabBooks)).setTextColor(what == SEARCH_COLLECTION ? 0xFF1E88E5 : 0xFF757575);
        ((Button) findViewById(R.id.search_activity_tabLibraries)).setTextColor(what == SEARCH_COLLECTION ? 0xFF757575 : 0xFF1E88E5);
        // Before the first search the query is empty and nothing is fetched; after it, switching
        // tabs reruns the same query in the new mode.
        if (query.length() > 0)
            reload();
    }

    public void showBooks(View v) {
        setSearchWhat(SEARCH_COLLECTION);
    }

    public void showLibraries(View v) {
        setSearchWhat(SEARCH_LIBRARY);
    }

    public void search(View v) {
        // Leading and trailing spaces are removed; a blank entry leaves the current results on
        // screen and sends nothing.
        query = etQuery.getText().toString().trim();
        if (query.length() > 0)
            reload();
    }

    public void filter(View v) {
        Intent intent = new Intent(this, FilteringActivity.class);
        // FilteringActivity gets the current mode and query, and it may hand back a different
        // mode.
        intent.putExtra(ARGS_FILTER_WHAT, searchWhat);
        intent.putExtra(ARGS_QUERY, query);
        startActivityForResult(intent, REQUEST_FILTER);
    }

    public void back(View v) {
        finish();
    }

    void reload() {
        // Cancels any page still pending for the old query, so a late reply cannot append stale
        // rows.
        app.getRequestQueue().cancelAll("search");
        // Paging restarts here: load asks for page currentPage + 1, which is page 1.
        currentPage = 0;
        totalResult = 0;
        books.clear();
        libraries.clear();
        load();
    }

    void load() {
        isLoading = true;
        progress.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // Captured as final, so the reply is parsed by the mode that sent the request even if the
        // tab changes before it arrives.
        final boolean collection = searchWhat == SEARCH_COLLECTION;
        // Example: with a PER_PAGE of 10 after page 2 has arrived, this yields
        // "&per_page=10&page=3" followed by filterUrl.
        String params = "&per_page=" + app.PER_PAGE + "&page=" + (currentPage + 1) + filterUrl;
        // Book searches append "?q=" to the base URL plus the book search path, while the library
        // constants are joined with "&q="; offline mode picks the DLS library search.
        String url = collection
                ? app.getBaseUrl() + API.BOOK_SEARCH_GET + "?q=" + Uri.encode(query) + params
                : (app.isOffline() ? API.DLS_SEARCH_GLOBAL_LIBRARY : API.SEARCH_GLOBAL_LIBRARY) + "&q=" + Uri.encode(query) + params;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (collection)
                        populateBooks(response);
                    else
                        populateLibraries(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse error, so the spinner and the empty label are always
                // updated.
                afterLoad();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                afterLoad();
                app.shortToast(app.getVolleyError(error));
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
        // The shared tag lets reload cancel every pending search page in one call.
        request.setTag("search");
        app.getRequestQueue().add(request);
    }

    void populateBooks(JSONObject response) throws JSONException {
        ResponseParser p = new ResponseParser(this, response);
        // A non-success code adds no rows and leaves currentPage and totalResult unchanged.
        if (p.getMeta().getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
            // Paging state comes from the server's meta, not from a local counter, so the next
            // load asks for the page after the one actually returned.
            currentPage = p.getMeta().getInt("page");
            totalResult = p.getMeta().getInt("result");
            JSONArray data = p.getDataArray();
            for (int i = 0; i < data.length(); i++)
                books.add(BookItem.parse(data.getJSONObject(i)));
        }
    }

    void populateLibraries(JSONObject response) throws JSONException {
        ResponseParser2 r = new ResponseParser2(response);
        currentPage = r.getPage();
        totalResult = r.getResult();
        JSONArray data = r.getDataArray();
        // A reply without a data array still updates paging but adds no rows.
        if (data == null)
            return;
        for (int i = 0; i < data.length(); i++) {
            // Each entry carries the library under its own "data" key.
            Library lib = Library.parse(data.getJSONObject(i).getJSONObject("data"));
            MObject o = new MObject();
            o.setType(MObject.TYPE_LIBRARY);
            o.setKey(lib.getId());
            o.setName(lib.getName());
            o.setImage(lib.getLogo());
            o.setDescription(lib.getAddress());
            o.setAdded(lib.isFollowed());
            // Wrapping the library as an ELibrary lets onItemClick open the library detail
            // straight from the row.
            o.setELibrary(new ELibrary(lib, 0, null));
            libraries.add(o);
        }
    }

    void afterLoad() {
        isLoading = false;
        progress.setVisibility(View.GONE);
        // The empty label follows whichever adapter is shown now, books or libraries.
        tvEmpty.setVisibility(lv.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
    }

    void loadMore() {
        // Example: with 20 rows shown and a totalResult of 45, another page is loaded; at 45 of 45
        // nothing happens. Calls made while isLoading is true are ignored.
        if (!isLoading && lv.getAdapter().getCount() < totalResult)
            load();
    }

    @Override
    public void onLastItem(int loadWhat) {
        loadMore();
    }

    @Override
    public void onLoadMore() {
        loadMore();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline, book rows open the catalogue detail; online, they open the book detail with the
        // book's extension.
        if (searchWhat == SEARCH_COLLECTION && app.isOffline()) {
            // offline the search runs on the library's own server (DLS), whose results are printed-catalogue titles
            startActivity(new Intent(this, CatalogDetail.class).putExtra("bookId", books.getItem(position).getBook().getId())
                    .putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_SEARCH_PAGE));
        } else if (searchWhat == SEARCH_COLLECTION) {
            BookItem b = books.getItem(position);
            app.openBookDetail(this, b.getBook().getId(), b.getBook().getExtension(), false, BookDetail.FROM_SEARCH_PAGE);
        } else {
            app.openEpustakaDetail(this, libraries.getItem(position).getELib());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK) {
            // Falls back to the current mode if the result carries no mode.
            int what = data.getIntExtra(BUNDLE_PARAM_SEARCH_WHAT, searchWhat);
            // setSearchWhat clears filterUrl, so it must run before the new filter is stored on
            // the next line.
            if (what != searchWhat)
                setSearchWhat(what);
            filterUrl = data.getStringExtra("url");
            if (query.length() > 0)
                reload();
        }
    }
}
