/* Stand-in for the app maker's own library class com.stanfy.views.RelativeRadioGroup (not served by any registry): only the members this app calls. */
package com.stanfy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

/** Relative layout that keeps its radio buttons exclusive. */
public class RelativeRadioGroup extends RelativeLayout {

  private int checkedId = View.NO_ID;
  private OnCheckedChangeListener listener;
  private boolean protect;

  private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
      if (!protect && isChecked) { setCheckedId(button.getId()); }
    }
  };

  public RelativeRadioGroup(final Context context) {
    super(context);
  }

  public RelativeRadioGroup(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    if (child instanceof RadioButton) {
      ((RadioButton) child).setOnCheckedChangeListener(childListener);
      if (((RadioButton) child).isChecked()) { setCheckedId(child.getId()); }
    }
  }

  private void setCheckedId(final int id) {
    final int old = checkedId;
    checkedId = id;
    protect = true;
    for (int i = 0; i < getChildCount(); i++) {
      final View v = getChildAt(i);
      if (v instanceof RadioButton && v.getId() != id) { ((RadioButton) v).setChecked(false); }
    }
    protect = false;
    if (listener != null && old != id) { listener.onCheckedChanged(this, id); }
  }

  /** @param id id of the radio button to check */
  public void check(final int id) {
    final View v = findViewById(id);
    if (v instanceof RadioButton) { ((RadioButton) v).setChecked(true); }
  }

  public int getCheckedRadioButtonId() { return checkedId; }
  public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) { this.listener = listener; }

  /** Checked button change listener. */
  public interface OnCheckedChangeListener {
    void onCheckedChanged(RelativeRadioGroup group, int checkedId);
  }

}
