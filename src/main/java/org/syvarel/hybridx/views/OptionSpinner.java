/*
 * Spinner that reduces item selection to a single index callback.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * The top bar's dropdown of title options; reports the selected index.
 */
public class OptionSpinner extends Spinner {

	public interface Listener {
		void onSelected(int index);
	}

	public OptionSpinner(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		// A null listener removes the selection listener; Spinner also reports its first selection
		// through onItemSelected, so index 0 can arrive once without a tap.
		setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
