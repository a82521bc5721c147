/* Stand-in for the DateSlider widget library's DateSlider (not served by any registry): only the members this app
   calls. A DatePicker and an OK button in place of the sliders. */
package com.googlecode.android.widgets.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/** Dialog that picks a date and hands it to its listener. */
public class DateSlider extends Dialog {

  /** Receives the picked date. */
  public interface OnDateSetListener {
    void onDateSet(DateSlider view, Calendar selectedDate);
  }

  protected final OnDateSetListener onDateSetListener;
  protected final Calendar time;
  /** Pickers, top to bottom; the OK button is added below them on create. */
  protected final LinearLayout layout;
  private final DatePicker datePicker;

  public DateSlider(final Context context, final OnDateSetListener l, final Calendar initialTime) {
    super(context);
    onDateSetListener = l;
    time = (Calendar) initialTime.clone();
    layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    datePicker = new DatePicker(context);
    datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), null);
    layout.addView(datePicker);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Button ok = new Button(getContext());
    ok.setText(android.R.string.ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        readTime(time);
        if (onDateSetListener != null) { onDateSetListener.onDateSet(DateSlider.this, (Calendar) time.clone()); }
        dismiss();
      }
    });
    layout.addView(ok);
    setContentView(layout);
  }

  /** Copies the picked values into the calendar. */
  protected void readTime(final Calendar c) {
    c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
  }

}
