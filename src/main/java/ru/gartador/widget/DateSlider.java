/*
 * Gives the date slider library's dialog the application's own type and passes the listener and
 * initial calendar straight through to it.
 */
package ru.gartador.widget;

import android.content.Context;

import java.util.Calendar;

/**
 * Date picking dialog of the application.
 */
public class DateSlider extends com.googlecode.android.widgets.dateslider.DateSlider {

  public DateSlider(final Context context, final OnDateSetListener listener, final Calendar initialTime) {
    super(context, listener, initialTime);
  }

}
