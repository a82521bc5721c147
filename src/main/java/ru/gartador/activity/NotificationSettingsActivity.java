/*
 * Shows the notification settings as a list that loads once, with a header and a save button, and
 * sends the user's choices back to the server. The get builder becomes the list's request builder,
 * while the update builder is kept apart and is only executed from onClick. Every change the
 * adapter reports enables the save button through NotifSettingsObserver. Saving joins the ids of
 * elements with email or push equal to 1 into comma-separated strings and disables the button. It
 * then shows a progress dialog that the callback dismisses when an operation from either builder
 * succeeds.
 */
package ru.gartador.activity;

import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.NotificationSettingsData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.NotifySettingsRequestBuilder;
import ru.gartador.request.builder.NotifySettingsUpdateRequestBuilder;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.ProgressDialog;
import ru.gartador.widget.RequestBuilderAdapter;

public class NotificationSettingsActivity extends OneTimeLoadListActivity<NotificationSettingsData>
        implements View.OnClickListener {
    
    /** Logging tag. */
    private static final String TAG = "NotifSettingsA";
    
    /** Progress dialog shown while saving. */
    private ProgressDialog progressDialog;
    /** Save button. */
    private Button saveBtn;

    /** Get request builder. */
    private NotifySettingsRequestBuilder getRBuilder;
    /** Update request builder. */
    private NotifySettingsUpdateRequestBuilder updateRBuilder;
    
    @Override
    protected ModelListAdapter.ElementRenderer<NotificationSettingsData> createRenderer() {
        return Renderers.NOTIFICATION_SETTINGS_RENDERER;
    }

    @Override
    protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
        return FictionProviders.NOTIF_SETTINGS_FICTION_PROVIDER;
    }
    
    @Override
    protected boolean canBeIndexed() {
        return false;
    }

    /**
     * The save button starts disabled and is only enabled when the adapter reports a change.
     */
    @Override
    protected void setupLayout(final Bundle savedInstanceState) {
        setContentView(R.layout.list_with_action_bar_notif_settings_header);
        View header = findViewById(R.id.notification_settings_header);
        // Registers the header with the list's state window helper as an additional view.
        findListView().getStateWindowHelper().setAdditionalView(header);
        saveBtn = (Button) findViewById(R.id.button_save);
        saveBtn.setEnabled(false);
    }

    @Override
    protected void initGuiSupport() {
        super.initGuiSupport();
        // Registers this activity as the listener of the action bar save button.
        getActionBarSupport().addSaveButton(this, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //building get request builder
        getRBuilder = new NotifySettingsRequestBuilder(this, getApiMethodsSupport());
        // Makes the get builder the one the list loads its data through.
        setRequestBuilder(getRBuilder);
        
        //building update request builder
        updateRBuilder = new NotifySettingsUpdateRequestBuilder(this, getApiMethodsSupport());
        
        // Every onChanged notification from the adapter enables the save button, whatever caused
        // it.
        getAdapter().registerDataSetObserver(new NotifSettingsObserver(this));
    }
    
    /**
     * @param responseStr - build string
     * @param addValue - value to append
     * @return modified string with new value
     */
    private String buildCheckedNotifs(final String responseStr, final long addValue) {
        String result = responseStr;
        if (result == null) {
            result = new String(String.valueOf(addValue));
        } else {
            result = result.concat("," + String.valueOf(addValue));
        }
        return result;
    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_save:
                // Fiction elements are left out, so only real settings rows are sent.
                ArrayList<NotificationSettingsData> modelCopy = getAdapter().copyNonFictionElements();
                // Both strings stay null while no element is checked, so the matching setter is
                // skipped below.
                String checkedEmails = null;
                String checkedPushes = null;
                for (NotificationSettingsData n : modelCopy) {
                    if (n.getEmail() == 1) {
                        checkedEmails = buildCheckedNotifs(checkedEmails, n.getId());
                    }
                    if (n.getPush() == 1) {
                        checkedPushes = buildCheckedNotifs(checkedPushes, n.getId());
                    }
                }
                if (checkedEmails != null) {
                    updateRBuilder.setCheckedEmails(checkedEmails);
                }
                if (checkedPushes != null) {
                    updateRBuilder.setCheckedPushes(checkedPushes);                    
                }
                // Disabled before the request is sent; it is enabled again by the next change the
                // adapter reports.
                saveBtn.setEnabled(false);

                //showing progress dialog
                progressDialog = GUIUtils.showProgressDialog(this, false);

                //execute request builder
                updateRBuilder.execute();
                break;
        default:
            break;
        }
    }
    
    @Override
    protected RequestBuilderAdapter.RBAdapterCallback<NotificationSettingsData,
            RequestBuilder, OneTimeLoadAdapter<NotificationSettingsData>> createCallback() {
        return new RequestBuilderAdapter.RBAdapterCallback<NotificationSettingsData,
                RequestBuilder, OneTimeLoadAdapter<NotificationSettingsData>>() {
            @Override
            protected boolean filterOperation(final int token, final Operation o) {
                // Only operations from this screen's two builders reach this callback; all others
                // are ignored.
                return (getRBuilder.getOperation() == o) ||
                        (updateRBuilder.getOperation() == o);
            }
            
            @Override
            protected void processSuccess(final int token, final Operation operation,
                    final String message, final Uri data, final GroupedItemsList model) {
                super.processSuccess(token, operation, message, data, model);
                // Dismissed only if a save actually opened a dialog that is still showing; a
                // successful load of the list leaves it alone.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onError(final Operation operation) {
                super.onError(operation);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
    }
    
    /** This method makes save button activated. */
    public void activateSaveBtn() {
        saveBtn.setEnabled(true);
    }
    
    /**
     * Static, so it holds the activity only through its own field.
     */
    private static class NotifSettingsObserver extends DataSetObserver {
        
        private NotificationSettingsActivity activity;
        
        public NotifSettingsObserver(final NotificationSettingsActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public void onChanged() {
            super.onChanged();
            if (activity != null) {
                activity.activateSaveBtn();
            }
        }
        
    }

}
