/*
 * Displays a paged list of tasks in one of two modes taken from the launching intent. Active mode
 * loads current tasks, and history mode loads completed ones. In active mode, both a footer button
 * and state-window action 2 ask the server for a new task. The callback handles that reply
 * separately: it reloads the list when the returned count is positive, and otherwise treats it as
 * server error 6. List replies also push active and completed counts to a hosting TasksTabActivity
 * for its tab indicators. Tapping an ordinary row opens its profile, and result code 301 from
 * there reloads the list.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.TaskData;
import ru.gartador.data.TasksList;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.ActiveTasksRequestBuilder;
import ru.gartador.request.builder.CompletedTasksRequestBuilder;
import ru.gartador.request.builder.GetNewTaskRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

/**
 * Shows list of tasks, user needed to do.
 * 
 */
public class TasksListActivity extends FetchingListActivity<TaskData>
    implements AdapterView.OnItemClickListener, CollectStatsActivity {

  /**
   * Request code that onActivityResult uses to recognise a return from a task profile.
   */
  private static final int REQUEST_TASK_PROFILE = 101;

  /**
   * Intent extra holding MODE_ACTIVE or MODE_HISTORY; when it is absent, onCreate uses
   * MODE_ACTIVE.
   */
  public static final String EXTRA_MODE = "mode";

  /**
   * Shows current actual tasks - tasks that should be done.
   */
  public static final int MODE_ACTIVE = 1;

  /**
   * Shows tasks from task history - previously completed tasks.
   */
  public static final int MODE_HISTORY = 2;

  /**
   * Shared by the footer button, the state-window action and the callback, which compares
   * operations with this builder's operation to tell new-task replies from list replies.
   */
  private GetNewTaskRequestBuilder newTaskRequestBuilder;
  /**
   * Read once in onCreate; it selects the request builder, the empty-list state, back-key
   * handling, the analytics type and callback filtering.
   */
  private int mode;

  @Override
  protected ModelListAdapter.ElementRenderer<TaskData> createRenderer() {
    return Renderers.TASK_RENDERER;
  }

  @Override
  protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
    return TaskData.FICTION_PROVIDER;
  }

  @Override
  protected void setupLayout(Bundle savedInstanceState) {
    super.setupLayout(savedInstanceState);
    FetchableAbsListView list = findListView();
    list.setOnItemClickListener(this);
    // Registered under the no-tasks state, the one getNothingFoundState returns in active mode.
    // Progress is shown first, so the window stays busy until the callback reloads or reports
    // error 6.
    list.getStateWindowHelper().registerAction(Constants.STATE_NOTASKS,
        new StateWindowHelper.TextButtonActionDefiner(this, R.string.want_task) {
          @Override
          public void onClick(View v) {
            getListView().getStateWindowHelper().showProgress();
            newTaskRequestBuilder.execute();
          }
        });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before the mode switch because the footer listener and the callback both dereference
    // it.
    newTaskRequestBuilder = new GetNewTaskRequestBuilder(this, getApiMethodsSupport());
    mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ACTIVE);
    RequestBuilder rb;
    // Any value other than MODE_HISTORY, including unknown ones, is handled as active mode and
    // gets the footer button.
    switch (mode) {
      case MODE_HISTORY:
        rb = new CompletedTasksRequestBuilder(this, getApiMethodsSupport());
        break;
      default:
        rb = new ActiveTasksRequestBuilder(this, getApiMethodsSupport());
        // initExtraFooter must run before getExtraFooter. The null checks skip the button quietly
        // if the footer or the button view is absent.
        getListView().initExtraFooter(R.layout.list_footer_button);
        View container = getListView().getExtraFooter();
        Button button = null;
        if (container != null)
          button = (Button) container.findViewById(R.id.footer_button);
        if (button != null) {
          button.setText(R.string.want_task);
          button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              getListView().getStateWindowHelper().showProgress();
              newTaskRequestBuilder.execute();
            }
          });
        }
        break;
    }
    // Set only after the footer is configured, so both modes share this single assignment.
    setRequestBuilder(rb);
  }

  public void onItemClick(AdapterView<?> apaterView, View view, int position, long id) {
    TaskData task = getAdapter().getItem(position);
    // GroupedItemsList.FictionElement rows are ignored on click; only other rows open a task
    // profile for a result.
    if (!(task instanceof GroupedItemsList.FictionElement))
      startActivityForResult(task.profileIntent(this), REQUEST_TASK_PROFILE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_TASK_PROFILE:
        // Only result 301 from a task profile reloads the list; other request codes go to the
        // superclass.
        if (resultCode == 301)
          reload();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public Fetcher<TaskData> createAdapter(Context context,
      ModelListAdapter.ElementRenderer<TaskData> renderer) {
    return new TaskAdapter(context, renderer, getRequestToken());
  }

  @Override
  protected Fetcher.FetcherRequestCallback<TaskData> createCallback() {
    return new RequestCallback();
  }

  @Override
  public Map<String, String> getEventParameters() {
    // For a mode matching neither constant, the "type" parameter is stored as null.
    String modeText = null;
    switch (mode) {
      case MODE_ACTIVE:
        modeText = "active";
        break;
      case MODE_HISTORY:
        modeText = "history";
        break;
    }
    Map<String, String> params = new HashMap<String, String>();
    params.put("type", modeText);
    return params;
  }

  /**
   * Returns from the error state window to the main view on back key in active mode.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed only in active mode while the state container shows state 6, the code the
    // callback gives failed new-task requests. Otherwise default handling runs and its result is
    // returned.
    if (keyCode == KeyEvent.KEYCODE_BACK && mode == MODE_ACTIVE
        && getListView().getStateWindowHelper().stateContainerVisible()
        && getListView().getStateWindowHelper().getState() == 6)
      getListView().getStateWindowHelper().showMain();
    else
      return super.onKeyDown(keyCode, event);
    return true;
  }

  /**
   * Adds one view type for tasks whose isSimple() is true, inflating row_task_simple for them
   * while other rows keep the superclass layouts.
   */
  class TaskAdapter extends Fetcher<TaskData> {

    public TaskAdapter(Context context, ModelListAdapter.ElementRenderer<TaskData> renderer, int requestToken) {
      super(context, renderer, requestToken);
    }

    public TaskAdapter(Context context, int firstPage, int step,
        ModelListAdapter.ElementRenderer<TaskData> renderer, int requestToken) {
      super(context, firstPage, step, renderer, requestToken);
    }

    @Override
    public int getViewTypeCount() {
      // The extra type takes the number equal to the superclass count, so it never overlaps
      // superclass types 0 to count-1.
      return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
      int sType = super.getItemViewType(position);
      // Only rows the superclass reports as type 0 are split: simple tasks get the extra type,
      // others stay 0, and nonzero types pass through. Example: with a superclass count of 2, a
      // simple task at type 0 becomes type 2.
      return sType == 0 ? getItem(position).isSimple() ? super.getViewTypeCount() : 0 : sType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);
      View view = convertView;
      // A new simple row is inflated and tagged with a RowHolder before delegation, so the
      // superclass receives a non-null tagged view. Recycled views of this type come back already
      // tagged.
      if (view == null && type == super.getViewTypeCount()) {
        view = getLayoutInflater().inflate(R.layout.row_task_simple, parent, false);
        ModelListAdapter.RowHolder rowHolder = new ModelListAdapter.RowHolder(view, getContext(),
            getRenderer(), getImagesManagerContext());
        view.setTag(rowHolder);
      }
      return super.getView(position, view, parent);
    }

    @Override
    protected int getNothingFoundState() {
      // Active mode reports the no-tasks state, which carries the "want task" action registered in
      // setupLayout; history reports nothing found.
      return mode == MODE_ACTIVE ? Constants.STATE_NOTASKS : Constants.STATE_NOTHING_FOUND;
    }
  }

  class RequestCallback extends Fetcher.FetcherRequestCallback<TaskData> {

    @Override
    protected boolean filterOperation(int token, Operation operation) {
      // In active mode, new-task replies are accepted in addition to whatever the base filter
      // accepts.
      return super.filterOperation(token, operation)
          || (mode == MODE_ACTIVE && operation == newTaskRequestBuilder.getOperation());
    }

    @Override
    protected void processServerError(
        Operation op, int serverCode, String internalMessage) {
      int errorCode = serverCode;
      // Every server error on the new-task operation is passed on as code 6, whatever the server
      // sent.
      if (op == newTaskRequestBuilder.getOperation())
        errorCode = 6;
      super.processServerError(op, errorCode, internalMessage);
    }

    @Override
    protected void onLastOperationError(int token, Operation operation, String internalMessage,
        int httpCode) {
      // do nothing
    }

    @Override
    protected void processSuccess(int token, Operation operation, String message, Uri data,
        GroupedItemsList model) {
      if (operation == newTaskRequestBuilder.getOperation()) {
        @SuppressWarnings("unchecked")
        ExtendedList<Integer> result = (ExtendedList<Integer>) model;
        // A null model or message counts as zero. A positive count reloads the list on the UI
        // thread, and zero or less goes through processServerError, so it becomes error 6.
        Integer count = result == null ? 0 : result.getMessage() == null ? 0 : (Integer) result.getMessage();
        if (count > 0)
          runOnUiThread(new Runnable() {
            public void run() {
              reload();
            }
          });
        else
          processServerError(operation, 0, message);
      } else {
        // List replies go to the base class first; counts are then forwarded only when this
        // activity is embedded in a TasksTabActivity.
        super.processSuccess(token, operation, message, data, model);
        if (model != null) {
          Activity parent = getParent();
          if (parent != null && parent instanceof TasksTabActivity && model instanceof TasksList) {
            final TasksTabActivity host = (TasksTabActivity) parent;
            TasksList tasks = (TasksList) model;
            // A valid list sets both tab counters, with setTasksCount posting to the UI thread
            // itself. An invalid one zeroes only the indicator of the currently selected tab.
            if (tasks.isValid()) {
              host.setTasksCount(MODE_ACTIVE, tasks.getActiveCount());
              host.setTasksCount(MODE_HISTORY, tasks.getCompletedCount());
            } else
              // invalid value of tasks message
              runOnUiThread(new Runnable() {
                public void run() {
                  host.changeIndicatorCount(host.getCurrentTabIndex(), 0);
                }
              });
          }
        }
      }
    }
  }
}
