/*
 * Shows a dialog without a title that holds a text field filled with a previously saved URL, and a
 * save button that hands the edited text to a listener. newInstance passes the old URL through the
 * fragment arguments, onCreate restores it, and onCreateView fills the field and wires up the
 * button.
 */
package com.telbevex.amsapp.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telbevex.amsapp.R;

public class InputURLDialogFragment extends DialogFragment {

	public interface DialogListener {
		public void onSaveBtnClicked(String url);
	}

	private DialogListener mListener;
	private String lastUrl;

	public void setListener(DialogListener mListener) {
		this.mListener = mListener;
	}

	public static InputURLDialogFragment newInstance(String lastUrl) {

		InputURLDialogFragment f = new InputURLDialogFragment();

		Bundle args = new Bundle();
		args.putString("last_url", lastUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the URL in the arguments bundle lets it come back when the system recreates the
		// fragment.
		lastUrl = getArguments().getString("last_url");
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fragment_url_input,
				container, false);
		final EditText editText = (EditText) v.findViewById(R.id.edit_text);
		editText.setText(lastUrl);
		Button saveBtn = (Button) v.findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the listener gets the text. A listener must already be
				// set, since it is called without a check.
				dismiss();
				mListener.onSaveBtnClicked(editText.getText().toString());
			}
		});

		return v;
	}
}
