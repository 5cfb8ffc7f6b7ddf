/*
 * Shows a paged list of the followers of a user, author or library, or of everything a user
 * follows, fetched from the server with Volley into a ListView through MObjectAdapter. The
 * arguments choose the list and the id; onViewCreated requests the first page, and the adapter's
 * load-more callback requests further pages while fewer rows are loaded than the server's total.
 * Each successful page becomes MObject rows and is reported to the host activity, which must
 * implement UserFollowingFragmentListener. Tapping a row opens the detail screen that matches its
 * type.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.author.AuthorItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowingFragment extends Fragment implements
		AdapterView.OnItemClickListener, MObjectAdapter.MObjectAdapterListener {
	AksaramayaApp app;
	Activity mContext;
	View layout;
	/**
	 * One of the LOAD_* constants; any other value makes getUserFollowing return without sending a
	 * request.
	 */
	int loadWhat;
	ProgressBar progressBar;
	ListView gridUsers;
	MocoTextView tvLoadMore;
	MObjectAdapter mAdapter;
	/**
	 * True while a request is in flight, so loadMore does not start a second one on top of it.
	 */
	boolean isLoading;
	/**
	 * Last page asked for; 0 means nothing is loaded yet. It is raised while the URL is built,
	 * replaced by the server's page on success and lowered again on error.
	 */
	int currentPage;
	/**
	 * Id of the user, author or library whose list is shown, sent as the matching query parameter.
	 */
	long key;
	UserFollowingFragmentListener listener;
	/**
	 * Item count the server reports for the whole list; loadMore compares it with the adapter's
	 * count.
	 */
	int totalResult;

	public static int LOAD_USER_FOLLOWING = 6;
	public static int LOAD_USER_FOLLOWER = 5;
	public static int LOAD_AUTHOR_FOLLOWER = 4;
	public static int LOAD_EPUSTAKA_FOLLOWER = 3;
	public static String BUNDLE_PARAM_LOAD_WHAT = "loadWhat";
	public static String BUNDLE_PARAM_KEY = "key";

	public interface UserFollowingFragmentListener {
		void onDoneLoadingUser(int total, int loadWhat);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		mContext = activity;
		// Throws ClassCastException if the host activity does not implement
		// UserFollowingFragmentListener.
		listener = (UserFollowingFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		loadWhat = bundle.getInt(BUNDLE_PARAM_LOAD_WHAT);
		// Read with getInt, so the argument must be stored as an int; a value put in as a long
		// comes back as 0.
		key = bundle.getInt(BUNDLE_PARAM_KEY);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		layout = inflater.inflate(R.layout.user_action_of_book, null);					
		progressBar = (ProgressBar) layout.findViewById(R.id.user_action_of_book_progress);
		gridUsers = (ListView) layout.findViewById(R.id.user_action_of_book_lvUsers);
		tvLoadMore = (MocoTextView) layout.findViewById(R.id.user_action_of_book_tvLoadMore);

		mAdapter = new MObjectAdapter(getActivity(), R.layout.mobject_adapter);
		mAdapter.setListener(this);
		gridUsers.setAdapter(mAdapter);
		gridUsers.setOnItemClickListener(this);

		return layout;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts here rather than in onCreate because getUserFollowing touches progressBar
		// and tvLoadMore, which exist only after onCreateView.
		getUserFollowing();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting the page counters means a recreated view starts again from page 1 with an
		// empty adapter instead of appending to old rows.
		clear();
	}
		
	void clear(){
		mAdapter.clear();
		currentPage = 0;
		totalResult = 0;
	}
	
	void getUserFollowing() {
		isLoading = true;
		// The first page shows the full progress bar; later pages show only the load-more footer,
		// and only when rows are already listed.
		if (currentPage == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (currentPage > 0) {
			if (mAdapter.getCount() > 0) {
				tvLoadMore.setVisibility(View.VISIBLE);
			}
		}
		String url = "";		
		// All branches build the same query and differ only in endpoint and id parameter; the
		// pre-increment puts the next page in the URL, e.g. currentPage 0 sends page=1 and leaves
		// currentPage at 1.
		if(loadWhat == LOAD_AUTHOR_FOLLOWER){
			url = app.getBaseUrl() + API.USER_FOLLOWERS_GET + "?"
					+ "client_id=" + API.ANDROID_CLIENT_ID + "&"
					+ "author_id=" + key + "&" 
					+ "per_page=" + app.PER_PAGE + "&"
					+ "page=" + ++currentPage + "&" 
					+ "access_token=" + app.getToken();
		}else if (loadWhat == LOAD_USER_FOLLOWER) {
			url = app.getBaseUrl() + API.USER_FOLLOWERS_GET + "?"
					+ "client_id=" + API.ANDROID_CLIENT_ID + "&"
					+ "user_id=" + key + "&" 
					+ "per_page=" + app.PER_PAGE + "&"
					+ "page=" + ++currentPage + "&" 
					+ "access_token=" + app.getToken();
		} else if (loadWhat == LOAD_USER_FOLLOWING) {
			url = app.getBaseUrl() + API.USER_FOLLOWING_GET + "?"
					+ "client_id=" + API.ANDROID_CLIENT_ID + "&"
					+ "user_id=" + key + "&" 
					+ "per_page=" + app.PER_PAGE + "&"
					+ "page=" + ++currentPage + "&" 
					+ "access_token=" + app.getToken();
		} else if (loadWhat == LOAD_EPUSTAKA_FOLLOWER) {
			url = app.getBaseUrl() + API.LIBRARIES_FOLLOWERS + "?"
					+ "client_id=" + API.ANDROID_CLIENT_ID + "&"
					+ "library_id=" + key + "&" 
					+ "per_page=" + app.PER_PAGE + "&"
					+ "page=" + ++currentPage + "&" 
					+ "access_token=" + app.getToken();
		}else
			return;

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				isLoading = false;
				tvLoadMore.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				ResponseParser parser = new ResponseParser(mContext, response);
				try {
					// Only a meta code equal to API.RESPONSE.SUCCESS adds rows; any other code
					// reports a total of 0.
					boolean success = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
					if (success) {
						// The server's page number and total replace the local values, so the next
						// ++currentPage follows the server.
						currentPage = parser.getCurrentPage();
						totalResult = parser.getTotalResult();
						JSONArray array = parser.getDataDataArray();
						// Follower lists hold only users; the following list mixes User, Library
						// and Author entries told apart by each entry's type field.
						if(loadWhat != LOAD_USER_FOLLOWING){
							for (int i = 0; i < array.length(); i++) {
								User user = User.parse(array.getJSONObject(i));
								MObject obj = new MObject();
								obj.setAdded(user.isFollowed());
								obj.setName(user.getName());
								obj.setDescription(user.getBadgeName());
								obj.setImage(user.getAvatar());
								obj.setKey(user.getId());
								obj.setType("User");
								// The user is wrapped in a Profile so onItemClick can pass it on
								// to UserDetail.
								obj.setProfile(new Profile());
								obj.getProfile().setUser(user);
								mAdapter.add(obj);
							}
						}else{
							for (int i = 0; i < array.length(); i++) {
								MObject obj = new MObject();
								String type = array.getJSONObject(i).getString("type");
								obj.setType(type);
								if(type.equals("User")){
									User user = User.parse(array.getJSONObject(i));
									obj.setAdded(user.isFollowed());
									obj.setDescription(user.getBadgeName());
									obj.setName(user.getName());
									obj.setImage(user.getAvatar());
									obj.setKey(user.getId());
									obj.setProfile(new Profile());
									obj.getProfile().setUser(user);
								}else if(type.equals("Library")){
									Library library = Library.parse(array.getJSONObject(i));
									obj.setAdded(library.isFollowed());
									obj.setName(library.getName());
									obj.setDescription(library.getAddress());
									obj.setImage(library.getLogo());
									obj.setKey(library.getId());
									// The library is kept in an ELibrary so onItemClick can
									// rebuild the extra for EpustakaActivity.
									obj.setELibrary(new ELibrary(library, 0, null));
								}else if(type.equals("Author")){
									Author author = Author.parse(array.getJSONObject(i));
									obj.setAuthorItem(new AuthorItem());
									obj.getAuthorItem().setAuthor(author);
									obj.setAdded(author.isFollowed());
									obj.setName(author.getName());
									obj.setDescription(author.getAddress());
									obj.setImage(author.getAvatar());
									obj.setKey(author.getId());
								}else{
									// Entries of any other type are skipped and never reach the
									// adapter.
									continue;
								}
								mAdapter.add(obj);								
							}
						}						

						// Called after the rows are added, so the host sees the new total once the
						// list is filled.
						listener.onDoneLoadingUser(totalResult, loadWhat);
					}else{
						listener.onDoneLoadingUser(0, loadWhat);
					}

				} catch (JSONException e) {
					// On a parse error the rows added before it stay in the list and the listener
					// is not called.
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isLoading = false;
				progressBar.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.GONE);
				// Undoes the increment made when the URL was built, so the next load or the retry
				// after a timeout asks for the same page.
				currentPage--;
				// retry the same page after a timeout
				if (error instanceof TimeoutError) {
					getUserFollowing();
				}
			}
		};
		Request<JSONObject> request = new JsonObjectRequest(url, null,
				responseListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	public void loadMore() {
		if (!isLoading) {
			// For example, with 10 rows per page and totalResult 25, requests go out at counts 0,
			// 10 and 20 and stop once the count reaches 25.
			if (mAdapter.getCount() < totalResult) {
				getUserFollowing();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MObject mo = ((MObjectAdapter) parent.getAdapter()).getItem(position);
		Intent i = null;
		// In the following list the row type chooses the screen; Author opens through
		// app.openAuthorDetail and leaves i null, so startActivity is skipped. Types are compared
		// ignoring case here but matched exactly when parsed.
		if(loadWhat == LOAD_USER_FOLLOWING){
			
			String type = mo.getType();
			if(type.equalsIgnoreCase("User")){
				i = new Intent(mContext, UserDetail.class);
				i.putExtra("loadwhat", UserDetail.LOAD_USER);
				i.putExtra("user", mo.getProfile().getUser());
				if (mo.getProfile().getBadge() != null) {
					i.putExtra("badge", mo.getProfile().getBadge());
				}				
			}else if(type.equalsIgnoreCase("Author")){
				app.openAuthorDetail(mContext, mo.getAuthorItem().getAuthor());				
			}else if(type.equalsIgnoreCase("Library")){
				i = new Intent(mContext, EpustakaActivity.class);
				i.putExtra("elibrary", new ELibrary(mo.getELib().getLibrary(), 0,
						null));
			}
		}else{
			// Follower lists contain only users, so every row opens UserDetail.
			i = new Intent(mContext, UserDetail.class);
			i.putExtra("loadwhat", UserDetail.LOAD_USER);
			i.putExtra("user", mo.getProfile().getUser());
			if (mo.getProfile().getBadge() != null) {
				i.putExtra("badge", mo.getProfile().getBadge());
			}
		}
		
		if (i != null) {
			startActivity(i);
		}
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

}
