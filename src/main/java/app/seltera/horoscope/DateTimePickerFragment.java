package app.seltera.horoscope;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import app.seltera.settings.PickerDialogFragment;

/**
 * The settings date/time picker for the horoscope form: it writes the picked date or time into
 * the target field as PickerDialogFragment does, and keeps the parts in HoroscopeSignupFragment's
 * birth fields (month 1 to 12), which AstroTask submits.
 */
public class DateTimePickerFragment extends PickerDialogFragment {

    public static DateTimePickerFragment newInstance(boolean isDate, View target) {
        // Sets the shared picker state; the field's current date is where the date picker opens.
        PickerDialogFragment.newInstance(isDate, target, target instanceof EditText ? ((EditText) target).getText().toString() : null);
        return new DateTimePickerFragment();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The super call writes the picked date into the target field first, as the settings
        // picker does.
        super.onDateSet(view, year, monthOfYear, dayOfMonth);
        HoroscopeSignupFragment.birthYear = year;
        // DatePicker months run from 0 to 11. March arrives as 2 and is stored as 3.
        HoroscopeSignupFragment.birthMonth = monthOfYear + 1;
        HoroscopeSignupFragment.birthDay = dayOfMonth;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        super.onTimeSet(view, hour, minute);
        // hour is the 24-hour hour of day, 0 to 23, as the time picker reports it.
        HoroscopeSignupFragment.birthHour = hour;
        HoroscopeSignupFragment.birthMinute = minute;
    }
}
