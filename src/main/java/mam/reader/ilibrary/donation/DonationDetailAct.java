/*
 * Shows one donation order and lets the donor upload a payment receipt for it. The launching
 * intent picks a mode: in "confirm" mode only the details are shown; otherwise the upload button
 * is visible and the donation id is read. On creation the order is fetched with a Volley POST, and
 * the response fills the header texts, the bank account list and the book list. The upload runs
 * from the button through a confirmation dialog, a camera or gallery picker and onActivityResult,
 * which downsamples and square-crops the image. An AsyncTask then POSTs it as base64 PNG and
 * reports the outcome by a package broadcast that UpdatePhotoReceiver turns into a toast and an
 * activity result.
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
import mam.reader.ilibrary.model.donation.DonationPayment;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationDetailAct extends FragmentActivity implements View.OnClickListener, DonationBookAdapter.DonationBookAdapterListener{

    Activity mActivity;
    AksaramayaApp app;
    MocoTextView tvOrderId, tvEnd, tvTransactionDate, tvTransactionMethod, tvTotal,tvInstruksi;
    ListView lvBooks;
    DonationPayment payment;
    DonationBookAdapter adapter;
    /**
     * Stays null until a successful response lists at least one destination account; onClick
     * passes whatever it holds to BankAccountsDialog.
     */
    ArrayList<BankAccount> accounts;
    View vPayments;
    MocoButton btnUploadStruk;
    private MocoButton btnKembali, btnKonfirmasi;
    String orderId;
    /**
     * Read from the intent only in upload mode, where the upload button is shown; it is sent as
     * id_donation in the upload URL.
     */
    int donationId;


    /**
     * Request codes that onActivityResult checks to accept results from pickImage and
     * onCaptureImage.
     */
    static int REQUEST_PICK_FROM_GALLERY = 2;
    static int REQUEST_TAKE_CAMERA = 1;
    /**
     * MediaStore row created by onCaptureImage; onActivityResult reads the photo from it when the
     * camera result carries no data Uri.
     */
    Uri fileUri;
    /**
     * Set by startUpdateAvatarService and read by UploadBuktiBayar.doInBackground, which ignores
     * its params.
     */
    public String base64String;
    Bitmap selectedAva;
    /**
     * Target length in pixels for the longer image side when getThumbnail picks a sample size.
     */
    int THUMBNAIL_SIZE = 250;
    /**
     * Created once in onCreate and registered only between onResume and onPause, so upload results
     * are reported only while this screen is in front.
     */
    UpdatePhotoReceiver receiver;
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_detail);
        app = (AksaramayaApp) getApplication();

        mActivity = this;

        initView();
        // The intent must carry a "confirm" string extra. Only the value "confirm" selects
        // read-only mode; any other value selects upload mode.
        if(getIntent().getExtras().getString("confirm").equals("confirm")){
            orderId = getIntent().getExtras().getString("Order_ID");
            tvInstruksi.setText("Untuk melihat status verifikasi pemesanan anda, silahkan masuk di menu notifikasi pada tab konfirmasi.");
            btnUploadStruk.setVisibility(View.GONE);
        }else{
            orderId = getIntent().getExtras().getString("Order_ID");
            donationId = getIntent().getExtras().getInt("donationId");
            tvInstruksi.setText("Jika dalam 1x24 jam pembayaran anda belum diverifikasi, silahkan upload bukti transfer anda melalui tombol dibawah ini.");
            btnUploadStruk.setVisibility(View.VISIBLE);
        }
        receiver = new UpdatePhotoReceiver();
        // Starts the asynchronous fetch; the views are filled later in the Volley response
        // listener.
        getDonationDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This action must match the one sent in UploadBuktiBayar.onPostExecute and checked in
        // UpdatePhotoReceiver.
        IntentFilter filter = new IntentFilter(this.getPackageName()+ ".upload_bukti_transfer");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    void initView(){
        View header = LayoutInflater.from(this).inflate(R.layout.donation_detail_header, null);
        lvBooks = (ListView) findViewById(R.id.donation_detail_lvBooks);
        // The header is added before the adapter is set, since ListView does not accept header
        // views added after setAdapter on older Android versions.
        lvBooks.addHeaderView(header);
        adapter = new DonationBookAdapter(mActivity, R.layout.donation_book_adapter_4);
        lvBooks.setAdapter(adapter);
        tvOrderId = (MocoTextView) findViewById(R.id.donation_detail_tvOrderId);
        tvEnd = (MocoTextView) findViewById(R.id.donation_detail_tvEnd);
        tvTransactionDate = (MocoTextView) findViewById(R.id.donation_detail_tvTransactionDate);
        tvTransactionMethod = (MocoTextView) findViewById(R.id.donation_detail_tvTransactionMethod);
        tvTotal = (MocoTextView) findViewById(R.id.donation_detail_tvTotal);
        tvInstruksi = (MocoTextView) findViewById(R.id.donation_detail_header_instruksi);
        btnUploadStruk = (MocoButton) findViewById(R.id.donation_detail_btnUpload);
        btnUploadStruk.setOnClickListener(this);
        vPayments = findViewById(R.id.donation_detail_vPayments);
        vPayments.setOnClickListener(this);
    }

    void getDonationDetails(){
        JSONObject requestObject = new JSONObject();
        try{
            app.log(this, "Order ID : "+orderId);
            requestObject.put("access_token", app.getToken());
            requestObject.put("order_id", orderId);
        }catch(JSONException e){e.printStackTrace();}
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mActivity, response);
                //success
                if(parser.getStatusCode() == API.RESPONSE.SUCCESS){
                    tvOrderId.setText("Order Id : "+orderId);
                    try{
                        // Each section of the response is parsed in its own try block, so a
                        // missing or malformed section leaves the other sections still displayed.
                        JSONArray accountsArray = parser.getDataObject().getJSONArray("Account_destination");
                        if(accountsArray.length()>0){
                            accounts = new ArrayList<>();
                            for(int i =0; i <accountsArray.length(); i++){
                                accounts.add(BankAccount.Parse(accountsArray.getJSONObject(i)));
                            }
                        }
                    }catch(JSONException e){e.printStackTrace();}
                    try{
                        JSONObject paymentObject = parser.getDataObject().getJSONObject("Payment");

                        payment = DonationPayment.Parse(paymentObject);
                        tvEnd.setText(payment.getExpiredDate());
                        tvTransactionDate.setText(payment.getTransactionDate());
                        tvTotal.setText(Rupiah.parse(payment.getTotal()));
                        tvTransactionMethod.setText(payment.getPaymentMethod());
                        // Only manual transfers show the payments view, whose click opens the list
                        // of destination bank accounts.
                        if(payment.getPaymentMethod().equals("Transfer Manual")){

                            vPayments.setVisibility(View.VISIBLE);
                        }else
                            vPayments.setVisibility(View.GONE);
                    }catch(JSONException e){}
                    try{
                        JSONArray booksList = parser.getDataObject().getJSONArray("Donations_list");
                        if(booksList.length()>0){
                            for(int i = 0; i < booksList.length(); i++)
                                adapter.add(DonationBook.Parse(booksList.getJSONObject(i)));
                        }

                    }catch(JSONException e){e.printStackTrace();}
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // Posts the token and order id as a JSON body to the base URL plus the details endpoint.
        // The request runs on the app-wide queue and calls the listeners on the main thread.
        JsonObjectRequest jRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()+API.DONATIONS_DETAIL, requestObject, responseListener, errorListener);
        app.log(this, jRequest.getUrl());
        app.getRequestQueue().add(jRequest);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity because this activity is the click listener for both the
        // payments view and the upload button.
        if(v==vPayments){
            BankAccountsDialog dialog = new BankAccountsDialog();
            Bundle args = new Bundle();
            // The accounts go into the fragment arguments, so the dialog can get them back after
            // it is recreated.
            args.putParcelableArrayList("bankAccounts", accounts);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "bank-accounts");
        }else if(v==btnUploadStruk){
            dialogConfirm();
        }
    }

    //    Sending Data
    class UploadBuktiBayar extends AsyncTask<String, Void, String>{
        int respon;
        String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button text shows progress until onPostExecute restores it.
            btnUploadStruk.setText("Harap Menunggu...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The access token and donation id go in the query string. The request body is a
                // data URI: the PNG prefix followed by base64String.
                URL url = new URL(app.getBaseUrl() + API.DONATIONS_UPLOAD_CONFIRMATION+"?access_token="+app.getToken()+"&id_donation="+donationId);
                app.log(this, app.getBaseUrl() + API.DONATIONS_UPLOAD_CONFIRMATION);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.addRequestProperty("Content-type", "canvas/upload");
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(("data:image/png;base64," + base64String).getBytes());
                httpURLConnection.connect();
                // Reading the response stream is what sends the request and waits for the server's
                // JSON reply. Its meta object supplies the status code and error message.
                InputStream in = httpURLConnection.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = bReader.readLine()) != null) {
                    buffer.append(line);
                }
                String result = buffer.toString();
                JSONObject responseJSONObject = new JSONObject(result);
                JSONObject metaObject = responseJSONObject.getJSONObject(API.RESPONSE.META);
                respon = metaObject.getInt(API.RESPONSE.CODE);
                error = metaObject.getString("error_message");
            }catch (Exception e){

            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            btnUploadStruk.setText("Upload Bukti Pembayaran");
            // UpdatePhotoReceiver reports the result; a failure also shows the server's error_message.
            sendBroadcast(new Intent(getPackageName() + ".upload_bukti_transfer").setPackage(getPackageName()).putExtra("succeed", respon == API.RESPONSE.SUCCESS));
            if(respon != API.RESPONSE.SUCCESS) {
                app.longToast(error);
            }
        }
    }

    @Override
    public void onDelete(DonationBook book) {

    }

    @Override
    public void onEdit(DonationBook book) {

    }

    //    SHOW CAMERA OR GALLERY PICKER
    private void showPickCameraOrGallery(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String itens[] = {"Ambil Foto", "Pilih dari Galeri"};
        builder.setItems(itens, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    // The camera is opened only when app.isPermissionGranted reports the storage
                    // permission; otherwise the choice has no effect.
                    if(app.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        onCaptureImage();
                }else{
                    pickImage();

                }
            }
        });
        builder.create().show();
    }

    /**
     * Finishes without calling setResult, so the caller gets RESULT_CANCELED.
     */
    public void back(View v){
        finish();
    }
    //    Ambil Gambar Dari Camera
    private static int getPowerOfTwoForSampleRatio(double ratio){
        // Rounds the ratio down to a power of two, since BitmapFactory samples in powers of two.
        // For example, ratio 6.0 floors to 6, and highestOneBit(6) = 4. A ratio below 1 gives 0,
        // which becomes 1.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }
    public void onCaptureImage(){
        // The timestamp only names the MediaStore entry, for example IMG_20240101_120000.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The empty MediaStore row is inserted first, so the camera app can write the full-size
        // photo to it through EXTRA_OUTPUT.
        fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        i.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
        startActivityForResult(i, REQUEST_TAKE_CAMERA);
    }

    void pickImage(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_PICK_FROM_GALLERY||requestCode==REQUEST_TAKE_CAMERA){
            if (resultCode == RESULT_OK) {
                try {
                    // A gallery pick returns the image Uri in data. A camera capture with
                    // EXTRA_OUTPUT may return no data, so the Uri saved by onCaptureImage is used
                    // instead.
                    if(data!=null && data.getData()!=null) selectedAva = getThumbnail(data.getData());
                    else{
                        if(fileUri==null){
                            app.shortToast("Gagal, coba ubah foto dengan cara lain");
                            return;
                        }
                        selectedAva = getThumbnail(fileUri);
                    }

                if(selectedAva==null){
                    app.shortToast("Gagal, coba ubah foto dengan cara lain");
                    return;
                }
                // Takes the shorter side, so extractThumbnail returns a centered square of that
                // size. For example, a 250x188 bitmap becomes 188x188.
                int rh = selectedAva.getWidth() < selectedAva.getHeight() ? selectedAva.getWidth() : selectedAva.getHeight();
                // getThumbnail can return null for an undecodable image. That case returns
                // early above.
                selectedAva = ThumbnailUtils.extractThumbnail(selectedAva, rh, rh);
                // The upload starts right after cropping; there is no preview step.
                startUpdateAvatarService();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        // The stream is opened twice: the first, bounds-only decode uses it up, and the real
        // decode needs a fresh stream.
        InputStream input = this.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // With inJustDecodeBounds, outWidth and outHeight stay -1 when the stream cannot be
        // decoded as an image, and null is then returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        // Integer division is done before widening to double. For example, a 1000-pixel longer
        // side gives 1000/250 = 4, so inSampleSize is 4 and the decoded width is about 250. A side
        // of 250 or less gives 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    void startUpdateAvatarService(){
        app.log(this, "Start Service Upload");
        // The cropped bitmap is encoded here, on the main thread, before the task starts.
        base64String = BitMapToString(selectedAva);

        new UploadBuktiBayar().execute(base64String);
    }

    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line
        // breaks every 76 characters of the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }

    /**
     * Shows a confirmation dialog. Confirming opens the camera or gallery chooser; going back only
     * closes the dialog.
     */
    public void dialogConfirm(){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_confirmation);

        btnKembali = (MocoButton) dialog.findViewById(R.id.alert_dialog_confirmation_btnkembali);
        btnKonfirmasi = (MocoButton) dialog.findViewById(R.id.alert_dialog_confirmation_btnconfirm);

        btnKembali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnKonfirmasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickCameraOrGallery();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    class UpdatePhotoReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action because the receiver is registered for the upload action alone,
            // and the same action string is built here again.
            if(intent.getAction().equalsIgnoreCase(getPackageName() + ".upload_bukti_transfer")){
                String message = "";
                if(intent.getBooleanExtra("succeed", false)){
                    // On success the result is set before finish, so the caller receives
                    // RESULT_OK. The toast is still shown while the activity closes.
                    DonationDetailAct.this.setResult(RESULT_OK);
                    finish();
                    message = "Upload bukti transfer berhasil";
                }else{
                    // On failure the screen stays open so the user can retry. The server's error
                    // message has already been shown by onPostExecute.
                    DonationDetailAct.this.setResult(RESULT_CANCELED);
                    message = "Upload bukti transfer gagal";
                }
                app.shortToast(message);

            }
        }
    }
}
