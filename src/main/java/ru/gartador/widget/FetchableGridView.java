/*
 * A grid version of the fetchable view. It inflates a GridView with a state panel, builds the
 * StateWindowHelper over them, and registers itself as the grid's scroll listener so the base
 * onScroll drives paging with a gap of 15 items. It has a single loading footer, pinned to the
 * bottom of a RelativeLayout rather than added to the grid; the header, per-view footer and
 * extra-footer hooks do nothing here. A connection error on the state panel offers a reload
 * through restartObserve.
 */
package ru.gartador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.StateWindowHelper;

public class FetchableGridView extends FetchableAbsListView implements AbsListView.OnScrollListener {

	private static final boolean DEBUG = Constants.DEBUG_GUI;
	private GridView gridView;

	/**
	 * Loading starts once 15 or fewer items remain below the visible ones.
	 */
	private static final int LOAD_GAP = 15;

	private View footer;

        RelativeLayout.LayoutParams footerParams;
      
        private RelativeLayout rl;

	public FetchableGridView(Context ctx) {
		this(ctx, null);
	}

	public FetchableGridView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public FetchableGridView(Context ctx, AttributeSet att, int defStyle) {
		super(ctx, att, defStyle);
		init();
	}

	private void init() {
		if (DEBUG) {
			Log.d("View", "New fetchable GRID view");
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.fetchable_grid_view, this, true);


		// The footer is inflated unattached and added to rl below with bottom alignment, so it
		// overlays the grid's bottom edge instead of scrolling with it.
		footer = inflater.inflate(R.layout.footer_loading_dark, this, false);

		gridView = (GridView) findViewById(R.id.fetchable_grid);
		// The helper has to exist before registerAction and setupListView, both of which use it.
		setStateWindowHelper(new StateWindowHelper(findViewById(R.id.state_panel), gridView));

		// The connection-error action on the state panel reloads from scratch.
		getStateWindowHelper().registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(getContext()) {

			public void onClick(View v) {
				FetchableGridView.this.restartObserve();
			}
		});

		gridView.setOnScrollListener(this);

		rl = (RelativeLayout) findViewById(R.id.grid_view_rl);
                footerParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rl.addView(footer, footerParams);

		// Runs last so the footer it hides has already been added; the grid starts on its main
		// content.
		setupListView();
	}

	@Override
	public void showHeader(View view) {
	}

	@Override
	public void hideHeader(View view) {
	}

	public void showFooter() {
		if (DEBUG) {
			Log.i(TAG, "showFooter");
		}

		// GONE, set in hideFooter, lets the footer take no space; the checks skip redundant
		// visibility changes.
		if (footer.getVisibility() != View.VISIBLE) {
			footer.setVisibility(View.VISIBLE);
		}

	}

	public void hideFooter() {
		if (DEBUG) {
			Log.i(TAG, "hideFooter");
		}

		if (footer.getVisibility() == View.VISIBLE) {
			footer.setVisibility(View.GONE);
		}
	}

	@Override
	public void showFooter(View view) {
	}

	@Override
	public void hideFooter(View view) {
	}

	@Override
	public GridView getCoreView() {
		return gridView;
	}

	@Override
	void setupListView() {
		getStateWindowHelper().showMain();
		hideFooter();
	}

	@Override
	public int getLoadGap() {
		return LOAD_GAP;
	}

	@Override
	public void showExtraFooter() {
	}

	@Override
	public void hideExtraFooter() {
	}
	
}
