/*
 * Builds the main dashboard screen from the dashboard section of the init pack. The screen has a
 * head element, which is hidden, a search field or a styled button, plus up to nine buttons, each
 * with a notification count bubble. onCreate finds the views, fills them and stores the dashboard
 * version id. onStart rebuilds the head and the buttons when that id has changed. It then either
 * starts background loads of the balance and the counters or, if the user is not authenticated,
 * finishes and opens login, and it offers location settings when no provider is on. Clicks resolve
 * links from the init pack, where view index i maps to button key i+1.
 */
package ru.gartador.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.stanfy.views.LoadableTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.content.HelpMessageHelper;
import ru.gartador.data.InitButtonData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.service.auth.AuthManager;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.GartadorLinksHelper;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.SearchSupport;

/**
 * Serves as the click listener for the head button and the dashboard buttons, and as the search
 * listener for the head search field when the head type is INPUT.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener, SearchSupport.OnSearchListener,
        CollectStatsActivity {

    /** Notification counter names. */
    private static final String COUNT_PLACES = "dashboard_counters_my_place",
            COUNT_EVENTS = "dashboard_counters_event", COUNT_COUPONS = "dashboard_counters_coupon",
            COUNT_FRIENDS = "dashboard_counters_friend", COUNT_TASKS = "dashboard_counters_task";

    private static final String[] COUNT_NAMES = new String[] { COUNT_COUPONS, COUNT_EVENTS, COUNT_FRIENDS,
            COUNT_PLACES, COUNT_TASKS };

    /** Projection with balance value. */
    private static final String[] BALANCE_PROJECTION = new String[] { "balance" };

    static final String TAG = "DashboardA";
    /** Debug switcher. */
    static final boolean DEBUG = Constants.DEBUG_GUI;

    /** Key for the index of a dashboard button. */
    public static final String KEY_INDEX = "index";

    /** Key for dashboard message bundle. */
    protected static final String KEY_MESSAGE = "message";

    /**
     * Passed to HelpMessageHelper.showHelp, then handled in onCreateDialog and onPrepareDialog and
     * removed again in onStop.
     */
    private static final int HELP_MESSAGE_DIALOG_ID = 1;

    /** Dialog offering to turn on location providers. */
    private AlertDialog positionDialog;

    /** Button that opens Checkin. */
    private TextView headButton;

    /** Head button layout size before any scaling from the init pack. */
    private ViewGroup.LayoutParams headBaseParams;

    /** Dashboard buttons. */
    private ArrayList<LoadableTextView> btnViews = new ArrayList<LoadableTextView>();

    /** Bubbles with notification counts. */
    private TextView[] bubbleViews;


    /** Max width value for buttons. */
    private int maxWidth = 0;

    /** Last known dashboard version from initpack. */
    private String lastDashboardVersion = "";

    /**
     * The wallet button added here shows the balance that LoadBalanceTask later writes through
     * setBalanceString.
     */
    @Override
    protected void initGuiSupport() {
        getActionBarSupport().initialize(false, false);
        getActionBarSupport().addWalletButton(this);
        getNotificationBarSupport().initialize();
    }

    /** Checks if user is logged in or login screen should be shown. */
    private void checkForLogin() {
        final AuthManager authManager = getGartador().getAuthManager();
        // Runs on every onStart, so the help message, the balance and the counters are refreshed
        // each time the screen becomes visible.
        if (authManager.isAuthenticated()) {
            // show help message
            HelpMessageHelper.showHelp(this, HELP_MESSAGE_DIALOG_ID, authManager.getUserId());
            new LoadBalanceTask().execute();
            new NotificationCountersTask().execute();
        } else {
            // Finishing before starting login takes the dashboard off the back stack, so Back from
            // login does not return to an unauthenticated dashboard.
            finish();
            startActivity(Gartador.loginIntent(this));
        }
    }

    /** Show position dialog, if GPS and network providers are disabled. */
    private void showPositionDialog() {
        if (DEBUG) {
            Log.i(TAG, "showPositionDialog");
        }
        // Both providers must be off; with either GPS or network location on, no dialog appears.
        if (!AppUtils.isGpsEnabled(this) && !AppUtils.isNetworkEnabled(this)) {
            if (DEBUG) {
                Log.i(TAG, "showPositionDialog. showing ... ");
            }
            // The dialog is built once and reused on later onStart calls, so both buttons keep the
            // same listener type.
            if (positionDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so Back cannot dismiss it and the user must answer yes or no.
                builder.setMessage(R.string.position_dialog_question).setCancelable(false)
                        .setPositiveButton(R.string.yes, new PositionDialogListener())
                        .setNegativeButton(R.string.no, new PositionDialogListener());
                positionDialog = builder.create();
            }
            positionDialog.show();
        }
    }

    @Override
    protected boolean isUsingLocation() {
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.ensureDefaultSettings(this);
        setContentView(R.layout.dashboard);

        findViewById(R.id.button_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // launch wallet
                startActivity(Gartador.walletIntent(DashboardActivity.this));
            }
        });

        // find refs
        findButtonViews();

        // init view stuff
        prepareHeadBtn();
        // Depends on findButtonViews having filled btnViews; with an empty list no button would be
        // set up.
        prepareDashboardBtns();
        // Bubble views are looked up here but only filled when NotificationCountersTask finishes.
        initBubbles();

        // Stored so that onStart can tell whether a newer init pack has changed the dashboard
        // since these views were built.
        lastDashboardVersion = getGartador().getInitPack().getDashboard().getDashboardVersionId();
        getLocationSupport().force(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // update view stuff
        if (lastDashboardVersion != null
                && !lastDashboardVersion.equals(getGartador().getInitPack().getDashboard().getDashboardVersionId())) {
            if (DEBUG) {
                Log.i(TAG, "OnStart. Prepearing new dashboard.");
            }
            prepareHeadBtn();
            prepareDashboardBtns();
            lastDashboardVersion = getGartador().getInitPack().getDashboard().getDashboardVersionId();
        }

        checkForLogin();
        // if there is no location providers switched on, show offer to let user use gps
        showPositionDialog();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus. By then the buttons have been laid out, so
        // getWidth returns measured sizes rather than 0.
        updateButtonsWidth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HelpMessageHelper.clean();
        // Any failure while removing the help dialog is only logged, so onStop always completes.
        try {
            removeDialog(HELP_MESSAGE_DIALOG_ID);
        } catch (final Throwable e) {
            Log.w(TAG, "Error while stopping", e);
        }
    }

    /** Finds all refs to dashboard buttons. */
    private void findButtonViews() {
        // List order is the contract: position i is init pack button i+1, bubble i and
        // counter-cleanup index i.
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_1));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_2));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_3));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_4));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_5));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_6));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_7));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_8));
        btnViews.add((LoadableTextView) findViewById(R.id.dashboard_button_9));
    }

    /** Restores Head Button. **/
    private void prepareHeadBtn() {
        if (DEBUG) {
            Log.i(TAG, "Updating head button ...");
        }

        final InitButtonData initButton = getGartador().getInitPack().getDashboard().getHeadButton();
        // If needed - hide the head button.
        if (initButton.getShow() == 0) {
            if (DEBUG) {
                Log.d(TAG, "Hidding head button.");
            }
            findViewById(R.id.check_in).setVisibility(View.GONE);
        } else {
            // if needed - make search field visible.
            if (initButton.getType() == InitButtonData.DashboardHead.INPUT) {
                findViewById(R.id.button_checkin).setVisibility(View.GONE);
                findViewById(R.id.search_field).setVisibility(View.VISIBLE);
                initSearchSupport(this, this).setHint(initButton.getTitle()).setWrapStars(false);
            } else if (initButton.getType() == InitButtonData.DashboardHead.BUTTON) {
                // Update button view.
                findViewById(R.id.search_field).setVisibility(View.GONE);
                // The layout view is cast to Button, although the field is typed as TextView.
                headButton = (Button) findViewById(R.id.button_checkin);
                headButton.setVisibility(View.VISIBLE);
                headButton.setText(initButton.getTitle() != null ? initButton.getTitle() : "");
                // set color
                if (initButton.getColor() != null && !"".equals(initButton.getColor())
                        && initButton.getColorGrad() != null && !"".equals(initButton.getColorGrad())) {
                    final int start = Color.parseColor("#" + initButton.getColor());
                    final int end = Color.parseColor("#" + initButton.getColorGrad());
                    final GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { start, end });
                    gradDrawable.setCornerRadius(6f);
                    headButton.setBackgroundDrawable(gradDrawable);
                }

                final ViewGroup.LayoutParams params = headButton.getLayoutParams();
                // The original layout size is copied only once. Later rebuilds therefore scale
                // from the unscaled size rather than compounding earlier percentages.
                if (headBaseParams == null) {
                    headBaseParams = new ViewGroup.LayoutParams(params);
                }
                if (initButton.getWidth() > 0) {
                    // Width and height are percentages of the base size. For example, a base width
                    // of 200 with getWidth() 50 gives 100, and 0 or less keeps the current value.
                    params.width = headBaseParams.width * initButton.getWidth() / 100;
                }

                if (initButton.getHeight() > 0) {
                    params.height = headBaseParams.height * initButton.getHeight() / 100;
                }
                headButton.setLayoutParams(params);
            } else {
                // For any other head type the button is only looked up and given the click
                // listener; its text, visibility and size are left as they are.
                headButton = (Button) findViewById(R.id.button_checkin);
            }

            if (DEBUG) {
                Log.d(TAG, "HeadButton is null: " + String.valueOf(headButton == null));
            }

            if (headButton != null) {
                headButton.setOnClickListener(this);
            }
        }
    }

    /** Restores dashboard buttons. */
    private void prepareDashboardBtns() {

        if (DEBUG) {
            Log.i(TAG, "Updating dashboard buttons ...");
        }

        // Each button is first hidden and made visible only if the init pack defines it. Missing
        // buttons stay INVISIBLE and keep their place in the layout.
        for (int i = 0; i < btnViews.size(); i++) {
            final int buttonNumber = i + 1;
            final LoadableTextView dsbButton = btnViews.get(i);
            dsbButton.setVisibility(View.INVISIBLE);

            // prepare for background loading task
            dsbButton.setImagesManagerContext(getImagesContext());

            // Get initpack corresponding for current button.
            final InitButtonData initButton = getGartador().getInitPack().getDashboard().getDashboardButtons()
                    .get(buttonNumber);

            // if init pack returned null -- there is no this button;
            if (initButton == null) {
                if (DEBUG) {
                    Log.d(TAG, "No button for index: " + i + ". <continue>");
                }
                continue;
            }

            // change view properties
            dsbButton.setText(initButton.getTitle() != null ? initButton.getTitle() : "");
            if (initButton.getIconUrl() != null && initButton.getIconUrl().startsWith("http://")) {
                if (DEBUG) {
                    Log.i(TAG, "Uploading image for index: " + buttonNumber);
                }
                dsbButton.setLoadableDrawable(Uri.parse(initButton.getIconUrl()));
            } else if (initButton.getIconUrl() != null && initButton.getIconUrl().startsWith("drawable/")) {
                if (DEBUG) {
                    Log.i(TAG, "Setting image from resource for index: " + buttonNumber);
                }
                final int resId = getResources()
                        .getIdentifier(initButton.getIconUrl(), null, getPackageName());
                dsbButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resId), null, null);
            }
            dsbButton.setVisibility(View.VISIBLE);
            dsbButton.setOnClickListener(this);
        }
    }

    /** Sets even width to all visible buttons. */
    private void updateButtonsWidth() {

        // First step: get max width of buttons.
        this.maxWidth = btnViews.get(0).getHeight();
        // The starting value is the first button's height, so the shared width is never less than
        // it. For example, a height of 80 with visible widths of 70 and 90 gives 90 for both.
        for (int i = 0; i < btnViews.size(); i++) {
            if (btnViews.get(i).getVisibility() == View.VISIBLE && maxWidth < btnViews.get(i).getWidth()) {
                maxWidth = btnViews.get(i).getWidth();
            }
        }
        // Second step: set this width to all buttons.
        for (int i = 0; i < btnViews.size(); i++) {
            // Invisible buttons are skipped in both passes, so missing slots neither affect nor
            // receive the width.
            if (btnViews.get(i).getVisibility() == View.VISIBLE) {
                btnViews.get(i).setWidth(maxWidth);
            }
        }
    }

    @Override
    public void onClick(final View view) {

        // Two cases: user hits main button or dashboard button
        if (headButton == null || view.getId() != headButton.getId()) {
            for (int i = 0; i < btnViews.size(); i++) {
                if (btnViews.get(i).getId() == view.getId()) {
                    if (DEBUG) {
                        Log.d(TAG, "Clicked button with index: " + i);
                    }
                    final HashMap<Integer, InitButtonData> dashBtns = getGartador().getInitPack().getDashboard()
                            .getDashboardButtons();
                    // The init pack map is keyed from 1, while the counter cleanup below receives
                    // the zero-based index i.
                    final InitButtonData clickedBtn = dashBtns.get(i + 1);

                    // clean counter
                    startService(Gartador.cleanupNotificationCountersIntent(this, i));

                    GartadorLinksHelper.resolveAndStart(this, clickedBtn.getLink());
                    // Stops after the first match, so only one link is started per click.
                    return;
                }
            }
        } else { // if head button being pressed.
            GartadorLinksHelper.resolveAndStart(this, getGartador().getInitPack().getDashboard().getHeadButton()
                    .getLink());
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only the help dialog id is handled here; any other id yields null.
        Dialog dialog = null;

        switch (id) {
        case HELP_MESSAGE_DIALOG_ID:
            dialog = HelpMessageHelper.createDialog(this);
            break;

        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
        // Runs each time the help dialog is shown, so its content is reloaded on every display.
        case HELP_MESSAGE_DIALOG_ID:
            HelpMessageHelper.loadUrl();
            break;

        default:
            break;
        }
    }

    /** Init Bubbles refs. */
    private void initBubbles() {
        // The order matches btnViews, so bubble i belongs to button i and shows counter i.
        bubbleViews = new TextView[] { (TextView) findViewById(R.id.dashboard_bubble_1),
                (TextView) findViewById(R.id.dashboard_bubble_2), (TextView) findViewById(R.id.dashboard_bubble_3),
                (TextView) findViewById(R.id.dashboard_bubble_4), (TextView) findViewById(R.id.dashboard_bubble_5),
                (TextView) findViewById(R.id.dashboard_bubble_6), (TextView) findViewById(R.id.dashboard_bubble_7),
                (TextView) findViewById(R.id.dashboard_bubble_8), (TextView) findViewById(R.id.dashboard_bubble_9) };

    }

    @Override
    public void onSearchQuery(final String query, final Object cookie) {
        // The cookie is ignored. An empty or null query opens the head link unchanged; otherwise q
        // is appended with encoding, for example "?q=pizza", or "&q=pizza" after an existing
        // query.
        String url = getGartador().getInitPack().getDashboard().getHeadButton().getLink();
        if (!TextUtils.isEmpty(query)) {
            final Uri uri = Uri.parse(url);
            url = uri.buildUpon().appendQueryParameter("q", query).toString();
        }

        GartadorLinksHelper.resolveAndStart(this, url);
    }

    @Override
    public Map<String, String> getEventParameters() {
        // No extra parameters are supplied for statistics events from this screen.
        return null;
    }

    /** Listener for dialog about turning location providers. */
    private class PositionDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (Constants.DEBUG_GUI) {
                Log.i(TAG, "OnClick");
            }

            switch (which) {
            // no button clicked.
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;

            // yes button clicked.
            case DialogInterface.BUTTON_POSITIVE:
                // Settings open when either provider is still off at the moment of the click;
                // opening them also dismisses the dialog.
                if (!AppUtils.isGpsEnabled(getBaseContext()) || !AppUtils.isNetworkEnabled(getBaseContext())) {
                    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.cancel();
                }
                break;
            }
        }
    }

    /** Retrieves counter values and updates views in ui thread. */
    private class NotificationCountersTask extends AsyncTask<Void, Void, NotificationCounters> {

        @Override
        protected NotificationCounters doInBackground(final Void... params) {
            final ContentResolver resolver = getContentResolver();
            // obtain counters object
            NotificationCounters currentCounters = null;
            // The same counters URI is read each time the screen starts, and the cursor is closed
            // in the finally block even if parsing throws.
            Cursor currentCountersCursor = resolver.query(
                    GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null, null, null);
            try {
                currentCountersCursor.moveToFirst();
                // The moveToFirst result is not checked; fromCursor fills a fresh
                // NotificationCounters from whatever row the cursor is on.
                currentCounters = NotificationCounters.Contract.fromCursor(currentCountersCursor,
                        new NotificationCounters());
            } finally {
                currentCountersCursor.close();
            }
            return currentCounters;
        }

        @Override
        protected void onPostExecute(final NotificationCounters result) {
            if (result != null) {
                if (DEBUG) {
                    Log.d(TAG, "counters = " + Arrays.toString(result.getCounters()));
                }
                // Fills at most nine bubbles, bounded by the array length. setNumOrHide presumably
                // hides a bubble whose counter is empty and otherwise shows the number.
                for (int i = 0; i < 9 && i < bubbleViews.length; i++) {
                    AppUtils.setNumOrHide(bubbleViews[i], result.getCounters()[i]);
                }
            }

        }
    }

    /** Loads current balance and update ui. */
    private class LoadBalanceTask extends AsyncTask<Void, Void, Float> {

        @Override
        protected Float doInBackground(final Void... params) {
            final Cursor cursor = getContentResolver().query(
                    GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, BALANCE_PROJECTION, null, null, null);
            try {
                // The balance is the only projected column, so index 0 is used. An empty cursor
                // yields 0.
                return cursor.moveToFirst() ? cursor.getFloat(0) : 0f;
            } finally {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(final Float result) {
            final ActionBarSupport actionBarSupport = getActionBarSupport();
            // The balance text is set only when the activity still has action bar support.
            if (actionBarSupport != null) {
                // "#.#" keeps at most one fractional digit and drops a trailing zero, for example
                // 12.34 becomes "12.3" and 5.0 becomes "5".
                final String balance = new DecimalFormat("#.#").format(result);
                actionBarSupport.setBalanceString(balance);
            }
        }

    }

}
