/*
 * Collects the second profile page: three text fields, plus a province and regency for each of two
 * addresses, chosen through list dialogs. The province lists are loaded from the server as soon as
 * the view is made. Choosing a province in either dialog stores that selection's action code in
 * the action field and requests the province's regencies. The response then fills the regency list
 * for the same address. Choosing a regency stores its id, and the next button validates the text
 * fields before passing the texts and both regency ids to the host through
 * PersonalProfileListener.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.opac.Kabupaten;
import mam.reader.ilibrary.model.opac.Provinsi;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalProfileTwo extends Fragment implements View.OnClickListener, ListDialogFragment.ListDialogListener {

    /**
     * Action codes carried through each ListDialogFragment and back into onListSelected; they tell
     * which of the four lists a position refers to.
     */
    private static int SELECT_PROV_IDENTITAS = 1;
    private static int SELECT_KAB_IDENTITAS = 2;
    private static int SELECT_PROV_TINGGAL = 3;
    private static int SELECT_KAB_TINGGAL = 4;

    AksaramayaApp app;
    PersonalProfileListener listener;

    /**
     * The province lists are filled by getProvinsi when the view is made; the regency lists are
     * only filled after a province is chosen and its request succeeds.
     */
    ArrayList<Provinsi> itemProvIdentitas = new ArrayList<>();
    ArrayList<Kabupaten> itemKabIdentitas = new ArrayList<>();
    ArrayList<Provinsi> itemProvTinggal = new ArrayList<>();
    ArrayList<Kabupaten> itemKabTinggal = new ArrayList<>();


    MocoEditText etNamaIbuKandung;
    MocoEditText etAlamatIdentitas;
    MocoEditText etAlamatTinggal;
    MocoTextView tvProvinsiIdentitas;
    MocoTextView tvKabIdentitas;
    MocoTextView tvProvinsiTinggal;
    MocoTextView tvKabTinggal;
    ImageButton ibProvinsiIdentitas;
    ImageButton ibKabIdentitas;
    ImageButton ibProvinsiTinggal;
    ImageButton ibKabTinggal;
    MocoButton ibSelanjutnya;

    /**
     * Regency ids sent to the host; each stays 0, the int default, until a regency is picked in
     * its dialog.
     */
    int idKabIdentitas;
    int idKabTinggal;

    /**
     * Action of the most recent dialog selection; getKabupaten's response handler reads it to
     * decide which regency list to refill.
     */
    int action;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        app = (AksaramayaApp)getActivity().getApplication();
        // Throws ClassCastException unless the host context implements this class's
        // PersonalProfileListener, which is a different interface from the one in
        // PersonalProfileOne.
        listener = (PersonalProfileListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personal_profile_two, null);
        etNamaIbuKandung = (MocoEditText)v.findViewById(R.id.personal_profile_etNamaIbuKandung);
        etAlamatIdentitas = (MocoEditText)v.findViewById(R.id.personal_profile_etAlamatIdentitas);
        etAlamatTinggal = (MocoEditText)v.findViewById(R.id.personal_profile_etAlamatTinggal);
        tvProvinsiIdentitas = (MocoTextView)v.findViewById(R.id.personal_profile_tvProvinsiIdentitas);
        tvKabIdentitas= (MocoTextView)v.findViewById(R.id.personal_profile_tvKabIdentitas);
        tvProvinsiTinggal = (MocoTextView)v.findViewById(R.id.personal_profile_tvProvinsiAlamatTinggal);
        tvKabTinggal= (MocoTextView)v.findViewById(R.id.personal_profile_tvKabAlamatTinggal);
        ibProvinsiIdentitas = (ImageButton)v.findViewById(R.id.personal_profile_ibProvinsiIdentitas);
        ibKabIdentitas = (ImageButton)v.findViewById(R.id.personal_profile_ibKabIdentitas);
        ibProvinsiTinggal = (ImageButton)v.findViewById(R.id.personal_profile_ibProvinsiAlamatTinggal);
        ibKabTinggal = (ImageButton)v.findViewById(R.id.personal_profile_ibKabAlamatTinggal);
        ibSelanjutnya = (MocoButton)v.findViewById(R.id.personal_profile_two_btnSelanjutnya);

        ibProvinsiIdentitas.setOnClickListener(this);
        ibKabIdentitas.setOnClickListener(this);
        ibProvinsiTinggal.setOnClickListener(this);
        ibKabTinggal.setOnClickListener(this);
        ibSelanjutnya.setOnClickListener(this);

        // Started here so the province dialogs have items by the time the user taps them; until
        // the response arrives, both province lists are empty.
        getProvinsi();
        return v;
    }

    private void getProvinsi() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(getActivity(), response);
                try {
                    // parser.check() is part of the loop condition, so a response it rejects adds
                    // nothing. Otherwise every entry gets two parse calls, one for each province
                    // list, so both lists end up in the same order.
                    for (int i = 0; parser.check() && i < parser.getDataArray().length(); i++) {
                        itemProvIdentitas.add(Provinsi.parse(parser.getDataArray().getJSONObject(i)));
                        itemProvTinggal.add(Provinsi.parse(parser.getDataArray().getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the Volley error text as a toast; the province lists stay as they were.
                app.shortToast(app.getVolleyError(error));
            }
        };
        // This is a GET request, since Volley's JsonObjectRequest uses GET when the body is null.
        app.getRequestQueue().add(new JsonObjectRequest(app.getBaseUrl() + API.PERSONAL_PROFILE_PROVINSI + "?client_id=" + API.ANDROID_CLIENT_ID,
                null, listener, errorListener));
    }

    @Override
    public void onClick(View v) {
        if (v == ibProvinsiIdentitas) {
            showProvIdentitas();
        } else if (v == ibKabIdentitas) {
            showKabIdentitas();
        } else if (v == ibProvinsiTinggal) {
            showProvTinggal();
        } else if (v == ibKabTinggal) {
            showKabTinggal();
        } else if (v == ibSelanjutnya) {
            sendData();
        }
    }

    private void sendData() {
        // The three text fields are checked in this order; only the first empty one gets an error
        // message, and nothing is sent to the host.
        if (etNamaIbuKandung.getText().toString().isEmpty()) {
            etNamaIbuKandung.setError(getResources().getString(R.string.please_fill_name_mothers));
        } else if (etAlamatIdentitas.getText().toString().isEmpty()) {
            etAlamatIdentitas.setError(getResources().getString(R.string.please_fill_address_identity));
        } else if (etAlamatTinggal.getText().toString().isEmpty()) {
            etAlamatTinggal.setError(getResources().getString(R.string.please_fill_address_stay_now));
        } else {
            String ibuKandung = etNamaIbuKandung.getText().toString();
            String alamatIdentitas = etAlamatIdentitas.getText().toString();
            String alamatTinggal = etAlamatTinggal.getText().toString();

            // The regencies are passed as numeric ids rather than names.
            listener.OnProfileNext(ibuKandung, alamatIdentitas, idKabIdentitas, alamatTinggal, idKabTinggal);
        }
    }

    @Override
    public void onListSelected(int action, int position) {
        // Stored before any request starts so getKabupaten's response handler can tell which
        // regency list to fill.
        this.action = action;
        if (action == SELECT_PROV_IDENTITAS) {
            // position indexes itemProvIdentitas because showProvIdentitas built the dialog items
            // from it in the same order.
            tvProvinsiIdentitas.setText(itemProvIdentitas.get(position).getProv());
            // Starts the regency request; the existing regency label and idKabIdentitas keep their
            // values until a new regency is chosen.
            getKabupaten(itemProvIdentitas.get(position).getId());
        } else if (action == SELECT_KAB_IDENTITAS) {
            tvKabIdentitas.setText(itemKabIdentitas.get(position).getKab());
            idKabIdentitas = itemKabIdentitas.get(position).getId();
        } else if (action == SELECT_PROV_TINGGAL) {
            tvProvinsiTinggal.setText(itemProvTinggal.get(position).getProv());
            getKabupaten(itemProvTinggal.get(position).getId());
        } else if (action == SELECT_KAB_TINGGAL) {
            tvKabTinggal.setText(itemKabTinggal.get(position).getKab());
            idKabTinggal = itemKabTinggal.get(position).getId();
        }
    }

    private void showProvIdentitas() {
        ArrayList<String> items = new ArrayList<>();

        // Names are copied in list order, so the position returned to onListSelected lines up with
        // itemProvIdentitas.
        for (int i = 0; i < itemProvIdentitas.size(); i++) {
            items.add(i, itemProvIdentitas.get(i).getProv());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ListDialogFragment.ACTION, SELECT_PROV_IDENTITAS);
        arguments.putString(ListDialogFragment.TITLE, getResources().getString(R.string.province));
        arguments.putStringArrayList(ListDialogFragment.ITEMS, items);
        listDialogFragment.setArguments(arguments);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "prov-identitas");
    }

    private void showKabIdentitas() {
        ArrayList<String> items = new ArrayList<>();

        // Built from whatever the last successful regency response for the identity address left;
        // before any province is picked, the list is empty.
        for (int i = 0; i < itemKabIdentitas.size(); i++) {
            items.add(i, itemKabIdentitas.get(i).getKab());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ListDialogFragment.ACTION, SELECT_KAB_IDENTITAS);
        arguments.putString(ListDialogFragment.TITLE, getResources().getString(R.string.city));
        arguments.putStringArrayList(ListDialogFragment.ITEMS, items);
        listDialogFragment.setArguments(arguments);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "kab-identitas");
    }

    private void showProvTinggal() {
        ArrayList<String> items = new ArrayList<>();

        for (int i = 0; i < itemProvTinggal.size(); i++) {
            items.add(i, itemProvTinggal.get(i).getProv());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ListDialogFragment.ACTION, SELECT_PROV_TINGGAL);
        arguments.putString(ListDialogFragment.TITLE, getResources().getString(R.string.province));
        arguments.putStringArrayList(ListDialogFragment.ITEMS, items);
        listDialogFragment.setArguments(arguments);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "prov-tinggal");
    }

    private void showKabTinggal() {
        ArrayList<String> items = new ArrayList<>();

        // Same pattern for the current address; the list is filled only by a response that arrives
        // while action is SELECT_PROV_TINGGAL.
        for (int i = 0; i < itemKabTinggal.size(); i++) {
            items.add(i, itemKabTinggal.get(i).getKab());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ListDialogFragment.ACTION, SELECT_KAB_TINGGAL);
        arguments.putString(ListDialogFragment.TITLE, getResources().getString(R.string.city));
        arguments.putStringArrayList(ListDialogFragment.ITEMS, items);
        listDialogFragment.setArguments(arguments);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "kab-tinggal");
    }

    private void getKabupaten(int provId) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(getActivity(), response);
                try {
                    // Only a success code in the meta object replaces a list; on any other code,
                    // both regency lists keep their previous items.
                    if (response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        // only reset the list belonging to the province that was picked
                        if (action == SELECT_PROV_IDENTITAS) {
                            // A new list replaces the old one so regencies from a previously
                            // chosen province do not remain; if the data array is null, the list
                            // stays empty.
                            itemKabIdentitas = new ArrayList<>();
                        } else if (action == SELECT_PROV_TINGGAL) {
                            itemKabTinggal = new ArrayList<>();
                        }

                        if(parser.getDataArray() != null) {
                            if (action == SELECT_PROV_IDENTITAS) {
                                for (int i = 0; i < parser.getDataArray().length(); i++) {
                                    itemKabIdentitas.add(Kabupaten.parse(parser.getDataArray().getJSONObject(i)));
                                }
                            } else if (action == SELECT_PROV_TINGGAL) {
                                for (int i = 0; i < parser.getDataArray().length(); i++) {
                                    itemKabTinggal.add(Kabupaten.parse(parser.getDataArray().getJSONObject(i)));
                                }
                            }
                        }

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

        // The province id goes as a query parameter after client_id, e.g. province id 12 adds
        // "&provinsi_id=12".
        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl() + API.PERSONAL_PROFILE_KABUPATEN + "?client_id=" + API.ANDROID_CLIENT_ID + "&provinsi_id=" + provId,
                null,
                listener,
                errorListener);

        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    public interface PersonalProfileListener {

        /**
         * Called by sendData with the three texts and the two regency ids, identity address first,
         * then current address.
         */
        public void OnProfileNext(String ibuKandung, String alamatIdentitas, int idKabIdent, String alamatTinggal,
                                  int idKabTinggal);
    }

}
