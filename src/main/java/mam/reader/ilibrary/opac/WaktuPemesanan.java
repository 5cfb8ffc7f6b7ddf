/*
 * Reads a pick-up date and time from its pickers and hands three formatted strings to the host
 * activity.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mam.reader.ikaltara.R;

/**
 * First step of the borrow request: the pick-up date and time. The request date is today.
 */
public class WaktuPemesanan extends Fragment implements View.OnClickListener {

    WaktuPemesananListener listener;
    DatePicker dpTanggal;
    TimePicker tpJam;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement WaktuPemesananListener; otherwise the cast throws
        // ClassCastException on attach.
        listener = (WaktuPemesananListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.waktu_pemesanan, container, false);
        dpTanggal = (DatePicker) v.findViewById(R.id.waktu_pemesanan_dpTanggal);
        tpJam = (TimePicker) v.findViewById(R.id.waktu_pemesanan_tpJam);
        // Only changes how the picker shows hours; getCurrentHour returns 0 to 23 either way.
        tpJam.setIs24HourView(true);
        v.findViewById(R.id.waktu_pemesanan_btnSelanjutnya).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Uses the device clock and default time zone at the moment of the click, not anything
        // chosen in the pickers.
        String requestDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // DatePicker months are zero-based, so month 0 is written as 01; Locale.US keeps the
        // digits ASCII whatever the device language.
        String takenDate = String.format(Locale.US, "%04d-%02d-%02d", dpTanggal.getYear(), dpTanggal.getMonth() + 1, dpTanggal.getDayOfMonth());
        // Zero-padded 24-hour time, so hour 9 and minute 5 become 09:05.
        String takenTime = String.format(Locale.US, "%02d:%02d", tpJam.getCurrentHour(), tpJam.getCurrentMinute());
        listener.OnNext(requestDate, takenDate, takenTime);
    }

    public interface WaktuPemesananListener {
        void OnNext(String requestDate, String takenDate, String takenTime);
    }
}
