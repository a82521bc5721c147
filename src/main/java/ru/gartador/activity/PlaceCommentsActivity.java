/*
 * Shows a paged list of comments for the place whose id arrives in the intent, and opens a comment
 * form from three entry points: the list footer button, the action-bar button and the empty-list
 * action. The form is driven by CommentRequestVisitor, which validates the text, sends the
 * add-comment request with the place id, and on success finishes the form with the comment text
 * and an optional new comment count. When that result comes back OK, the list reloads and the
 * count is passed on as this activity's own result. Tapping a comment opens its author's profile.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.CommentData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.AddPlaceCommentRequestBuilder;
import ru.gartador.request.builder.GetPlaceCommentsRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.EditBox;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class PlaceCommentsActivity extends FetchingListActivity<CommentData> implements View.OnClickListener,
	AdapterView.OnItemClickListener, CollectStatsActivity {
	
	public static final String EXTRA_ID = "place_id";
	public static final String EXTRA_COMMENT = "comment";
	public static final String EXTRA_COMMENTS_COUNT = "comments_count";
	
	private GetPlaceCommentsRequestBuilder requestBuilder;
	
	static final int REQUEST_COMMENT = 101;
	
	/**
	 * Drives the comment form for one place: it checks the text, fills and sends the add-comment
	 * request, and turns the response into the form's result. It holds only the place id, and the
	 * serialVersionUID pins its serialized form.
	 */
	public static class CommentRequestVisitor extends RequestBuilderVisitor.ResponseProcessingVisitor<AddPlaceCommentRequestBuilder, FormActivity> {

		private static final long serialVersionUID = 1560065803341893624L;
		
		private final long id; // Идентификатор места

		public CommentRequestVisitor(long id) {
			this.id = id;
		}
		
		@Override public long getId() {
			return id;
		}

		@Override public AddPlaceCommentRequestBuilder getRequestBuilder(Context context, ApiMethodsSupport<?> apiMethodsSupport) {
			return new AddPlaceCommentRequestBuilder(context, apiMethodsSupport);
		}

		@Override public void executeRequest(FormActivity context, AddPlaceCommentRequestBuilder builder) {

			if (context == null) {
				throw new NullPointerException("Context is null!!!");
			}

			// Progress is shown and the button disabled before the request is sent, so a second
			// tap cannot start another request; processData turns the button back on whatever the
			// outcome.
			if (validate(context.comments)) {
				context.stateHelper.showProgress();
				context.button.setEnabled(false);
				context.fillRequestBuilder(builder);
				// The place id is set after fillRequestBuilder, so the value set here is the one
				// the request is sent with.
				builder.setId(id);
				builder.execute();
			}
		}

		private boolean validate(EditBox comments) {
			boolean result = comments.validate();

			// A box that passes its own validation can still hold only whitespace. For example, "
			// " trims to "", so a toast is shown and no request is sent.
			if (result && TextUtils.isEmpty(comments.getTextString().trim())) {
				result = false;
				GUIUtils.showToast(comments.getContext(), R.string.comment_empty);
			}

			return result;
		}

		@Override public void processData(FormActivity context, Object model, int resultCode, String errorMessage) {

			if (context == null) {
				throw new NullPointerException("Context is null!!!");
			}

			context.button.setEnabled(true);

			// Only result code 0 counts as success. Any other code brings back the main state and
			// shows the server's message, or a default error text when the message is null.
			switch (resultCode) {
				case 0: {

					Intent result = new Intent().putExtra(PlaceCommentsActivity.EXTRA_COMMENT, //
							context.comments.getTextString());

					if (model != null) {
						// On success, a non-null model must be an Integer holding the new comment
						// count. When it is null, no count extra is put into the result.
						int commentsCount = ((Integer) model).intValue();
						result.putExtra(PlaceCommentsActivity.EXTRA_COMMENTS_COUNT, commentsCount);
					}

					context.setResult(RESULT_OK, result);
					context.finish();
				}
				break;

				default: {
					context.stateHelper.showMain();
					
					if (errorMessage != null) {
						GUIUtils.showToast(context, errorMessage);
					} else {
						GUIUtils.showToast(context, R.string.error_server_default);						
					}
					break;
				}
			}
		}

		@Override public void prepareDialog(Dialog dialog, FormActivity context) {
			// ничего не делаем
		}

		@Override public boolean processOperation(Operation operation) {
			// This visitor handles responses for the ADD_PLACE_COMMENT operation only.
			return operation == Operation.ADD_PLACE_COMMENT;
		}

		@Override public void cleanup() {
			// ничего не делаем
		}

		@Override public int getBuilderType() {
			return 2;
		}
		
	}	

	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		setContentView(R.layout.list_with_action_bar);
	}

	@Override
	protected void initGuiSupport() {
		super.initGuiSupport();
		getActionBarSupport().addCommentButton(this, true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the extra is missing, the place id is -1. It is captured here and reused by both
		// click handlers below.
		final long id = getIntent().getLongExtra(EXTRA_ID, -1);

		requestBuilder = new GetPlaceCommentsRequestBuilder(this, getApiMethodsSupport());
		requestBuilder.setPlaceId(id);
		setRequestBuilder(requestBuilder);
		
		getListView().initExtraFooter(R.layout.list_footer_button);
		View li = getListView().getExtraFooter();
		// The footer is wired up only if the footer layout inflated and contains the button.
		// Otherwise no footer action is added.
		Button b = (li != null) ? (Button) li.findViewById(R.id.footer_button) : null;
		if (b != null) {
			b.setText(R.string.add_comment);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(Gartador.commentFormIntent(PlaceCommentsActivity.this, new CommentRequestVisitor(id)), REQUEST_COMMENT);
				}

			});
		}

		getListView().setOnItemClickListener(this);
		
		// Кнопка добавления комментария в пустом списке
		findListView().getStateWindowHelper().
			registerAction(Constants.STATE_NO_COMMENTS, new StateWindowHelper.TextButtonActionDefiner(this, R.string.add_comment) {
				@Override
				public void onClick(View v) {
					startActivityForResult(Gartador.commentFormIntent(PlaceCommentsActivity.this, new CommentRequestVisitor(id)), REQUEST_COMMENT);
				}
			});		
		
	}
	
	@Override
	protected ModelListAdapter.ElementRenderer<CommentData> createRenderer() {
		return Renderers.COMMENT_DATA_RENDERER;
	}

	@Override
	public Fetcher<CommentData> createAdapter(Context context, ModelListAdapter.ElementRenderer<CommentData> renderer) {
		// The request token is passed through as the fetcher's selection argument.
		return new CommentAdapter(context, renderer, getRequestToken());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_add_comment: {
				startActivityForResult(Gartador.commentFormIntent(PlaceCommentsActivity.this, 
						new CommentRequestVisitor(getIntent().getExtras().getLong(EXTRA_ID))), REQUEST_COMMENT);
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		CommentData cd = (CommentData) adapterView.getItemAtPosition(position);
		// The row's author id is used, not the row id that the click passes in.
		startActivity(Gartador.profileTabIntent(this, cd.getAuthorData().getId()));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_COMMENT: {
				// A cancelled form changes nothing. On OK, the list refetches so the new comment
				// shows up.
				if (resultCode == RESULT_OK) {
					reload();
					// If the form returned no count, 0 is forwarded to the caller.
					int count = data.getIntExtra(EXTRA_COMMENTS_COUNT,0);
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_COMMENTS_COUNT,count));	
				}
				break;
			}
	
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public Map<String, String> getEventParameters() {
		// This activity adds no extra parameters to its statistics events.
		return null;
	}

	class CommentAdapter extends Fetcher<CommentData> {

		public CommentAdapter(Context context, ModelListAdapter.ElementRenderer<CommentData> renderer, int selection) {
			super(context, renderer, selection);
		}

		public CommentAdapter(Context context, int offset, int pageSize, ModelListAdapter.ElementRenderer<CommentData> renderer, int selection) {
			super(context, offset, pageSize, renderer, selection);
		}
		
		@Override
		protected int getNothingFoundState() {
			// This is the same state for which onCreate registers the empty-list "add comment"
			// action, so an empty result shows that button.
			return Constants.STATE_NO_COMMENTS;
		}
	}
}
