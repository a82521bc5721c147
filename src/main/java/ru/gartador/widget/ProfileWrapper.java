package ru.gartador.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.gartador.R;

/**
 * Profile screen frame: the common profile layout with the screen's own main part inside.
 */
public class ProfileWrapper extends FrameLayout {

  public ProfileWrapper(final Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.profile_wrapper, this, true);
  }

  /** @param layoutRes layout of the main part */
  public void addMainPart(final int layoutRes) {
    LayoutInflater.from(getContext()).inflate(layoutRes, (ViewGroup) findViewById(R.id.profile_main_part), true);
  }

}
