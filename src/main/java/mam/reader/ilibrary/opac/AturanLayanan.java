/*
 * Shows the service rules layout and reports agreement to its host activity.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;

/**
 * Second step of the borrow request: the service rules; agreeing finishes the request.
 */
public class AturanLayanan extends Fragment implements View.OnClickListener {

    AturanLayananListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement AturanLayananListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (AturanLayananListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.aturan_layanan, container, false);
        v.findViewById(R.id.aturan_layanan_btnSetuju).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the agree button is wired to this listener, so any click here means the user agreed
        // and no view id check is needed.
        listener.OnFinish();
    }

    public interface AturanLayananListener {
        void OnFinish();
    }
}
