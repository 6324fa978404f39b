/*
 * Opens the app's daily log files in ViewTextActivity. The constructor scans the files directory
 * for log files and parses the date in each name. If the oldest and newest logs are more than a
 * day apart, it prepares a DatePickerDialog; otherwise a click opens today's log directly. A
 * picked date is turned into the same log-<date>.txt name, and that file is opened if it exists,
 * or a toast reports that no log is available for that date.
 */
package com.lanraria.android.preferences;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.Toast;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.ViewTextActivity;
import com.lanraria.android.ui.LanraRiaToast;
import com.lanraria.android.util.LocalLogHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ViewLogfilePreference extends Preference implements DatePickerDialog.OnDateSetListener {
    DatePickerDialog datePicker;
    long firstLogTime;
    long lastLogTime;
    /**
     * One shared format both parses file names and builds them, so the two directions stay
     * consistent.
     */
    static SimpleDateFormat fileDateFormat = LocalLogHandler.createDateFormat();
    /**
     * Sentinel values that no real picked date matches; onClick resets them so picking the same
     * date again after reopening still opens the file.
     */
    int selectedYear = 0;
    int selectedMonth = -1;
    int selectedDay = -1;

    public ViewLogfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        File[] files = getContext().getFilesDir().listFiles(new LogFileFilter(this));
        List<Long> times = new ArrayList<Long>(files.length);
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            try {
                // Drops the four-character "log-" prefix used in the file names built below.
                String timeString = fileName.substring(4, fileName.length());
                Date date = fileDateFormat.parse(timeString);
                times.add(Long.valueOf(date.getTime()));
            } catch (ParseException e) {
            }
        }

        Collections.sort(times);
        if (times.size() > 0) {
            firstLogTime = times.get(0);
            lastLogTime = times.get(times.size() - 1);
            // One day is 86,400,000 ms. Logs dated two days apart exceed this and enable the
            // picker, while a single log, or logs from one day, do not.
            if (lastLogTime - firstLogTime > 24 * 60 * 60 * 1000) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date.
                datePicker = new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.setTitle(ResourceIds.preferences_logging_view_dialog_title);
            }
        }
    }

    @Override
    protected void onClick() {
        selectedYear = 0;
        selectedMonth = -1;
        selectedDay = -1;
        if (datePicker != null) {
            datePicker.show();
        } else {
            // Without a picker, today's file is opened directly without an existence check.
            showLogForDate(new Date());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Acts only when the date differs from the last one handled during this showing, so a
        // repeated callback for the same date opens the file once.
        if (selectedYear != year || selectedMonth != monthOfYear || selectedDay != dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // Builds midnight of the picked day in local time, which is then formatted into the
            // file name.
            GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            Date date = calendar.getTime();
            File file = new File(String.format("%s/log-%s.txt", getContext().getFilesDir(),
                    fileDateFormat.format(date)));
            datePicker.cancel();
            if (file.exists()) {
                openLogFile(file);
            } else {
                // The toast names the missing date in the locale's short date format.
                String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
                String msg = getContext().getResources().getString(
                        ResourceIds.preferences_logging_view_not_available);
                LanraRiaToast.makeText(getContext(), String.format("%s %s", msg, dateString),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPrepareForRemoval() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
        super.onPrepareForRemoval();
    }

    private void showLogForDate(Date date) {
        File file = new File(String.format("%s/log-%s.txt", getContext().getFilesDir(),
                fileDateFormat.format(date)));
        openLogFile(file);
    }

    private void openLogFile(File file) {
        Intent intent = new Intent(getContext(), ViewTextActivity.class);
        // Passes a file: URI typed as plain text to the viewer.
        intent.setDataAndType(Uri.parse(file.toURI().toString()), "text/plain");
        getContext().startActivity(intent);
    }
}
