/*
 * Lets the user plan a visit to a place. It first loads the user's existing meetings for that
 * place and lists them, then sends a plan request with a comment and, optionally, a date and time.
 * Both requests share one ApiMethodsSupport callback, which tells them apart by comparing the
 * operation with each builder's getOperation and posts all UI work through runOnUiThread. The
 * chosen date and the loaded meetings survive a configuration change through
 * onRetainNonConfigurationInstance, so a rotated screen neither reloads the list nor loses the
 * date. On success it returns RESULT_OK with the new meeting id in EXTRA_MEETINGS, or -1 when the
 * server sent no model, and finishes.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.googlecode.android.widgets.dateslider.DateSlider;
import com.googlecode.android.widgets.dateslider.DateTimeSlider;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.MeetingData;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.PlanVisitRequestBuilder;
import ru.gartador.request.builder.UserMeetingRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.EditBox;

/**
 * Activity that provides API call Plan visit to the place
 * 
 */
public class PlanVisitActivity extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DateSlider.OnDateSetListener,
        View.OnTouchListener, CollectStatsActivity {

    /**
     * Divisor that turns Calendar milliseconds into the seconds value passed to setDatetime, e.g.
     * 1,234,000 ms becomes 1,234.
     */
    private static final int MILLI = 1000;
    /**
     * Name of the extra field holding id of place, id is long
     */
    public static final String EXTRA_ID = "extra_id";

    /**
     * Name of the extra field holding id of meeting, id is int. If it equals -1, no meetings were added.
     */
    public static final String EXTRA_MEETINGS = "extra_meetings";

    /**
     * Used on date/time selector dialog
     */
    private static final int DATESELECTOR_ID = 0;

    private EditBox comments;

    private View button;

    private ToggleButton addTimeButton;

    private View timeButton;
    private Button day;
    private Button month;
    private Button year;
    private Button hours;
    /**
     * The date shown on the day, month, year and hours buttons. It is null only until onCreate
     * fills it from the retained state or from the current time.
     */
    private Calendar lastDate = null;

    /**
     * Switches between the progress view, the error view and the main form.
     */
    private StateWindowHelper stateHelper;
    private LinearLayout plansContainer;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_form);
        // Progress shows at once because the form stays hidden until formPlans runs after the
        // meetings arrive or are restored.
        stateHelper = new StateWindowHelper(findViewById(R.id.plan_form_state),
                findViewById(R.id.plan_main_form));
        stateHelper.showProgress();
        comments = (EditBox) findViewById(R.id.plan_comment);
        button = findViewById(R.id.plan_go);
        button.setOnClickListener(this);
        addTimeButton = (ToggleButton) findViewById(R.id.plan_time_button);
        addTimeButton.setOnCheckedChangeListener(this);
        addTimeButton.setOnClickListener(this);
        timeButton = findViewById(R.id.time_button);
        timeButton.setOnClickListener(this);
        timeButton.setOnTouchListener(this);

        day = (Button) findViewById(R.id.plan_time_day);
        day.setOnClickListener(this);
        day.setOnTouchListener(this);
        month = (Button) findViewById(R.id.plan_time_month);
        month.setOnClickListener(this);
        month.setOnTouchListener(this);
        year = (Button) findViewById(R.id.plan_time_year);
        year.setOnClickListener(this);
        year.setOnTouchListener(this);
        hours = (Button) findViewById(R.id.plan_time_hours);
        hours.setOnClickListener(this);
        hours.setOnTouchListener(this);

        plansContainer = (LinearLayout) findViewById(R.id.plans_container);

        // On a first start this is null and the defaults below apply. After a configuration change
        // it carries the previous instance's date and meetings.
        SavedState state = (SavedState) getLastNonConfigurationInstance();
        if (state != null) {
            lastDate = state.date;
            lastMeetings = state.meetings;
        }

        if (lastDate == null) {
            // The default is now plus 30 minutes, so a fresh form starts with a time that validate
            // accepts.
            lastDate = Calendar.getInstance();
            lastDate.add(Calendar.MINUTE, 30);
        }
        setupDate(lastDate);

        // Both builders must exist before retrievePlans runs and before any callback compares
        // operations against them.
        requestBuilder = new PlanVisitRequestBuilder(this, getApiMethodsSupport());
        meetingsRB = new UserMeetingRequestBuilder(this, getApiMethodsSupport());
        // The checked-change listener is not called for the toggle's initial or restored state, so
        // the date buttons' enabled state is applied by hand here.
        onCheckedChanged(addTimeButton, addTimeButton.isChecked());
        getNotificationBarSupport().initialize();
        // Meetings are fetched only when none were retained. A retained list, even an empty one,
        // is drawn without a request.
        if (lastMeetings == null) {
            retrievePlans();
        } else {
            formPlans(lastMeetings);
        }
    }

    /**
     * Forms list of plans
     * 
     * @param model
     */
    private void formPlans(GroupedItemsList<MeetingData> model) {
        // The list is stored even when it is null or empty so it can be retained. A retained null
        // means the next instance runs retrievePlans again.
        lastMeetings = model;
        if (model != null && !model.isEmpty()) {
            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_container_pad);

            for (MeetingData meeting : model) {
                // Each meeting gets its own inflated row, appended to plansContainer; the
                // container is not cleared first.
                View planItem = getLayoutInflater().inflate(R.layout.place_plan_item, null);
                TextView dateLabel = (TextView) planItem.findViewById(R.id.plan_date);
                dateLabel.setText(meeting.getDatetimeString());
                // The trailing spaces separate the date, time and comment texts. The space after
                // the time is added only when setTextOrHide left that label visible.
                dateLabel.append(" ");
                TextView timeLabel = (TextView) planItem.findViewById(R.id.plan_time);
                AppUtils.setTextOrHide(timeLabel, meeting.getTimeString());
                if (timeLabel.getVisibility() == View.VISIBLE) {
                    timeLabel.append(" ");
                }
                TextView commentLabel = (TextView) planItem.findViewById(R.id.plan_comment);
                AppUtils.setTextOrHide(commentLabel, meeting.getDescription());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = bottomMargin;
                plansContainer.addView(planItem, params);
            }
        }
        // The form is shown even for a null or empty list, so a user with no meetings still leaves
        // the progress state.
        stateHelper.showMain();
    }

    /**
     * Holder passed from onRetainNonConfigurationInstance to the next instance's onCreate through
     * getLastNonConfigurationInstance.
     */
    static class SavedState {
        /**
         * Selected by user time (already retrieved values)
         */
        Calendar date;

        /**
         * Meeting retrieved from server
         */
        GroupedItemsList<MeetingData> meetings;
    }

    /**
     * Used to save information about what date user provided into dialog on configuration change event.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The Calendar and list are handed over as references, so the new instance keeps working
        // on the same objects.
        SavedState state = new SavedState();
        state.date = lastDate;
        state.meetings = lastMeetings;
        return state;
    }

    /**
     * Shows values of the date on the date buttons
     * 
     * @param date
     *            Date to show
     */
    private void setupDate(Calendar date) {
        // %td gives the two-digit day of month and %tB the full month name in the default locale.
        day.setText(String.format("%td", date));
        month.setText(String.format("%tB", date));
        year.setText(String.valueOf(date.get(Calendar.YEAR)));
        // The minutes come from roundMinutes applied to lastDate, not to the date argument. In
        // every call here the two are the same object, since onDateSet assigns lastDate before
        // calling setupDate.
        hours.setText(String.format("%tH:%02d", date, DateTimeSlider.roundMinutes(lastDate)));
    }

    /**
     * {@inheritDoc}
     */
    public void onDateSet(DateSlider view, Calendar selectedDate) {
        // Becomes the date that commitRequest sends, validate checks and the retained state keeps.
        lastDate = selectedDate;
        setupDate(selectedDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog res;
        switch (id) {
            case DATESELECTOR_ID:
                // Android's managed dialogs call onCreateDialog only the first time showDialog is
                // used for an id. The slider is therefore seeded with lastDate as it was at that
                // first call.
                res = new DateTimeSlider(this, this, lastDate);
                break;

            default:
                res = null;
                break;
        }
        return res;
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        // Every click first hides the soft keyboard that may be open for the comment box.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
        switch (v.getId()) {
            case R.id.plan_time_button:
                // A ToggleButton changes its checked state before its click listener runs. The
                // dialog therefore opens only when the time option is switched on, not when it is
                // switched off.
                if (addTimeButton.isChecked()) {
                    showDialog(DATESELECTOR_ID);
                }
                break;
            case R.id.time_button:
                showDialog(DATESELECTOR_ID);
                break;
            case R.id.plan_time_day:
            case R.id.plan_time_month:
            case R.id.plan_time_year:
            case R.id.plan_time_hours:
                // The four date buttons act as parts of one time control and forward their clicks
                // to timeButton, which opens the date dialog.
                timeButton.performClick();
                break;
            case R.id.plan_go:
                commitRequest();
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch on the date buttons or on timeButton is replayed on timeButton, so the group
        // presses and clicks as one control. Returning true for those ids stops the touched view
        // from handling the event itself, so timeButton never handles it twice.
        timeButton.onTouchEvent(event);

        boolean res;
        switch (v.getId()) {
            case R.id.time_button:
            case R.id.plan_time_day:
            case R.id.plan_time_month:
            case R.id.plan_time_year:
            case R.id.plan_time_hours:
                res = true;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * {@inheritDoc}
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The five date controls follow the toggle. When it is off, they cannot be used and
        // commitRequest sends no datetime.
        timeButton.setEnabled(isChecked);
        timeButton.setFocusable(isChecked);
        day.setEnabled(isChecked);
        day.setFocusable(isChecked);
        month.setEnabled(isChecked);
        month.setFocusable(isChecked);
        year.setEnabled(isChecked);
        year.setFocusable(isChecked);
        hours.setEnabled(isChecked);
        hours.setFocusable(isChecked);
    }

    /**
     * Sends request to server
     */
    private void commitRequest() {
        if (validate()) {
            // The submit button stays disabled until onOperationFinished re-enables it, which
            // prevents a second submission while a request is running.
            stateHelper.showProgress();
            disableControls();
            // Clearing drops fields from an earlier attempt, e.g. a datetime from a retry made
            // before the toggle was switched off.
            requestBuilder.clear();
            if (addTimeButton.isChecked()) {
                // Minutes are rounded and seconds and milliseconds are zeroed, so the sent time
                // matches what the hours button shows.
                lastDate.set(Calendar.MINUTE, DateTimeSlider.roundMinutes(lastDate));
                lastDate.set(Calendar.SECOND, 0);
                lastDate.set(Calendar.MILLISECOND, 0);
                requestBuilder.setDatetime(lastDate.getTimeInMillis() / MILLI);
            }
            // The place id is -1 when the launching intent carries no EXTRA_ID.
            requestBuilder.setPlaceId(getIntent().getLongExtra(EXTRA_ID, -1));
            requestBuilder.setDescription(comments.getTextString());
            requestBuilder.execute();
        }
    }

    /**
     * Validates all the parameters
     * 
     * @return true if validation succeed
     */
    private boolean validate() {
        // The comment box applies its own rules first; the date is checked only if the comment
        // passes.
        boolean result = comments.validate();
        if (result) {
            // This check runs only when the time toggle is checked, since no date is sent
            // otherwise.
            if (addTimeButton.isChecked() && lastDate.before(Calendar.getInstance())) {
                // A time already in the past fails with a toast, e.g. the default
                // now-plus-30-minutes left untouched for more than half an hour.
                result = false;
                GUIUtils.showToast(this, R.string.bad_plan_time);
            }
        }
        return result;
    }

    /**
     * meetingsRB loads the existing meetings; lastMeetings keeps the result so it can be retained
     * and redrawn.
     */
    private UserMeetingRequestBuilder meetingsRB = null;
    private GroupedItemsList<MeetingData> lastMeetings = null;

    private void retrievePlans() {
        // Also used as the reload action after a connection error during the meetings load.
        meetingsRB.clear();
        meetingsRB.setPlaceId(getIntent().getLongExtra(EXTRA_ID, -1));
        meetingsRB.execute();
    }

    /**
     * Only the submit button is toggled; the date controls keep their state.
     */
    private void disableControls() {
        button.setEnabled(false);
    }

    private void enableControls() {
        button.setEnabled(true);
    }

    // REQUESTS
    private PlanVisitRequestBuilder requestBuilder = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ApiMethodsSupport<?> createApiMethodsSupport() {
        return new ApiMethodsSupport<Serializable>(this, new ApiMethodsSupport.RequestCallback<Serializable>() {

            @Override
            protected void processSuccess(int token, Operation operation, final String message, Uri data,
                    final Serializable model) {
                // Anything other than the meetings load is treated as the plan result.
                // filterOperation admits only these two operations.
                if (operation == meetingsRB.getOperation()) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // A meetings-load model is cast to GroupedItemsList without a check.
                            formPlans((GroupedItemsList<MeetingData>) model);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            operationSuccess(message, model);
                        }
                    });
                }
            }

            @Override
            public Class<Serializable> getModelClass() {
                return Serializable.class;
            }

            @Override
            protected boolean filterOperation(int token, Operation o) {
                // Accepts only operations issued by this screen's two builders, compared by
                // identity.
                return o == requestBuilder.getOperation()
                        || o == meetingsRB.getOperation();
            }

            @Override
            protected void onOperationFinished(Operation operation) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        // Re-enables the submit button after either operation ends, whatever the
                        // outcome.
                        enableControls();
                    }
                });
            }

            @Override
            protected void processConnectionError(Operation operation, String internalMessage) {
                // The reload action retries whichever request failed: commitRequest for the plan,
                // or retrievePlans for the meeting list.
                if (operation == requestBuilder.getOperation()) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR,
                                    new StateWindowHelper.ReloadActionDefiner(PlanVisitActivity.this) {
                                        public void onClick(View v) {
                                            commitRequest();
                                        }
                                    });
                            stateHelper.resolveState(Constants.STATE_CONNECTION_ERROR,
                                    getString(R.string.error_connection));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR,
                                    new StateWindowHelper.ReloadActionDefiner(PlanVisitActivity.this) {
                                        public void onClick(View v) {
                                            retrievePlans();
                                        }
                                    });
                            stateHelper.resolveState(Constants.STATE_CONNECTION_ERROR,
                                    getString(R.string.error_connection));
                        }
                    });
                }
            }

            @Override
            protected void processServerError(Operation operation, int code, String internalMessage) {
                // The base handling runs first. Then a failed meeting load is drawn as an empty
                // list so the form still appears and a visit can still be planned, while a failed
                // plan just returns to the form.
                super.processServerError(operation, code, internalMessage);
                if (operation == meetingsRB.getOperation()) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            formPlans(new GroupedItemsList<MeetingData>(0));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            stateHelper.showMain();
                        }
                    });
                }
            }
        });
    }

    /**
     * Method executed if the visit has been planned successfully
     * 
     * @param message
     *            message to show to user
     */
    protected void operationSuccess(String message, Serializable model) {
        // The toast repeats the date exactly as the buttons show it: the two-digit day, the month
        // name, the year, and the time such as 14:30.
        if (addTimeButton.isChecked()) {
            GUIUtils.showToast(
                    this,
                    getString(R.string.visit_planned_on,
                            String.format("%s %s %s", day.getText(), month.getText(), year.getText()),
                            hours.getText()));
        } else {
            GUIUtils.showToast(this, R.string.visit_planned);
        }
        // A successful plan's model is cast to Integer as the new meeting id. A null model becomes
        // -1, the value EXTRA_MEETINGS documents for no meeting added.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_MEETINGS, model == null ? -1 : ((Integer)model)));
        finish();
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getEventParameters() {
        // This screen adds no extra parameters to collected events.
        return null;
    }

}
