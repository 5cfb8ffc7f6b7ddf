package mam.reader.ilibrary.olcm;

import androidx.fragment.app.DialogFragment;

/**
 * The library Wi-Fi (DLS) dialog. The first commit never shows it; its screens only implement
 * WifiDetectDialogListener.
 */
public class WifiDetectDialog extends DialogFragment {

    /**
     * Screens that host the dialog implement this to learn when it closes.
     */
    public interface WifiDetectDialogListener {
        void onClose();
    }
}
