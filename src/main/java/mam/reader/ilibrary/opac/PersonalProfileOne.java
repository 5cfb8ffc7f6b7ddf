/*
 * Collects the first page of a personal profile: an identity type picked from a list dialog, the
 * identity number, gender, birth date and city. Tapping the identity button opens a
 * ListDialogFragment, whose onListSelected callback records the chosen index. Tapping the next
 * button runs sendData, which validates the inputs and hands the values to the host through
 * PersonalProfileListener. The host must implement that interface, because onAttach casts the
 * context to it.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

public class PersonalProfileOne extends Fragment implements View.OnClickListener, ListDialogFragment.ListDialogListener {

    /**
     * Action code sent in the dialog arguments; onListSelected ignores it because this fragment
     * opens only one list.
     */
    private static int SELECT_IDENTITAS = 1;
    PersonalProfileListener listener;
    MocoTextView tvKartuIdentitas;
    ImageButton ibKartuIdentitas;
    MocoEditText etKartuIdentitas;
    MocoButton ibSelanjutnya;
    /**
     * Labels shown in the dialog and passed on to the host; selectedPosition indexes this array.
     */
    String[] identitas = {"KTP", "SIM", "KTM"};
    RadioButton rbLaki;
    RadioButton rbPerempuan;
    DatePicker dtTanggalLahir;
    AutoCompleteTextView actKota;
    AksaramayaApp app;

    /**
     * Index into identitas; -1 is treated as "nothing chosen" by sendData.
     */
    int selectedPosition = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting context does not implement this class's
        // PersonalProfileListener.
        listener = (PersonalProfileListener)context;
        app = (AksaramayaApp)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personal_profile_one, null);
        tvKartuIdentitas = (MocoTextView)v.findViewById(R.id.personal_profile_tvKartuIdentitas);
        ibKartuIdentitas = (ImageButton)v.findViewById(R.id.personal_profile_ibKartuIdentitas);
        etKartuIdentitas = (MocoEditText)v.findViewById(R.id.personal_profile_etKartuIdentitas);
        ibSelanjutnya= (MocoButton)v.findViewById(R.id.personal_profile_one_btnSelanjutnya);
        rbLaki = (RadioButton)v.findViewById(R.id.personal_profile_rbLaki);
        rbPerempuan = (RadioButton)v.findViewById(R.id.personal_profile_rbPerempuan);
        dtTanggalLahir = (DatePicker)v.findViewById(R.id.personal_profile_dpTanggalLahir);
        actKota = (AutoCompleteTextView)v.findViewById(R.id.personal_profile_actKota);

        ibKartuIdentitas.setOnClickListener(this);
        ibSelanjutnya.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == ibKartuIdentitas) {
            showIdentitas("Kartu Identitas");
        } else if (v == ibSelanjutnya) {
            sendData();
        }
    }

    private void sendData() {
        // The checks run in this order and only the first failing one reports. For example, a form
        // with neither an identity type nor a number shows just the identity-type toast.
        if (selectedPosition < 0) {
            app.shortToast(getResources().getString(R.string.please_select_id_number));
        } else if (etKartuIdentitas.getText().toString().isEmpty()) {
            etKartuIdentitas.setError(getResources().getString(R.string.please_fill_id_number));
        } else if (!rbLaki.isChecked() && !rbPerempuan.isChecked()) {
            app.shortToast(getResources().getString(R.string.please_select_gender));
        } else if (actKota.getText().toString().isEmpty()) {
            app.shortToast(getResources().getString(R.string.please_select_city));
        } else {
            String identNumber = etKartuIdentitas.getText().toString();
            String gender;
            // This branch is reached only when one of the two radio buttons is checked, so when
            // rbLaki is not checked, rbPerempuan is.
            if (rbLaki.isChecked())
                gender = "L";
            else
                gender = "P";

            // DatePicker months are zero-based
            String birthDate = dtTanggalLahir.getDayOfMonth() + "-" + (dtTanggalLahir.getMonth() + 1) + "-" + dtTanggalLahir.getYear();
            String city = actKota.getText().toString();

            // The birth date is sent unpadded as day-month-year, e.g. 5 March 1990 (getMonth
            // returns 2) becomes "5-3-1990". The identity type goes as its label from identitas,
            // not as its index.
            listener.OnProfileNext(identitas[selectedPosition], identNumber, gender, birthDate, city);
        }

    }

    @Override
    public void onListSelected(int action, int position) {
        // position comes from the list built in showIdentitas in the same order as identitas, so
        // it maps straight back to a label. It is also passed to the dialog as SELECTED_POSITION
        // the next time it opens.
        selectedPosition = position;
        tvKartuIdentitas.setText(identitas[position]);
    }

    private void showIdentitas(String title) {
        ArrayList<String> items = new ArrayList<>();

        // The labels are copied into an ArrayList because Bundle carries string lists only in that
        // form.
        for (int i = 0; i < identitas.length; i++) {
            items.add(i, identitas[i]);
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        // -1 is passed until the user has picked an item.
        arguments.putInt(ListDialogFragment.SELECTED_POSITION, selectedPosition);
        arguments.putInt(ListDialogFragment.ACTION, SELECT_IDENTITAS);
        arguments.putString(ListDialogFragment.TITLE, title);
        arguments.putStringArrayList(ListDialogFragment.ITEMS, items);
        listDialogFragment.setArguments(arguments);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "identitas");
    }

    public interface PersonalProfileListener {
        /**
         * Called by sendData only after all four checks pass.
         */
        public void OnProfileNext(String identType, String identNumber, String gender, String birthDate, String city);
    }

}
