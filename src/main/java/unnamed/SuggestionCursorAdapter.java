/*
 * Cursor adapter that uses the cursor only for its row position and takes each row's text from the
 * suggestions list at that index. newView inflates and fills a suggestion row, and bindView
 * refills the same TextView when a row is reused; auto-requery is off.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import music.dzu.musicplayer.R;

public class SuggestionCursorAdapter extends CursorAdapter implements AdapterConstants {
	public static final String TAG = SuggestionCursorAdapter.class.getSimpleName();
	private ArrayList<String> suggestions;

	public SuggestionCursorAdapter(Context context, Cursor c, ArrayList<String> suggestions) {
		super(context, c, false);
		this.suggestions = suggestions;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView titleTextView = (TextView) view.findViewById(R.id.tv_name_options);
		String title = suggestions.get(cursor.getPosition());
		titleTextView.setText(title);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		// A cursor position with no matching list entry yields a null view rather than an index
		// exception.
		if (cursor.getPosition() >= 0 && cursor.getPosition() < suggestions.size()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_suggestion, parent, false);

			TextView titleTextView = (TextView) view.findViewById(R.id.tv_name_options);
			String title = suggestions.get(cursor.getPosition());
			titleTextView.setText(title);
		}
		return view;
	}

}
