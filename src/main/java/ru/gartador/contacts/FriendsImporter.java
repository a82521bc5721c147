package ru.gartador.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stanfy.Destroyable;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.SearchSupport;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.FetchableListView;

/**
 * Base for the friend import sources; each subclass decides which startImport overload it supports
 * and leaves the other empty.
 */
public abstract class FriendsImporter implements Destroyable {
  
  protected static final String TAG = "FriendsImporter";
  
  protected static final boolean DEBUG = Constants.DEBUG_UTILS;
  
  public static interface FriendsImporterCaller {
    /**
     * Load a data by a request builder.
     * Clear the data on success.
     * @param rb request builder
     */
    void load(RequestBuilder rb);
    /**
     * Load a data by a request builder. 
     * @param rb request builder
     * @param keepData if true, then keep the old data
     */
    void load(final RequestBuilder rb, final boolean keepData);
    /** @return request performer */
    RequestPerformer<?> getRequestPerformer();
    /** @return results view */
    FetchableListView getResultsView();
    /** @return calling context */
    Context getContext();
  }
  
  /**
   * Stays false until a subclass sets it; subclasses that read contacts in the background reset it
   * to false while reading.
   */
  private boolean finished = false;
  
  protected void setFinished(final boolean finished) {
    this.finished = finished;
  }

  public boolean isFinished() {
    return finished;
  }
  
  /** Called when the caller's layout is set up. */
  public void onSetupLayout(final FriendsImporterCaller caller) {}
  
  /**
   * Initialize the search field in the way it can be used by classes
   * implementing {@link SearchSupport.OnSearchListener} interface.
   * @param caller caller providing the results view
   * @param listener listener
   * @param hint hint text
   * @param inputType input type
   */
  protected static void initSearchField(final FriendsImporterCaller caller, final SearchSupport.OnSearchListener listener, final int hint, final int inputType) {
    // The results view must already be attached to a ViewGroup parent, otherwise the cast or
    // indexOfChild fails.
    final FetchableAbsListView fList = caller.getResultsView();
    final ViewGroup parent = (ViewGroup) fList.getParent();
    final int index = parent.indexOfChild(fList);
    
    final Context context = fList.getContext();
    // Inflated without attaching, so that it can be inserted at an explicit position next.
    final View panel = LayoutInflater.from(context).inflate(R.layout.search_panel_layout, parent, false);
    // Inserting at the list's former index puts the search panel directly above the results list.
    parent.addView(panel, index);
    
    final SearchSupport ss = new SearchSupport(panel, listener)
      .setWrapStars(false)
      .setHint(hint)
      .setInputType(inputType);
    ss.requestFocus();
  }
  
  public abstract void startImport(final FriendsImporterCaller caller);
  
  public abstract void startImport(FriendsImporterCaller caller, Object params);

}
