/*
 * Shows a form for creating a photo album and sends its name, description and privacy level
 * through an AddPhotoAlbumRequestBuilder. The form reuses the add_photo layout with the photo
 * picker and social panel hidden. A submit click validates both text fields, copies them into the
 * builder, shows the progress state and executes the request. The connection-error retry action
 * executes the same builder again. Results arrive through the ApiMethodsSupport callback built in
 * createApiMethodsSupport, which accepts only this builder's operation and posts its view changes
 * with runOnUiThread. On success the activity returns RESULT_OK with the new album id and
 * finishes, and a server error brings the form back.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stanfy.views.RelativeRadioGroup;

import java.io.Serializable;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.AddPhotoAlbumRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.EditBox;

/** Activity to add album. */
public class AddAlbumActivity extends BaseActivity implements View.OnClickListener, RelativeRadioGroup.OnCheckedChangeListener {

  /** Name. */
  public static final String EXTRA_NAME = "name";

  /** Description. */
  public static final String EXTRA_DESCRIPTION = "description";

  /** Created album identifier. */
  public static final String EXTRA_ALBUM = "album_id";

  /** Album name. */
  private EditBox name;

  /** Album description. */
  private EditBox description;

  /** Current privacy. */
  private int currentPrivacy = 20;

  /** Submit button. */
  private Button button;

  /** State of the window. */
  StateWindowHelper stateHelper;

  /** Request builder. */
  private AddPhotoAlbumRequestBuilder requestBuilder = null;

  /**
   * Activity.onCreate(Bundle).
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_photo);

    // The layout is shared with the photo form, so the photo name and comment boxes are relabelled
    // as album name and description. The name box also gets a left margin equal to
    // standard_container_pad.
    name = (EditBox) findViewById(R.id.photo_name);
    name.setHint(getString(R.string.album_name));
    ((RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin = (int) getResources().getDimension(R.dimen.standard_container_pad);
    ((TextView) findViewById(R.id.privacy_lable)).setText(R.string.privacy_level_album);
    description = (EditBox) findViewById(R.id.photo_comment);
    description.setHint(getString(R.string.album_description));
    // The photo-only parts of the shared layout are hidden here: the image button, the social
    // panel and its label.
    findViewById(R.id.add_photo).setVisibility(View.GONE);
    findViewById(R.id.photo_social).setVisibility(View.GONE);
    findViewById(R.id.social_lable).setVisibility(View.GONE);

    button = (Button) findViewById(R.id.photo_commit);
    button.setOnClickListener(this);

    // state helper
    stateHelper = new StateWindowHelper(findViewById(R.id.photo_form_state), findViewById(R.id.add_photo_form));
    // The connection-error action is the one resolveState shows after a connection error;
    // clicking it repeats the same request with the values already in the builder.
    stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(this) {
      @Override
      public void onClick(final View v) {
        processRequest();
      }
    });

    // Makes the privacy radio group visible and routes its changes to onCheckedChanged. Until the
    // user checks something, currentPrivacy keeps its default of 20, the same value privacy_all
    // sets.
    buildRatingLayout();

    // The builder has to exist before any click, because onClick and the retry action both use it
    // directly.
    requestBuilder = new AddPhotoAlbumRequestBuilder(this, getApiMethodsSupport());
    stateHelper.showMain();
  }

  /**
   * OnCheckedChangeListener.onCheckedChanged(RelativeRadioGroup, int).
   */
  @Override
  public void onCheckedChanged (final RelativeRadioGroup group, final int checkedId) {
    // Maps the checked radio id to the value later passed to setPrivacy: nobody gives 0, friends
    // 10 and all 20. For example, checking privacy_friends makes the next submit call
    // setPrivacy(10).
    switch (checkedId) {
      case R.id.privacy_nobody:
        currentPrivacy = 0;
      break;
      case R.id.privacy_friends:
        currentPrivacy = 10;
      break;
      case R.id.privacy_all:
        currentPrivacy = 20;
      break;
      default:
        // An unknown id only logs a warning and leaves the previous privacy value in place.
        Log.w(getClass().getSimpleName(), "Bad checkedId: " + checkedId);
      break;
    }
  }

  /** Build layout specially for rating. */
  private void buildRatingLayout () {
    findViewById(R.id.privacy_lable).setVisibility(View.VISIBLE);
    final RelativeRadioGroup group = (RelativeRadioGroup) findViewById(R.id.privacy);

    group.setVisibility(View.VISIBLE);
    group.setOnCheckedChangeListener(this);
  }

  /**
   * OnClickListener.onClick(View).
   */
  @Override
  public void onClick(final View v) {
    //hide soft input method
    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // The keyboard is dismissed on every click, whether or not validation then passes.
    imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

    // The && short-circuits, so if the name fails, the description is not validated on this click.
    // Nothing is sent unless both pass.
    if (name.validate() && description.validate()) {
      // The button stays disabled until onOperationFinished re-enables it, which prevents a second
      // submit while this request runs.
      button.setEnabled(false);

      requestBuilder.setName(name.getTextString());
      requestBuilder.setDescription(description.getTextString());
      requestBuilder.setPrivacy(currentPrivacy);
      processRequest();
    }
  }

  /**
   * Process an album creation request.
   */
  private void processRequest () {
    // Shared by the submit click and the connection-error retry. The retry skips validation and
    // reuses the name, description and privacy stored in the builder by the last submit.
    stateHelper.showProgress();
    requestBuilder.execute();
  }


  /**
   * The callback's filterOperation accepts only the operation issued by requestBuilder, so other
   * operations do not reach this screen's handlers. Each handler posts its view changes through
   * runOnUiThread.
   */
  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    return new ApiMethodsSupport<Serializable>(this, new ApiMethodsSupport.RequestCallback<Serializable>() {
      @Override protected boolean filterOperation(final int token, final Operation o) {
        return o == requestBuilder.getOperation();
      }
      @Override
      protected void onOperationFinished (final Operation operation) {
        // The base handling runs first, and then the submit button is enabled again.
        super.onOperationFinished(operation);
        AddAlbumActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            button.setEnabled(true);
          }
        });
      }

      @Override
      protected void processConnectionError (final Operation operation, final String internalMessage) {
        AddAlbumActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Switches to the connection-error state, whose registered action runs processRequest
            // again.
            stateHelper.resolveState(Constants.STATE_CONNECTION_ERROR, getString(R.string.error_connection));
          }
        });
      }
      @Override
      protected void processServerError(final Operation op, final int code, final String message) {
        // After the base class has handled the server error, the form view replaces the progress
        // view, with the entered text still in it.
        super.processServerError(op, code, message);
        AddAlbumActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            stateHelper.showMain();
          }
        });
      }
      @Override
      public Class<Serializable> getModelClass() {
        // The model is requested as plain Serializable, and operationSuccess narrows it to Long.
        return Serializable.class;
      }
      @Override
      protected void processSuccess (final int token, final Operation operation, final String message, final Uri data,
                                     final Serializable model) {
        AddAlbumActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            operationSuccess(operation, model, message);
          }
        });
      }
    });
  }

  /**
   * Set current album data and finish with OK.
   */
  protected void operationSuccess (final Operation op, final Serializable model, final String message) {
    // The success model is cast to Long and returned to the caller under EXTRA_ALBUM with
    // RESULT_OK, and then the activity closes. This cast requires the model for this operation to
    // be a Long.
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_ALBUM, (Long) model));
    finish();
  }

}
