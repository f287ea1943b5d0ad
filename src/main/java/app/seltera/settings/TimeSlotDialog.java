/*
 * Shows a dialog for adding or editing a daily time window. The window is used either as a
 * do-not-disturb period, kept in preferences through AnalyticsLogger, or as a per-channel
 * schedule, kept in AppDatabase. showTimeSlotDialog seeds the static hour and minute fields. Each
 * of its two text fields opens a TimePickerFragment, whose onTimeSet writes the chosen time back
 * into those same statics and into the tapped field as 12-hour text. The positive button reads the
 * statics to save the slot, and the negative button removes an existing one. One instance is kept
 * in a static field until close clears it.
 */
package app.seltera.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.Calendar;

public class TimeSlotDialog {

    /**
     * True when the dialog was opened with existing times; on save it selects the updated message
     * rather than the activated one.
     */
    private boolean editing = false;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Static so that the nested TimePickerFragment, which holds no reference to this object, can
     * write into them. pickedHour and pickedMinute are scratch values used while building the
     * field label.
     */
    private static int pickedHour, pickedMinute;
    /**
     * A value of -1 in these pairs means no time has been chosen yet for that end of the slot.
     */
    private static int fromHour, fromMinute;
    private static int toHour, toMinute;
    /**
     * The last picker shown, kept so that close can dismiss it.
     */
    private DialogFragment timePicker;
    /**
     * Cleared only by close.
     */
    public static TimeSlotDialog instance;
    private Context ctx;

    private TimeSlotDialog(Context context) {
        this.ctx = context;
    }

    /**
     * Returns the stored instance when one exists, so a context passed on a later call is ignored
     * until close clears the instance.
     */
    public static TimeSlotDialog getInstance(Context context) {
        if(instance == null)
            instance = new TimeSlotDialog(context);

        return instance;
    }

    /**
     * Builds and shows the dialog. channelId and channel are used only on the schedule path, where
     * isDnd is false. fromH to toM seed the statics only in edit mode.
     */
    public void showTimeSlotDialog(final int channelId, final String channel, int fromH, int fromM,
                                   int toH, int toM, String startTime, String endTime, String title, final boolean isDnd) {
        try {
            // Fills the shared preferences handle from this context when it has not been set yet.
            if (AppConfig.preferences == null) {
                AppConfig.preferences = PreferenceManager
                        .getDefaultSharedPreferences(ctx);
            }

            String positiveText, negativeText;
            // Only both strings null selects create mode. If just one is null, edit mode is used
            // and only the non-null string is written to its field.
            if(startTime == null && endTime == null) {
                positiveText = AppConfig.appContext.getString(R.string.enable_dnd);
                negativeText = AppConfig.appContext.getString(R.string.close);
                // Resets values left from an earlier dialog, because the statics outlive each
                // dialog.
                fromHour = fromMinute = toHour = toMinute = -1;
                editing = false;
            } else {
                positiveText = AppConfig.appContext.getString(R.string.update_dnd);
                negativeText = AppConfig.appContext.getString(R.string.remove_dnd);
                fromHour = fromH;
                fromMinute = fromM;
                toHour = toH;
                toMinute = toM;
                editing = true;
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View timeDialogLayout = inflater.inflate(R.layout.timer_view, null);
            final EditText fromTime = (EditText) timeDialogLayout.findViewById(R.id.edt_fromtime);
            final EditText toTime = (EditText) timeDialogLayout.findViewById(R.id.edt_totime);

            if(startTime != null)
                fromTime.setText(startTime);
            if(endTime != null)
                toTime.setText(endTime);

            // Index 0 marks the start field, and onTimeSet uses it to choose which pair of statics
            // to fill. The cast needs ctx to be a FragmentActivity; if it is not, the exception is
            // swallowed and no picker appears.
            fromTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        timePicker = TimePickerFragment.newInstance(v, 0);
                        timePicker.show(((FragmentActivity) ctx).getSupportFragmentManager(), "timePicker");
                    } catch (Exception ex) {}
                }
            });
            // Index 1 routes the picked time to toHour and toMinute.
            toTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        timePicker = TimePickerFragment.newInstance(v, 1);
                        timePicker.show(((FragmentActivity) ctx).getSupportFragmentManager(), "timePicker");
                    } catch (Exception ex) {}
                }
            });

            dialogBuilder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setMessage(title);
            dialogBuilder.setView(timeDialogLayout);
            dialogBuilder.setPositiveButton(positiveText, null); //Set to null. We override the onclick
            dialogBuilder.setNegativeButton(negativeText, null); //Set to null. We override the onclick

            dialog = dialogBuilder.create();
            // The buttons exist only once the dialog is shown, so the real handlers are attached
            // here. They replace the default listener, so the dialog stays open until a handler
            // calls dismiss itself.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    TextView tv = (TextView)dialog.findViewById(android.R.id.message);
                    if(tv != null) {
                        AnalyticsLogger.getInstance().applyFont(tv, "MyriadPro-Regular.otf");
                    }
                    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                // Both fields must hold a time before the slot is saved.
                                if (fromTime.getText().length() > 0 && toTime.getText().length() > 0) {
                                    // The do-not-disturb path stores the display strings and the
                                    // four numbers under fixed preference keys. The schedule path
                                    // hands the same data to AppDatabase, keyed by channelId.
                                    if (isDnd) {
                                        // Equal start and end is rejected as a zero-length slot;
                                        // both times were picked, and creating resets the
                                        // static fields to -1 first.
                                        if (fromHour == toHour && fromMinute == toMinute) {
                                            Toast.makeText(ctx, AppConfig.appContext.getString(R.string.valid_timeslot), Toast.LENGTH_SHORT).show();
                                        } else {
                                            AnalyticsLogger.getInstance().saveBoolean("isTimeDND", true);
                                            AnalyticsLogger.getInstance().saveString("startTimeDND", fromTime.getText().toString());
                                            AnalyticsLogger.getInstance().saveString("endTimeDND", toTime.getText().toString());

                                            AnalyticsLogger.getInstance().saveInt("fromHour_dnd", fromHour);
                                            AnalyticsLogger.getInstance().saveInt("fromMinute_dnd", fromMinute);
                                            AnalyticsLogger.getInstance().saveInt("toHour_dnd", toHour);
                                            AnalyticsLogger.getInstance().saveInt("toMinute_dnd", toMinute);

                                            if (editing)
                                                Toast.makeText(ctx, AppConfig.appContext.getString(R.string.dnd_updated), Toast.LENGTH_SHORT).show();
                                            else Toast.makeText(ctx, AppConfig.appContext.getString(R.string.dnd_activated), Toast.LENGTH_SHORT).show();

                                            // The settings screen is refreshed only when the
                                            // dialog was opened from SettingsActivity.
                                            if (ctx instanceof SettingsActivity) {
                                                final SettingsActivity settings = (SettingsActivity) ctx;
                                                settings.refreshSettings();
                                                settings.refreshSettingsAdapter();
                                            }
                                        }
                                    } else {
                                        // The same zero-length check applies on the schedule path.
                                        // No order between start and end is enforced, so 9:00 to
                                        // 9:00 is rejected while 22:00 to 6:00 is accepted.
                                        if (fromHour == toHour && fromMinute == toMinute) {
                                            Toast.makeText(ctx, AppConfig.appContext.getString(R.string.valid_timeslot), Toast.LENGTH_SHORT).show();
                                        } else {
                                            AppDatabase.getInstance().saveScheduleChannel(channelId, channel, fromHour, fromMinute,
                                                    toHour, toMinute, fromTime.getText().toString(), toTime.getText().toString());

                                            if (editing)
                                                Toast.makeText(ctx, AppConfig.appContext.getString(R.string.scheduler_updated), Toast.LENGTH_SHORT).show();
                                            else
                                                Toast.makeText(ctx, AppConfig.appContext.getString(R.string.scheduler_activated), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else
                                    Toast.makeText(ctx, AppConfig.appContext.getString(R.string.valid_timeslot), Toast.LENGTH_SHORT).show();

                                // Runs after every branch, the rejection toasts included, so the
                                // dialog closes even when nothing was saved. Setting dialog to
                                // null makes close skip it later.
                                if(dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (Exception ex) {}
                        }
                    });

                    // Set Cancel Button on Dialog
                    Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                // Removal acts only in edit mode; in create mode this button just
                                // closes the dialog.
                                if (startTime != null && endTime != null) {
                                    if (isDnd) {
                                        // Clears the stored period only when one is flagged
                                        // active. The -1 values match the unpicked marker used in
                                        // this class.
                                        if (AnalyticsLogger.getInstance().getBoolean("isTimeDND", false)) {
                                            AnalyticsLogger.getInstance().saveBoolean("isTimeDND", false);
                                            AnalyticsLogger.getInstance().saveString("startTimeDND", null);
                                            AnalyticsLogger.getInstance().saveString("endTimeDND", null);

                                            AnalyticsLogger.getInstance().saveInt("fromHour_dnd", -1);
                                            AnalyticsLogger.getInstance().saveInt("fromMinute_dnd", -1);
                                            AnalyticsLogger.getInstance().saveInt("toHour_dnd", -1);
                                            AnalyticsLogger.getInstance().saveInt("toMinute_dnd", -1);

                                            Toast.makeText(ctx, AppConfig.appContext.getString(R.string.dnd_removed), Toast.LENGTH_SHORT).show();

                                            if (ctx instanceof SettingsActivity) {
                                                final SettingsActivity settings = (SettingsActivity) ctx;
                                                settings.refreshSettings();
                                                settings.refreshSettingsAdapter();
                                            }
                                        }
                                    } else {
                                        // Deletes every schedule row for this channel, whatever
                                        // times it holds.
                                        deleteSchedule(channelId);
                                        Toast.makeText(ctx, AppConfig.appContext.getString(R.string.scheduler_removed), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (Exception ex) {}
                        }
                    });
                }
            });
            // Display the custom alert dialog on interface
            dialog.show();
        } catch (Exception ex) {}
    }


    /**
     * Removes each row of schedule_channelTime whose channelId matches. Failures are swallowed, so
     * the caller shows its removed toast either way.
     */
    private void deleteSchedule(int channelId) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
            db.delete("schedule_channelTime", "channelId = " + channelId, null);
        } catch (Exception ex) {

        }
    }

    /**
     * A picker that reports back through static state. newInstance records the tapped field and
     * whether it is the start (0) or the end (1). onTimeSet then writes to the outer class statics
     * and to that field.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        public static TimePickerFragment instance;
        private static EditText target;
        /**
         * Holds -1 until the first newInstance call. Any value other than 0 or 1 updates only the
         * text field.
         */
        private static int pickerIndex = -1;

        public TimePickerFragment() {
        }

        /**
         * The fragment is reused while instance is non-null, but target and pickerIndex are
         * overwritten on every call, so the field tapped most recently receives the result.
         */
        public static TimePickerFragment newInstance(View v, int index) {
            if(instance == null)
                instance = new TimePickerFragment();

            target = (EditText)v;
            pickerIndex = index;
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens at the current time, not at a previously chosen value; the final
            // false argument selects 12-hour mode.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    false);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Cleared so that the next tap builds a new fragment.
            instance = null;
        }

        /**
         * The 24-hour values go into the statics unchanged; only the displayed text is converted.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String amPM;
            pickedHour = hourOfDay;
            pickedMinute = minute;

            if(pickerIndex == 0) {
                fromHour = pickedHour;
                fromMinute = pickedMinute;
            } else if(pickerIndex == 1) {
                toHour = pickedHour;
                toMinute = pickedMinute;
            }
            // Set AM or PM
            if(pickedHour == 0) {
                pickedHour = 12;
                amPM = "am";
            } else if(pickedHour == 12) {
                amPM = "pm";
            }
            else {
                if (pickedHour > 12) {
                    pickedHour = pickedHour - 12;
                    amPM = "pm";
                } else {
                    amPM = "am";
                }
            }

            // Minutes below 10 get a leading zero, so 7:05 is not shown as 7:5.
            if(target != null)
                target.setText(pickedHour + ":" + (pickedMinute < 10 ? "0" : "") + pickedMinute + " " + amPM);
        }
    }

    /**
     * Dismisses the picker and the dialog, then drops the singleton so that the next getInstance
     * starts fresh with a new context. The finally block makes the dialog cleanup and the reset
     * run even when dismissing the picker throws.
     */
    public void close() {
        try {
            if (timePicker != null) {
                // dismissAllowingStateLoss does not throw after the activity has saved its state,
                // where plain dismiss would.
                timePicker.dismissAllowingStateLoss();
                // Also closes the underlying Dialog directly if it is still showing.
                if (timePicker.getDialog() != null && timePicker.getDialog().isShowing()) {
                    timePicker.getDialog().dismiss();
                }
            }
        } catch (Exception ex) {

        } finally {
            try {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch(IllegalArgumentException e) {

            } catch(Exception ex) {

            }

            instance = null;
            timePicker = null;
        }
    }

}
