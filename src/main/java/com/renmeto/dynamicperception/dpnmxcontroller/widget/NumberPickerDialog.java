/*
 * Shows a dialog of up to four NumberPicker wheels for entering a duration, either as hours,
 * minutes, seconds and tenths or as a four-digit count, and hands the result to a
 * NumberPickerListener. A caller first picks one display method, which sets the mode flags and
 * hides unused wheels. It may then narrow the seconds range and call show(int) to preload the
 * wheels from a value. The OK button reads the wheels back using the same mode flags. The static
 * format methods turn a millisecond value into text that matches each time mode, reading Joda-Time
 * fields of an Instant, which are in UTC.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.renmeto.dynamicperception.dpnmxcontroller.R;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NumberPickerDialog
    extends AlertDialog
{
    public interface NumberPickerListener
    {
        /**
         * Receives milliseconds in the time modes, but the plain digit count in the frame and
         * backlash modes.
         */
        void onReceiveResult(int milliseconds);
    }

    /**
     * Milliseconds per unit, used both to build the result and, for tenths, to split a value in
     * show.
     */
    private static final int CONVERSION_HOURS = 60 * 60 * 1000;
    private static final int CONVERSION_MINUTES = 60 * 1000;
    private static final int CONVERSION_SECONDS = 1000;
    private static final int CONVERSION_TENTHS = 100;

    /**
     * Zero padding used to keep the leading field of formatHours and formatMinutes two characters
     * wide.
     */
    private static final String DOUBLE_ZERO = "00";
    private static final String SINGLE_ZERO = "0";

    /**
     * Each formatter prints only the fields after the leading one, which the format methods build
     * by hand so it can exceed its calendar range.
     */
    private static final DateTimeFormatter _minutesFormatter = DateTimeFormat.forPattern(":mm:ss");
    private static final DateTimeFormatter _secondsFormatter = DateTimeFormat.forPattern(":ss.S");
    private static final DateTimeFormatter _tenthsFormatter = DateTimeFormat.forPattern(".S");

    private final View _titleHour;
    private final View _titleMinute;
    private final View _titleSecond;
    private final View _titleTenth;
    private final NumberPicker _hour;
    private final NumberPicker _minute;
    private final NumberPicker _second;
    private final NumberPicker _tenth;
    private final NumberPickerListener _callback;

    /**
     * At most one flag is true at a time; all false means the digit mode used for frames and
     * backlash, which is also the state before any display method is called.
     */
    private boolean _displayHours;
    private boolean _displayMinutes;
    private boolean _displaySeconds;

    public NumberPickerDialog(final Activity activity,
                              final NumberPickerListener listener)
    {
        super(activity);

        _callback = listener;

        final LayoutInflater inflater = activity.getLayoutInflater();
        // The view is not attached to a parent here; setView below hands it to the dialog.
        final View view = inflater.inflate(R.layout.dialog_number_picker, null, false);

        _titleHour = view.findViewById(R.id.number_title_hour);
        _titleMinute = view.findViewById(R.id.number_title_minute);
        _titleSecond = view.findViewById(R.id.number_title_second);
        _titleTenth = view.findViewById(R.id.number_title_tenth);

        _hour = (NumberPicker)view.findViewById(R.id.number_hour);
        _hour.setMaxValue(99);
        _hour.setMinValue(0);

        _minute = (NumberPicker)view.findViewById(R.id.number_minute);
        _minute.setMaxValue(59);
        _minute.setMinValue(0);

        _second = (NumberPicker)view.findViewById(R.id.number_second);
        _second.setMaxValue(59);
        _second.setMinValue(0);

        _tenth = (NumberPicker)view.findViewById(R.id.number_tenth);
        _tenth.setMaxValue(9);
        _tenth.setMinValue(0);

        setView(view);

        // A null listener means Cancel just dismisses the dialog without calling the callback.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel), (OnClickListener)null);

        setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(android.R.string.ok),
                  new OnClickListener()
                  {
                      @Override
                      public void onClick(final DialogInterface dialog, final int which)
                      {
                          final int milliseconds;

                          // Hours mode leaves out tenths because that wheel is hidden; for example
                          // 1 h, 2 min, 3 s gives 3,600,000 + 120,000 + 3,000 = 3,723,000.
                          if (_displayHours)
                              milliseconds = convertHoursMs() + convertMinutesMs() + convertSecondsMs();
                          else if (_displayMinutes)
                              milliseconds = convertMinutesMs() + convertSecondsMs() + convertTenthsMs();
                          else if (_displaySeconds)
                              milliseconds = convertSecondsMs() + convertTenthsMs();
                          else
                              milliseconds = convertFrames();

                          _callback.onReceiveResult(milliseconds);
                      }
                  });
    }

    private int convertTenthsMs()
    {
        return _tenth.getValue() * CONVERSION_TENTHS;
    }

    private int convertSecondsMs()
    {
        return _second.getValue() * CONVERSION_SECONDS;
    }

    private int convertMinutesMs()
    {
        return _minute.getValue() * CONVERSION_MINUTES;
    }

    private int convertHoursMs()
    {
        return _hour.getValue() * CONVERSION_HOURS;
    }

    // Each picker holds one decimal digit of the frame count
    private int convertFrames()
    {
        // For example wheels 1, 2, 3, 4 give 1234.
        return (_hour.getValue() * 1000) + (_minute.getValue() * 100) + (_second.getValue() * 10) + _tenth.getValue();
    }

    private static int getHours(final Instant instant)
    {
        // Adds whole days, since hourOfDay wraps at 24: 90,061,000 ms is day-of-year 2 and hour 1,
        // giving 1 + 24 = 25 hours. Durations reaching a year restart the day count.
        return instant.get(DateTimeFieldType.hourOfDay()) + ((instant.get(DateTimeFieldType.dayOfYear()) - 1) * 24);
    }

    private static int getMinutes(final Instant instant)
    {
        // minuteOfDay counts minutes since midnight, so hours are folded in: 3,900,000 ms gives
        // 65.
        return instant.get(DateTimeFieldType.minuteOfDay());
    }

    private static int getSeconds(final Instant instant)
    {
        return instant.get(DateTimeFieldType.secondOfDay());
    }

    /**
     * For example 90,061,000 ms gives "25" followed by ":01:01", so the result is "25:01:01".
     */
    public static String formatHours(final int milliseconds)
    {
        final StringBuilder builder = new StringBuilder(8);
        final Instant instant = new Instant(milliseconds);

        final int hours = getHours(instant);

        if (hours == 0)
        {
            builder.append(DOUBLE_ZERO);
        }
        else if (hours < 10)
        {
            builder.append(SINGLE_ZERO);
            builder.append(hours);
        }
        else
            builder.append(hours);

        builder.append(instant.toString(_minutesFormatter));

        return builder.toString();
    }

    /**
     * For example 75,300 ms gives minutes "01" followed by ":15.3", so the result is "01:15.3".
     */
    public static String formatMinutes(final int milliseconds)
    {
        final StringBuilder builder = new StringBuilder(7);
        final Instant instant = new Instant(milliseconds);

        final int minutes = getMinutes(instant);

        if (minutes == 0)
        {
            builder.append(DOUBLE_ZERO);
        }
        else if (minutes < 10)
        {
            builder.append(SINGLE_ZERO);
            builder.append(minutes);
        }
        else
            builder.append(minutes);

        builder.append(instant.toString(_secondsFormatter));

        return builder.toString();
    }

    /**
     * No padding here: 12,300 ms gives "12" plus ".3", so the result is "12.3".
     */
    public static String formatSeconds(final int milliseconds)
    {
        final Instant instant = new Instant(milliseconds);
        return Integer.toString(getSeconds(instant)) + instant.toString(_tenthsFormatter);
    }

    /**
     * Each display method returns this, so it can be chained before limitSeconds and show.
     */
    public NumberPickerDialog displayHours()
    {
        _displayHours = true;
        _displayMinutes = false;
        _displaySeconds = false;

        _titleTenth.setVisibility(View.GONE);
        _tenth.setVisibility(View.GONE);

        return this;
    }

    public NumberPickerDialog displayMinutes()
    {
        _displayHours = false;
        _displayMinutes = true;
        _displaySeconds = false;

        _titleHour.setVisibility(View.GONE);
        _hour.setVisibility(View.GONE);

        return this;
    }

    public NumberPickerDialog displaySeconds()
    {
        _displayHours = false;
        _displayMinutes = false;
        _displaySeconds = true;

        _titleHour.setVisibility(View.GONE);
        _hour.setVisibility(View.GONE);
        _titleMinute.setVisibility(View.GONE);
        _minute.setVisibility(View.GONE);
        // Seconds may go past 59 in this mode because minutes are hidden; show fills this wheel
        // with secondOfDay.
        _second.setMaxValue(99);

        return this;
    }

    /**
     * Only the titles are hidden; every wheel stays visible and holds one digit from 0 to 9.
     */
    public NumberPickerDialog displayFrames()
    {
        _displayHours = false;
        _displayMinutes = false;
        _displaySeconds = false;

        _titleHour.setVisibility(View.GONE);
        _titleMinute.setVisibility(View.GONE);
        _titleSecond.setVisibility(View.GONE);
        _titleTenth.setVisibility(View.GONE);
        _hour.setMaxValue(9);
        _minute.setMaxValue(9);
        _second.setMaxValue(9);

        return this;
    }

    /**
     * Like the frame mode, but with three visible digits; the hidden hour wheel is still counted
     * in the OK result as the thousands digit.
     */
    public NumberPickerDialog displayBacklash()
    {
        _displayHours = false;
        _displayMinutes = false;
        _displaySeconds = false;

        _titleHour.setVisibility(View.GONE);
        _titleMinute.setVisibility(View.GONE);
        _titleSecond.setVisibility(View.GONE);
        _titleTenth.setVisibility(View.GONE);
        _hour.setVisibility(View.GONE);
        _minute.setMaxValue(9);
        _second.setMaxValue(9);

        return this;
    }

    /**
     * Call this after the display method, because displaySeconds and displayFrames set their own
     * maximum for this wheel.
     */
    public NumberPickerDialog limitSeconds(final int maxValue)
    {
        _second.setMaxValue(maxValue);
        return this;
    }

    /**
     * Passes the value straight to the listener without showing the dialog or reading the wheels.
     */
    public void setMilliseconds(final int milliseconds)
    {
        _callback.onReceiveResult(milliseconds);
    }

    public void show(final int milliseconds)
    {
        final Instant instant = new Instant(milliseconds);

        // Uses the same branch order as the OK button, so a value shown and then accepted
        // unchanged keeps the fields the mode displays.
        if (_displayHours)
        {
            _hour.setValue(getHours(instant));
            _minute.setValue(instant.get(DateTimeFieldType.minuteOfHour()));
            _second.setValue(instant.get(DateTimeFieldType.secondOfMinute()));
        }
        else if (_displayMinutes)
        {
            _minute.setValue(getMinutes(instant));
            _second.setValue(instant.get(DateTimeFieldType.secondOfMinute()));
            // Tenths come from the raw value: 75,300 / 100 = 753, and 753 % 10 = 3.
            _tenth.setValue((milliseconds / CONVERSION_TENTHS) % 10);
        }
        else if (_displaySeconds)
        {
            _second.setValue(getSeconds(instant));
            _tenth.setValue((milliseconds / CONVERSION_TENTHS) % 10);
        }
        else
        {
            // Splits the count into decimal digits: 1234 gives tenth 4, second 3, minute 2 and
            // hour 1.
            _tenth.setValue(milliseconds % 10);
            _second.setValue((milliseconds / 10) % 10);
            _minute.setValue(((milliseconds / 10) / 10) % 10);
            _hour.setValue((((milliseconds / 10) / 10) / 10) % 10);
        }

        show();
    }
}
