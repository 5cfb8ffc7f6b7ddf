/*
 * Lets the user choose a copy count and a library for one book, then saves a new donation-box
 * entry or updates an existing one over HTTP with Volley. onCreate reads the intent extras, fills
 * the book fields either from the passed DonationBook (edit mode) or from the BookItem, binds the
 * views, and requests the first page of libraries. Library listing and free-text search both
 * append to the same EPustakaAdapter, and the adapter's onLastEpustaka callback pages whichever
 * source the counters show is active. Donating posts only once a library is selected; on success
 * edit mode returns RESULT_OK, and otherwise a dialog can open DonationBoxAct.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.EPustakaAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.ResponseParser2;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the listener for the buttons, the copy spinner, list row clicks, the
 * adapter's end-of-list callback and the success dialog's proceed callback.
 */
public class DonationAct extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        EPustakaAdapter.EpustakaAdapterListener, AdapterView.OnItemClickListener,
        DonationSucceedDialog.DonationSucceedDialogListener{
    ImageView ivCover, btnSearch;
    MocoTextView tvBookTitle, tvBookAuthor, tvBookPrice, tvDonationTotal;
    EditText etEpustaka;
    Spinner spinCopy;
    MocoButton btnDonate;
    ListView lvEpustaka;
    private EPustakaAdapter epustakaAdapter;
    ArrayAdapter<String> spinAdapter;
    /**
     * Starts at 1 to match the spinner's first label; the shown total is always copy * price.
     */
    int copy = 1;
    BookItem bookItem;
    AksaramayaApp app;
    String title, authors, cover;
    int bookId, price;

    /**
     * currentPage pages the library index and currentSearchPage pages search. Each is
     * pre-incremented when its request URL is built and then replaced by the page the server
     * reports; the totals bound how far onLastEpustaka keeps loading.
     */
    private int totalResult, currentPage, currentSearchPage, totalSearchResult;
    DonationBook dBook;
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        app = (AksaramayaApp) getApplication();
        // containsKey is called on the extras unconditionally, so the intent must carry extras.
        Bundle data = getIntent().getExtras();
        if(data.containsKey("bookItem")){
            bookItem = data.getParcelable("bookItem");
        }
        if(data.containsKey("editMode")) {
            editMode = data.getBoolean("editMode");
        }
        // In edit mode initValue reads every book value from dBook, so the donationBook extra must
        // be present.
        if(editMode){
            Donation donation = data.getParcelable("donation");
            dBook = data.getParcelable("donationBook");
        }

        // The intro dialog is shown once; showDonationIntro clears the app flag so later launches
        // skip it.
        if(app.isShowDonationIntro()){
            showDonationIntro();
        }

        // Order matters: initValue fills the fields that initView writes into views, and
        // getEpustaka must follow initView because its response handler adds to the adapter
        // created there.
        initValue();
        initView();
        getEpustaka();
    }

    /**
     * Linear scan of the spinner labels for the one equal to qty, e.g. qty 3 gives index 2. Any
     * qty outside 1 to 10 falls back to index 0, the label "1".
     */
    int findQuantity(int qty){
        for (int i = 0; i < spinAdapter.getCount(); i++){
            if(Integer.parseInt(spinAdapter.getItem(i)) == qty){
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the index of the loaded library with this id, or 0 when none matches. Index 0 is
     * also a valid hit, so callers must recheck the id there.
     */
    int findEpustaka(int id){
        for (int i = 0; i < epustakaAdapter.getCount(); i++){
            if(epustakaAdapter.getItem(i).getLibrary().getId() == id){
                return i;
            }
        }
        return 0;
    }

    /**
     * Fills bookId, cover, title, authors, price and, in edit mode, copy from exactly one source:
     * dBook in edit mode, bookItem otherwise.
     */
    void initValue(){
        if(editMode){
            bookId = dBook.getBookId();
            cover = dBook.getCover();
            title = dBook.getTitle();
            authors = dBook.getAuthors();
            price = dBook.getPrice();
            copy = dBook.getQty();
        }else {
            bookId = (int) bookItem.getBook().getId();
            cover = bookItem.getBook().getCover();
            title = bookItem.getBook().getTitle();
            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] arr = new String[bookItem.getAuthors().size()];
                int n = 0;
                for (Author a : bookItem.getAuthors()) {
                    arr[n] = a.getName();
                    n++;
                }

                // Arrays.toString wraps the names in brackets, e.g. "[Ana, Budi]", and the
                // substring strips the first and last character to leave "Ana, Budi".
                String s = Arrays.toString(arr);
                authors = s.substring(1, s.length() - 1);
                // views are bound later in initView, so look this one up here
                tvBookAuthor = (MocoTextView) findViewById(R.id.donation_tvBookAuthor);
                tvBookAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else if (bookItem.getBook().getAuthors() != null) {
                authors = bookItem.getBook().getAuthors();
            } else {
                authors = "-";
            }
            price = bookItem.getBook().getPrice();
        }

    }

    void initView(){
        View headerLayout = LayoutInflater.from(this).inflate(R.layout.add_donation_header, null);
        lvEpustaka = (ListView) findViewById(R.id.donation_lvEpustaka);
        // Adding the header shifts every adapter item down by one list position, which onItemClick
        // undoes.
        lvEpustaka.addHeaderView(headerLayout);
        ivCover = (ImageView)findViewById(R.id.donation_ivCover);
        tvBookTitle = (MocoTextView) findViewById(R.id.donation_tvBookTitle);
        tvBookAuthor = (MocoTextView) findViewById(R.id.donation_tvBookAuthor);
        tvBookPrice = (MocoTextView) findViewById(R.id.donation_tvBookPrice);
        etEpustaka = (EditText)findViewById(R.id.donation_etEpustaka);
        spinCopy = (Spinner) findViewById(R.id.donation_spinner_copy);
        tvDonationTotal = (MocoTextView) findViewById(R.id.donation_tvTotalDonation);
        btnDonate = (MocoButton)findViewById(R.id.donation_btnDonate);
        btnSearch = (ImageView) findViewById(R.id.donation_btnSearch);


        if(editMode){
            btnDonate.setText("Edit Donasi");
        }else{
            btnDonate.setText("Donasi Sekarang");
        }

        // Offers 1 to 10 copies as string labels; onItemSelected and findQuantity parse them back
        // to ints.
        spinAdapter = new ArrayAdapter<>(this,R.layout.simple_text_grey_spinner, R.id.simple_text_text, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
        spinCopy.setAdapter(spinAdapter);
        spinCopy.setOnItemSelectedListener(this);

        epustakaAdapter = new EPustakaAdapter(this, R.layout.epustaka_adapter_2);
        lvEpustaka.setAdapter(epustakaAdapter);
        lvEpustaka.setOnItemClickListener(this);

        btnDonate.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        app.getUniversalImageLoader().displayImage(cover, ivCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER));
        tvBookTitle.setText(title);
        tvBookAuthor.setText(authors);
        tvBookPrice.setText(Rupiah.parse(price));
        // Initial total from the current copy, e.g. copy 2 and price 25000 pass 50000 to
        // Rupiah.parse.
        tvDonationTotal.setText(Rupiah.parse(copy * price));
        if(editMode){
            // Moves the spinner to the stored quantity so the edited entry opens with its old copy
            // count.
            spinCopy.setSelection(findQuantity(copy));
        }
    }

    void showDonationIntro(){
        DonationIntro donationIntro = new DonationIntro();
        donationIntro.show(getSupportFragmentManager(), "donation-intro");

        app.setShowDonationIntro(false);
    }

    @Override
    public void onClick(View v) {
        // Donating without a selected library only shows the custom toast; nothing is sent.
        if(v == btnDonate){
            if(epustakaAdapter.getSelectedLibrary() == null){
                customToast();
            }else {
                saveToDonationBox();
            }
        }else if(v == btnSearch){
            String q = etEpustaka.getText().toString();
            // A new search resets both page counters and empties the adapter, so results start
            // again from page 1. With currentPage at 0, onLastEpustaka then keeps paging the
            // search instead of the library index.
            currentPage = currentSearchPage = 0;
            epustakaAdapter.clear();
            search(q);
        }
    }

    /**
     * Shows a short toast built from the custom_toast layout, used when no library has been
     * chosen.
     */
    void customToast(){
        Context context = getApplicationContext();
        LayoutInflater layoutInflater = getLayoutInflater();
        View customToastroot = layoutInflater.inflate(R.layout.custom_toast, null);
        Toast customtoast = new Toast(context);
        customtoast.setView(customToastroot);
        customtoast.setDuration(Toast.LENGTH_SHORT);
        customtoast.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try{
            Spinner spin = (Spinner) parent;
            String content = (String) spin.getSelectedItem();
            int qty = Integer.parseInt(content);
            copy = qty;
            tvDonationTotal.setText(Rupiah.parse(qty * price));
        }catch(ClassCastException ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onLastEpustaka() {
        if (currentPage > 0){
            if (epustakaAdapter.getCount() < totalResult){
                getEpustaka();
            }
        }else{
            if (currentSearchPage > 0) {
                if (epustakaAdapter.getCount() < totalSearchResult) {
                    search(etEpustaka.getText().toString());
                }
            }
        }
    }

    /**
     * Requests the next page of the library index. The URL pre-increments currentPage, so from 0
     * it asks for page=1.
     */
    public void getEpustaka(){
        //volley
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jResponse) {
                try {
                    JSONObject jMeta = jResponse.getJSONObject(API.RESPONSE.META);
                    // Only a success code in meta updates totalResult and currentPage and appends
                    // rows; other codes and JSON errors add nothing.
                    if (jMeta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS){
                        totalResult = jResponse.getJSONObject("data").getInt("total_result");
                        currentPage = jResponse.getJSONObject("data").getInt("current_page");
                        populateData(jResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the pre-increment from the URL so the next call asks for the same page
                // again.
                currentPage--;
                if (error instanceof TimeoutError || error instanceof NetworkError){}
                else if (error instanceof NoConnectionError){}
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.LIBRARIES_INDEX
                +"?client_id="+API.ANDROID_CLIENT_ID+"&page="+ ++ currentPage +"&access_token="
                +app.getToken()+"&per_page="+app.PER_PAGE,
                null, successListener, failListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }
    /**
     * Appends one ELibrary per entry in data.data; an empty array leaves the list unchanged.
     */
    void populateData(JSONObject response){
        try{
            JSONArray jArr = response.getJSONObject("data").getJSONArray("data");
            if(jArr != null){
                if(jArr.length() > 0){
                    for(int i = 0; i < jArr.length(); i++){
                        epustakaAdapter.add(ELibrary.Parse(jArr.getJSONObject(i)));
                    }

                    // In edit mode the stored library is selected once it has been loaded, as long
                    // as no library is selected yet.
                    if(editMode){
                        etEpustaka.setText(dBook.getToEpustaka());
                        int pos = findEpustaka(dBook.getEpustakaId());
                        if(epustakaAdapter.getSelectedLibrary() == null
                                && epustakaAdapter.getItem(pos).getLibrary().getId() == dBook.getEpustakaId()){
                            epustakaAdapter.toggleSelected(pos);
                        }
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position - 1 removes the header row's offset. After the toggle, the text field mirrors
        // the selected library's name, or is cleared when nothing remains selected.
        epustakaAdapter.toggleSelected(position - 1);
        if(epustakaAdapter.getSelectedLibrary() != null){
            etEpustaka.setText(epustakaAdapter.getSelectedLibrary().getLibrary().getName());
        }else{
            etEpustaka.setText("");
        }

    }

    /**
     * Disables the button with a waiting label while the request runs; both listeners restore the
     * label and re-enable it.
     */
    void saveToDonationBox(){
        btnDonate.setText("Harap Menunggu...");
        btnDonate.setEnabled(false);

        JSONObject params = new JSONObject();

        try{
            params.put("access_token", app.getToken());
            params.put("book_id", bookId);
            params.put("qty", copy);
            // Non-null here because onClick calls this only after checking that a library is
            // selected.
            params.put("library_id", epustakaAdapter.getSelectedLibrary().getLibrary().getId());
            if(editMode){
                // Only edit requests carry donation_box_id, naming the existing entry the edit
                // endpoint should change.
                params.put("donation_box_id", dBook.getDonationBoxId());
            }
        }catch (JSONException e){

        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this,response.toString());
                ResponseParser r = new ResponseParser(DonationAct.this, response);
                // A failed status shows the message ResponseParser extracts and leaves the screen
                // open for another try.
                if(r.getStatusCode() == API.RESPONSE.SUCCESS){
                    btnDonate.setText("Donasi Sekarang");
                    btnDonate.setEnabled(true);
                    // Edit mode reports RESULT_OK to the caller and closes; a new donation instead
                    // shows a dialog whose proceed callback is onProceedDonation.
                    if(editMode){
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        DonationSucceedDialog d = new DonationSucceedDialog();
                        d.show(getSupportFragmentManager(), "succeed-donate");
                    }
                }else{
                    app.shortToast(r.getErrorMessageString());
                    btnDonate.setText("Donasi Sekarang");
                    btnDonate.setEnabled(true);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this,error.toString());
                btnDonate.setText("Donasi Sekarang");
                btnDonate.setEnabled(true);
            }
        };

        String url;
        // The same params go to the edit or the save endpoint, chosen only by editMode.
        if(editMode){
            url = app.getBaseUrl() + API.DONATIONS_BOX_EDIT;
        }else{
            url = app.getBaseUrl() + API.DONATIONS_BOX_SAVE;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.log(this, request.getUrl());
        app.log(this, params.toString());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onProceedDonation() {
        // Opens the donation box on top of this screen; this activity is not finished.
        startActivity(new Intent(this, DonationBoxAct.class));
    }

    public void back(View view){
        // Closes the screen without sending anything.
        finish();
    }

    /**
     * A null or empty query sends nothing. Otherwise the trimmed query is URL-encoded as UTF-8 and
     * the next search page is requested, pre-incrementing currentSearchPage.
     */
    void search(String q){
        if(q != null){
            if(q.length() >0 ){
                Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        app.log(this,response.toString());
                        ResponseParser2 r = new ResponseParser2(response);
                        // Only a response reporting more than zero results is appended; an empty
                        // result leaves the list as it is.
                        if (r.getResult() > 0){
                            populateSearchData(r);
                        }
                    }
                };

                Response.ErrorListener failListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                };
                try {
                    q = URLEncoder.encode(q.trim(), "utf-8");
                }catch (Exception e){e.printStackTrace();}
                // The conditional covers only the URL base. When offline, the DLS URL is used
                // with the same query, paging and page increment.
                JsonObjectRequest request = new JsonObjectRequest((app.isOffline() ? API.DLS_SEARCH_GLOBAL_LIBRARY : API.SEARCH_GLOBAL_LIBRARY) + "&q=" + q + "&per_pages=" + app.PER_PAGE + "&page=" + ++ currentSearchPage, null, successListener, failListener);
                app.log(this, request.getUrl());
                app.getRequestQueue().add(request);
            }
        }
    }
    /**
     * Takes the page and total from the parsed response, then wraps each entry's "data" object in
     * a new ELibrary with 0 and null as its other two arguments. Entries that fail to parse are
     * skipped.
     */
    void populateSearchData(ResponseParser2 resp){
        currentSearchPage = resp.getPage();
        totalSearchResult = resp.getResult();
        if (resp.getDataArray() != null) {
            List<ELibrary> arr = new ArrayList<>();
            for (int i = 0; i < resp.getDataArray().length(); i++) {
                try {
                    epustakaAdapter.add(new ELibrary(Library.parse(resp.getDataArray().getJSONObject(i).getJSONObject("data")), 0, null));
                } catch (JSONException e) {}
            }
        }
    }
}
