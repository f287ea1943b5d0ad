/*
 * Shows either a birth-date picker or a time picker and writes the chosen value as text into a
 * target view. newInstance must run first, because it stores the mode, target and initial date
 * text in static fields that onCreateDialog and the set callbacks read. Only the most recently
 * created fragment's settings are therefore in effect. The chosen date is also kept statically for
 * getDateText.
 */
package app.seltera.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import app.seltera.com.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PickerDialogFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Shared by all instances; onDestroy clears it only when the latest-created fragment is
	 * destroyed, so a newer fragment keeps its target.
	 */
	private static View mEdttext;
	private static boolean isDateDialog = true;
	private static String dateText;
	private static PickerDialogFragment mfragment;

	public static PickerDialogFragment newInstance(boolean isdate, View edttext, String date) {
		isDateDialog = isdate;
		mEdttext = edttext;
		dateText = date;
		mfragment = new PickerDialogFragment();
		return mfragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mfragment == this) {
			mEdttext = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		if (isDateDialog) {
			// latest selectable birth date is 14 years ago
			c.add(Calendar.YEAR, -14);
			int yearDefault = -1;
			int monthDefault = -1;
			int dayDefault = -1;
			// Text of six or more characters is parsed in day-fullMonthName-year form. For
			// example, "05-March-1990" gives year 1990, zero-based month 2 and day 5; any failure
			// leaves the -1 defaults, which trigger the fallback below.
			if ((dateText != null) && (dateText.length() > 5)) {
				try {
					SimpleDateFormat dateformat12 = new SimpleDateFormat("dd-MMMM-yyyy");
					Calendar cal = Calendar.getInstance();
					cal.setTime(dateformat12.parse(dateText));
					yearDefault = cal.get(Calendar.YEAR);
					monthDefault = cal.get(Calendar.MONTH);
					dayDefault = cal.get(Calendar.DAY_OF_MONTH);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if ((yearDefault < 0) || (monthDefault < 0) || (dayDefault < 0)) {
				yearDefault = c.get(Calendar.YEAR);
				monthDefault = c.get(Calendar.MONTH);
				dayDefault = c.get(Calendar.DAY_OF_MONTH);
			}

			// c still holds today minus 14 years, so no later date can be picked.
			long maxDate = c.getTimeInMillis();
			final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DialogTheme_dob, this, yearDefault, monthDefault, dayDefault);
			datePickerDialog.getDatePicker().setMaxDate(maxDate);
			return datePickerDialog;
		} else {
			// The time picker starts at the current time and follows the device's 12/24-hour
			// setting, but onTimeSet always writes 12-hour text.
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme_dob, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
			return timePickerDialog;
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// For example, hour 14 and minute 5 give "02:05 PM" in an English locale.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		String datetime = null;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		datetime = formatter.format(cal.getTime());
		// Only an EditText target is written, and its error is cleared so an earlier validation
		// message disappears.
		if (mEdttext instanceof EditText) {
			((EditText) mEdttext).setText("" + datetime);
			((EditText) mEdttext).setError(null);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMMM-yyyy");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// getDateText returns this value until the next newInstance call replaces it.
		dateText = newFormat.format(cal.getTime());
		if (mEdttext instanceof EditText) {
			((EditText) mEdttext).setText("" + dateText);
			((EditText) mEdttext).setError(null);
		}
	}

	public static String getDateText() {
		return dateText;
	}
}
