/*
 * Shows a book's synopsis or, when the intent's action type is the recommendation type, a
 * recommendation with the sender's message and its recipients. All data comes in as intent extras,
 * which onCreate copies into fields before calling initView. initView then fills the layout from
 * those fields, so the extras must be read first. The click handlers wired from the layout use the
 * same fields: one opens the book detail by id and extension, and another opens a recipient's
 * profile either directly or through a ListDialogFragment whose choice comes back through
 * onListSelected.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.notification.Notification;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class SynopsisActivity extends FragmentActivity implements ListDialogFragment.ListDialogListener{

  Context mContext;
  AksaramayaApp app;
  /**
   * Starts empty rather than null so the equals checks in initView still work when no actionType
   * extra is sent. Any value other than the recommendation type shows the plain synopsis.
   */
  String actionType = "";

  Bitmap cover;
  long bookId;
  String title, desc, extension, coverUrl, message;
  ArrayList<Author> authors;
  String authorNames;
  ArrayList<User> recipients;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.synopsis);
    app = (AksaramayaApp) getApplication();
    mContext = this;

    // Each extra is copied only if present. Absent ones keep their field defaults: null for
    // objects and 0 for bookId.
    if(getIntent().hasExtra("actionType")){
      actionType = getIntent().getStringExtra("actionType");
    }
    if(getIntent().hasExtra("cover")){
      cover = getIntent().getParcelableExtra("cover");
    }
    if(getIntent().hasExtra("bookId")){
      bookId = getIntent().getLongExtra("bookId", 0l);
    }
    if(getIntent().hasExtra("title")){
      title = getIntent().getStringExtra("title");
    }
    if(getIntent().hasExtra("desc")){
      desc = getIntent().getStringExtra("desc");
    }
    if(getIntent().hasExtra("extension")){
      extension = getIntent().getStringExtra("extension");
    }
    if(getIntent().hasExtra("coverUrl")){
      coverUrl = getIntent().getStringExtra("coverUrl");
    }
    if(getIntent().hasExtra("authors")){
      authors = getIntent().getParcelableArrayListExtra("authors");
    }
    if(getIntent().hasExtra("authorNames")){
      authorNames = getIntent().getStringExtra("authorNames");
    }
    if(getIntent().hasExtra("message")){
      message = getIntent().getStringExtra("message");
    }
    if(getIntent().hasExtra("recipients")){
      recipients = getIntent().getParcelableArrayListExtra("recipients");
    }

    app.log(this, "receipients : " + recipients);
    app.log(this, "message : " + message);

    initView();
  }

  @Override protected void onResume() {
    super.onResume();
    // Reports a screen name built from the title, e.g. a title X gives "Book.FullSynopsis.X". With
    // no title extra the text ends in "null".
    app.reportScreen("Book.FullSynopsis." + title);
  }

  void initView() {
    ImageView ivCover = (ImageView) findViewById(R.id.synopsis_ivCover);
    TextView tvHeader = (MocoTextView) findViewById(R.id.synopsis_tvHeader);
    TextView tvTitle = (MocoTextView) findViewById(R.id.synopsis_tvTitle);
    TextView tvAuthor = (MocoTextView) findViewById(R.id.synopsis_tvAuthor);
    TextView tvDescription = (MocoTextView) findViewById(R.id.synopsis_tvDescription);
    View panelRecipients = findViewById(R.id.synopsis_panel_recipients);
    TextView tvRecipients = (MocoTextView) findViewById(R.id.synopsis_tvRecipients);

    if(actionType.equals(Notification.TYPE_RECOMMEND)){
      tvHeader.setText(getResources().getString(R.string.book_recommendation));
    }else{
      tvHeader.setText(getResources().getString(R.string.sinopsis));
    }

    // A cover bitmap passed in the intent takes priority. Otherwise the image loader fetches
    // coverUrl with the book-cover display options.
    if(cover != null){
      ivCover.setImageBitmap(cover);
    }else{
      app.getUniversalImageLoader().displayImage(coverUrl, ivCover,
          app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
    }
    tvTitle.setText(title);
    // With several authors, each name is appended with a ", " separator except after the last, so
    // A, B and C give "A, B, C". With no author list, the preformatted authorNames string is shown
    // instead.
    if(authors != null && authors.size() > 0){
      if(authors.size() == 1){
        tvAuthor.setText(authors.get(0).getName());
      }else{
        for(int i=0; i < authors.size(); i++){
          if(i == authors.size() - 1){
            tvAuthor.append(authors.get(i).getName());
          }else{
            tvAuthor.append(authors.get(i).getName() + ", ");
          }
        }
      }
    }else{
      tvAuthor.setText(authorNames);
    }

    // For recommendations the description area shows the sender's message in quotes instead of the
    // synopsis. The synopsis text desc is parsed as HTML.
    if(actionType.equals(Notification.TYPE_RECOMMEND)){
      tvDescription.setText("\"" + message + "\"");
    }else{
      if(desc != null){
        tvDescription.setText(Html.fromHtml(desc));
      }else{
        tvDescription.setText(getResources().getString(R.string.no_description));
      }
    }

    if(actionType.equalsIgnoreCase(Notification.TYPE_RECOMMEND)){
      panelRecipients.setVisibility(View.VISIBLE);
      // Recipients are joined the same way as authors. An absent or empty list shows the
      // no-other-receiver text.
      if(recipients != null && recipients.size() > 0){
        if(recipients.size() == 1){
          tvRecipients.setText(recipients.get(0).getName());
        }else{
          for(int i=0; i < recipients.size(); i++){
            if(i == recipients.size() - 1){
              tvRecipients.append(recipients.get(i).getName());
            }else{
              tvRecipients.append(recipients.get(i).getName() + ", ");
            }
          }
        }
      }else{
        tvRecipients.setText(getResources().getString(R.string.no_other_receiver));
      }
    }else{
      panelRecipients.setVisibility(View.GONE);
    }
  }

  public void back(View view){
    finish();
  }


  public void showBookDetail(View view){
    app.openBookDetail(this, bookId, extension, false, BookDetail.FROM_SEARCH_PAGE);
    // Finishing after opening the detail means going back from it skips this screen.
    finish();
  }

  public void showUser(View view) {
    // Does nothing when there is no recipient list. One recipient opens that profile directly;
    // otherwise the dialog lists names in recipients order, so a row position maps back to the
    // same position in recipients.
    if(recipients != null){

      if(recipients.size() == 1){
        app.openUserDetail(this, recipients.get(0));
      }else{
        ListDialogFragment mListDialog = new ListDialogFragment();
        mListDialog.setListener(SynopsisActivity.this);
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.select_user));
        int index = 0;
        ArrayList<String> userNames = new ArrayList<>();
        for(User user : recipients){
          userNames.add(index, user.getName());
          index++;
        }
        bundle.putStringArrayList("items", userNames);
        mListDialog.setArguments(bundle);
        mListDialog.show(getSupportFragmentManager(), "userChoices");
      }
    }
  }

  /**
   * index is the dialog row, which matches recipients because showUser added the names in list
   * order. The screen closes once the profile is opened.
   */
  @Override public void onListSelected(int listId, int index) {
    app.openUserDetail(this, recipients.get(index));
    finish();
  }
}
