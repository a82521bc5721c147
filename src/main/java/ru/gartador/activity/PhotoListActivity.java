/*
 * Shows the photos of a user or a place in a grid. The RequestBuilderVisitor from the intent
 * supplies the owner id, the type and the request builder the grid loads through. A tap opens the
 * gallery at that photo. When editing is allowed, a long tap asks for confirmation and sends a
 * delete request, and the list reloads once that operation finishes. When uploading is allowed,
 * the action bar button, the footer button and the empty-state button each start the add-photo
 * screen with a PlacePhotoRequestBuilderVisitor. A RESULT_OK from that screen reloads the list. In
 * forced mode the first response opens the gallery at the photo with the given id and closes this
 * screen.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.stanfy.views.LoadableImageView;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PhotoData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.AddPhotoActivityRequestBuilder;
import ru.gartador.request.builder.AddPlacePhotoRequestBuilder;
import ru.gartador.request.builder.AddUserPhotoRequestBuilder;
import ru.gartador.request.builder.DeleteUserPhotoRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class PhotoListActivity extends FetchingListActivity<PhotoData>
        implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
        CollectStatsActivity {
    
    public static final String EXTRA_EDIT = "can_edit";
    public static final String EXTRA_UPLOAD = "can_upload";
    
    public static final String EXTRA_VISITOR = "visitor";
    
    public static final String EXTRA_FORCED = "forced";
    public static final String EXTRA_PHOTO_ID = "photo_id";
    
    /**
     * Both stay -1 until onCreate copies them from the visitor; click handlers read them when
     * clicked, not when registered.
     */
    private long id = -1;
    private int type = -1;
    private boolean canEdit;
    private boolean canUpload;
    
    private boolean forced = false;
    private long photoId;
    /**
     * Long.MIN_VALUE means no photo has been chosen for deletion; the confirmation dialog checks
     * it before sending.
     */
    private long lastPhotoId = Long.MIN_VALUE;
    
    private static final int REQUEST_PHOTO = 321;
    public static final int TYPE_USER = 100;
    public static final int TYPE_PLACE = 200;
    /**
     * Created only when editing is allowed; the delete dialog can only be shown then, and the
     * callback checks for null.
     */
    private DeleteUserPhotoRequestBuilder requestBuilder = null;
    
    
    /**
     * Serializable visitor handed to the add-photo screen; it picks the place or user upload
     * builder by type and drives that screen's request and result. It holds the screen only
     * through the activity field, which setupContext rebinds on each call and cleanup clears.
     */
    public static class PlacePhotoRequestBuilderVisitor
            extends RequestBuilderVisitor.ResponseProcessingVisitor<AddPhotoActivityRequestBuilder, AddPhotoActivity> {

        private static final long serialVersionUID = -1130204460578355268L;
        private AddPhotoActivity activity = null;

        private final long id;
        private final int type;

        public PlacePhotoRequestBuilderVisitor(final long id, final int type) {
            this.id = id;
            this.type = type;
        }


        @Override
        public AddPhotoActivityRequestBuilder getRequestBuilder(final Context context, final ApiMethodsSupport<?> apiMethodsSupport) {
            AddPhotoActivityRequestBuilder requestBuilder = null;
            // Any type other than TYPE_PLACE or TYPE_USER leaves the builder null.
            switch (type) {
                case TYPE_PLACE:
                    requestBuilder = new AddPlacePhotoRequestBuilder(context, apiMethodsSupport);
                    break;
                case TYPE_USER:
                    requestBuilder = new AddUserPhotoRequestBuilder(context, apiMethodsSupport);
                    break;
                default: break;
            }
            return requestBuilder;
        }
        
        private  void setupContext(final AddPhotoActivity context) {
            // A null context throws; otherwise the visitor binds to the instance passed in, for
            // example a recreated screen.
            if (context == null) {
                throw new NullPointerException("Context is null!!!");
            } else if (activity != context) {
                activity = context;
            }
        }

        @Override
        public void executeRequest(final AddPhotoActivity context, final AddPhotoActivityRequestBuilder requestBuilder) {
            setupContext(context);
            // Nothing is sent unless the screen's validation passes; the button stays disabled
            // until processData gets a non-zero result code or no response data.
            if (activity.validate()) {
                activity.button.setEnabled(false);
                activity.stateHelper.showProgress();
                // Clearing first means each attempt starts from an empty builder before the id and
                // the screen's fields are filled in.
                requestBuilder.clear();
                requestBuilder.setId(id);
                activity.fillRequestBuilder(requestBuilder);
                requestBuilder.execute();
            }
        }

        @Override
        public void processData(final AddPhotoActivity context, final Object data,
                                final int resultCode, final String messageResponse) {
            setupContext(context);
            // A result code of 0 counts as success; every other code restores the form and shows
            // the server's message, or the default error if there is none.
            switch (resultCode) {
                case 0: // success
                    if (data == null) {
                        activity.button.setEnabled(true);
                        activity.stateHelper.showMain();
                        GUIUtils.showToast(activity, R.string.error_server_default);
                    } else {
                        finishActivity();                                
                    }
                    break;
    
                default:
                    activity.button.setEnabled(true);
                    activity.stateHelper.showMain();
                    String msg = messageResponse;
                    if (msg == null) {
                        msg = activity.getString(R.string.error_server_default);
                    }

                    GUIUtils.showToast(activity, msg);
                    break;
            }
        }

        @Override
        public boolean processOperation(final Operation op) {
            // Matches only the upload operation of this visitor's type, so an unknown type matches
            // nothing.
            boolean result = false;
            switch (type) {
                case TYPE_PLACE:
                    result = (op == Operation.UPLOAD_PLACE_PHOTO);
                    break;
                case TYPE_USER:
                    result = (op == Operation.UPLOAD_USER_PHOTO);
                    break;
            default: break;
            }
            return result;
        }


        @Override
        public int getBuilderType() {
            return type;
        }
    
        private void finishActivity() {
            if (activity == null) {
                Log.e(getClass().getSimpleName(), "Activity is null!");
            } else {
                // RESULT_OK is what makes PhotoListActivity reload its grid in onActivityResult.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }


        @Override
        public long getId() {
            return id;
        }


        @Override
        public void cleanup() {
            activity = null;
        }


        @Override
        public void prepareDialog(final Dialog dialog, final AddPhotoActivity context) {
            // Nothing to do here
        }
        
    }
    
    @Override
    protected ModelListAdapter.ElementRenderer<PhotoData> createRenderer() {
        return Renderers.PHOTO_DATA_RENDERER;
    }
    
    class PhotoAdapter extends Fetcher<PhotoData> {
        public PhotoAdapter(final Context context, final ModelListAdapter.ElementRenderer<PhotoData> renderer, final int token) {
            super(context, renderer, token);
        }

        /**
         * Each cell is a square LoadableImageView whose side is the grid column dimension. A
         * recycled convertView keeps its settings and only gets the new image URI.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            PhotoData photo = (PhotoData) getItem(position);

            LoadableImageView view;

            if (convertView == null) {
                view = new LoadableImageView(PhotoListActivity.this.getBaseContext());
                
                view.setImagesManagerContext(getImagesManagerContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int imageDimen = (int) PhotoListActivity.this.getResources()
                        .getDimension(R.dimen.fetchable_grid_column_dimen);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageDimen, imageDimen);
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.list_selector);
            } else {
                view = (LoadableImageView) convertView;
            }

            // cache the original image without scaling it first
            view.setSkipScaleBeforeCache(true);
            view.setImageURI(photo.getImageMainUri());

            return view;
        }

        @Override
        protected int getNothingFoundState() {
            // Same state number for which setupLayout registers the add-photo action, or a null
            // action.
            return Constants.STATE_NO_PHOTO;
        }

    }
    
    @Override
    public Fetcher<PhotoData> createAdapter(final Context context,
        final ModelListAdapter.ElementRenderer<PhotoData> renderer) {
        // The renderer argument is replaced by null, since PhotoAdapter.getView builds every cell
        // itself.
        return new PhotoAdapter(context, null, getRequestToken());
    }
    
    @Override
    protected FetchableAbsListView findListView() {
        return super.findListView();
    }

    @Override
    protected void setupLayout(final Bundle savedInstanceState) {
        setContentView(R.layout.grid_with_action_bar);

        findListView().setOnItemClickListener(this);
        
        
        // EXTRA_EDIT is read here only to attach the long-click listener; onCreate reads it again
        // for canEdit.
        canUpload = getIntent().getBooleanExtra(EXTRA_UPLOAD, false);
        
        if (getIntent().getBooleanExtra(EXTRA_EDIT, false)) {
            findListView().getCoreView().setOnItemLongClickListener(this);
        }
        
        if (canUpload) {
            getActionBarSupport().addCommentButton(this, true);
            
            final Activity activity = this;
            // When the grid shows this state, its action button starts the add-photo screen; ids
            // are read at click time through PhotoListActivity.this.
            findListView().getStateWindowHelper().registerAction(Constants.STATE_NO_PHOTO,
                    new StateWindowHelper.TextButtonActionDefiner(activity, R.string.add_photo) {
                
                @Override
                public void onClick(final View v) {
                    
                    startActivityForResult(Gartador.addPlacePhotoIntent(activity,
                                new PlacePhotoRequestBuilderVisitor(PhotoListActivity.this.id,
                                        PhotoListActivity.this.type)),
                            REQUEST_PHOTO);
                }
                
            });
            
            
            
            
            // The footer button is wired only if the inflated footer actually contains
            // footer_button.
            getListView().initExtraFooter(R.layout.list_footer_button);
            View container = getListView().getExtraFooter();
            Button footerButton = null;
            if (container != null) {
                footerButton = (Button) container.findViewById(R.id.footer_button);
            }
            
            if (footerButton != null) {
                footerButton.setText(R.string.add_photo);
                footerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivityForResult(Gartador.addPlacePhotoIntent(activity,
                                    new PlacePhotoRequestBuilderVisitor(id, type)),
                                REQUEST_PHOTO);
                    }
                });
            }
        } else {
            // Without upload rights, this state gets no action.
            findListView().getStateWindowHelper().registerAction(Constants.STATE_NO_PHOTO, null);
        }
        
    }

    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The visitor extra is required: its id and type are read with no null check.
        RequestBuilderVisitor<?> visitor = (RequestBuilderVisitor<?>) getIntent().getSerializableExtra(EXTRA_VISITOR);
        
        id = visitor.getId();
        type = visitor.getBuilderType();
        canEdit = getIntent().getBooleanExtra(EXTRA_EDIT, false);
        
        if (canEdit) {
            requestBuilder = new DeleteUserPhotoRequestBuilder(this, getApiMethodsSupport());
        }
        
        // The first creation takes forced mode and the target photo from the intent; a recreation
        // restores them from saved state, so a finished forced jump is not repeated.
        if (savedInstanceState == null) {
            forced = getIntent().getBooleanExtra(EXTRA_FORCED, false);
            photoId = getIntent().getLongExtra(EXTRA_PHOTO_ID, 0);
        } else {
            forced = savedInstanceState.getBoolean(EXTRA_FORCED);
            photoId = savedInstanceState.getLong(EXTRA_PHOTO_ID);
        }
        
        // The visitor decides which request loads the grid.
        setRequestBuilder(visitor.getRequestBuilder(this, getApiMethodsSupport()));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the bundle so a recreated activity does not fall back to the intent values.
        outState.putBoolean(EXTRA_FORCED, forced);
        outState.putLong(EXTRA_PHOTO_ID, photoId);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped so a failure removing the dialog is only logged as a warning and does not escape
        // onDestroy.
        try {
            removeDialog(DIALOG_DELETE);
        } catch (Throwable t) {
            Log.w(getClass().getSimpleName(), "Error while destroying", t);
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_PHOTO: {
                // After a successful upload the grid reloads and RESULT_OK is passed on, so this
                // screen's caller also learns that the photos changed.
                if (resultCode == RESULT_OK) {
                    reload();
                    setResult(RESULT_OK);
                }
                break;
            }
            
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // The gallery gets all non-fiction elements and starts at the tapped position.
        startActivity(Gartador.galleryIntent(this, getAdapter().copyNonFictionElements(), position));
    }
    
    //required for delete event
    private static final int DIALOG_DELETE = 1;
    
    @Override
    public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        boolean result = true;
        // The adapter id of the pressed cell is remembered so the confirmation dialog knows which
        // photo to delete.
        lastPhotoId = id;
        if (canEdit) {// delete enabled!
            showDialog(DIALOG_DELETE);
        } else {
            // Returning false leaves the long click unconsumed when deletion is not allowed.
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(final View v) {
        // action bar button: add a photo
        startActivityForResult(Gartador.addPlacePhotoIntent(this,
                    new PlacePhotoRequestBuilderVisitor(id, type)),
                REQUEST_PHOTO);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Any id other than DIALOG_DELETE yields null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE:
                dialog = GUIUtils.createConfirm(this, R.string.confirm_deletion,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Only the positive button sends the request; the dialog is dismissed
                            // for every button.
                            if (lastPhotoId != Long.MIN_VALUE) {//send request to delete
                                requestBuilder.clear();
                                requestBuilder.setPhotoId(lastPhotoId);
                                requestBuilder.execute();
                                // RESULT_OK is set as soon as deletion is requested, so the caller
                                // refreshes its data.
                                setResult(RESULT_OK);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                break;
    
            default:
                break;
        }
        return dialog;
    }
    
    @Override
    protected Fetcher.FetcherRequestCallback<PhotoData> createCallback() {
        return new RequestCallback();
    }
    
    /** Request callback. */
    class RequestCallback extends Fetcher.FetcherRequestCallback<PhotoData> {
        
        @Override
        protected boolean filterOperation(final int token, final Operation o) {
            // Beyond the fetcher's own operations, the delete operation is accepted too, but only
            // when editing is allowed.
            return super.filterOperation(token, o) || 
                    (requestBuilder != null && o == requestBuilder.getOperation());
        }

        @Override
        protected void onOperationFinished(final Operation o) {
            if (requestBuilder != null && o == requestBuilder.getOperation()) {
                // Posted through runOnUiThread so the reload runs on the UI thread, whichever
                // thread reports the finished delete.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            } else {
                super.onOperationFinished(o);
            }
        }

        @Override
        protected void onResponse(final GroupedItemsList model) {
            // In forced mode the list is never shown: the gallery opens at the target photo,
            // forced is cleared and this screen finishes.
            if (forced) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays 0 if no photo has the target id, so the gallery then opens at the
                        // first photo; for ids [4, 9, 12] and photoId 9 it becomes 1.
                        int i = 0;
                        for (PhotoData pd : (GroupedItemsList<PhotoData>) model) {
                            if (pd.getId() == photoId) {
                                i = model.indexOf(pd);
                                break;
                            }
                        }
                        startActivity(Gartador.galleryIntent(PhotoListActivity.this, model, i));
                        forced = false;
                        finish();
                    }
                });
            } else {
                super.onResponse(model);
            }
        }
        
    }
    
    @Override
    public Map<String, String> getEventParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Any type other than TYPE_PLACE, including -1, is reported as "user".
        params.put("type", type == TYPE_PLACE ? "place" : "user");
        return params;
    }
    
}
