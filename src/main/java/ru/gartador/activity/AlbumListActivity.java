/*
 * Shows one user's photo albums as a list loaded once through a user-albums request. A tap opens
 * the album's photos, or starts a friendship proposal when the parameters report a
 * friend-permission case. The user id and relation come from the launching intent, and the viewing
 * rights derived from them sit in one shared parameters object that both the renderer and the
 * click handlers read. On the signed-in user's own list, a long press offers deletion and an
 * action-bar button opens album creation. Friendship and delete results come back through the
 * inner callback, and the last tapped album survives configuration changes in a retained holder.
 */
package ru.gartador.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.AlbumData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.AlbumPhotosRequestBuilder;
import ru.gartador.request.builder.DeletePhotoAlbumRequestBuilder;
import ru.gartador.request.builder.FriendshipRequestBuilder;
import ru.gartador.request.builder.UserAlbumsRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

public class AlbumListActivity extends OneTimeLoadListActivity<AlbumData>
implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Carries the loaded elements and the last-tapped-album state across a configuration change.
	 * onRetainNonConfigurationInstance fills it, and onCreate and
	 * resolveElementsFromNonConfigurationInstance read it back.
	 */
	static class NonConfigurationHolder {
		ElementsHolder<AlbumData> elements;
		long lastAlbumId;
		boolean lastCanUpload;
		boolean lastCanEdit;
		boolean albumCreated;
	}

	private static final int DIALOG_PROGRESS = 8;
	private static final int DIALOG_DELETE = 9;

	/**
	 * Carries an album id and offset so the photos screen can build its own album-photos request;
	 * goToAlbums always uses the one-argument constructor, so the offset there is 0.
	 */
	public static class PhotosRequestBuilderVisitor
	extends RequestBuilderVisitor<AlbumPhotosRequestBuilder> {
		private static final long serialVersionUID = -5350104729197087454L;
		
		private final long id;
		private final int offset;
		
		public PhotosRequestBuilderVisitor(long id, int offset) {
			this.id = id;
			this.offset = offset;
		}
		
		public PhotosRequestBuilderVisitor(long id) {
			this.id = id;
			this.offset = 0;
		}

		@Override
		public long getId() {
			return id;
		}
		
		@Override
		public AlbumPhotosRequestBuilder getRequestBuilder(Context context, ApiMethodsSupport<?> support) {
			AlbumPhotosRequestBuilder b = new AlbumPhotosRequestBuilder(context, support);
			b.setAlbumId(id);
			b.setOffset(offset);
			return b;
		}

		@Override
		public int getBuilderType() {
			return 100;
		}
	}

	private static final int DIALOG_WAIT_FRIEND = 5;
	private static final int DIALOG_PROPOSE_FRIEND = 6;
	private static final int DIALOG_SUCCESS_FRIEND = 7;

	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_RELATION = "relation";

	private static final int REQUEST_NEW_ALBUM = 111;
	private static final int REQUEST_PHOTOS = 112;
	
	private UserAlbumsRequestBuilder requestBuilder;
	private FriendshipRequestBuilder friendRequestBuilder;
	private DeletePhotoAlbumRequestBuilder deleteAlbumRB = null;
	
	/**
	 * Long.MIN_VALUE means no album has been tapped yet; the delete confirmation and the
	 * friendship-success path both check for it before using the id.
	 */
	private long lastAlbumId = Long.MIN_VALUE;
	private boolean lastCanUpload = false;
	private boolean lastCanEdit = false;

	/**
	 * Set when a newly created album is opened straight away, so onStart reloads the list once
	 * when the user comes back from it.
	 */
	private boolean albumCreated = false;
	
	private long userId;
	/**
	 * Shared by the renderer and the click handlers; onCreate fills it before super.onCreate, so
	 * it is complete by the time setupLayout reads isSelfUser.
	 */
	private Renderers.AlbumsViewParameters parameters = new Renderers.AlbumsViewParameters();
	
	@Override
	protected boolean canBeReloaded() {
		return true;
	}

	@Override
	protected boolean canBeIndexed() {
		return false;
	}

	@Override
	protected ModelListAdapter.ElementRenderer<AlbumData> createRenderer() {
		Renderers.AlbumDataRenderer renderer = new Renderers.AlbumDataRenderer(
				parameters,
				getResources().getDrawable(R.drawable.icon_avatar_lock)
		);
		
		return renderer;
	}

	@Override
	protected RequestBuilderAdapter.RBAdapterCallback<AlbumData, RequestBuilder, OneTimeLoadAdapter<AlbumData>>
	createCallback() {
		return new RequestCallback();
	}
	
	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		setContentView(R.layout.list_with_action_bar);
		findListView().setOnItemClickListener(this);
		
		// Deletion and album creation are wired only for the own list, so deleteAlbumRB stays null
		// otherwise, which is why the callback null-checks it.
		if (parameters.isSelfUser()) {
			deleteAlbumRB = new DeletePhotoAlbumRequestBuilder(this, getApiMethodsSupport());
			findListView().getCoreView().setOnItemLongClickListener(this);
			getActionBarSupport().addCommentButton(this, true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing extra gives -1, which makes the self-user comparison false unless the
		// signed-in id is also -1.
		userId = getIntent().getLongExtra(EXTRA_USER_ID, -1L);
		parameters.setSelfUser(getGartador().getAuthManager().getUserId() == userId);
		
		parameters.setRelation(getIntent().getIntExtra(EXTRA_RELATION, 0));
		
		Resources r = getResources();
		
		parameters.setHiddenPrivacy(r.getInteger(R.integer.album_privacy_hidden));
		parameters.setFriendsPrivacy(r.getInteger(R.integer.album_privacy_friends));
		
		super.onCreate(savedInstanceState);
		// Restores only the tap state here; the element list is restored separately through
		// resolveElementsFromNonConfigurationInstance.
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			lastAlbumId = ((NonConfigurationHolder)o).lastAlbumId;
			lastCanUpload = ((NonConfigurationHolder)o).lastCanUpload;
			lastCanEdit = ((NonConfigurationHolder)o).lastCanEdit;
			albumCreated = ((NonConfigurationHolder)o).albumCreated;
		}
		RequestPerformer<?> support = getApiMethodsSupport();
		
		FriendshipRequestBuilder b;
		// Relation 2 selects the accept variant and any other value the propose variant; either
		// way the builder targets userId.
		if (parameters.getRelation() == 2) {
			b = new FriendshipRequestBuilder.AcceptFriendshipRequestBuilder(
					this, support
			);
		} else {
			b = new FriendshipRequestBuilder.ProposeFriendshipRequestBuilder(
					this, support
			);
		}
		friendRequestBuilder = b.setUserId(userId);
		
		requestBuilder = new UserAlbumsRequestBuilder(this, support).setUserId(userId);
		setRequestBuilder(requestBuilder);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before reloading, so the reload happens once per created album and
		// not on every later start.
		if (albumCreated) {
			albumCreated = false;
			reload();
		}
	}

	private void goToAlbums(long albumId, boolean canUpload, boolean canEdit) {
		startActivityForResult(Gartador.photosIntent(this, new PhotosRequestBuilderVisitor(
				albumId
		), canUpload, canEdit), REQUEST_PHOTOS);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped album is recorded even when no navigation follows, so a friendship result can
		// later open this same album.
		lastAlbumId = id;
		AlbumData album = (AlbumData)parent.getItemAtPosition(position);
		lastCanUpload = album.isCanUploadPhoto();
		lastCanEdit = album.isCanEditPhoto();
		// When neither branch applies the tap does nothing; inside the friend case, relation 3
		// gets the waiting message instead of the proposal.
		if (parameters.hasPermission(album)) {
			goToAlbums(album.getId(), album.isCanUploadPhoto(), album.isCanEditPhoto());
		} else if (parameters.isFriendPermissionCase(album)) {
			if (parameters.getRelation() != 3) {
				showDialog(DIALOG_PROPOSE_FRIEND);
			} else {
				showDialog(DIALOG_WAIT_FRIEND);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		lastAlbumId = id;
		AlbumData album = (AlbumData)parent.getItemAtPosition(position);
		// Returning false leaves the long press unhandled, so a null item gets the default
		// behavior.
		if (album == null) {
			return false;
		}
		lastCanUpload = album.isCanUploadPhoto();
		lastCanEdit = album.isCanEditPhoto();
		boolean result = false;
		// Deletion is offered only for albums the user can edit or upload to; for others the long
		// press is not consumed.
		if (album != null && (album.isCanEditPhoto() || album.isCanUploadPhoto())) {
			result = true;
			showDialog(DIALOG_DELETE);
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Only the action-bar button added in setupLayout registers this listener, and only on the
		// own list.
		startActivityForResult(Gartador.addPhotoAlbumIntent(this), REQUEST_NEW_ALBUM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_NEW_ALBUM) {
			if (resultCode == RESULT_OK) {
				// A new album with an id is opened at once with upload and edit rights, and the
				// reload is deferred to onStart; without an id the list reloads now. A cancelled
				// result does nothing.
				if (data != null && data.hasExtra("album_id")) {
					albumCreated = true;
					goToAlbums(data.getLongExtra("album_id", -1), true, true);
				} else {
					albumCreated = false;
					reload();
				}
			}
		} else if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK) {
			// Returning OK from the photos screen reloads the list; every other code goes to the
			// superclass.
			reload();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WAIT_FRIEND:
			dialog = GUIUtils.createDialogMessage(this, getString(R.string.album_privacy_friend_wait));
			break;
		case DIALOG_PROPOSE_FRIEND:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.album_privacy_friend_suggestion)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendFriendshipRequest();
						}
					})
					.setNegativeButton(R.string.no, null)
					.create()
			;
			break;
		case DIALOG_SUCCESS_FRIEND:
			dialog = GUIUtils.createDialogMessage(this, getString(R.string.album_privacy_invitation_success));
			break;
		case DIALOG_PROGRESS:
			dialog = GUIUtils.createProgressDialog(this, false);
			break;
		case DIALOG_DELETE:
			dialog = GUIUtils.createConfirm(
					this,
					R.string.confirm_deletion,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Every button closes the dialog, but only the positive one starts a
							// deletion, and only when an album was tapped.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (lastAlbumId != Long.MIN_VALUE) {
									showDialog(DIALOG_PROGRESS);
									// The builder is reused across deletions, so it is cleared
									// before the new album id is set.
									deleteAlbumRB.clear();
									deleteAlbumRB.setAlbumId(lastAlbumId);
									deleteAlbumRB.execute();
								}
							}
							dialog.dismiss();
						}
					}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * The progress dialog stays open until onOperationFinished sees this builder's operation.
	 */
	private void sendFriendshipRequest() {
		showDialog(DIALOG_PROGRESS);
		friendRequestBuilder.execute();
	}
	
	private class RequestCallback extends RequestBuilderAdapter.RBAdapterCallback<AlbumData, RequestBuilder, OneTimeLoadAdapter<AlbumData>> {

		@Override
		protected boolean filterOperation(int token, Operation operation) {
			// Accepts the list's own operations plus the friendship and delete operations, so
			// their results reach the handlers below.
			return super.filterOperation(token, operation)
					|| friendRequestBuilder.getOperation() == operation
					|| (deleteAlbumRB != null && deleteAlbumRB.getOperation() == operation)
			;
		}
		
		@Override
		protected void onOperationFinished(Operation operation) {
			if (friendRequestBuilder.getOperation() == operation
					|| (deleteAlbumRB != null && deleteAlbumRB.getOperation() == operation)) {
				// Friendship and delete operations only close the progress dialog; list operations
				// keep the superclass handling.
				dismissDialog(DIALOG_PROGRESS);
			} else {
				super.onOperationFinished(operation);
			}
		}

		@Override
		protected void processSuccessUnknownModelType(Operation operation, String url, Uri result, Serializable parsed) {
			if (friendRequestBuilder.getOperation() == operation) {
				// The parsed result is taken as the new relation. It is stored for later taps and
				// returned to the caller under EXTRA_RELATION with RESULT_OK.
				int relation = (Integer) parsed;
				parameters.setRelation(relation);
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_RELATION, relation));
				// With relation 1 and a remembered album, that album opens directly; otherwise the
				// success dialog is shown.
				if (relation == 1 && lastAlbumId != Long.MIN_VALUE) {
					goToAlbums(lastAlbumId, lastCanUpload, lastCanEdit);
				} else {
					showDialog(DIALOG_SUCCESS_FRIEND);
				}
			} else if (deleteAlbumRB != null && operation == deleteAlbumRB.getOperation()) {
				// runOnUiThread runs the reload at once when already on the UI thread, and
				// otherwise queues it there.
				runOnUiThread(new Runnable() {
					public void run() {
						reload();
					}
				});
			}
		}
		
	}

	@Override
	protected ElementsHolder<AlbumData> resolveElementsFromNonConfigurationInstance(
			Object instance) {
		return ((NonConfigurationHolder) instance).elements;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		NonConfigurationHolder holder = new NonConfigurationHolder();
		// The superclass supplies the element holder, which is wrapped together with the tap state
		// so both survive the change.
		holder.elements = (ElementsHolder<AlbumData>) super.onRetainNonConfigurationInstance();
		holder.lastAlbumId = lastAlbumId;
		holder.lastCanUpload = lastCanUpload;
		holder.lastCanEdit = lastCanEdit;
		holder.albumCreated = albumCreated;
		
		return holder;
	}
}
