/*
 * Shows the details of one contact, passed in as a serialized ContactData extra, in a multi-choice
 * list under a header with the contact's name and avatar, and sends the checked details as an
 * invitation. onCreate registers a details request for the contact's id as the list loader.
 * onItemsLoaded then copies each ContactDetail's checkbox state into the list. Each item click
 * enables the invite button only while something is checked. The button click collects the checked
 * ids into a second request. RequestCallback accepts both operations: a successful invite returns
 * RESULT_OK with the server message and finishes, while an invite error returns RESULT_FIRST_USER,
 * re-enables the button and reloads the list.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stanfy.views.LoadableImageView;

import ru.gartador.R;
import ru.gartador.contacts.ContactAPISdk5;
import ru.gartador.contacts.ContactDetail;
import ru.gartador.data.ContactData;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.GetContactDetailsRequestBuilder;
import ru.gartador.request.builder.InviteContactDetailsRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.renderers.ContactDetailsRenderer;
import ru.gartador.widget.FetchableListView;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

/**
 * Activity for importing contact into our server
 */
public class ImportFriendsOptionsA extends OneTimeLoadListActivity<UniqueObject>
                implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String     TAG                 = ImportFriendsOptionsA.class.getSimpleName();

    /**
     * Intent key for the ContactData this screen shows. The caller must supply it, because every
     * later use of contact dereferences it.
     */
    public static final String      EXTRA_CONTACT_DATA  = "contact_data";

    private ContactData contact;
    /**
     * Loads the contact's details into the list; it is registered as the list's request builder in
     * onCreate.
     */
    private GetContactDetailsRequestBuilder rb;
    /**
     * Sends the ids of checked details; it is executed only from onClick and cleared before each
     * use.
     */
    private InviteContactDetailsRequestBuilder inviteRb; 
    /**
     * Set to false when an invite succeeds.
     */
    private boolean error;
    private Button inviteButton;

    @Override
    protected boolean canBeIndexed() {
        return false;
    }
    
    @Override
    protected ModelListAdapter.ElementRenderer<UniqueObject> createRenderer() {
        return new ContactDetailsRenderer();
    }
    
    
    @Override
    protected RequestBuilderAdapter.RBAdapterCallback<UniqueObject, RequestBuilder, OneTimeLoadAdapter<UniqueObject>> createCallback() {
        return new RequestCallback();
    }
    
    @Override
    protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
        return FictionProviders.UNIQUE_OBJ_FICTION_PROVIDER;
    }
    
    @Override
    protected void setupLayout(final Bundle savedInstanceState) {
        // contact is assigned only here, yet onCreate reads its id right after super.onCreate, so
        // this method must already have run by then.
        contact = (ContactData) getIntent().getSerializableExtra(
                        EXTRA_CONTACT_DATA);
        
        setContentView(R.layout.import_friends);
        
        findListView().setOnItemClickListener(this);
        
        // The header is inflated without a parent and handed to the inner ListView. It therefore
        // takes up an adapter position ahead of the loaded rows.
        View headerView = getLayoutInflater().inflate(R.layout.contact_details_header, null, false);
        
        final FetchableListView list = (FetchableListView)findListView();
        list.getCoreView().addHeaderView(headerView);
        list.getCoreView().setHeaderDividersEnabled(false);
        // Multiple choice mode keeps the checked state that onItemsLoaded restores and that
        // onItemClick and onClick read back.
        list.getCoreView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        TextView title = (TextView)headerView.findViewById(R.id.title);
        TextView text = (TextView)headerView.findViewById(R.id.text);
        
        // One dimension gives both the width and height of the avatar, so it stays square; the
        // float pixel value is truncated to int.
        final float margin = getResources().getDimension(R.dimen.info_panel_icon_contact_detail_size);
        final LoadableImageView image = (LoadableImageView)headerView.findViewById(R.id.image_main);
        final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
        imageParams.width = (int)margin;
        imageParams.height = (int)margin;
        image.setImagesManagerContext(getImagesContext());
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)title.getLayoutParams();
        // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX rather
        // than being scaled a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.contact_details_title_size));
        title.setText(contact.getName());
        
        lp = (RelativeLayout.LayoutParams)text.getLayoutParams();
        // Keeps the text to the left of the invite button so long text cannot run under it.
        lp.addRule(RelativeLayout.LEFT_OF, R.id.button_invite);
        
        text.setLayoutParams(lp);
        
        inviteButton = (Button)headerView.findViewById(R.id.button_invite);
        inviteButton.setOnClickListener(this);
        
        // With no avatar URL, the local contact thumbnail is looked up by contact id, and a stock
        // drawable is used if none exists. Otherwise the URL is parsed into a URI for the image
        // view.
        if( TextUtils.isEmpty(contact.getAvatarUrl()) ) {
            Bitmap b = ContactAPISdk5.getPhotoThumbnail(this, contact.getId());
            if( b != null ) {
                image.setImageBitmap(b);
            } else {
                image.setImageResource(R.drawable.ic_contact_picture_2);
            }
        } else {
            image.setImageURI(Uri.parse(contact.getAvatarUrl()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both builders need getApiMethodsSupport and contact, so they are created only after
        // super.onCreate has returned.
        rb = new GetContactDetailsRequestBuilder(this, getApiMethodsSupport());
        inviteRb = new InviteContactDetailsRequestBuilder(this, getApiMethodsSupport());
        rb.setId(contact.getId());
        
        setRequestBuilder(rb);
    }
    
    @Override
    public void onItemsLoaded(final boolean empty) {
        super.onItemsLoaded(empty);
        
        if( !empty ) {
            // let's select all checked items
            final FetchableListView list = (FetchableListView)findListView();
            ListView l = list.getCoreView();
            
            // Walks every adapter position, the header included, and copies the stored checkbox
            // state only onto rows that are ContactDetail. Any other row keeps whatever check
            // state it already had.
            for( int i =0 ; i < l.getCount(); i++ ) {
                Object obj = l.getItemAtPosition(i);
                if( obj instanceof ContactDetail ) {
                    final ContactDetail contact = (ContactDetail)obj;
                    l.setItemChecked(i, contact.getCheckboxState());
                }
            }
        }
    }
    
    /**
     * Request callback.
     */
    private class RequestCallback extends RequestBuilderAdapter.RBAdapterCallback<UniqueObject, RequestBuilder, OneTimeLoadAdapter<UniqueObject>> {

        /* (non-Javadoc)
         * @see ru.gartador.widget.RequestBuilderAdapter.RBAdapterCallback#filterOperation(int, ru.gartador.request.Operation)
         */
        @Override
        protected boolean filterOperation(final int token, final Operation o) {
            // Operations are compared by reference, so results of any other request are ignored by
            // this callback.
            return o == rb.getOperation() || o == inviteRb.getOperation();
        }
        
        /* (non-Javadoc)
         * @see ru.gartador.widget.RequestBuilderAdapter.RBAdapterCallback#processServerError(ru.gartador.request.Operation, int, java.lang.String)
         */
        @Override
        protected void processServerError(Operation operation, int code, String message) {
            // Only invite failures get special handling; errors from loading details fall through
            // to the base behaviour.
            switch (operation) {
              case INVITE_CONTACT_DETAILS:
                  // The result, toast, button and reload all touch the activity's UI, so they are
                  // posted to the UI thread.
                  runOnUiThread(new Runnable() {
                    
                      @Override
                      public void run() {
                          Intent result = new Intent();
                          result.putExtra("result_message", message);
                          // RESULT_FIRST_USER tells the caller the invite failed while still
                          // passing the server message; the screen stays open so the user can
                          // retry.
                          setResult(RESULT_FIRST_USER, result);
                          
                          GUIUtils.showToast(ImportFriendsOptionsA.this, R.string.import_contact_error);
                          
                          // onClick disabled the button before sending, so it is turned back on
                          // here to allow another attempt.
                          inviteButton.setEnabled(true);
                          
                          // just reload data
                          reload();
                      }
                  });
                  
                  break;
              default:
                  super.processServerError(operation, code, message);
            }
        }
        
        /* (non-Javadoc)
         * @see ru.gartador.widget.RequestBuilderAdapter.RBAdapterCallback#processSuccess(int, ru.gartador.request.Operation, java.lang.String, android.net.Uri, ru.gartador.data.GroupedItemsList)
         */
        @Override
        protected void processSuccess(int token, Operation operation, String message, Uri data, GroupedItemsList model) {
            switch (operation) {
                case INVITE_CONTACT_DETAILS:
                    // On success the server message goes back to the caller under "result_message"
                    // and the screen closes.
                    error = false;
                    
                    // finish on success
                    Intent result = new Intent();
                    result.putExtra("result_message", message);
                    setResult(RESULT_OK, result);
                    
                    finish();
                    
                    break;
                default:
                    super.processSuccess(token, operation, message, data, model);
            }
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        final FetchableListView l = (FetchableListView)getListView();
        ListView list = l.getCoreView();
        
        // The count is read after the click has toggled the row, so checking the first row enables
        // the button and unchecking the last one disables it.
        int count = AppUtils.getCheckedItemCount(list);
        
        inviteButton.setEnabled(count > 0);
    }

    @Override
    public void onClick(View v) {
        // Disabled until the callback either finishes the activity or re-enables the button, so a
        // second tap cannot send the same invite twice.
        inviteButton.setEnabled(false);
        
        final FetchableListView l = (FetchableListView)getListView();
        ListView list = l.getCoreView();
        
        // The checked rows' adapter ids are used directly as contact ids for the invite.
        final long[] ids = AppUtils.getCheckedItemIds(list);
        
        // Clears ids left over from an earlier attempt, so only the current selection is sent.
        inviteRb.clear();
        for( long id : ids ) {
            inviteRb.addContactId(id);
        }
        
        inviteRb.execute();
    }
}
