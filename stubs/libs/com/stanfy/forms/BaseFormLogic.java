/* Stand-in for the app maker's own library class com.stanfy.forms.BaseFormLogic (not served by any registry): only the members this app calls. */
package com.stanfy.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

/** Form of clickable containers whose values are edited in the host's managed dialogs. The host activity passes its onCreateDialog/onPrepareDialog to this logic. */
public abstract class BaseFormLogic implements View.OnClickListener, DialogInterface.OnClickListener {

  private static final int DIALOG_EDIT_TEXT = 0x7ffff001;
  private static final int DIALOG_EDIT_TEXT_LARGE = 0x7ffff002;

  private Activity host;
  private final ArrayList<View> values;
  private int dialogId;
  private int senderId;
  private CharSequence title, message;
  private CharSequence editValue;
  private int inputType;

  public BaseFormLogic(final int fieldCount, final Activity host) {
    this.host = host;
    this.values = new ArrayList<View>(fieldCount);
  }

  public View addContainer(final int containerId, final int valueId) {
    return addContainer(containerId, valueId, false, true);
  }

  public View addContainer(final int containerId, final int valueId, final boolean required, final boolean keepState) {
    final View container = host.findViewById(containerId);
    final View value = container.findViewById(valueId);
    container.setOnClickListener(this);
    if (required && container instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) container;
      for (int i = 0; i < group.getChildCount(); i++) {
        final View label = group.getChildAt(i);
        if (label != value && label instanceof TextView) {
          ((TextView) label).setText(addStar(((TextView) label).getText().toString()));
          break;
        }
      }
    }
    values.add(keepState ? value : null);
    return value;
  }

  /** @return text with a red star appended */
  public CharSequence addStar(final String text) {
    final SpannableString result = new SpannableString(text + "*");
    result.setSpan(new ForegroundColorSpan(Color.RED), text.length(), text.length() + 1, 0);
    return result;
  }

  /** @return new dialog builder titled with the shown dialog title; its dialogs have their views made at once */
  public AlertDialog.Builder initAlertBuilder() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(host) {
      @Override
      public AlertDialog create() {
        final AlertDialog dialog = super.create();
        dialog.create();
        return dialog;
      }
    };
    return title != null ? builder.setTitle(title) : builder;
  }

  @SuppressWarnings("deprecation")
  public void showDialog(final int dialogId, final CharSequence title, final CharSequence message, final int senderId) {
    this.dialogId = dialogId;
    this.title = title;
    this.message = message;
    this.senderId = senderId;
    host.showDialog(dialogId);
  }

  public void showEditTextDialog(final CharSequence title, final CharSequence value, final int senderId) {
    showEditTextDialog(title, value, senderId, InputType.TYPE_CLASS_TEXT);
  }

  public void showEditTextDialog(final CharSequence title, final CharSequence value, final int senderId, final int inputType) {
    this.editValue = value;
    this.inputType = inputType;
    showDialog(DIALOG_EDIT_TEXT, title, null, senderId);
  }

  public void showEditTextDialogLarge(final CharSequence title, final CharSequence value, final int senderId) {
    this.editValue = value;
    this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    showDialog(DIALOG_EDIT_TEXT_LARGE, title, null, senderId);
  }

  /** @return dialog for the edit text dialog ids, null for others */
  public Dialog onCreateDialog(final int id) {
    if (id != DIALOG_EDIT_TEXT && id != DIALOG_EDIT_TEXT_LARGE) { return null; }
    final EditText edit = new EditText(host);
    edit.setId(android.R.id.edit);
    if (id == DIALOG_EDIT_TEXT_LARGE) { edit.setMinLines(5); }
    return initAlertBuilder().setView(edit)
        .setNegativeButton(android.R.string.cancel, this)
        .setPositiveButton(android.R.string.ok, this)
        .create();
  }

  /** Sets the title and message of the shown dialog, the value of edit text dialogs. */
  public void onPrepareDialog(final int id, final Dialog dialog) {
    if (id != dialogId) { return; }
    if (dialog instanceof AlertDialog) {
      if (title != null) { dialog.setTitle(title); }
      if (message != null) { ((AlertDialog) dialog).setMessage(message); }
    }
    final EditText edit = (EditText) dialog.findViewById(android.R.id.edit);
    if (edit != null && (id == DIALOG_EDIT_TEXT || id == DIALOG_EDIT_TEXT_LARGE)) {
      edit.setInputType(inputType);
      edit.setText(editValue);
      edit.setSelection(edit.length());
    }
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) { onDialogOk(dialogId, senderId, dialog); }
  }

  /** Positive button of a dialog: edit text dialogs give their text to {@link #onDialogResult(int, Object)}. */
  protected void onDialogOk(final int dialogId, final int senderId, final DialogInterface dialog) {
    if (dialogId == DIALOG_EDIT_TEXT || dialogId == DIALOG_EDIT_TEXT_LARGE) {
      final EditText edit = (EditText) ((Dialog) dialog).findViewById(android.R.id.edit);
      onDialogResult(senderId, edit.getText().toString());
    }
  }

  protected abstract void onDialogResult(int senderId, Object value);

  /** @return values of the kept containers and the shown dialog */
  public Object getState() {
    final Object[] state = new Object[values.size() + 6];
    for (int i = 0; i < values.size(); i++) {
      final View v = values.get(i);
      state[i] = v instanceof CompoundButton ? (Object) ((CompoundButton) v).isChecked()
          : v instanceof TextView ? ((TextView) v).getText().toString()
          : v instanceof RatingBar ? (Object) ((RatingBar) v).getRating() : null;
    }
    System.arraycopy(new Object[] {dialogId, senderId, title, message, editValue, inputType}, 0, state, values.size(), 6);
    return state;
  }

  /** @param state state got from {@link #getState()} */
  public void setState(final Object state) {
    final Object[] s = (Object[]) state;
    final int n = s.length - 6;
    for (int i = 0; i < n && i < values.size(); i++) {
      final View v = values.get(i);
      if (v instanceof CompoundButton) {
        ((CompoundButton) v).setChecked((Boolean) s[i]);
      } else if (v instanceof TextView) {
        ((TextView) v).setText((String) s[i]);
      } else if (v instanceof RatingBar) {
        ((RatingBar) v).setRating((Float) s[i]);
      }
    }
    dialogId = (Integer) s[n];
    senderId = (Integer) s[n + 1];
    title = (CharSequence) s[n + 2];
    message = (CharSequence) s[n + 3];
    editValue = (CharSequence) s[n + 4];
    inputType = (Integer) s[n + 5];
  }

  /** Release the host. */
  public void destroy() {
    host = null;
    values.clear();
  }

}
