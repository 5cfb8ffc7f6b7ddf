/*
 * Shows the details of a donation order paid by virtual account and lets the user upload a photo
 * of the transfer receipt. onCreate picks a confirm-only mode or an upload mode from the intent
 * extras. getDonationDetails then posts the order id with the access token and fills the header
 * views and the book list from the response. The upload path runs from the button through a
 * confirmation dialog and a camera-or-gallery choice to onActivityResult, which downsamples,
 * square-crops and Base64-encodes the image before UploadBuktiBayar posts it in the background.
 * The result comes back as a package-scoped broadcast that UpdatePhotoReceiver handles while the
 * activity is resumed.
 */
package mam.reader.ilibrary.donation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.BankAccount;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationCallback;
import mam.reader.ilibrary.model.donation.DonationPayment;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the guide text and the upload button, and as the book adapter's
 * listener, whose edit and delete callbacks do nothing here.
 */
public class DonationDetailActVirtual extends FragmentActivity implements View.OnClickListener, DonationBookAdapter.DonationBookAdapterListener {

    AksaramayaApp app;

    Activity mActivity;
    MocoTextView tvNomerVa, tvNoRef, tvTanggalPemesanan, tvTransactionID, tvPanduan, tvInstruksi;
    MocoButton btnUploadStruk;
    String orderId;
    /**
     * Set only in upload mode and sent as id_donation in the upload URL; in confirm mode it keeps
     * the int default 0.
     */
    int donationId;
    ListView lvBooks;

    ArrayList<BankAccount> accounts;
    DonationPayment payment;
    DonationCallback callback;
    DonationBookAdapter adapter;
    UpdatePhotoReceiver receiver;
    /**
     * Both are filled from the data_callback section once details arrive, so until then the help
     * dialog receives a null bank_tutorial.
     */
    String bankTutorial;
    String bankName;
    private MocoButton btnKonfirmasi;
    private MocoButton btnKembali;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.donation_detail_virtual);
        app = (AksaramayaApp) getApplication();
        mActivity = this;
        initView();
        // When the "confirm" extra equals "confirm", the screen is read-only with the upload
        // button hidden; any other value also reads donationId and shows the button. The extras
        // bundle and the "confirm" string must be present, or this line throws.
        if (getIntent().getExtras().getString("confirm").equals("confirm")) {
            orderId = getIntent().getExtras().getString("Order_ID");
            tvInstruksi.setText("Untuk melihat status verifikasi pemesanan anda, silahkan masuk di menu notifikasi pada tab konfirmasi.");
            btnUploadStruk.setVisibility(View.GONE);
        } else {
            orderId = getIntent().getExtras().getString("Order_ID");
            donationId = getIntent().getExtras().getInt("donationId");
            tvInstruksi.setText("Jika dalam 1x24 jam pembayaran anda belum diverifikasi, silahkan upload bukti transfer anda melalui tombol dibawah ini.");
            btnUploadStruk.setVisibility(View.VISIBLE);
        }

        // Created once here but registered only in onResume, so it exists before the first
        // registration.
        receiver = new UpdatePhotoReceiver();

        getDonationDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume registration is paired with the unregister in onPause, so the upload
        // result broadcast is handled only while the activity is in the foreground.
        IntentFilter i = new IntentFilter(getPackageName() + ".upload_bukti_transfer");
        registerReceiver(receiver, i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    void initView() {
        // The header is added before setAdapter, which older platform versions require. Its views
        // are then found through the activity's findViewById because ListView searches its header
        // views.
        View v = LayoutInflater.from(this).inflate(R.layout.donation_detail_header_virtual, null);
        lvBooks = (ListView) findViewById(R.id.donation_detail_virtual_lvBooks);
        lvBooks.addHeaderView(v);
        adapter = new DonationBookAdapter(mActivity, R.layout.donation_book_adapter_4);
        lvBooks.setAdapter(adapter);

        tvNomerVa = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvnova);
        tvTanggalPemesanan = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvtanggal);
        tvNoRef = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvnoref);
        tvTransactionID = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvtransactionid);
        tvInstruksi = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_instruksi);
        btnUploadStruk = (MocoButton) findViewById(R.id.donation_detail_virtual_btnUpload);
        btnUploadStruk.setOnClickListener(this);
        tvPanduan = (MocoTextView) findViewById(R.id.donation_detail_header_virtuall_panduan);
        tvPanduan.setOnClickListener(this);
    }

    /**
     * Used by dialogConfirm as the dialog's context.
     */
    final Context context = this;

    void getDonationDetails() {

        // The request body carries the access token and the order id; a JSONException here only
        // logs and still sends the request.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("access_token", app.getToken());
            jsonRequest.put("order_id", orderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                // Each response section below is parsed in its own try block, so a missing or
                // malformed section leaves the others unaffected.
                ResponseParser parser = new ResponseParser(mActivity, response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    try {
                        JSONArray bankAccounts = parser.getDataObject().getJSONArray("Account_destination");
                        // accounts is created only for a non-empty array and otherwise keeps its
                        // previous value, null on first load.
                        if (bankAccounts.length() > 0) {
                            accounts = new ArrayList<BankAccount>();
                            for (int i = 0; i < bankAccounts.length(); i++) {
                                accounts.add(BankAccount.Parse(bankAccounts.getJSONObject(i)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject payments = parser.getDataObject().getJSONObject("Payment");
                        payment = DonationPayment.Parse(payments);
                    } catch (JSONException e) {

                    }

                    // This block reads payment, which stays null if "Payment" failed to parse. In
                    // that case the date line is skipped.
                    try {
                        JSONObject callbacks = parser.getDataObject().getJSONObject("data_callback");
                        callback = DonationCallback.Parse(callbacks);

                        // A missing data_callback object throws before any of these views are set,
                        // so none of the VA, reference or transaction texts change.
                        tvNomerVa.setText("Nomor VA " + "" + callback.getVaccNo());
                        if (payment != null) {
                            tvTanggalPemesanan.setText(payment.getTransactionDate() + " - " + payment.getExpiredDate());
                        }
                        tvNoRef.setText(callback.getReferenceNo());
                        tvTransactionID.setText(callback.getTransactionId());
                        bankName = callback.getBankName();
                        app.log(this, "No Reference : " + callback.getReferenceNo());
                        bankTutorial = callback.getBankTutorial();

                    } catch (JSONException e) {

                    }

                    try {
                        // Books are appended to the adapter one by one; if the array is missing,
                        // nothing is added, and if an entry fails midway, the books added before
                        // it stay in the list.
                        JSONArray donationBooks = parser.getDataObject().getJSONArray("Donations_list");
                        if (donationBooks.length() > 0) {
                            for (int i = 0; i < donationBooks.length(); i++) {
                                adapter.add(DonationBook.Parse(donationBooks.getJSONObject(i)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // The body is posted to the base URL plus DONATIONS_DETAIL, and the listener above runs
        // when the response arrives.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.DONATIONS_DETAIL, jsonRequest, listener, errorListener);
        app.log(this, request.getUrl());
        app.log(this, "order_id : " + orderId);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
        // The guide text opens the payment help dialog with the bank tutorial; the upload button
        // starts the confirm, pick and upload chain.
        if (v == tvPanduan) {
            HelpPayementDialog dialog = new HelpPayementDialog();
            Bundle b = new Bundle();
            b.putString("bank_tutorial", bankTutorial);
            dialog.setArguments(b);
            dialog.show(getSupportFragmentManager(), "payment-help");

        } else if (v == btnUploadStruk) {
            dialogConfirm();
        }
    }

    private void showPickCameraOrGallery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[]{"Ambil Foto", "Pilih dari Galeri"},
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The camera option runs only when the storage permission is already
                            // granted; otherwise the tap does nothing.
                            if (app.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                onCaptureImage();
                            }
                        } else {
                            pickImage();
                        }

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void back(View v) {
        finish();
    }

    Uri fileUri;

    public void onCaptureImage() {
        // A MediaStore entry titled with a timestamp is created first, and its Uri is passed as
        // EXTRA_OUTPUT so the camera writes the full image there. onActivityResult later reads
        // fileUri when the result intent has no data.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
        Intent googleCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        googleCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(googleCameraIntent, REQUEST_TAKE_CAMERA);
    }

    /**
     * Both codes are handled the same way in onActivityResult; they only mark which picker
     * returned.
     */
    static int REQUEST_PICK_FROM_GALLERY = 2;
    static int REQUEST_TAKE_CAMERA = 1;

    /**
     * Any openable image can be chosen, and its content Uri comes back in the result intent's
     * data.
     */
    void pickImage() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, REQUEST_PICK_FROM_GALLERY);
    }

    Bitmap selectedAva;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The shorter side becomes the square's edge: a 250x150 thumbnail gives size 150, and
        // extractThumbnail center-crops it to 150x150.
        int size = 0;
        if (requestCode == REQUEST_PICK_FROM_GALLERY || requestCode == REQUEST_TAKE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (intent != null && intent.getData() != null) {
                        // The camera may return a non-null intent with no data, and then fileUri
                        // is used.
                        selectedAva = getThumbnail(intent.getData());
                    } else {
                        if (fileUri != null) {
                            selectedAva = getThumbnail(fileUri);
                        } else {
                            app.shortToast("Gagal, coba ubah foto dengan cara lain");
                            return;
                        }
                    }
                    if (selectedAva == null) {
                        app.shortToast("Gagal, coba ubah foto dengan cara lain");
                        return;
                    }
                    // Cancelled picks, where the result is not RESULT_OK, fall through silently
                    // without a message.
                    if (selectedAva.getWidth() < selectedAva.getHeight()) {
                        size = selectedAva.getWidth();
                    } else {
                        size = selectedAva.getHeight();
                    }
                    selectedAva = ThumbnailUtils.extractThumbnail(selectedAva, size, size);
                    // A null return from getThumbnail, for an image that cannot be decoded, stops
                    // before the getWidth call above.
                    startUpdateAvatarService();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    int THUMBNAIL_SIZE = 250;

    /**
     * Decodes in two passes. The first reads only the dimensions, and the stream is then reopened
     * because the first pass consumed it. An outWidth or outHeight of -1 means the stream could
     * not be decoded as an image, so null is returned.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        // The longer side decides the downsampling.
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // The division is on ints before becoming a double: a 1000x600 image gives 1000/250 = 4,
        // so ratio 4.0 and a decode of about 250x150; a 900-pixel side gives 3, which the next
        // method turns into a sample size of 2.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Floors the ratio and keeps its highest set bit, giving the largest power of two not
        // above it: 3.0 gives 2, 6.0 gives 4. A ratio below 1 floors to 0, which returns 1 so
        // inSampleSize is never 0.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    public String base64String;

    /**
     * The encoded string is stored in the field before execute; doInBackground reads the field
     * rather than its params.
     */
    void startUpdateAvatarService() {
        base64String = BitMapToString(selectedAva);
        new UploadBuktiBayar().execute(base64String);
    }

    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT inserts line breaks
        // into the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }

    /**
     * Runs the receipt upload off the UI thread: onPreExecute and onPostExecute switch the button
     * label on the UI thread around the network call in doInBackground.
     */
    class UploadBuktiBayar extends AsyncTask<String, Void, String> {
        /**
         * Keeps the int default 0 if any step below throws, because the catch swallows every
         * exception; the broadcast reports success only when this equals API.RESPONSE.SUCCESS.
         */
        int respon;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnUploadStruk.setText("Harap Menunggu...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The token and donation id travel as query parameters, while the image goes in
                // the body.
                URL myURL = new URL(app.getBaseUrl() + API.DONATIONS_UPLOAD_CONFIRMATION + "?access_token=" + app.getToken() + "&id_donation=" + donationId);
                app.log(this, app.getBaseUrl() + API.DONATIONS_UPLOAD_CONFIRMATION);
                HttpURLConnection httpCon;
                httpCon = (HttpURLConnection) myURL.openConnection();
                httpCon.addRequestProperty("Content-type", "canvas/upload");
                httpCon.setDoOutput(true);

                OutputStream os = httpCon.getOutputStream();
                // The body is a data URI: the PNG media type followed by the Base64 text.
                String string = "data:image/png;base64," + base64String;
                os.write(string.getBytes());
                httpCon.connect();

                InputStream inputStream = httpCon.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer stringBuffer = new StringBuffer();
                String line;
                // Response lines are joined without separators before being parsed as one JSON
                // object.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                String mystring = stringBuffer.toString();
                JSONObject jsonResonse = new JSONObject(mystring);
                // Only the code under the response's meta object is kept.
                respon = jsonResonse.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE);

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            btnUploadStruk.setText("Upload Bukti Pembayaran");
            // UpdatePhotoReceiver reports the result, sets it for the caller and closes on success.
            sendBroadcast(new Intent(getPackageName() + ".upload_bukti_transfer").setPackage(getPackageName()).putExtra("succeed", respon == API.RESPONSE.SUCCESS));

        }
    }

    public void dialogConfirm() {
        // A title-less confirmation dialog: the back button just dismisses it, and the confirm
        // button opens the camera-or-gallery chooser and then dismisses.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_confirmation);

        btnKembali = (MocoButton) dialog.findViewById(R.id.alert_dialog_confirmation_btnkembali);
        btnKonfirmasi = (MocoButton) dialog.findViewById(R.id.alert_dialog_confirmation_btnconfirm);
        btnKembali.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });
        btnKonfirmasi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPickCameraOrGallery();
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    /**
     * Required by DonationBookAdapterListener; books on this screen cannot be edited or deleted.
     */
    @Override
    public void onEdit(DonationBook book) {

    }

    @Override
    public void onDelete(DonationBook book) {

    }

    /**
     * Handles the broadcast sent by UploadBuktiBayar.onPostExecute.
     */
    class UpdatePhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case against the same package-prefixed name used for
            // the filter.
            if (intent.getAction().equalsIgnoreCase(getPackageName() + ".upload_bukti_transfer")) {
                String message;
                if (intent.getBooleanExtra("succeed", false)) {
                    DonationDetailActVirtual.this.setResult(Activity.RESULT_OK);
                    finish();
                    message = "Upload bukti transfer berhasil";
                } else {
                    // On failure the activity stays open, so the user can upload again.
                    DonationDetailActVirtual.this.setResult(Activity.RESULT_CANCELED);
                    message = "Upload bukti transfer gagal";
                }

                app.shortToast(message);
            }
        }

    }

}
