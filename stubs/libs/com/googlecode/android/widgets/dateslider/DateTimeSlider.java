/* Stand-in for the DateSlider widget library's DateTimeSlider (not served by any registry): only the members this app
   calls. Adds a TimePicker; minutes go in steps of MINUTE_INTERVAL. */
package com.googlecode.android.widgets.dateslider;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/** Dialog that picks a date and a time. */
public class DateTimeSlider extends DateSlider {

  public static final int MINUTE_INTERVAL = 15;

  private final TimePicker timePicker;

  public DateTimeSlider(final Context context, final OnDateSetListener l, final Calendar initialTime) {
    super(context, l, initialTime);
    timePicker = new TimePicker(context);
    timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
    timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(roundMinutes(time));
    layout.addView(timePicker);
  }

  /** @return the calendar's minute rounded down to the interval */
  public static int roundMinutes(final Calendar c) {
    return c.get(Calendar.MINUTE) / MINUTE_INTERVAL * MINUTE_INTERVAL;
  }

  @Override
  protected void readTime(final Calendar c) {
    super.readTime(c);
    c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
    c.set(Calendar.MINUTE, timePicker.getCurrentMinute() / MINUTE_INTERVAL * MINUTE_INTERVAL);
  }

}
