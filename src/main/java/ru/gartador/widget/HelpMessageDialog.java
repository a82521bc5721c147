/*
 * Shows the current help page in a web dialog with stop and close buttons. Stop turns help off
 * through HelpMessageHelper and closes the dialog, while close only closes it. Loading a page
 * hides the stop button when help is forced, then clears the forced flag, so forcing applies to
 * one load only.
 */
package ru.gartador.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import ru.gartador.R;
import ru.gartador.content.HelpMessageHelper;
import ru.gartador.utils.GeneralWebViewDialog;

public class HelpMessageDialog extends GeneralWebViewDialog implements View.OnClickListener {
  
  public HelpMessageDialog(Context context, int theme) {
    super(context, theme);
  }

  public HelpMessageDialog(Context context) {
    super(context);
  }

  private HelpMessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener listener) {
    super(context, cancelable, listener);
  }
  
  @Override
  protected void setupLayout() {
    super.setupLayout();
    findViewById(R.id.button_stop_help).setOnClickListener(this);
    findViewById(R.id.button_close_help).setOnClickListener(this);
    setUpWebView(HelpMessageHelper.getCurrentHelpUrl());
  }

  /** {@inheritDoc} */
  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.button_stop_help:
        HelpMessageHelper.stopHelp(getContext());
        // The dialog may already be gone when a click arrives, so it is dismissed only while
        // showing.
        if (isShowing()) {
          dismiss();
        }
        break;
      case R.id.button_close_help:
        if (isShowing()) {
          dismiss();
        }
        break;
    }
  }

  @Override
  public void loadUrl(String url) {
    if (HelpMessageHelper.isForced()) {
      findViewById(R.id.button_stop_help).setVisibility(View.INVISIBLE);
    } else {
      findViewById(R.id.button_stop_help).setVisibility(View.VISIBLE);
    }
    // The forced flag is reset after it is read, so the next load shows the stop button again
    // unless it is forced anew.
    HelpMessageHelper.setForced(false);
    super.loadUrl(url);
  }
  
  public void loadUrl() {
    loadUrl(HelpMessageHelper.getCurrentHelpUrl());
  }
  
}
