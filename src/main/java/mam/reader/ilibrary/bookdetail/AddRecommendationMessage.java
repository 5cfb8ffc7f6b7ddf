package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mam.reader.ikaltara.R;

/**
 * Composes the message sent with a book recommendation to the chosen friends ("users").
 */
public class AddRecommendationMessage extends Activity {

    EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_recommendation_message);
        etMessage = (EditText) findViewById(R.id.add_recommendation_message_etMessage);
        ((TextView) findViewById(R.id.add_recommendation_message_tvUsers))
                .setText("Untuk: " + TextUtils.join(", ", getIntent().getStringArrayExtra("users")));
    }

    public void back(View view) {
        finish();
    }

    /**
     * The result is always RESULT_OK. Leaving through back sets no result, so the caller gets
     * RESULT_CANCELED.
     */
    public void send(View view) {
        Intent data = new Intent();
        // Trimmed, so a message of only whitespace counts as empty.
        String message = etMessage.getText().toString().trim();
        // An empty message is left out, so the caller sends its default text.
        if (!message.isEmpty())
            data.putExtra("message", message);
        setResult(RESULT_OK, data);
        finish();
    }
}
