/*
 * ArrayAdapter over a fixed array of preset names, drawing each name in the supplied typeface. The
 * closed view and the drop-down rows inflate the same row layout and cache its TextView in a tag
 * holder, so recycled rows skip the lookup. Tapping a drop-down row sends a back key down and up
 * through the root view, then passes the row index to the listener given to setListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import music.dzu.musicplayer.R;

public class PresetNameAdapter extends ArrayAdapter<String> {
	private Context context;
	private LayoutInflater inflater;
	private Typeface typeface;
	private String[] strings;
	private PresetSelectListener listener;

	public PresetNameAdapter(Context context, int textViewResourceId, String[] objects, Typeface typeface) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// Rows take their text from this array by index, not from getItem, so it must stay the
		// array passed to the superclass.
		this.strings = objects;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.typeface = typeface;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PresetHolder holder;
		if (convertView == null) {
			holder = new PresetHolder();
			convertView = inflater.inflate(R.layout.item_preset_name, null);
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.name.setTypeface(typeface);
		} else {
			holder = (PresetHolder) convertView.getTag();
		}
		holder.name.setText(strings[position]);
		return convertView;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		DropDownHolder holder;
		if (convertView == null) {
			holder = new DropDownHolder();
			convertView = inflater.inflate(R.layout.item_preset_name, null);
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.name.setTypeface(typeface);
		} else {
			holder = (DropDownHolder) convertView.getTag();
		}
		holder.name.setText(strings[position]);
		// Reattached on every bind so a recycled row reports the position it now shows, not the
		// one it was inflated for.
		holder.name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Simulate a back key press to close the drop-down
				v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				// With no listener set, a tap only closes the drop-down.
				if (listener != null)
					listener.onPresetSelected(position);
			}
		});
		return convertView;
	}

	public void setListener(PresetSelectListener listener) {
		this.listener = listener;
	}

	public interface PresetSelectListener {
		public void onPresetSelected(int position);
	}

	private static class PresetHolder {
		public TextView name;
	}

	private static class DropDownHolder {
		public TextView name;
	}
}
