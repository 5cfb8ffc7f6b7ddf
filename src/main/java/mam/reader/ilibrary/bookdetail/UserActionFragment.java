/*
 * Loads a paged list of users connected to one book (readers, wanters, borrowers, queue members or
 * donators) from the server and shows them in a ListView through an MObjectAdapter. The loadWhat
 * argument picks the endpoint and response shape, and key identifies the book. The first page is
 * requested once the view exists, and later pages come from loadMore, which the adapter triggers
 * through onLoadMore. currentPage, numPages, totalResult and isLoading are shared between the
 * request builder and its Volley callbacks. The host hears of each parsed response through
 * UserActionListener.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionFragment extends Fragment
  implements View.OnTouchListener, MObjectAdapter.MObjectAdapterListener {

  public static int LOAD_USER_READING_THIS = 1, LOAD_USER_HAS_READ_THIS = 2,
    LOAD_USER_WANT_THIS = 3, LOAD_USER_BORROW_THIS = 4, LOAD_USER_QUEUE_THIS = 5,
    LOAD_USER_DONATE_THIS = 6;
  public static String BUNDLE_PARAM_LOAD_WHAT = "loadWhat";

  AksaramayaApp app;
  Activity mContext;
  View layout;
  ListView lvUsers;
  MObjectAdapter adapter;
  ProgressBar progressBar;

  /**
   * currentPage is the last page requested. It is incremented while each request is built, then
   * replaced by the response's value or decremented by the error callback.
   */
  int loadWhat, numPages, totalResult, currentPage;
  long key;
  UserActionListener listener;
  boolean isLoading;


  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    app = (AksaramayaApp) activity.getApplication();
    mContext = activity;
    // The host receives onDoneLoadingUser after each parsed response. A host that lacks this
    // interface throws ClassCastException here.
    listener = (UserActionListener) activity;
    // the host activity must also implement UserAdapterListener
    UserAdapter.UserAdapterListener listener2 = (UserAdapter.UserAdapterListener) activity;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are required. loadWhat and key default to 0 when absent, and loadWhat 0 makes
    // getUserAction return without sending a request.
    loadWhat = getArguments().getInt(BUNDLE_PARAM_LOAD_WHAT);
    key = getArguments().getLong("key");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    layout = inflater.inflate(R.layout.user_action_of_book, container, false);
    progressBar = layout.findViewById(R.id.user_action_of_book_progress);
    lvUsers = layout.findViewById(R.id.user_action_of_book_lvUsers);
    adapter = new MObjectAdapter(mContext, R.layout.mobject_adapter);
    adapter.setListener(this);
    lvUsers.setAdapter(adapter);
    return layout;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getUserAction();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Resetting the paging counters along with the adapter means a recreated view starts again
    // from page 1 with the spinner shown.
    clear();
  }

  void clear() {
    if (adapter != null) {
      adapter.clear();
      currentPage = 0;
      totalResult = 0;
    }
  }

  void getUserAction() {
    // The spinner appears only for the first page; later pages load beneath the existing list.
    if (currentPage == 0) {
      progressBar.setVisibility(View.VISIBLE);
    }
    String url = "";
    if (loadWhat == LOAD_USER_WANT_THIS) {
      url = app.getBaseUrl() + API.BOOKS_USER_WANT_THIS;
    } else if (loadWhat == LOAD_USER_READING_THIS) {
      url = app.getBaseUrl() + API.BOOKS_USER_READING_THIS;
    } else if (loadWhat == LOAD_USER_HAS_READ_THIS) {
      url = app.getBaseUrl() + API.BOOKS_USER_HAS_READ_THIS;
    } else if (loadWhat == LOAD_USER_BORROW_THIS) {
      url = app.getBaseUrl() + API.BOOKS_USER_HAS_BORROW_THIS;
    } else if (loadWhat == LOAD_USER_QUEUE_THIS) {
      url = app.getBaseUrl() + API.QUEUE_USER_WANT_THIS;
    } else if (loadWhat == LOAD_USER_DONATE_THIS) {
      url = app.getBaseUrl() + API.DONATIONS_DONATOR_LIST;
    } else {
      return;
    }

    // Donator requests keep a bare URL and send their parameters in a JSON body further down,
    // while every other kind puts them in the query string. For example, a first load with
    // currentPage 0 sends page=1 and leaves currentPage at 1.
    if (loadWhat != LOAD_USER_DONATE_THIS) {
      // The queue endpoint identifies the book by type=Book and key rather than by book_id.
      if (loadWhat == LOAD_USER_QUEUE_THIS) {
        url = url
          + "?client_id="
          + API.ANDROID_CLIENT_ID
          + "&type=Book&key="
          + key
          + "&page="
          + ++currentPage
          + "&per_page="
          + app.PER_PAGE
          + "&access_token="
          + app.getToken();
      } else {
        url = url
          + "?client_id="
          + API.ANDROID_CLIENT_ID
          + "&book_id="
          + key
          + "&page="
          + ++currentPage
          + "&per_page="
          + app.PER_PAGE
          + "&access_token="
          + app.getToken();
      }
    }

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject response) {
        isLoading = false;
        progressBar.setVisibility(View.GONE);
        ResponseParser parser = new ResponseParser(mContext, response);
        JSONArray dataArray;
        try {
          boolean isSukses =
            parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
          if (isSukses) {

            // The server's current_page, when present, overrides the locally incremented page
            // number.
            if (parser.getDataObject().has("current_page")) {
              currentPage = parser.getDataObject().getInt("current_page");
            }

            numPages = parser.getNumPages();
            totalResult = parser.getTotalResult();

            app.log(this, currentPage + "/" + numPages + "/" + totalResult);

            // Donators come in a Donator array inside the data object, and queue entries wrap each
            // user under a User key. The other kinds are plain user objects in the data array.
            if (loadWhat == LOAD_USER_DONATE_THIS) {
              dataArray = parser.getDataObject().getJSONArray("Donator");
            } else {
              dataArray = parser.getDataDataArray();
            }
            for (int i = 0; i < dataArray.length(); i++) {
              JSONObject object = dataArray.getJSONObject(i);
              User user;
              if (loadWhat != LOAD_USER_QUEUE_THIS) {
                user = User.parse(object);
              } else {
                user = User.parse(object.getJSONObject("User"));
              }
              // Each user becomes a generic MObject row, where added reflects whether the user is
              // followed. The description is the donated copy count for donators (3 gives "3
              // Copy") and the badge name otherwise.
              MObject mobject = new MObject();
              mobject.setAdded(user.isFollowed());
              mobject.setName(user.getName());
              if (loadWhat == LOAD_USER_DONATE_THIS) {
                mobject.setDescription(user.getTotalCopy() + " Copy");
              } else {
                mobject.setDescription(user.getBadgeName());
              }
              mobject.setImage(user.getAvatar());
              mobject.setKey(user.getId());
              mobject.setType("User");
              adapter.add(mobject);
            }
          }
          // Runs for any parsed response, including a non-success meta code, but is skipped when a
          // JSONException is thrown.
          listener.onDoneLoadingUser(totalResult, loadWhat);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        isLoading = false;
        // Undoing the page increment makes the next attempt ask for the same page. A timeout
        // retries at once; after other errors, paging waits for the next loadMore call.
        currentPage--;
        progressBar.setVisibility(View.GONE);
        if (error instanceof TimeoutError) {
          getUserAction();
        }
      }
    };

    Request<JSONObject> request;
    // A non-null JSON body makes Volley's JsonObjectRequest send a POST, while the other kinds
    // pass null and go as GET. Donators increment the page counter here because their URL carried
    // none.
    if (this.loadWhat == LOAD_USER_DONATE_THIS) {
      JSONObject params = new JSONObject();
      try {
        params.put("access_token", app.getToken());
        params.put("book_id", key);
        params.put("page", ++currentPage);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      app.log(this, params.toString());
      request = new JsonObjectRequest(url, params, responseListener, errorListener);
    } else {
      request = new JsonObjectRequest(url, null, responseListener, errorListener);
    }

    app.log(this, request.getUrl());
    app.getRequestQueue().add(request);
  }

  void loadMore() {
    // Fetches only pages after the first, only while pages remain and only when no request is in
    // flight. Either callback clears isLoading.
    if (adapter.isEmpty() == false) {
      if (currentPage < numPages && !isLoading) {
        isLoading = true;
        getUserAction();
      }
    }
  }

  @Override public boolean onTouch(View view, MotionEvent motionEvent) {
    // Returning false leaves touch events to their normal handling.
    return false;
  }

  @Override public void onLoadMore() {
    loadMore();
  }

  /**
   * The host gets the total result count and the list kind after each parsed response.
   */
  public interface UserActionListener {
    public void onDoneLoadingUser(int totalResult, int loadWhat);
  }
}
