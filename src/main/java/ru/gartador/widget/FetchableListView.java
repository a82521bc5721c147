/*
 * Hosts a ListView inflated from a layout, plus a state panel, and manages the list's header and
 * footer rows for a paging list. Construction inflates the views and adds an invisible stub
 * footer. It then registers a reload action that restarts observation after a connection error,
 * listens to scrolling and calls setupListView. The loading footer is attached by showFooter and
 * detached by hideFooter, and the footerShown flag keeps the two paired. The extra footer's
 * attached state lives in the base class flag.
 */
package ru.gartador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.StateWindowHelper;

public class FetchableListView extends FetchableAbsListView implements AbsListView.OnScrollListener {
  
  /** Load gap. */
  private static final int LOAD_GAP = 5;
  
  private static final boolean DEBUG = Constants.DEBUG_GUI;
  
  /** Loading footer view. */
  private View footer;
  
  /** Core list view. */
  private ListView listView;
  
  /**
   * True only while the loading footer added by showFooter is attached; hideFooter and
   * setupListView remove it only when set, so repeated hide calls do nothing.
   */
  private volatile boolean footerShown = false;
  
  public FetchableListView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public FetchableListView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FetchableListView(final Context context) {
    this(context, null);
  }

  private void init() {
    if (DEBUG) {
      Log.d("View", "New fetchable LIST view");
    }
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.fetchable_list_view, this, true);
    
    // Inflated with this container as parent but not attached, so it can be added to the list as a
    // row later.
    footer = inflater.inflate(R.layout.footer_loading, this, false);
    listView = (ListView) findViewById(R.id.fetchable_list);
    
    // add a hidden stub footer
    View v = new View(getContext());
    // On older Android versions a ListView accepts footers added after its adapter only if one was
    // added before; a GONE stub keeps that possible without showing anything.
    v.setVisibility(View.GONE);
    listView.addFooterView(v, null, true);
    
    // The helper switches between the state panel and the list.
    setStateWindowHelper(new StateWindowHelper(findViewById(R.id.state_panel), listView));
    getStateWindowHelper().registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(getContext()) {
      /** {@inheritDoc} */
      @Override
      public void onClick(final View v) {
        restartObserve();
      }
    });
    listView.setOnScrollListener(this);
    
    // The footer's layout params come from this container's type; list rows need AbsListView
    // params, here full width and content height.
    final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT);
    footer.setLayoutParams(params);
    
    setupListView();
  }

  @Override
  public ListView getCoreView() {
    return listView;
  }
  
  /** @return the core list view */
  public ListView getCoreListView() {
    return getCoreView();
  }
  
  @Override
  void setupListView() {
    // Both runnables run after this method returns, in posting order, so the footer is added and
    // then removed on a later pass of the message loop.
    post(new Runnable() {

      public void run() {
        listView.addFooterView(footer);
      }
    });
    listView.setItemsCanFocus(true);
    post(new Runnable() {

      public void run() {
        listView.removeFooterView(footer);
      }
    });
    getStateWindowHelper().showMain();

    // This synchronous removal happens before the posted runnables run.
    if (footerShown) {
      footerShown = false;
      listView.removeFooterView(footer);
    }
    if (isExtraFooterShown() && getAdapter() != null && getAdapter().moreElementsAvailable()) {
      hideExtraFooter();
    }
  }

  @Override
  public void showHeader(View header) {
    listView.addHeaderView(header);
  }

  @Override
  public void hideHeader(View header) {
    listView.removeHeaderView(header);
  }

  @Override
  public void showFooter() {
    // Passing false as the selectable flag means the loading row can't be clicked or selected.
    listView.addFooterView(footer, null, false);
    footerShown = true;
    if (DEBUG) {
      Log.i("FetchableAbsListView", "showFooter");
    }
  }

  @Override
  public void showFooter(View view) {
    listView.addFooterView(view, null, false);
  }

  @Override
  public void hideFooter(View view) {
    listView.removeFooterView(view);
  }

  @Override
  public void hideFooter() {
    if (footerShown) {
      listView.removeFooterView(footer);
      footerShown = false;
      if (DEBUG) {
        Log.i("FetchableAbsListView", "hideFooter");
      }
    }
  }

  @Override
  public void showExtraFooter() {
    // The flag check stops the extra footer from being added twice.
    if (!isExtraFooterShown()) {
      listView.addFooterView(getExtraFooter());
      setExtraFooterShown(true);
    }
  }

  @Override
  public void hideExtraFooter() {
    
  }

  @Override
  public int getLoadGap() {
    return LOAD_GAP;
  }
}
