/*
 * Shows a date picker opened at a day given as a "yyyy-MM-dd" string and passes the chosen day to
 * a listener. newInstance puts the string into the fragment arguments, and onCreate reads it back.
 * onCreateDialog parses it to seed both the picker and its title, and onDateSet forwards the pick.
 * setListener has to be called before the user sets a date, because onDateSet calls the listener
 * without checking it.
 */
package com.telbevex.amsapp.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private DatePickerListener mListener;
	private String dateString;

	public static DatePickerDialogFragment newInstance(String date) {
		DatePickerDialogFragment f = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putString("date", date);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateString = getArguments().getString("date");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The calendar starts at the current moment and keeps that value when the string fails to
		// parse.
		final Calendar c = Calendar.getInstance();
		Date date = null;

		DateFormat parser = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// Text that doesn't match the pattern throws ParseException, which leaves date null
			// and the calendar at now.
			date = parser.parse(dateString);
			c.setTime(date);
		} catch (ParseException e) {
		}

		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, with January as 0, which is what DatePickerDialog takes,
		// so it is passed on unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialogDatePicker = new DatePickerDialog(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
		// The title shows the seeded day in "EEE, MMM d, yyyy" form, or today's date when parsing
		// failed.
		dialogDatePicker
				.setTitle(new SimpleDateFormat("EEE, MMM d, yyyy")
						.format(date == null ? c.getTime() : date));

		return dialogDatePicker;
	}

	public void setListener(DatePickerListener mListener) {
		this.mListener = mListener;
	}

	public interface DatePickerListener {
		public void setOnDatePicked(int year, int monthOfYear, int dayOfMonth);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear arrives zero-based, so listeners add 1 before showing it.
		mListener.setOnDatePicked(year, monthOfYear, dayOfMonth);
	}
}
