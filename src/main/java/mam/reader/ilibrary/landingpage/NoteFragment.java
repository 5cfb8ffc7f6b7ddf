/*
 * Shows the user's notes as a paged list. Once the view exists it embeds AddNoteFragment and calls
 * getNotes. When the list is empty, getNotes first shows a cached copy read from a file named
 * after the stored email, then requests the next page from the server. The first successful server
 * reply replaces the cached rows, and each page-1 reply rewrites the cache. Binding the last row
 * of a list that holds at least PER_PAGE notes triggers loadMore, which fetches another page while
 * fewer rows than the server total are shown. Row menus share or delete a note, and both a
 * deletion and a saved note reload the list from page 1.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.note.AddNoteFragment;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends Fragment implements AdapterView.OnItemClickListener, AddNoteFragment.AddNoteListener {

    private View view;
    private ListView lvNotes;
    private MocoTextView tvEmpty;
    private MocoTextView tvLoadMore;
    private NoteAdapter adapter;
    private NoteAdapterListener listener;
    private AksaramayaApp app;
    /**
     * Holds the page number. getNotes increments it to build the request, populateData overwrites
     * it with the server's page, and the error handler steps it back.
     */
    private int currentPage;
    /**
     * Holds the server's total note count, which loadMore compares with the adapter's row count.
     */
    private int totalResult;
    /**
     * Stays true while the rows come from the cached file, so the first successful server reply
     * clears them before it adds its own.
     */
    boolean hasLoadFromSDCard;
    /**
     * Set in beforeLoad and cleared in afterLoad. loadMore skips while it is true, so the same
     * page is not requested twice.
     */
    boolean isLoading;
    Activity ownerActivity;
    public static int REQUEST_NEW_NOTE = 23423;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ownerActivity = activity;
        app = (AksaramayaApp) activity.getApplication();

        // The cast throws when the host activity does not implement NoteAdapterListener. The host
        // receives tapped notes.
        listener = (NoteAdapterListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.note_frag, null);

        lvNotes = (ListView) view.findViewById(R.id.note_frag_lvNotes);
        tvEmpty = (MocoTextView) view.findViewById(R.id.note_frag_tvEmptyNote);
        lvNotes.setEmptyView(tvEmpty);
        tvLoadMore = (MocoTextView) view.findViewById(R.id.note_frag_tvLoadMore);

        lvNotes.setOnItemClickListener(this);

        // getNotes, loadMore and the afterLoad visibility checks all use this adapter, so they
        // must not run before onCreateView.
        adapter = new NoteAdapter(ownerActivity, R.layout.note_adapter);
        lvNotes.setAdapter(adapter);
        lvNotes.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AddNoteFragment is a child of this fragment, and this class implements its
        // AddNoteListener.
        getChildFragmentManager().beginTransaction().replace(R.id.note_frag_addNote, new AddNoteFragment()).commit();

        getNotes();
    }

    public void getNotesFromSDCard() {
        SharedPreferences sp = app.getSharedPreferences();
        String email = sp.getString("email", "");
        String jsonString = app.readText(email + "_notes_.txt");
        if (jsonString != null) {
            try {
                JSONObject response = new JSONObject(jsonString);
                ResponseParser responseParser = new ResponseParser(getActivity(), response);
                // Cached JSON goes through the same populateData as a live reply, which also sets
                // currentPage and totalResult.
                populateData(responseParser);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void getNotes() {
        // When the list is empty, cached rows are shown first and the counters are then reset to
        // 0. That way the request asks for page 1 even if the cache set currentPage to 1: 0 is
        // incremented to 1.
        if (adapter.isEmpty()) {
            getNotesFromSDCard();
            hasLoadFromSDCard = true;
            totalResult = 0;
            currentPage = 0;
        }

        beforeLoad();
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() { // untuk memanipulasi respons dari server
            @Override
            public void onResponse(JSONObject response) {
                afterLoad();

                try {
                    ResponseParser responseParser = new ResponseParser(ownerActivity, response);
                    int code;
                    JSONObject meta = responseParser.getMeta();
                    code = meta.getInt("code");

                    if (code == API.RESPONSE.SUCCESS) {
                        // Cached rows are cleared only once, on the first successful reply. Later
                        // pages append to the list.
                        if (hasLoadFromSDCard) {
                            hasLoadFromSDCard = false;
                            adapter.clear();
                        }
                        // Only page 1 is written back, so the cache always holds the first page.
                        if (responseParser.getCurrentPage() == 1) {
                            SharedPreferences sp = app.getSharedPreferences();
                            String email = sp.getString("email", "");
                            app.copyToFilesDir(email + "_notes_.txt", response.toString());
                        }

                        populateData(responseParser);
                    } else {
                        // currentPage here is the page that was requested. A failed first page
                        // empties the list, while a failed later page keeps the rows already
                        // shown.
                        if (currentPage == 1) {
                            totalResult = currentPage = 0;
                            adapter.clear();
                        }
                    }
                    code = response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE);
                    int success = API.RESPONSE.SUCCESS;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() { // untuk eror handling
            @Override
            public void onErrorResponse(VolleyError error) {
                afterLoad();
                // After any failure the page counter is stepped back, so the next load asks for the
                // same page; a timeout requests it again at once, with no retry limit.
                --currentPage;
                if (error instanceof TimeoutError) {
                    getNotes();
                }
            }
        };

        String tag_json_obj = "get-notes";
        // Pre-increments the page. After page 2 has loaded, currentPage is 2, so this requests
        // page 3.
        String url = app.getBaseUrl() + API.NOTE_READ_ALL_GET + "?access_token=" + app.getToken() + "&page=" + (++currentPage);
        Request request = new JsonObjectRequest(url, null, responseListener, errorListener);
        request.setTag(tag_json_obj);
        // log without the access token
        app.log(this, app.getBaseUrl() + API.NOTE_READ_ALL_GET + "?page=" + currentPage);
        app.getRequestQueue().add(request);
    }
    /**
     * Sets the counters from the reply and appends each data entry's "Note" object as a Note. A
     * page with zero results adds nothing. A JSONException stops the loop, keeping the notes added
     * before it.
     */
    void populateData(ResponseParser responseParser) {
        try {
            currentPage = responseParser.getCurrentPage();
            totalResult = responseParser.getTotalResult();

            if (responseParser.getCurrentPageResult() > 0) {
                for (int i = 0; i < responseParser.getDataDataArray().length(); i++) {
                    JSONObject nt = responseParser.getDataDataArray().getJSONObject(i).getJSONObject("Note");

                    Note note = Note.Parse(nt);
                    adapter.add(note);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to the adapter because the list has no header rows.
        Note note = adapter.getItem(position);
        listener.onViewNote(note);
    }

    /**
     * Clears the rows and resets the counters, so getNotes takes its empty-list path: first the
     * cached rows, then a fresh page 1. It does nothing before the adapter exists.
     */
    public void reload() {
        if (adapter != null) {
            adapter.clear();
            totalResult = currentPage = 0;
            getNotes();
        }
    }
    /**
     * Shows a progress dialog and POSTs the note id with the stored token. On success the list
     * reloads, a server error shows its message as a toast, and a network error only closes the
     * progress dialog.
     */
    public void deleteNote(final Note note) {
        final ProgressFragment progress = ProgressFragment.newInstance("Deleting note");
        progress.show(getChildFragmentManager(), "delete-note");

        JSONObject json = new JSONObject();

        try {
            // The token comes from the "access_token" preference with an empty default, whereas
            // getNotes uses app.getToken().
            json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            json.put("note_id", note.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> resListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS)
                        reload();
                    else app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()+ API.NOTE_DELETE_POST, json, resListener, errorListener);
        app.getRequestQueue().add(jsObjRequest);
    }


    /**
     * Fetches another page only when no load is running and fewer rows than the total are shown.
     * With 20 rows and a total of 45 it loads the next page; with 45 rows it stops.
     */
    void loadMore() {
        if (!isLoading)
            if (adapter.getCount() < totalResult) {
                getNotes();
            }
    }

    void beforeLoad() {
        isLoading = true;
        // currentPage is still the last loaded page at this point, so the load-more text stays
        // hidden for a first load (0) and shows for later pages.
        tvLoadMore.setVisibility(currentPage < 1 ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
    }

    void afterLoad() {
        isLoading = false;
        tvLoadMore.setVisibility(View.GONE);
        // An empty adapter shows the empty text instead of the list.
        lvNotes.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }


    class NoteAdapter extends ArrayAdapter<Note> {
        /**
         * This single holder field is reassigned from the row's tag on every getView call.
         */
        private Holder holder;
        private View.OnClickListener onClickListener;
        AksaramayaApp app;
        private Context mContext;

        public NoteAdapter(Activity activity, int resourceId) {
            super(activity, resourceId);
            mContext = activity;
            app = (AksaramayaApp) activity.getApplication();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Only a new row is inflated and gets a Holder stored as its tag. A recycled
            // convertView reuses its own holder.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.note_adapter, null);
                holder = new Holder();

                holder.tvTitle = (MocoTextView) row.findViewById(R.id.note_adapter_title);
                holder.tvDate = (MocoTextView) row.findViewById(R.id.note_adapter_tvDate);
                holder.tvContent = (MocoTextView) row.findViewById(R.id.note_adapter_tvContent);
                holder.ibMore = (ImageButton) row.findViewById(R.id.note_adapter_ibMore);
                // The button is made non-focusable because a focusable child in a ListView row
                // stops the row's own item clicks from reaching onItemClick.
                holder.ibMore.setFocusable(false);
                holder.ibMore.setFocusableInTouchMode(false);

                row.setTag(holder);
            }

            holder = (Holder) row.getTag();
            Note note = getItem(position);
            holder.tvTitle.setText(note.getTitle().toUpperCase());
            holder.tvDate.setText(note.getElapsedTime());
            holder.tvContent.setText(note.getContent());

            // A new listener is made on each bind and captures this row's position. The
            // reachability check picks the menu, either with or without the options that need the
            // network.
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.note_adapter_ibMore) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);

                        if (app.isConnReachable())
                            popup.getMenuInflater().inflate(R.menu.note_menu, popup.getMenu());
                        else
                            popup.getMenuInflater().inflate(R.menu.note_menu_no_conn, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.note_menu_share:
                                        // The note is looked up by position when the menu item is
                                        // clicked, not when the row is bound.
                                        app.shareLinkOrText((Activity) getContext(), NoteAdapter.this.getItem(position).getContent(), NoteAdapter.this.getItem(position).getTitle());
                                        break;
                                    case R.id.note_menu_delete:
                                        deleteNote(NoteAdapter.this.getItem(position));
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
            };

            holder.ibMore.setOnClickListener(onClickListener);

            // Binding the last row triggers paging, but only once the list holds at least PER_PAGE
            // notes. A shorter list never requests more.
            if (position == getCount() - 1 && getCount() >= app.PER_PAGE){
                loadMore();
            }
            return row;
        }

        class Holder {
            MocoTextView tvTitle, tvDate, tvContent;
            ImageButton ibMore;
        }
    }

    /**
     * AddNoteFragment's save callback reloads the list from page 1 so that the new note shows up.
     */
    @Override
    public void onSave() {
        reload();
    }

    @Override
    public void onCancel() {
    }

    /**
     * The host implements this to open a note that was tapped in the list.
     */
    public interface NoteAdapterListener {
        void onViewNote(Note note);
    }
}
