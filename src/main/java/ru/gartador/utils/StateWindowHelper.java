/*
 * Switches a screen between its main content and a state panel, and builds the panel's children in
 * the constructor: a progress bar, a loading text, a message text and an action button. showMain,
 * showProgress and resolveState each set the state field and the visibilities. setMainVisible
 * shows either the panel or the main view, together with the optional info and additional views,
 * never both at once. Actions registered per state code decide whether resolveState shows the
 * button and with which label, and the button's listener looks up the action for the current state
 * when it is clicked.
 */
package ru.gartador.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;

/**
 * Switches between a main view and a state panel that shows progress or a state message with an
 * optional action button. The panel is an empty ViewGroup; its children are built here.
 */
public class StateWindowHelper {

  /** State of the main view or the progress: no state message is shown. */
  private static final int STATE_NONE = -1;

  /**
   * Must be a ViewGroup, because the constructor casts it and adds the children to it.
   */
  private final View statePanel;
  private final View main;
  /**
   * Optional; null when the two-argument constructor is used.
   */
  private final View info;
  /**
   * Set after construction and may stay null; setMainVisible skips it then.
   */
  private View additional;

  private final ProgressBar progress;
  private final TextView loadingText;
  private final TextView messageText;
  private final Button actionButton;

  /** Actions by state. */
  private final SparseArray<TextButtonActionDefiner> actions = new SparseArray<TextButtonActionDefiner>();

  /**
   * STATE_NONE while the main view or the progress is shown; otherwise the last code passed to
   * resolveState. The button's click lookup depends on it.
   */
  private int state = STATE_NONE;

  public StateWindowHelper(final View statePanel, final View main) {
    this(statePanel, main, null);
  }

  public StateWindowHelper(final View statePanel, final View main, final View info) {
    this.statePanel = statePanel;
    this.main = main;
    this.info = info;
    final Context context = statePanel.getContext();
    final ViewGroup panel = (ViewGroup) statePanel;
    // Only a LinearLayout is switched to centred vertical stacking; other panels keep their own
    // layout rules.
    if (panel instanceof LinearLayout) {
      ((LinearLayout) panel).setOrientation(LinearLayout.VERTICAL);
      ((LinearLayout) panel).setGravity(Gravity.CENTER);
    }
    progress = new ProgressBar(context);
    progress.setIndeterminate(true);
    loadingText = new TextView(context);
    loadingText.setGravity(Gravity.CENTER);
    // Default text until setLoadingMessage replaces it.
    loadingText.setText(R.string.please_wait);
    messageText = new TextView(context);
    messageText.setGravity(Gravity.CENTER);
    actionButton = new Button(context);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Looked up at click time, so registering or removing an action changes what a visible
        // button does, though its label and visibility change only at the next resolveState.
        final TextButtonActionDefiner action = actions.get(state);
        if (action != null) { action.onClick(v); }
      }
    });
    // One wrap-content params object is shared by all four children.
    final LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Children are added in order: progress, loading text, message, button.
    panel.addView(progress, wrap);
    panel.addView(loadingText, wrap);
    panel.addView(messageText, wrap);
    panel.addView(actionButton, wrap);
  }

  /**
   * A null action removes the one for that state. A second registration replaces the first.
   */
  public void registerAction(final int state, final TextButtonActionDefiner action) {
    if (action == null) {
      actions.remove(state);
    } else {
      actions.put(state, action);
    }
  }

  /** @param view view shown and hidden together with the main view */
  public void setAdditionalView(final View view) {
    // Takes effect at the next showMain, showProgress or resolveState.
    additional = view;
  }

  public void setLoadingMessage(final String message) {
    loadingText.setText(message);
  }

  public int getState() {
    return state;
  }

  /**
   * True whenever the main view is hidden, whether for progress or for a state message.
   */
  public boolean stateContainerVisible() {
    return statePanel.getVisibility() == View.VISIBLE;
  }

  public boolean progressVisible() {
    // True only after showProgress; resolveState hides the progress bar and showMain hides the
    // panel.
    return stateContainerVisible() && progress.getVisibility() == View.VISIBLE;
  }

  public void showMain() {
    // Message and button visibilities are left as they were; the panel is hidden anyway, and the
    // next showProgress or resolveState resets them.
    state = STATE_NONE;
    setMainVisible(true);
  }

  public void showProgress() {
    state = STATE_NONE;
    progress.setVisibility(View.VISIBLE);
    loadingText.setVisibility(View.VISIBLE);
    messageText.setVisibility(View.GONE);
    actionButton.setVisibility(View.GONE);
    setMainVisible(false);
  }

  /**
   * Shows the state message; an empty message is replaced by the default text of the state.
   * @param state state code, see Constants.STATE_*
   * @param message message to show
   */
  public void resolveState(final int state, final String message) {
    // Stored before the action lookup so that the button's click resolves to this state.
    this.state = state;
    final Context context = statePanel.getContext();
    progress.setVisibility(View.GONE);
    loadingText.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(message)) {
      messageText.setText(message);
    } else {
      // Null or empty message: STATE_CONNECTION_ERROR shows error_connection, STATE_OOPS shows
      // error_server_default, and any other code shows nothing_found. Example:
      // resolveState(STATE_OOPS, "") shows error_server_default text.
      messageText.setText(state == Constants.STATE_CONNECTION_ERROR ? R.string.error_connection
          : state == Constants.STATE_OOPS ? R.string.error_server_default : R.string.nothing_found);
    }
    messageText.setVisibility(View.VISIBLE);
    final TextButtonActionDefiner action = actions.get(state);
    if (action != null) {
      // The label comes from the action's resource. The click still goes through the panel
      // listener, by state.
      actionButton.setText(context.getText(action.textRes));
      actionButton.setVisibility(View.VISIBLE);
    } else {
      actionButton.setVisibility(View.GONE);
    }
    setMainVisible(false);
  }

  private void setMainVisible(final boolean visible) {
    final int v = visible ? View.VISIBLE : View.GONE;
    // The panel is visible exactly when the main view is hidden.
    statePanel.setVisibility(visible ? View.GONE : View.VISIBLE);
    main.setVisibility(v);
    if (info != null) { info.setVisibility(v); }
    if (additional != null) { additional.setVisibility(v); }
  }

  /**
   * Button action of a state: the button shows the given text and calls onClick.
   */
  public abstract static class TextButtonActionDefiner implements View.OnClickListener {
    /**
     * String resource id of the button label, read by resolveState.
     */
    private final int textRes;

    public TextButtonActionDefiner(final Context context, final int textRes) {
      this.textRes = textRes;
    }
  }

  /**
   * Reload button.
   */
  public abstract static class ReloadActionDefiner extends TextButtonActionDefiner {
    /**
     * Labels the button with the refresh text; subclasses supply onClick.
     */
    public ReloadActionDefiner(final Context context) {
      super(context, R.string.refresh);
    }
  }

  /**
   * Button that opens the friends import.
   */
  public static class ImportFriendsActionDefiner extends TextButtonActionDefiner {
    private final Context context;

    public ImportFriendsActionDefiner(final Context context) {
      // The context is stored so the click can start the friends import screen.
      super(context, R.string.invite_friend);
      this.context = context;
    }

    @Override
    public void onClick(final View v) {
      // Starts the intent from Gartador.importFriendsIntent with the context given at
      // construction.
      context.startActivity(Gartador.importFriendsIntent(context));
    }
  }

}
