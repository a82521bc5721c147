/*
 * Loads the person whose id is in EXTRA_PROFILE and binds one toggle to that person's ping-off
 * flag, with the toggle showing the inverse of the stored flag. The screen starts in progress
 * state, and a single callback serves both the person request and the ping-off update. After a
 * load it shows the main view; after an update it re-enables the toggle. Clicking the toggle
 * disables it, opens a progress dialog and sends the inverted flag. Connection errors switch to
 * state 0, whose action retries the person request.
 */
package ru.gartador.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import java.io.Serializable;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.PersonInfoRequestBuilder;
import ru.gartador.request.builder.UpdateEventPeopleFilterRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.ProgressDialog;

/**
 * User Settings activity to set Ping Off for subscriptions of event participants and etc.
 */
public class UserSettingsActivity extends BaseActivity {

  /**
   * Use this key to get the user id from Intent.
   */
  public static final String EXTRA_PROFILE = "profile_data";
  public static final String IS_FIRST_RUN = "isFirstRun";
  private UpdateEventPeopleFilterRequestBuilder updatePingOffBuilder;
  private ProgressDialog progress;
  /**
   * Package-visible fields are read from runnables posted by the callback.
   */
  StateWindowHelper stateHelper;
  PersonInfoRequestBuilder personRb;

  private ToggleButton pingOff;
  private static final String PING_OFF_STATE = "pingOffState";
  /**
   * User id from the intent, or -1 when missing; it keys both the person request and every
   * ping-off update.
   */
  private long id;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_settings);
    // Switches between the state panel and the main settings view.
    stateHelper = new StateWindowHelper(findViewById(R.id.state_panel), findViewById(R.id.user_setting_main_view));
    // The connection-error state is the one processConnectionError resolves to, so this retry
    // re-runs only the person request.
    stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(this) {
      public void onClick(View v) {
        stateHelper.showProgress();
        personRb.execute();
      }
    });
    stateHelper.showProgress();
    id = getIntent().getLongExtra(EXTRA_PROFILE, -1);
    personRb = new PersonInfoRequestBuilder(this, getApiMethodsSupport()).setUserId(id);
    personRb.execute();
    updatePingOffBuilder = new UpdateEventPeopleFilterRequestBuilder(getBaseContext(), getApiMethodsSupport());
    initPingOff(savedInstanceState);
  }

  /**
   * Initialize ping off state and changes listener
   * 
   * @param savedInstanceState
   */
  private void initPingOff(Bundle savedInstanceState) {
    pingOff = (ToggleButton) findViewById(R.id.checkbox);
    // A saved toggle value is applied immediately, but a later person reply overwrites it with the
    // server flag.
    if (savedInstanceState != null)
      pingOff.setChecked(savedInstanceState.getBoolean(PING_OFF_STATE));
    pingOff.setText(R.string.user_settings_ping_off_text);
    // The same label is used on and off, so the text never changes with the toggle.
    pingOff.setTextOn(getString(R.string.user_settings_ping_off_text));
    pingOff.setTextOff(getString(R.string.user_settings_ping_off_text));
    pingOff.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The toggle stays unclickable until the update reply re-enables it, so only one update is
        // started per reply.
        pingOff.setClickable(false);
        progress = GUIUtils.showProgressDialog(UserSettingsActivity.this, false);
        boolean checked = ((ToggleButton) v).isChecked();
        // The flag sent is the inverse of the toggle, mirroring the load, which checks the toggle
        // with !isPingoff(). Example: switching the toggle on sends addUserPingoffState(id,
        // false).
        if (checked)
          updatePingOffBuilder.addUserPingoffState(id, false);
        else
          updatePingOffBuilder.addUserPingoffState(id, true);
        updatePingOffBuilder.execute();
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so initPingOff and onRestoreInstanceState can reapply it after recreation.
    outState.putBoolean(PING_OFF_STATE, pingOff.isChecked());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    pingOff.setChecked(savedInstanceState.getBoolean(PING_OFF_STATE));
  }

  /**
   * This request callback is needed for simultaneous waiting for notice from two requests - get person info by id and
   * update ping off state.
   */
  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    // Serializable is the model class because the two operations return different models; the
    // person reply is cast to PersonData.
    return new ApiMethodsSupport<Serializable>(getBaseContext(), new ApiMethodsSupport.RequestCallback<Serializable>() {

      public Class<Serializable> getModelClass() {
        return Serializable.class;
      }

      @Override
      protected boolean filterOperation(int token, Operation operation) {
        // Only replies from these two builders reach this callback.
        return operation == updatePingOffBuilder.getOperation()
            || operation == personRb.getOperation();
      }

      @Override
      protected void processConnectionError(Operation operation, final String internalMessage) {
        final boolean isUpdate = operation == updatePingOffBuilder.getOperation();
        runOnUiThread(new Runnable() {
          public void run() {
            if (isUpdate && progress != null)
              progress.dismiss();
            // Both operations share this path, so a failed update also replaces the screen with
            // the connection-error state.
            stateHelper.resolveState(Constants.STATE_CONNECTION_ERROR, internalMessage);
          }
        });

      }

      @Override
      protected void processSuccess(int token, Operation operation, String message, Uri data,
          Serializable model) {
        // The update reply keeps the toggle as the user left it, makes it clickable again and
        // closes the dialog opened by the click.
        if (operation == updatePingOffBuilder.getOperation()) {
          runOnUiThread(new Runnable() {
            public void run() {
              pingOff.setChecked(pingOff.isChecked());
              pingOff.setClickable(true);
              progress.dismiss();
            }
          });
        }
        if (operation == personRb.getOperation()) {
          PersonData person = (PersonData) model;
          // A null person model leaves the progress state on screen.
          if (model != null) {
            final PersonData pers = person;
            runOnUiThread(new Runnable() {
              public void run() {
                stateHelper.showMain();
                // Checked means ping-off is not set.
                pingOff.setChecked(!pers.isPingoff());
                pingOff.setClickable(true);
              }
            });
          }
        }
      }
    });

  }
}
