/*
 * Hosts a NoteFragment list, giving it the intent's data bundle as arguments, and opens
 * NewNoteActivity either to add a note or to edit one tapped in the list. Every return from
 * NewNoteActivity reloads the list, whatever the request or result code.
 */
package mam.reader.ilibrary.note;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.landingpage.NoteFragment;
import mam.reader.ilibrary.model.Note;

public class NoteActivity extends AppCompatActivity implements NoteFragment.NoteAdapterListener {

	/**
	 * Request code for the add flow. Edits use 123, and onActivityResult does not distinguish the
	 * two.
	 */
	public static int REQUEST_NEW_NOTE = 23423;
	NoteFragment frg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_activity);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		frg = new NoteFragment();
		// getBundleExtra returns null when the extra is absent, so the fragment then receives null
		// arguments.
		frg.setArguments(getIntent().getBundleExtra("data"));
		transaction.replace(R.id.review_activity_container, frg);
		transaction.commit();
	}

	@Override public void onViewNote(Note note) {
		Intent intent = new Intent(this, NewNoteActivity.class);
		intent.putExtra("note", note);
		// The Note is passed as a parcel under the key note, which NewNoteActivity reads to enter
		// edit mode.
		startActivityForResult(intent, 123);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads even when the user backed out without saving, so a cancelled edit still
		// refreshes the list.
		frg.reload();
	}

	public void addNote(View v) {
		startActivityForResult(new Intent(this, NewNoteActivity.class), REQUEST_NEW_NOTE);
	}

	public void back(View v) {
		finish();
	}
}
