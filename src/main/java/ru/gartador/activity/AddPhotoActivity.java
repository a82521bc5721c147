/*
 * Lets the user pick a photo from the camera or from albums, enter a name and description and, for
 * rating uploads, a privacy level. The request itself is built and executed by a serializable
 * ResponseProcessingVisitor that the caller passes in the intent. The visitor receives this
 * activity and the ApiMethodsSupport, and validate and fillRequestBuilder are public. Responses
 * come back through the callback from createApiMethodsSupport, which lets the visitor decide which
 * operations belong to it. Success and server-error results go to the visitor through
 * operationFinished on the UI thread, and only a success makes the social panel commit its flags.
 * On first display the photo-source menu opens by itself, and the first-run flag is kept in the
 * saved instance state.
 */
package ru.gartador.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.stanfy.views.RelativeRadioGroup;

import java.io.Serializable;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.AddPhotoActivityRequestBuilder;
import ru.gartador.social.SocialPanelGUIHelper;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.EditBox;

/** Photo commit activity. Supports photo API. */
public class AddPhotoActivity extends BasePhotoActivity implements View.OnClickListener, RelativeRadioGroup.OnCheckedChangeListener {

  /** Special result code. */
  public static final int SPECIAL_OK = 0;

  /** Extra for social broadcast. */
  public static final String EXTRA_BROADCAST = "broadcast";

  /** Extra for is first run. Should be boolean. Optional. */
  public static final String EXTRA_FIRST_RUN = "first_run";

  /** Name. */
  public static final String EXTRA_NAME = "name";

  /** Description. */
  public static final String EXTRA_DESCRIPTION = "description";

  /** Extra for getting RequestBuilder object (it has to be serializable). */
  public static final String EXTRA_REQ_BUILDER_GETTER = "rq_get";

  /** Photo name. */
  private EditBox name;

  /** Photo description. */
  private EditBox description;

  /** Photo. */
  private ImageButton imageView;

  /** Current privacy. */
  private int currentPrivacy = 20;

  /** True for the first run. */
  private boolean firstRun = true;

  /** Submit button. */
  View button;

  /** Social panel helper. */
  private SocialPanelGUIHelper socialGUIHelper;

  /** State of the window. */
  StateWindowHelper stateHelper;

  /** processing flow visitor. */
  private RequestBuilderVisitor.ResponseProcessingVisitor<AddPhotoActivityRequestBuilder, AddPhotoActivity> visitor;

  /** Photo click: opens the source menu if the camera is available, otherwise picks from albums. */
  private View.OnClickListener captureFlow = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      //hide soft input method
      final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // The keyboard is hidden first, because either text box may have focus when the photo is
      // tapped.
      imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

      if (isCameraEnable()) {
        // With a camera, the options panel is opened with a synthetic menu key-up event, so the
        // user chooses between camera and file in the photo_add_menu entries. Without a camera,
        // the album picker opens directly.
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
      } else {
        getFromAlbums();
      }
    }
  };

  /**
   * BasePhotoActivity.onCreate(Bundle).
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_photo);

    name = (EditBox) findViewById(R.id.photo_name);
    description = (EditBox) findViewById(R.id.photo_comment);
    imageView = (ImageButton) findViewById(R.id.add_photo);
    button = findViewById(R.id.photo_commit);

    button.setOnClickListener(this);
    imageView.setOnClickListener(captureFlow);

    // The social panel is prepared and then set to the state named by EXTRA_BROADCAST. If that
    // extra is absent, getStringExtra yields null.
    socialGUIHelper = new SocialPanelGUIHelper(findViewById(R.id.photo_social));
    socialGUIHelper.prepare();
    socialGUIHelper.setupCurrentStateView(getIntent().getStringExtra(EXTRA_BROADCAST));

    // state helper
    stateHelper = new StateWindowHelper(findViewById(R.id.photo_form_state), findViewById(R.id.add_photo_form));
    // The connection-error action retries by running processRequest again, which asks the visitor
    // for a builder once more.
    stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(this) {
      @Override
      public void onClick(final View v) {
        processRequest();
      }
    });

    // The intent has to carry the visitor under EXTRA_REQ_BUILDER_GETTER, because onCreate calls
    // it a few lines below. It is read with an unchecked cast.
    visitor = (RequestBuilderVisitor.ResponseProcessingVisitor<AddPhotoActivityRequestBuilder, AddPhotoActivity>) getIntent().getSerializableExtra(EXTRA_REQ_BUILDER_GETTER);

    // If the base class already holds a bitmap at this point, it is shown in the image button at
    // once.
    if (getCurrentBitmap() != null) { setImage(); }

    // Only builder type 100 gets the privacy radio group wired up. For other types, currentPrivacy
    // stays at 20, and fillRequestBuilder still passes it to setPhotoPrivacy.
    if (visitor.getBuilderType() == 100) { buildRatingLayout(); }

    stateHelper.showMain();
  }

  /**
   * Activity.onAttachedToWindow().
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Opens the options menu the first time the window attaches, so the user picks a photo source
    // immediately. The flag is then cleared, so a later attach does not open it again.
    if (firstRun) {
      openOptionsMenu();
      firstRun = false;
    }
  }

  /**
   * Activity.onSaveInstanceState().
   */
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // A recreated activity starts with the field set to true again. Saving the flag lets
    // onRestoreInstanceState put false back before the window attaches, so the menu is not forced
    // open twice.
    outState.putBoolean(EXTRA_FIRST_RUN, firstRun);
  }

  /**
   * Activity.onRestoreInstanceState().
   */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // getBoolean returns false when the key is missing, so a restored state without the flag also
    // suppresses the automatic menu.
    firstRun = savedInstanceState.getBoolean(EXTRA_FIRST_RUN);
  }

  /**
   * OnCheckedChangeListener.onCheckedChanged(RelativeRadioGroup, int).
   */
  @Override
  public void onCheckedChanged (final RelativeRadioGroup group, final int checkedId) {
    // This is the same mapping as on the album screen: privacy_nobody gives 0, privacy_friends 10
    // and privacy_all 20. The value is only read when fillRequestBuilder runs.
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
        // Unknown ids log a warning and keep the previous value.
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
    imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

    // Submit does no checking itself and goes straight to processRequest.
    processRequest();
  }

  /**
   * Process upload request using visitor.
   */
  private void processRequest () {
    // The visitor obtains a builder bound to this activity and the current ApiMethodsSupport, then
    // executes it with this activity. The connection-error retry goes through the same call.
    visitor.executeRequest(this, visitor.getRequestBuilder(this, getApiMethodsSupport()));
  }

  /**
   * Validate a photo.
   * @return result of validation
   */
  public boolean validate () {
    final Bitmap bm = getCurrentBitmap();

    // A missing bitmap shows the photo_no_source toast and fails without checking the text boxes.
    // With a bitmap, && short-circuits. For example, if a bitmap is present and the name is
    // invalid, the result is false and the description is not validated.
    if (bm == null) {
      GUIUtils.showToast(this, getString(R.string.photo_no_source));
    } else if (name.validate() && description.validate()) { return true; }
    return false;
  }

  /**
   * Fill the builder.
   * @param requestBuilder
   */
  public void fillRequestBuilder(final AddPhotoActivityRequestBuilder requestBuilder) {
    requestBuilder.setName (name.getTextString());
    requestBuilder.setDescription (description.getTextString());
    // currentPrivacy is passed even when the privacy group was never shown, so non-rating types
    // get the default of 20.
    requestBuilder.setPhotoPrivacy(currentPrivacy);

    final Bitmap bm = getCurrentBitmap();
    // setPhoto is skipped when no bitmap is held.
    if (bm != null) { requestBuilder.setPhoto (bm); }

    // The social panel writes its own settings into the same builder last.
    socialGUIHelper.fillRequestBuilder(requestBuilder);
  }

  /**
   * Cleanup object.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The visitor and the social helper are both released after the base class cleanup.
    visitor.cleanup();
    socialGUIHelper.destroy();
  }

  /**
   * Refreshes the image button from the base class's current bitmap. onCreate also calls it when a
   * bitmap already exists.
   */
  @Override
  protected void setImage() { imageView.setImageBitmap(getCurrentBitmap()); }

  /**
   * BasePhotoActivity.onCreateOptionsMenu(Menu).
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.photo_add_menu, menu);
    return true;
  }

  /**
   * Activity.onPrepareOptionsMenu(Menu).
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem item = menu.findItem(R.id.menu_photo_camera);
    // The camera entry stays in the menu but is disabled when isCameraEnable returns false.
    // findItem expects photo_add_menu to contain menu_photo_camera.
    item.setEnabled(isCameraEnable());
    return super.onPrepareOptionsMenu(menu);
 }

  /**
   * BasePhotoActivity.onOptionsItemSelected(MenuItem).
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean res = true;

    // The file and camera entries start the base-class pickers and report the event as handled.
    // Other items fall through to the base class, and its result is returned.
    switch (item.getItemId()) {
      case R.id.menu_photo_file:
        getFromAlbums();
      break;
      case R.id.menu_photo_camera:
        getFromCamera();
      break;
      default:
        res = super.onOptionsItemSelected(item);
      break;
    }

    return res;
  }

  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    // Deciding which operations belong to this screen is left to visitor.processOperation. Success
    // and server errors both go through operationFinished on the UI thread, while connection
    // errors are handled here.
    return new ApiMethodsSupport<Serializable>(this, new ApiMethodsSupport.RequestCallback<Serializable>() {
      @Override protected boolean filterOperation(final int token, final Operation o) {
        return visitor.processOperation(o);
      }
      @Override
      public Class<Serializable> getModelClass() {
        return Serializable.class;
      }
      @Override
      protected void processSuccess (final int token, final Operation operation, final String message, final Uri data,
                                     final Serializable model) {
        AddPhotoActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            // Successful results use SPECIAL_OK, which is 0, as the result code, and that is what
            // later lets the social flags be committed.
            operationFinished(operation, model, message, SPECIAL_OK);
          }
        });
      }
      @Override
      protected void processConnectionError (final Operation operation, final String internalMessage) {
        AddPhotoActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            // After a connection error the button is enabled again and the connection-error action
            // offers a retry.
            button.setEnabled(true);
            // The form switches to the connection-error view, whose registered action retries the
            // request.
            stateHelper.resolveState(Constants.STATE_CONNECTION_ERROR, getString(R.string.error_connection));
          }
        });
      }
      @Override
      protected void processServerError (final Operation operation, final int code, final String internalMessage) {
        AddPhotoActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            // Server errors pass a null model and use the server code as the result code. For
            // example, code 500 reaches processData(this, null, 500, message), and the social
            // flags stay uncommitted.
            operationFinished(operation, null, internalMessage, code);
          }
        });
      }
    });
  };

  /**
   * Pass the operation result to the visitor.
   * @param op operation
   * @param model response model
   * @param message success or errors message
   * @param resultCode result code
   */
  protected void operationFinished(final Operation op, final Serializable model, final String message, int resultCode) {
    // The visitor always receives the result first. The social panel commits its current flags
    // only when resultCode equals SPECIAL_OK.
    visitor.processData(this, model, resultCode, message);
    if (resultCode == SPECIAL_OK)
      socialGUIHelper.commitCurrentFlags();
  }
}
