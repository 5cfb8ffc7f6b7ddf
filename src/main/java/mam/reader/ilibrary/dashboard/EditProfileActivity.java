/*
 * Lets the user view and edit their profile. On create it loads the profile with a Volley GET and
 * fills the fields, and save posts the edited fields back. Changing the avatar picks an image from
 * the camera or gallery, shrinks it to a square bitmap and passes it as a Base64 PNG to
 * UpdateAvatarService. The upload result comes back as a broadcast, which is only received between
 * onResume and onPause. The result handler and the receiver share selectedAva: the handler sets it
 * before the upload, and the receiver shows it again on success.
 */
package mam.reader.ilibrary.dashboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.service.UpdateAvatarService;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its listener roles are: focus gain opens the password page, a saved password signs out, and
 * closing the success dialog finishes the activity.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnFocusChangeListener, AlertDialogFragment.AlertDialogFragmentListener, EditPasswordDialog.EditPasswordDialogListener, SucceedDialogFragment2.SucceedDialogFragmentListener {

    AksaramayaApp app;

    FrameLayout frame;
    /**
     * The most recent square avatar bitmap, set in onActivityResult and read both when starting
     * the upload and when the success broadcast arrives.
     */
    Bitmap selectedAva;

    BootstrapEditText etUsername, etEmail, etAddress, etBio, etPhone;

    MocoButton btnSave;

    ProgressBar progresPhoto;
    ImageView ivPhoto;

    /**
     * MediaStore row created by onCaptureImage that the camera writes into; it is read back when
     * the camera result intent carries no data.
     */
    Uri fileUri;

    /**
     * Both request codes go down the same decode path in onActivityResult; they only tell the two
     * image sources apart.
     */
    static int
            REQUEST_TAKE_CAMERA = 1,
            REQUEST_PICK_FROM_GALLERY = 2;

    UpdateAvatarReceiver updateAvatarReceiver;

    /**
     * Always this activity; it serves as the dialog context and lets the inner receiver set the
     * activity result.
     */
    FragmentActivity mContext;

    /**
     * Target for the longer edge in getThumbnail; decoding subsamples toward it by a power of two,
     * so results can stay above it.
     */
    int THUMBNAIL_SIZE = 250;
    Uri mImageUri;
    /**
     * Stays null until getProfile gets a success response; showStatus does nothing while it is
     * null.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (AksaramayaApp) getApplication();
        mContext = this;
        super.onCreate(savedInstanceState);

        //init custom view (add frame layout to context before view)
        frame = new FrameLayout(this);
        // The layout is inflated without a parent and wrapped in the frame; initView must run
        // after setContentView so findViewById can see these views.
        View v = LayoutInflater.from(this).inflate(R.layout.edit_profile, null);
        frame.addView(v);
        setContentView(frame);

        //Receiver
        updateAvatarReceiver = new UpdateAvatarReceiver();

        initView();
        // Asynchronous: the fields stay empty until the response arrives.
        getProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This action string must equal the one compared in onReceive.
        IntentFilter intentReceiver = new IntentFilter(getPackageName() + ".update_avatar");
        registerReceiver(updateAvatarReceiver, intentReceiver);
        app.reportScreen("User.ProfileSetting");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileUri, which the camera result reads, is preserved across recreation.
        if (fileUri != null) {
            outState.putString("cameraImageUri", fileUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("cameraImageUri")) {
            fileUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume, so avatar results are handled only while the
        // activity is in the foreground.
        unregisterReceiver(updateAvatarReceiver);
    }

    void initView() {
        ivPhoto = (ImageView) findViewById(R.id.edit_profile_ivPhoto);
        progresPhoto = (ProgressBar) findViewById(R.id.edit_profile_progressPhoto);
        etUsername = (BootstrapEditText) findViewById(R.id.edit_profile_etUsername);
        etEmail = (BootstrapEditText) findViewById(R.id.edit_profile_etEmail);
        etAddress = (BootstrapEditText) findViewById(R.id.edit_profile_etAddress);
        etBio = (BootstrapEditText) findViewById(R.id.edit_profile_etBio);
        etPhone = (BootstrapEditText) findViewById(R.id.edit_profile_etPhoneNumber);
        // This field shows the account username, which updateProfile sends back unchanged as
        // "username".
        etEmail.setEnabled(false);
        btnSave = (MocoButton) findViewById(R.id.edit_profile_btnSave);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Public with a View parameter, the signature XML onClick attributes need.
     */
    public void save(View view) {
        updateProfile();
    }

    public void changePhoto(View view) {
        showPickCameraOrGallery();
    }

    private void showPickCameraOrGallery() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        // Index order matters: onClick treats index 0 as camera and any other index as gallery.
        String[] animals = {getResources().getString(R.string.get_photo), getResources().getString(R.string.select_from_gallery)};
        alertDialog.setItems(animals, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    // The capture starts only when the app reports the storage permission as
                    // granted; otherwise the tap does nothing here.
                    if (app.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        onCaptureImage();
                } else {
                    pickImage();
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the picker's result code as this activity's result; the avatar receiver or a
        // successful save can overwrite it later.
        setResult(resultCode);

        if ((requestCode == REQUEST_PICK_FROM_GALLERY
                || requestCode == REQUEST_TAKE_CAMERA)

                && resultCode == RESULT_OK) {
            try {
                // camera apps may return an intent without data when EXTRA_OUTPUT was given
                if (data != null && data.getData() != null) {
                    selectedAva = getThumbnail(data.getData());
                } else {
                    if (fileUri != null) {
                        selectedAva = getThumbnail(fileUri);
                    } else {
                        app.shortToast(getResources().getString(R.string.failed_edite_photo));
                        return;
                    }
                }
                // getThumbnail returns null when the stream cannot be decoded as an image.
                if (selectedAva == null) {
                    app.shortToast(getResources().getString(R.string.failed_edite_photo));
                    return;
                }
                // Center-crops to a square whose side is the shorter edge, e.g. 375x250 becomes
                // 250x250.
                selectedAva = ThumbnailUtils.extractThumbnail(selectedAva,
                        (selectedAva.getWidth() < selectedAva.getHeight()) ? selectedAva.getWidth() : selectedAva.getHeight(),
                        (selectedAva.getWidth() < selectedAva.getHeight()) ? selectedAva.getWidth() : selectedAva.getHeight());
                ivPhoto.setImageBitmap(selectedAva);
                // The upload runs in the service; the progress bar stays visible until the result
                // broadcast is received.
                startUpdateAvatarService();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    void startUpdateAvatarService() {
        progresPhoto.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UpdateAvatarService.class);
        intent.putExtra("base64String", BitMapToString(selectedAva));
        startService(intent);
    }

    @Override
    public void onNewPasswordSaved() {
        // After a password change the user is signed out, subject to the connectivity check in
        // signout.
        signout(null);
    }

    @Override
    public void onCloseSucceedDialog() {
        finish();
    }

    /**
     * Lossless PNG, so the quality value of 100 has no effect; Base64.DEFAULT inserts line breaks
     * into the encoded text.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }

    class UpdateAvatarReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(getPackageName() + ".update_avatar")) {
                // A missing "succeed" extra counts as failure, which restores the default avatar
                // drawable and sets RESULT_CANCELED.
                if (intent.getBooleanExtra("succeed", false)) {
                    ivPhoto.setImageBitmap(selectedAva);
                    mContext.setResult(RESULT_OK);
                } else {
                    ivPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar));
                    mContext.setResult(RESULT_CANCELED);
                }
                progresPhoto.setVisibility(View.GONE);
            }
        }
    }

    void pickImage() {

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a URI that openInputStream can read
        // in getThumbnail.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    public void getProfile() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    int code = meta.getInt(API.RESPONSE.CODE);
                    // Responses whose meta code is not success are ignored, and so are network
                    // errors, since the error listener below is empty.
                    if (code == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                        profile = Profile.parse(data);
                        // The email field receives the username and the username field receives
                        // the display name; updateProfile reads them back the same way.
                        etEmail.setText(profile.getUser().getUsername());
                        etUsername.setText(profile.getUser().getName());
                        etAddress.setText(profile.getUser().getAddress());
                        String about = getResources().getString(R.string.no_description);
                        // A null or empty about shows the no_description text; being non-empty,
                        // that text is then sent as "about" on save.
                        if (profile.getUser().getAbout() == null ||
                                profile.getUser().getAbout().length() == 0)
                            about = getResources().getString(R.string.no_description);
                        else
                            about = profile.getUser().getAbout();
                        etBio.setText(about);
                        etPhone.setText(profile.getUser().getPhone());
                        // The remote avatar is only loaded for a non-empty URL; otherwise the
                        // layout's image remains.
                        if (profile.getUser().getAvatar() != null &&
                                profile.getUser().getAvatar().length() > 0) {
                            app.getUniversalImageLoader().displayImage(profile.getUser().getAvatar(),
                                    ivPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR),
                                    app.getFirstAnimationDisplay());
                        }
                        // Caches the parsed profile in the application object.
                        app.saveUserData(profile);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // GET with no body; the access token and client id go in the query string.
        Request<JSONObject> req = new JsonObjectRequest(
                app.getBaseUrl() + API.USER_PROFILE_GET +
                        "?access_token=" +
                        app.getSharedPreferences().getString("access_token", "") +
                        "&client_id=" + API.ANDROID_CLIENT_ID,
                null,
                listener, errorListener);

        app.log(this, app.getBaseUrl() + API.USER_PROFILE_GET);
        app.getRequestQueue().add(req);
    }

    public void updateProfile() {
        // The button shows the saving text until either the success or the error listener resets
        // it.
        btnSave.setText(getResources().getString(R.string.saving));

        final String name = etUsername.getText().toString();
        final String email = etEmail.getText().toString();

        String address = etAddress.getText().toString();
        String bio = etBio.getText().toString();
        String phone = etPhone.getText().toString();

        JSONObject data = new JSONObject();
        try {
            data.put("access_token", app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            data.put("username", email);
            // Optional fields are added only when non-empty, so a cleared field sends no key at
            // all.
            if (name != null && name.length() > 0)
                data.put("name", name);
            if (address != null && address.length() > 0)
                data.put("address", address);
            if (bio != null && bio.length() > 0)
                data.put("about", bio);
            if (phone != null && phone.length() > 0)
                data.put("phone", phone);
        } catch (JSONException e) {
            // On a JSONException the request is still sent with whatever keys were already added.
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                btnSave.setText(getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    int code = meta.getInt(API.RESPONSE.CODE);
                    if (code == API.RESPONSE.SUCCESS) {
                        // Stores the username text under Constant.EMAIL along with the name;
                        // commit writes synchronously before the dialog appears.
                        SharedPreferences.Editor editor = app.getSharedPreferences().edit();
                        editor.putString(Constant.EMAIL, email);
                        editor.putString("name", name);
                        editor.commit();
                        setResult(RESULT_OK);
                        // Closing this dialog calls onCloseSucceedDialog, which finishes the
                        // activity.
                        app.showSucceedDialog2(EditProfileActivity.this,
                                getResources().getString(R.string.succes),
                                getResources().getString(R.string.data_has_been_saved));
                    } else {
                        // A server rejection shows the meta error message and keeps the screen
                        // open.
                        app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnSave.setText(getResources().getString(R.string.save));
                app.longToast(app.getVolleyError(error));
            }
        };

        Request<JSONObject> req = new JsonObjectRequest(app.getBaseUrl() +
                API.USER_EDIT_PROFILE_POST,
                data, listener, errorListener);

        // The tag lets the request queue cancel this request by tag.
        req.setTag("update-profile");

        app.log(this, req.getUrl());

        app.getRequestQueue().add(req);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only focus gain opens the password page; losing focus does nothing.
        if (hasFocus) {
            Intent intent = new Intent(mContext, EditPasswordActivity.class);
            startActivity(intent);
        }
    }

    public void signout(View view) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection; in that case an alert with code 0 is shown,
        // which onAlertDialogAction ignores.
        if (activeNetwork != null) {
            app.signOut();
        } else {
            app.showAlertDialog(mContext, this, 0, "Keluar", "Tidak ada koneksi", "Tutup");
        }
    }

    @Override
    public void onAlertDialogAction(int code) {

    }

    /**
     * Decodes in two passes: bounds only, then a subsampled decode. The stream is reopened because
     * the first decode consumes it.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // Reads only the dimensions without allocating pixels.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // A dimension of -1 means the data could not be decoded, so the caller gets null and shows
        // a toast.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // Integer division happens before widening. For example, 3000x2000 gives 3000/250 = 12,
        // then a sample size of 8 and a 375x250 bitmap; anything up to 250 gives ratio 1.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds down to a power of two (12 gives 8, 1 gives 1); the zero guard keeps the sample
        // size at least 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    public void onCaptureImage() {
        // The title is built from the current local time, e.g. IMG_ followed by the
        // yyyyMMdd_HHmmss stamp and .jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // this intent should trigger the phone camera app ...
        fileUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // and also take note of where this new photo will be placed ...
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The result arrives in onActivityResult, which falls back to fileUri when the returned
        // intent has no data.
        startActivityForResult(intent,
                REQUEST_TAKE_CAMERA);
    }

    public void showStatus(View v) {
        if (profile == null)
            return;

        Intent intent= new Intent(this, BadgeDetailAct.class);
        // Passes the avatar URL and both badge values from the loaded profile.
        intent.putExtra("avatar", profile.getUser().getAvatar());
        intent.putExtra("badge", profile.getBadge());
        intent.putExtra("badges", profile.getBadges());

        startActivity(intent);
    }

    public void showEditPassword(View v) {
        // Saving in this dialog calls back onNewPasswordSaved.
        EditPasswordDialog dialogFragment = new EditPasswordDialog();

        dialogFragment.show(getSupportFragmentManager(), "edit-password");
    }

    public void showPasswordPage(View v) {
        // Opens the same full-screen password page as the focus listener.
        startActivity(new Intent(mContext, EditPasswordActivity.class));
    }
}
