/*
 * Shows one list of people and phone contacts gathered from the sources ticked in a header of
 * checkboxes, and lets the user send friendship requests or invitations from it. The activity
 * snapshots the checkboxes into a CheckboxState and passes it to a FriendsImporter. load installs
 * whichever request builder should back the list. RequestCallback accepts only results whose
 * operation matches the import builder or the latest invite builder, and routes each by operation
 * type. resolveContactState.position links a row click to the result that later updates that row.
 * The import builder, checkbox snapshot and row position survive a configuration change through
 * NonConfigurationHolder.
 */
package ru.gartador.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.contacts.FriendsImporter;
import ru.gartador.contacts.GeneralFriendsImporter;
import ru.gartador.data.ContactData;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.FriendshipRequestBuilder;
import ru.gartador.request.builder.InviteSocialAllRequestBuilder;
import ru.gartador.request.builder.InviteSocialContactRequestBuilder;
import ru.gartador.request.builder.SearchByContactsRequestBuilder;
import ru.gartador.social.SocialCheckboxGUIHelper;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.RelationAwareElement;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.renderers.ImportFriendsRenderer;
import ru.gartador.widget.FetchableListView;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

/**
 * Activity for importing social friends and contacts
 */
public class ImportFriendsActivity extends
        OneTimeLoadListActivity<UniqueObject> implements ImportFriendsRenderer.InviteClickListener,
        ImportFriendsRenderer.InviteContactListener, AdapterView.OnItemClickListener,
        FriendsImporter.FriendsImporterCaller, Observer, CollectStatsActivity {

	private static final String TAG = "ImportFriendsActivity";
	/**
	 * Gates every Log.d call in this class, so debug logging follows the GUI debug constant.
	 */
	private static final boolean DEBUG = Constants.DEBUG_GUI;
	
    public static final int[] FRIENDS_PLURALS = new int[] { R.string.friends_pl,
            R.string.friends1, R.string.friends2 };
    /**
     * Key of the string extra that resolveIntentMessage reads from the invite-options result; the
     * message is shown as a toast and stored on the contact.
     */
    public static final String EXTRA_RESULT_MESSAGE = "result_message";
    
    /**
     * startTask uses these codes to pick which stored group type goes into the invite-all request;
     * any other code makes startTask return false without sending anything.
     */
    private static final int TASK_NONE = -1;
	private static final int TASK_USERS = 0;
	private static final int TASK_CONTACTS = 1;
	
	/**
	 * Let onActivityResult tell a profile result from an invite-options result; any other request
	 * code is passed to the superclass.
	 */
	private static final int REQUEST_PROFILE = 100;
    private static final int REQUEST_INVITE_CONTACT = 101;
    
    /**
     * Ids handled by onCreateDialog; an id without a case there is delegated to the superclass.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_CONFIRM_INVITE = 4;
    private static final int DIALOG_CONFIRM_FRIENDSHIP = 5;
    private static final int DIALOG_CONTACTS = 10;
    
    /**
     * setExtendedMessages fills these from entries 0 to 3 of the server message array, in the
     * order fb, vk, twitter, contacts.
     */
    private TextView vkSocialStatus;
    private TextView fbSocialStatus;
    private TextView contactsSocialStatus;
    private TextView twitterSocialStatus;
    
    /**
     * Inflated once and then added to or removed from the list by load, depending on the type of
     * request builder being shown.
     */
    private View headerView;
    
    private View fbContainer;
    private View vkContainer;
    private View twitterContainer;
    private View contactsContainer;

    /**
     * All four checkboxes share the id social_checkbox, so each one is looked up inside its own
     * container.
     */
    private CheckBox fbCb;
    private CheckBox vkCb;
    private CheckBox twitterCb;
    private CheckBox contactsCb;
    
    private SocialCheckboxGUIHelper socialGUIHelper;

    /**
     * Latest invite or friendship builder. filterOperation accepts a result when its operation
     * equals this builder's operation, and each new action replaces the builder.
     */
    private RequestBuilder inviteRequestBuilder;
    /**
     * Builder that currently backs the list, or null when nothing is shown. It is retained across
     * rotation with its context and performer detached.
     */
    private RequestBuilder importRb;

    /**
     * True until the import is known to be finished. onCreate uses it to choose between a fresh
     * import and reloading the retained importRb.
     */
    private boolean startImport = true;
    private FriendsImporter friendsImporter;

    /**
     * Starts true and is cleared by load; renewCheckboxState copies it into cbState for the
     * importer.
     */
    private boolean firstLoad = true;
    /**
     * True when none of the four checkboxes is ticked; recomputed on every renewCheckboxState.
     */
    private boolean nothingChecked;
    
    /**
     * Group types come from the renderer when its callback passes no single user or contact,
     * meaning "invite all in this group". They are stored until the confirmation dialog's Yes
     * button reaches startTask.
     */
    private String userGroupType;
    private String contactGroupType;
    
    /**
     * Position of the row last acted on. Click handlers write it, and the success callback and
     * onActivityResult read it to update that same row.
     */
    private ResolveContactState resolveContactState;
    
    private int requestBuilderTaskType;
    
    /**
     * A single snapshot object that renewCheckboxState overwrites in place before every import or
     * invite-all request.
     */
    private CheckboxState cbState;

    /**
     * Snapshot of which sources are selected plus the first-load flag. The fields are private, but
     * the enclosing activity writes them directly in renewCheckboxState; other readers use the
     * getters.
     */
    public static class CheckboxState {
        private boolean fbState;
        private boolean vkState;
        private boolean twitterState;
        private boolean contactsState;

        private boolean firstLoad;
        
        public CheckboxState(boolean fbState, boolean vkState,
                boolean twitterState, boolean contactsState, boolean firstLoad) {
            super();
            this.fbState = fbState;
            this.vkState = vkState;
            this.twitterState = twitterState;
            this.contactsState = contactsState;
            this.firstLoad = firstLoad;
        }
        
        public boolean fbEnabled() {
            return fbState;
        }
        
        public boolean vkEnabled() {
            return vkState;
        }
        
        public boolean twitterEnabled() {
            return twitterState;
        }
        
        public boolean contactsEnabled() {
            return contactsState;
        }
        
        public boolean isFirstLoad() {
            return firstLoad;
        }
    }
    
    /**
     * Returned from onRetainNonConfigurationInstance and unpacked in onCreate and in
     * resolveElementsFromNonConfigurationInstance, so a rotated activity keeps its list, builder
     * and checkbox state.
     */
    private static class NonConfigurationHolder {
        CheckboxState cbState;
        RequestBuilderListActivity.ElementsHolder<UniqueObject> elements;
        RequestBuilder rb;
        int requestBuilderTaskType;
        boolean importerFinished;
        ResolveContactState resolveContactState;
    }

    /**
     * Kept as an object rather than a plain int so the same instance can be handed across a
     * configuration change through the holder.
     */
    private static class ResolveContactState {
        int position;
    }
    
    @Override
    protected boolean canBeIndexed() {
    	return false;
    }
    
    @Override
    protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
        return FictionProviders.UNIQUE_OBJ_FICTION_PROVIDER;
    }

    @Override
    protected ModelListAdapter.ElementRenderer<UniqueObject> createRenderer() {
        return new ImportFriendsRenderer(this, this);
    }

    @Override
    protected RequestCallback createCallback() {
        return new RequestCallback();
    }
    
    /**
     * Returns the application context rather than the activity itself.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public RequestPerformer<?> getRequestPerformer() {
        return getApiMethodsSupport();
    }

    /**
     * Relies on the layout's list view being a FetchableListView; any other view type fails this
     * cast.
     */
    @Override
    public FetchableListView getResultsView() {
        return (FetchableListView) findListView();
    }

    @Override
    protected void setupLayout(Bundle savedInstanceState) {
        // Builds the list with the social header. The header is added to the inner ListView before
        // its child views are looked up, and the search panel is registered as an extra view with
        // the list's state window helper.
        setContentView(R.layout.import_friends);

        findListView().setOnItemClickListener(this);
        
        // Inflated without a parent because it is attached only as a list header view.
        headerView = getLayoutInflater().inflate(R.layout.import_friends_header, null, false);
        
        FetchableListView list = (FetchableListView) findListView();

        list.getCoreView().addHeaderView(headerView);

        initViews(headerView);
        
        // Dereferences friendsImporter, so the importer must already be assigned when layout setup
        // runs.
        friendsImporter.onSetupLayout(this);
        
        list.getStateWindowHelper().setAdditionalView(
                findViewById(R.id.search_panel));

        socialGUIHelper = new SocialCheckboxGUIHelper(headerView);
        socialGUIHelper.prepare();
        
        socialGUIHelper.setupCurrentStateView("import");
    }
    
    private void initViews(View headerView) {
        // Each container repeats the same child ids, which is why every lookup is scoped to its
        // container.
        fbContainer = headerView.findViewById(R.id.fb_container);
        vkContainer = headerView.findViewById(R.id.vk_container);
        twitterContainer = headerView.findViewById(R.id.twitter_container);
        contactsContainer = headerView.findViewById(R.id.contacts_container);
        
        fbSocialStatus = (TextView) fbContainer.findViewById(R.id.fb_social_status);
        vkSocialStatus = (TextView) vkContainer.findViewById(R.id.vk_social_status);
        twitterSocialStatus = (TextView) twitterContainer.findViewById(R.id.twitter_social_status);
        contactsSocialStatus = (TextView) contactsContainer.findViewById(R.id.contacts_social_status);
        
        fbCb = (CheckBox) fbContainer.findViewById(R.id.social_checkbox);
        vkCb = (CheckBox) vkContainer.findViewById(R.id.social_checkbox);
        twitterCb = (CheckBox) twitterContainer
                .findViewById(R.id.social_checkbox);
        contactsCb = (CheckBox) contactsContainer
                .findViewById(R.id.social_checkbox);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because setupLayout uses it; if the superclass runs
        // setupLayout during onCreate, a later assignment would leave it null there.
        friendsImporter = new GeneralFriendsImporter();
        
        super.onCreate(savedInstanceState);

        // Non-null only when this instance replaces one destroyed by a configuration change.
        Object lastData = getLastNonConfigurationInstance();

        if (lastData != null) {
            if (DEBUG) Log.d(TAG, "Have NonConfigurationInstance");
            
            NonConfigurationHolder holder = (NonConfigurationHolder) lastData;
            
            resolveContactState = holder.resolveContactState;

            // A finished importer means the retained builder already holds results, so no new
            // import is started.
            startImport = !holder.importerFinished;

            importRb = holder.rb;
            // The retained builder had its context and performer cleared in
            // onRetainNonConfigurationInstance, so both are reattached to this instance before any
            // reload.
            if (importRb != null) {
                importRb.setContext(this);
                importRb.setPerformer(getApiMethodsSupport());
            }

            cbState = holder.cbState;
        } else {
            // Fresh start: the snapshot is taken from the checkboxes as initViews found them.
            resolveContactState = new ResolveContactState();
            
            cbState = new CheckboxState(fbCb.isChecked(), vkCb.isChecked(),
                    twitterCb.isChecked(), contactsCb.isChecked(), firstLoad);
        }

        // A fresh or unfinished import starts the importer. Otherwise the retained builder is
        // reloaded, and a null builder makes load show the empty state and a toast.
        if (startImport) {
            sendRequest();
        } else {
            load(importRb);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onInviteContactClick(ContactData contactData, int position,
                                     String groupType) {
        // A concrete contact is invited at once or sent to the options screen. A null contact
        // means "invite the whole group", which is confirmed first through DIALOG_CONFIRM_INVITE.
        if (DEBUG) Log.d(TAG, "Invite contact " + contactData);
        if (contactData != null) {
            resolveContact(contactData, position);
        } else {
            contactGroupType = groupType;
            showDialog(DIALOG_CONFIRM_INVITE);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onInviteClick(PersonData user, int position, String groupType) {
        // A concrete user gets a propose or accept request, chosen by relation. Null means the
        // whole group, confirmed first through DIALOG_CONFIRM_FRIENDSHIP. The position is stored
        // so a successful result updates this row.
        if (DEBUG) Log.d(TAG, "Invite user " + user);
        if (user != null) {
            sendFriendship(user);
            resolveContactState.position = position;
        } else {
            userGroupType = groupType;
            showDialog(DIALOG_CONFIRM_FRIENDSHIP);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only PersonData rows open a profile. The position comes from the list itself, header
        // included, and matches how the REQUEST_PROFILE branch reads the row back through
        // getCoreView().
        Object data = parent.getItemAtPosition(position);
        if (data instanceof PersonData) {
            resolveContactState.position = position;

            startActivityForResult(((PersonData) data).profileIntent(this),
                    REQUEST_PROFILE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSearchRequested() {
        // Toggles focus on the search field together with the soft keyboard. Returning false keeps
        // the system search UI from opening.
        TextView searchField = (TextView) findViewById(R.id.search_field);
        if (searchField != null) {
            if (searchField.isFocused()) {
                searchField.clearFocus();
            } else {
                searchField.requestFocus();
            }

            AppUtils.toggleSoftInput(searchField);
        }
        return false;
    }

    private void removeAfterSend(int position) {
        removeAfterSend(position, true);
    }
    
    private void removeAfterSend(int position, boolean toast) {
        // Moves the row's relation forward after a request was sent: 0 becomes 3 and 2 becomes 1,
        // and any other value stays unchanged. For example, a row with relation 2 shows relation 1
        // after the refresh.
        RelationAwareElement pd = (RelationAwareElement) getListView().getAdapter()
                .getItem(position);
        switch (pd.getRelation()) {
            case 0:
                pd.setRelation(3);
                break;
            case 2:
                pd.setRelation(1);
                break;

            default:
                break;
        }

        getAdapter().notifyDataSetChanged();
        
        // Skipped when the caller has already shown its own message, as the invite-options result
        // does.
        if (toast) {
            GUIUtils.showToast(getApplicationContext(),
                    R.string.import_friends_request_sent);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = GUIUtils.createProgressDialog(this, false);
                break;

            // Yes sends an invite-all request for contactGroupType using the current checkboxes;
            // No only cancels.
            case DIALOG_CONFIRM_INVITE: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.app_name))
                        .setMessage(R.string.import_friends_confirm_invite)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @SuppressWarnings("unused")
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        startTask(TASK_CONTACTS);
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("unused")
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        dialog.cancel();
                                    }
                                }).create();
                break;
            }

            // Uses the same message as the contact dialog, but Yes runs TASK_USERS and so uses
            // userGroupType.
            case DIALOG_CONFIRM_FRIENDSHIP: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.app_name))
                        .setMessage(R.string.import_friends_confirm_invite)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @SuppressWarnings("unused")
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        startTask(TASK_USERS);
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("unused")
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        dialog.cancel();
                                    }
                                }).create();
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void resolveContact(ContactData contact, int position) {
        // Position is recorded before either branch, so both the options-screen result and the
        // success callback update the right row.
        resolveContactState.position = position;
        
        // Contacts flagged as show-more go to an options activity for a result; all others get an
        // invite request by id right away.
        if (contact.isShowMore()) {
            startActivityForResult(
                    Gartador.importFriendsOptionsIntent(this, contact),
                    REQUEST_INVITE_CONTACT);
        } else {
            InviteSocialContactRequestBuilder rb = new InviteSocialContactRequestBuilder(
                    getApiMethodsSupportContext(), getApiMethodsSupport());
            rb.setId(contact.getId());

            // Kept in the field so filterOperation lets the INVITE_SOCIAL_CONTACT result through.
            inviteRequestBuilder = rb;
            inviteRequestBuilder.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PROFILE:
                // profile activity
                if (resultCode == RESULT_OK) {
                    // Relation falls back to -1 when the extra is absent. It is written onto the
                    // row remembered when the profile was opened.
                    int relation = data.getIntExtra("relation", -1);
                    PersonData pd = (PersonData) getListView().getCoreView()
                            .getItemAtPosition(resolveContactState.position);
                    pd.setRelation(relation);
                    getAdapter().notifyDataSetChanged();
                }
                break;
                
            case REQUEST_INVITE_CONTACT:
                // On OK the message is shown and the relation is advanced without a second toast.
                // On RESULT_FIRST_USER only the message is applied and the relation stays as it
                // was.
                if (resultCode == RESULT_OK) {
                    resolveIntentMessage(data);
                    removeAfterSend(resolveContactState.position, false);
                } else if (resultCode == RESULT_FIRST_USER) {
                    resolveIntentMessage(data);
                    getAdapter().notifyDataSetChanged();
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    private void resolveIntentMessage(Intent data) {
        // Shows the returned message and also stores it as the contact's friendship description,
        // so the row can show it after the adapter refreshes.
        String message = data.getStringExtra(EXTRA_RESULT_MESSAGE);
        GUIUtils.showToast(this, message);

        ContactData contact = (ContactData) getAdapter().getItem(resolveContactState.position);
        contact.setFriendshipDescription(message);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationHolder holder = new NonConfigurationHolder();

        // The superclass's retained list elements are nested inside this holder;
        // resolveElementsFromNonConfigurationInstance unwraps them again.
        holder.elements = (RequestBuilderListActivity.ElementsHolder<UniqueObject>) super.onRetainNonConfigurationInstance();

        // Counts as finished if the importer reports it or if this instance never had to import,
        // so the next instance reloads importRb instead.
        holder.importerFinished = friendsImporter.isFinished() || !startImport;

        holder.resolveContactState = resolveContactState;
        
        holder.rb = importRb;

        // Drops the builder's links to this instance's context and performer; onCreate in the next
        // instance sets them again.
        if (holder.rb != null) {
            holder.rb.setContext(null);
            holder.rb.setPerformer(null);
        }

        holder.cbState = cbState;

        return holder;
    }

    @Override
    protected RequestBuilderListActivity.ElementsHolder<UniqueObject> resolveElementsFromNonConfigurationInstance(
    		Object instance) {
        return ((NonConfigurationHolder) instance).elements;
    }

    private void setExtendedMessages(String[] messages) {
        // Expects at least five entries: four source statuses, each passed to
        // AppUtils.setTextOrHide, and index 4, which becomes the search field hint.
        AppUtils.setTextOrHide(fbSocialStatus, messages[0]);
        AppUtils.setTextOrHide(vkSocialStatus, messages[1]);
        AppUtils.setTextOrHide(twitterSocialStatus, messages[2]);
        AppUtils.setTextOrHide(contactsSocialStatus, messages[3]);
        EditText searchField = (EditText) findViewById(R.id.search_panel)
                .findViewById(R.id.search_field);
        searchField.setHint(messages[4]);
    }

    private void resolveEmptyResponse() {
        // Detaches the builder, empties the adapter and switches the list's state window to its
        // main view instead of a loading state.
        setRequestBuilder(null);

        getAdapter().clear();
        getListView().getStateWindowHelper().showMain();
    }

    @Override
    public void load(RequestBuilder rb, boolean forceClear) {
        // XOR of a value with itself is always false, so every load leaves firstLoad false for
        // later checkbox snapshots.
        firstLoad ^= firstLoad;

        // If either the list wrapper or its inner ListView is missing, the builder's operation (or
        // "rb NULL") is reported through FlurryHelper, and the load is abandoned with importRb
        // unchanged.
        FetchableListView l =  (FetchableListView) getListView();
        if (l == null) {
        	StringBuilder sb = new StringBuilder(200);
        	sb.append("getListView() returned null!; ");
        	
        	if (rb != null) {
        		sb.append(rb.getOperation().toString());
        	} else {
        		sb.append("rb NULL");
        	}
        	
        	FlurryHelper.onError("NPE in ImportFriends", sb.toString(), "NPE");
        } else {
        	ListView list = l.getCoreView();
        
        	if (list == null) {
                StringBuilder sb = new StringBuilder(200);
                sb.append("getCoreView() returned null!; ");
                
                if (rb != null) {
                	sb.append(rb.getOperation().toString());
                } else {
                	sb.append("rb NULL");
                }
                
                FlurryHelper.onError("NPE in ImportFriends", sb.toString(), "NPE");
        	} else {
		        // The header is shown for every builder except SearchByContactsRequestBuilder.
		        // Switching to a contacts search removes it, and switching back adds it again, and
		        // the header count check keeps it from being added twice.
		        if (rb instanceof SearchByContactsRequestBuilder && list.getHeaderViewsCount() > 0) {
		            list.removeHeaderView(headerView);
		        } else if (!(rb instanceof SearchByContactsRequestBuilder)
		                && list.getHeaderViewsCount() == 0) {
		            list.addHeaderView(headerView);
		        }
		
		        // Assigned before the request builder is installed so that filterOperation already
		        // matches the new operation when its results arrive.
		        importRb = rb;
		
		        if (DEBUG && forceClear) Log.d(TAG, "Cleaning requested!");
		        
		        // A null builder means there is nothing to import: the list is emptied and the
		        // user is told so.
		        if (importRb == null) {
		            resolveEmptyResponse();
		            GUIUtils.showToast(this, R.string.import_contacts_empty);
		        } else {
		            if (DEBUG) Log.d(TAG, "Set request builder "+importRb);
		            setRequestBuilder(importRb, forceClear);
		        }
        	}
        }
    }

    @Override
    public void load(RequestBuilder rb) {
        // Plain load keeps existing items and requests no forced clear.
        load(rb, false);
    }

    /**
     * Routes request results to the list or to the row and header updates, depending on which
     * operation finished.
     */
    private class RequestCallback extends RequestBuilderAdapter.RBAdapterCallback<UniqueObject, RequestBuilder, OneTimeLoadAdapter<UniqueObject>>{
        

        @Override
        protected boolean filterOperation(int token, Operation o) {
            // Operation is compared with ==, so any result of the same operation type as importRb
            // or inviteRequestBuilder passes the filter; every other result is ignored here.
            return ((importRb != null && o == importRb.getOperation()) || (inviteRequestBuilder != null && o == inviteRequestBuilder
                    .getOperation()));
        }


        /**
         * {@inheritDoc}
         */
        @Override
        protected void processSuccess(int token, Operation operation,
                final String message, Uri data,
                GroupedItemsList model) {
            switch (operation) {
                // After an invite-all request, the server message is shown and the whole list
                // reloads on the UI thread to pick up the new relations.
                case INVITE_SOCIAL_ALL: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GUIUtils.showToast(ImportFriendsActivity.this, message);
                            reload();
                        }
                    });
                    break;
                }

                case SEARCH_BY_CONTACTS:
                case GET_SOCIAL_FRIENDS: {
                    // Base handling fills the list first. The model is then expected to be an
                    // ExtendedList whose message is a String array of header texts, which
                    // setExtendedMessages indexes up to 4.
                    super.processSuccess(token, operation, message, data, model);
                    
                    final String[] socialMessages = (String[]) ((ExtendedList) model).getMessage();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setExtendedMessages(socialMessages);
                        }
                    });

                    break;
                }

                // A single request succeeded, so the remembered row's relation is advanced and a
                // sent toast is shown.
                case FRIENDSHIP_PROPOSE:
                case FRIENDSHIP_ACCEPT:
                case INVITE_SOCIAL_CONTACT: {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            removeAfterSend(resolveContactState.position);
                        }
                    });
                    break;
                }
                default: super.processSuccess(token, operation, message, data, model);break;
            }
            
            // Runs after every successful operation, including those the superclass handles in the
            // default branch.
            socialGUIHelper.commitCurrentFlags();

        }

        @Override
        protected void processServerError(Operation operation, int errorCode,
                String errorMessage) {
            switch (operation) {
                // Only friendship-propose errors are shown directly as a toast; all other server
                // errors use the base handling.
                case FRIENDSHIP_PROPOSE: {
                    GUIUtils.showToast(ImportFriendsActivity.this,
                            errorMessage);
                    break;
                }

                default:
                    super.processServerError(operation, errorCode, errorMessage);
                    break;
            }

        }

        @Override
        protected void onEmptyResponse(String emptyMessage) {
            // The server's empty message is not used. The list is cleared on the GUI thread and a
            // generic nothing-found toast is shown.
            postToGUI(new Runnable() {

                @Override
                public void run() {
                    resolveEmptyResponse();

                    GUIUtils.showToast(ImportFriendsActivity.this,
                            R.string.nothing_found);
                }
            });            
        }



    }


    private void sendRequest() {
        // The snapshot must be refreshed first because the importer receives the same cbState
        // object.
        renewCheckboxState();

        friendsImporter.startImport(this, cbState);
    }

    private void renewCheckboxState() {
        // Updates the existing cbState in place rather than creating a new one, so cbState must
        // already be set, which onCreate does on both paths.
        nothingChecked = !fbCb.isChecked() && !vkCb.isChecked()
                && !twitterCb.isChecked() && !contactsCb.isChecked();

        cbState.fbState = fbCb.isChecked();
        cbState.vkState = vkCb.isChecked();
        cbState.twitterState = twitterCb.isChecked();
        cbState.contactsState = contactsCb.isChecked();
        cbState.firstLoad = firstLoad; 
    }

    private boolean startTask(int task_users) {
        // Refreshes the snapshot so the invite-all request uses the checkboxes as they are right
        // now, not as they were at the last import.
        renewCheckboxState();

        InviteSocialAllRequestBuilder rb = new InviteSocialAllRequestBuilder(
                getContext(), getRequestPerformer());

        rb.setFacebook(cbState.fbState).setVkontakte(cbState.vkState)
                .setTwitter(cbState.twitterState)
                .setContacts(cbState.contactsState);

        // The task code only selects which stored group type to send; an unknown code returns
        // false before anything is executed.
        switch (task_users) {
            case TASK_USERS:
                rb.setGroupType(userGroupType);
                break;

            case TASK_CONTACTS:
                rb.setGroupType(contactGroupType);
                break;

            default:
                return false;
        }

        // Stored so the INVITE_SOCIAL_ALL result passes filterOperation and triggers the toast and
        // reload.
        inviteRequestBuilder = rb;
        inviteRequestBuilder.execute();

        return true;
    }

    private void sendFriendship(PersonData person) {
        FriendshipRequestBuilder rb;
        // Relations 0 and 3 send a propose request and 2 sends an accept request. Any other
        // relation returns without sending, so the callback never updates the row.
        switch (person.getRelation()) {
            case 0:
            case 3:
                rb = new FriendshipRequestBuilder.ProposeFriendshipRequestBuilder(
                        getApiMethodsSupportContext(), getApiMethodsSupport());
                break;
            case 2:
                rb = new FriendshipRequestBuilder.AcceptFriendshipRequestBuilder(
                        getApiMethodsSupportContext(), getApiMethodsSupport());
                break;
            default:
                return;
        }
        // Becomes the filtered builder before executing, so its FRIENDSHIP_PROPOSE or
        // FRIENDSHIP_ACCEPT result is accepted.
        inviteRequestBuilder = rb;
        rb.setUserId(person.getId()).execute();
    }

    /**
     * Observer hook: any notification starts a new import with the current checkboxes; both the
     * Observable and arg are ignored.
     */
    public void update(Observable observable, Object arg) {
        sendRequest();
    }

    @Override
    public Map<String, String> getEventParameters() {
        // No extra parameters are supplied for stats events.
        return null;
    }
}
