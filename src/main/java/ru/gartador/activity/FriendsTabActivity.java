/*
 * Hosts three tabs, each running a FriendsListActivity for one relation type: my friends, invited
 * by me and invited me. It translates between tab positions and PeopleSearchRequestBuilder.Type
 * ordinals, forwards search queries and menu events to the child activities, and shows per-tab
 * counters that the children report through setFriendsCount. The counters are saved and restored
 * with the instance state. The action bar's add-friend button opens friend import.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.request.builder.PeopleSearchRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.DashboardStartActivity;
import ru.gartador.utils.SearchSupport;

public class FriendsTabActivity extends BaseTabActivity implements SearchSupport.OnSearchListener, View.OnClickListener, DashboardStartActivity {

    public static final String EXTRA_SHOW_INVITED_ME = "show_invited_me";

    /**
     * Maps a Type ordinal to a tab position; any other Type throws IllegalArgumentException, and
     * an out-of-range ordinal fails on the array index.
     */
    private static int getTabIndex(int selection) {
        switch (PeopleSearchRequestBuilder.Type.values()[selection]) {
            case FRIEND:
                return 0;
            case INVITED_BY_ME:
                return 1;
            case INVITED_ME:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Inverse of getTabIndex: tab 1 gives INVITED_BY_ME.ordinal(); positions outside 0 to 2 throw.
     */
    private static int getSelection(int tab) {
        switch (tab) {
            case 0:
                return PeopleSearchRequestBuilder.Type.FRIEND.ordinal();
            case 1:
                return PeopleSearchRequestBuilder.Type.INVITED_BY_ME.ordinal();
            case 2:
                return PeopleSearchRequestBuilder.Type.INVITED_ME.ordinal();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Tokens are Type ordinals because FriendsListActivity uses its selection as the request
     * token.
     */
    public int getTabIndexByToken(int token) {
        return getTabIndex(token);
    }
    
    /**
     * Tab order here must match getTabIndex and getSelection; every tab receives the same query so
     * all lists start with the same filter.
     */
    private void buildTabs(String query) {
        boolean isFeemale = getGartador().getAuthManager().isFeemale();
        
        Intent intent = new Intent(this, FriendsListActivity.class);
        intent.putExtra(FriendsListActivity.EXTRA_SELECTION, PeopleSearchRequestBuilder.Type.FRIEND.ordinal()).putExtra(FriendsListActivity.EXTRA_QUERY, query);
        addTab(R.string.friends_my, "friends", intent);

        intent = new Intent(this, FriendsListActivity.class);
        intent.putExtra(FriendsListActivity.EXTRA_SELECTION, PeopleSearchRequestBuilder.Type.INVITED_BY_ME.ordinal()).putExtra(FriendsListActivity.EXTRA_QUERY, query);
        // The label for this tab depends on the signed-in user's gender flag.
        addTab(isFeemale ? R.string.friends_invited_by_me_female : R.string.friends_invited_by_me, "invited_by_me", intent);

        intent = new Intent(this, FriendsListActivity.class);
        intent.putExtra(FriendsListActivity.EXTRA_SELECTION, PeopleSearchRequestBuilder.Type.INVITED_ME.ordinal()).putExtra(FriendsListActivity.EXTRA_QUERY, query);
        addTab(R.string.friends_invited_me, "invited_me", intent);
    }
    
    @Override
    protected void initGuiSupport() {
        super.initGuiSupport();
        getActionBarSupport().addFriendButton(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_tabs);
        
        String query = getIntent().getStringExtra(FriendsListActivity.EXTRA_QUERY);
        buildTabs(query);

        // The starting tab is chosen only on a fresh start; after recreation the counters are
        // restored instead.
        if (savedInstanceState == null) {
            // Here the extra is read as a Type object, and FRIEND is used when it is absent.
            PeopleSearchRequestBuilder.Type type = (PeopleSearchRequestBuilder.Type) getIntent().getSerializableExtra(FriendsListActivity.EXTRA_SELECTION);
            getTabHost().setCurrentTab(getTabIndex(type == null ? PeopleSearchRequestBuilder.Type.FRIEND.ordinal() : type.ordinal()));
        } else {
            restoreIndicatorState(savedInstanceState);
        }

        initSearchSupport(this, this).setHint(R.string.find_in_friends);
        // Pre-fills the search field so it matches the query already passed to every tab.
        if (!TextUtils.isEmpty(query)) {
            getSearchSupport().setText(query);
        }
    }
    
    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        // Hides the keyboard from the search field whenever the user switches tabs.
        AppUtils.hideSoftInput((TextView)findViewById(R.id.search_field));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the tab counters across recreation; onCreate restores them through
        // restoreIndicatorState.
        saveIndicatorState(outState);
    }

    /**
     * All children receive the query, but only the one whose selection equals the current tab's
     * selection applies it.
     */
    public void onSearchQuery(String query, Object cookie) {
        int selection = getSelection(getTabHost().getCurrentTab());
        for (Activity a : getChildActivities()) {
            if (a instanceof SearchSupport.OnSearchListener) {
                ((SearchSupport.OnSearchListener) a).onSearchQuery(query, selection);
            }
        }
    }

    /**
     * Posts the change through runOnUiThread, so callers need not be on the UI thread; the
     * selection is converted to a tab position only when the runnable runs.
     */
    public void setFriendsCount(final int selection, final int count) {
        runOnUiThread(new Runnable() {

            public void run() {
                changeIndicatorCount(getTabIndex(selection), count);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menus belong to the child activity in the current tab; the tab host's own menu is used
        // only when there is none.
        Activity a = getLocalActivityManager().getCurrentActivity();
        return a != null ? a.onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity a = getLocalActivityManager().getCurrentActivity();
        return a != null ? a.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    @Override
    protected View createTabIndicator(String header) {
        final View view = getLayoutInflater().inflate(R.layout.tab_indicator_with_counter, null);
        TextView text = (TextView) view.findViewById(R.id.indicator_text);
        text.setText(header);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Narrow screens: give the first two tabs fixed widths
        if (dm.widthPixels < 540) {
            // Tabs are matched by label text, so both gendered labels of the second tab are
            // checked; the third tab keeps its inflated width.
            if (header.equals(getString(R.string.friends_my))) {
                nullifyTabIndicator(view);
                view.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tab_friends_width);
            } else if (header.equals(getString(R.string.friends_invited_by_me)) || header.equals(getString(R.string.friends_invited_by_me_female))) {
                nullifyTabIndicator(view);
                view.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tab_invited_by_me_width);
            }
        }
        return view;
    }

    public void onClick(View v) {
        // Invoked by the add-friend button added in initGuiSupport.
        startActivity(Gartador.importFriendsIntent(this));
    }

}
