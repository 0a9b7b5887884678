/*
 * Shows the details of one transaction and lets the user delete or restore it after confirming.
 * newInstance stores the TransListing as a Serializable argument, and onCreate reads it back.
 * onCreateView then fills the labelled text views and sets up one action button. Depending on
 * isAllowView and the balance status, that button deletes (status 1), restores (status 0) or just
 * closes; delete and restore first show a yes/no alert. A "yes" calls the DialogListener with the
 * transaction's balance id and then closes the dialog, so setListener must be called before the
 * user confirms.
 */
package com.telbevex.amsapp.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.TransListing;

public class TransListingDialogFragment extends DialogFragment {

	/**
	 * Read once in onCreate from the arguments, and used by onCreateView to fill the view.
	 */
	private TransListing transListing;
	private DialogListener mListener;

	public interface DialogListener {
		void onDeleteBtnClicked(String balId);
		void onRestoreBtnClicked(String balId);
	}

	/**
	 * Passing the transaction through arguments rather than a field lets it survive fragment
	 * recreation; TransListing must be Serializable for putSerializable.
	 */
	public static TransListingDialogFragment newInstance(
			TransListing transListing) {
		TransListingDialogFragment f = new TransListingDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable("trans_listing", transListing);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transListing = (TransListing) getArguments().getSerializable(
				"trans_listing");
		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_trans_listing,
				container);
		getDialog().setTitle(
				getResources().getString(R.string.transaction_details));
		TextView txtView1 = (TextView) view.findViewById(R.id.text_view_1);
		txtView1.setText(getString(R.string.transaction_id_is)
				+ transListing.getBalId());

		TextView txtView2 = (TextView) view.findViewById(R.id.text_view_2);
		txtView2.setText(getString(R.string.customer_is)
				+ transListing.getAccLogin());

		TextView txtView3 = (TextView) view.findViewById(R.id.text_view_3);
		txtView3.setText(getString(R.string.date_is)
				+ transListing.getBalDate());

		// The BalPr value takes precedence when it is nonzero, otherwise BalWl is used. If both
		// are zero, text_view_4 keeps its layout text. Either sign is formatted the same way, with
		// grouping and two decimals, so -1234.5 shows as "-1,234.50" in an English default locale.
		if (transListing.getBalPr() != 0) {
			if (transListing.getBalPr() > 0) {
				TextView txtView4 = (TextView) view
						.findViewById(R.id.text_view_4);
				txtView4.setText(getString(R.string.amount_is)
						+ String.format("%,.2f", transListing.getBalPr()));
			} else {
				TextView txtView4 = (TextView) view
						.findViewById(R.id.text_view_4);
				txtView4.setText(getString(R.string.amount_is)
						+ String.format("%,.2f", transListing.getBalPr()));
			}
		} else if (transListing.getBalWl() != 0) {
			if (transListing.getBalWl() > 0) {
				TextView txtView4 = (TextView) view
						.findViewById(R.id.text_view_4);
				txtView4.setText(getString(R.string.amount_is)
						+ String.format("%,.2f", transListing.getBalWl()));
			} else {
				TextView txtView4 = (TextView) view
						.findViewById(R.id.text_view_4);
				txtView4.setText(getString(R.string.amount_is)
						+ String.format("%,.2f", transListing.getBalWl()));
			}
		}

		TextView txtView5 = (TextView) view.findViewById(R.id.text_view_5);
		// The literal text "null" is treated like null or empty, and the label is then shown with
		// no value; the same three-way check is used for the other optional fields below.
		if(transListing.getBalType() != null && !transListing.getBalType().equals("null") && !transListing.getBalType().isEmpty())
			txtView5.setText(getString(R.string.type_is) + transListing.getBalType());
		else
			txtView5.setText(getString(R.string.type_is));

		TextView txtView6 = (TextView) view.findViewById(R.id.text_view_6);
		// When isAllowView is false, the site, currency and description show only their labels.
		// The type, creator and timestamp are shown either way.
		if(transListing.isAllowView()) {
			if(transListing.getAccdName() != null && !transListing.getAccdName().equals("null") && !transListing.getAccdName().isEmpty())
				txtView6.setText(getString(R.string.site_is)
						+ transListing.getAccdName());
			else
				txtView6.setText(getString(R.string.site_is));
		}else{
			txtView6.setText(getString(R.string.site_is));
		}

		TextView txtView7 = (TextView) view.findViewById(R.id.text_view_7);
		if(transListing.isAllowView()) {
			if(transListing.getCurCurr() != null && !transListing.getCurCurr().equals("null") && !transListing.getCurCurr().isEmpty())
				txtView7.setText(getString(R.string.currency_is)
						+ transListing.getCurCurr());
			else
				txtView7.setText(getString(R.string.currency_is));
		}else{
			txtView7.setText(getString(R.string.currency_is));
		}
		TextView txtView8 = (TextView) view.findViewById(R.id.text_view_8);
		if(transListing.isAllowView()) {
			if(transListing.getBalDesc() != null && !transListing.getBalDesc().equals("null") && !transListing.getBalDesc().isEmpty())
				txtView8.setText(getString(R.string.description_is)
						+ transListing.getBalDesc());
			else
				txtView8.setText(getString(R.string.description_is));
		}else{
			txtView8.setText(getString(R.string.description_is));
		}
		TextView txtView9 = (TextView) view.findViewById(R.id.text_view_9);
		if(transListing.getCreator() != null && !transListing.getCreator().equals("null") && !transListing.getCreator().isEmpty())
			txtView9.setText(getString(R.string.revised_by)
					+ transListing.getCreator());
		else
			txtView9.setText(getString(R.string.revised_by));

		TextView txtView10 = (TextView) view.findViewById(R.id.text_view_10);
		if(transListing.getBalTimestamp() != null && !transListing.getBalTimestamp().equals("null") && !transListing.getBalTimestamp().isEmpty())
			txtView10.setText(getString(R.string.revised_on)
					+ transListing.getBalTimestamp());
		else
			txtView10.setText(getString(R.string.revised_on));

		// If isAllowView holds but the status is neither 1 nor 0, no click listener is set and the
		// button keeps its layout text.
		Button deleteBtn = (Button) view.findViewById(R.id.delete_btn);
		if(transListing.isAllowView()) {
			if (transListing.getBalStatus() == 1) {
				deleteBtn.setText(getString(R.string.delete));
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getActivity())
								.setTitle(
										getString(R.string.transaction_listing))
								.setMessage(
										getString(R.string.do_you_really_want_to_delete_this_transaction))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The listener is called before dismiss, so the
												// caller acts on the id while this dialog still
												// exists.
												mListener.onDeleteBtnClicked(transListing
														.getBalId());
												dismiss();
											}
										})
								.setNegativeButton(android.R.string.no, null)
								.show();
					}
				});
			} else if (transListing.getBalStatus() == 0){
				deleteBtn.setText("Restore");
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getActivity())
								.setTitle(
										getString(R.string.transaction_listing))
								.setMessage(
										getActivity().getString(R.string.do_you_really_want_to_restore_this_transaction))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												mListener.onRestoreBtnClicked(transListing
														.getBalId());
												dismiss();
											}
										})
								.setNegativeButton(android.R.string.no, null)
								.show();
					}
				});
			}
		}else {
			deleteBtn.setText("OK");
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		return view;
	}

	/**
	 * Not kept in arguments, so after recreation the listener is null until setListener is called
	 * again.
	 */
	public void setListener(DialogListener listener) {
		mListener = listener;
	}

}
