/*
 * Shows one list of people, either the signed-in user's friends filtered to one relation type or
 * the friends of another user, and lets the user open a profile by tapping a row. onCreate chooses
 * the request builder from the intent extras, and resetRequestBuilder rebuilds it when the host
 * tab activity sends a search query. FriendsFetcherRequestCallback handles both list results and
 * the result of a friendship proposal made from the empty-list button. After a MY_FRIENDS result
 * it pushes the per-type counts up to a FriendsTabActivity parent.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.FriendsList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.FriendshipRequestBuilder;
import ru.gartador.request.builder.GetFriendsRequestBuilder;
import ru.gartador.request.builder.MyFriendsRequestBuilder;
import ru.gartador.request.builder.PeopleSearchRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.SearchSupport;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class FriendsListActivity extends FetchingListActivity<PersonData> implements SearchSupport.OnSearchListener, AdapterView.OnItemClickListener, CollectStatsActivity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_SELECTION = "selection";
    /**
     * Ordinal of a PeopleSearchRequestBuilder.Type, or -1 when the extra is absent; it serves as
     * the request token and as the search cookie to match.
     */
    private int selection;
    /**
     * True when the user id extra equals the signed-in user's id; if the extra is missing the id
     * is 0, so it is true only when the auth manager also reports 0.
     */
    private boolean selfUser;
    private MyFriendsRequestBuilder myFriendsBuilder = null;
    private GetFriendsRequestBuilder friendsBuilder = null;
    private FriendshipRequestBuilder inviteRb = null;

    /**
     * A non-negative selection becomes the token, so each tab's token equals its Type ordinal, the
     * same value FriendsTabActivity.getTabIndexByToken maps back to a tab.
     */
    @Override
    protected int getRequestToken() {
        return selection < 0 ? super.getRequestToken() : selection;
    }

    @Override
    protected ModelListAdapter.ElementRenderer<PersonData> createRenderer() {
        return Renderers.FRIEND_DATA_RENDERER;
    }

    @Override
    protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
        return FictionProviders.PERSON_FICTION_PROVIDER;
    }

    /**
     * The action is registered for the no-friends state, the one FriendsAdapter reports when nothing is
     * found, so the button appears only on an empty list.
     */
    @Override
    protected void setupLayout(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState);
        FetchableAbsListView list = findListView();
        list.setOnItemClickListener(this);
        // Empty-list action: invite another user, or import friends for one's own list
        list.getStateWindowHelper().registerAction(Constants.STATE_NOFRIENDS, getIntent().hasExtra(EXTRA_USER_ID) && !selfUser ? new StateWindowHelper.TextButtonActionDefiner(this,
                R.string.invite_friend) {

            @Override
            public void onClick(View v) {
                // inviteRb is read when the button is clicked, not when it is registered, so it is
                // already set by onCreate after super.onCreate returns.
                inviteRb.execute();
            }
        }
                : new StateWindowHelper.ImportFriendsActionDefiner(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // selection and selfUser are assigned before super.onCreate so they already hold their
        // values if the base class calls getRequestToken or setupLayout during it.
        selection = getIntent().getIntExtra(EXTRA_SELECTION, -1);
        long userId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        selfUser = getGartador().getAuthManager().getUserId() == userId;
        super.onCreate(savedInstanceState);

        inviteRb = new FriendshipRequestBuilder.ProposeFriendshipRequestBuilder(this, getApiMethodsSupport()).setUserId(userId);

        // Another user's friends are fetched only when no selection was given; otherwise
        // resetRequestBuilder indexes Type.values() by selection, so selection must be a valid
        // ordinal there.
        if (selection < 0 && getIntent().hasExtra(EXTRA_USER_ID)) {
            friendsBuilder = new GetFriendsRequestBuilder(this, getApiMethodsSupport()).setUserId(userId);
            setRequestBuilder(friendsBuilder);
        } else {
            myFriendsBuilder = new MyFriendsRequestBuilder(this, getApiMethodsSupport());
            resetRequestBuilder(getIntent().getStringExtra(EXTRA_QUERY));
        }
    }

    /**
     * Rebuilds the single shared MyFriendsRequestBuilder from scratch: clear drops the previous
     * name filter, so a null query shows the unfiltered list again.
     */
    private void resetRequestBuilder(String query) {
        myFriendsBuilder.clear();
        SortedSet<PeopleSearchRequestBuilder.Type> types = new TreeSet<PeopleSearchRequestBuilder.Type>();
        // The set always holds exactly one type; for example, selection equal to
        // INVITED_ME.ordinal() gives {INVITED_ME}.
        types.add(PeopleSearchRequestBuilder.Type.values()[selection]);
        myFriendsBuilder.setTypes(types );
        // Groups are kept only for the FRIEND type; both invitation types request results without
        // groups.
        myFriendsBuilder.setWithoutGroups(PeopleSearchRequestBuilder.Type.FRIEND.ordinal() != selection);
        if (query != null) {
            myFriendsBuilder.setName(query);
        }
        setRequestBuilder(myFriendsBuilder);
    }

    /**
     * The host sends the current tab's selection as the cookie to every child, so only the child
     * whose own selection matches rebuilds its request; a null cookie is ignored.
     */
    public void onSearchQuery(String query, Object cookie) {
        if (cookie != null) {
            Integer selectionValue = (Integer) cookie;
            // The Integer is unboxed before comparison, so the values are compared, not object
            // identity.
            if (selectionValue == selection) {
                resetRequestBuilder(query);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the builders after super.onDestroy releases their reference to this activity.
        myFriendsBuilder = null;
        friendsBuilder = null;
        inviteRb = null;
    }

    public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
        // The adapter row id is used as the user id of the profile to open.
        startActivity(Gartador.profileTabIntent(this, id));
    }

    @Override
    protected Fetcher.FetcherRequestCallback<PersonData> createCallback() {
        return new FriendsFetcherRequestCallback();
    }

    public Fetcher<PersonData> createAdapter(Context context, ModelListAdapter.ElementRenderer<PersonData> renderer) {
        return new FriendsAdapter(context, renderer, getRequestToken());
    }

    class FriendsFetcherRequestCallback extends Fetcher.FetcherRequestCallback<PersonData> {

        @Override
        protected boolean filterOperation(int token, Operation o) {
            // Also accepts proposal results, so the invite sent from the empty-list button reports
            // back through this callback.
            return super.filterOperation(token, o) || o == Operation.FRIENDSHIP_PROPOSE;
        }

        @Override
        protected void processServerError(Operation operation, int code, String message) {
            // Server errors from the invite request are not passed to the base handler.
            if (operation != inviteRb.getOperation()) {
                super.processServerError(operation, code, message);
            }
        }

        @Override
        protected void processSuccess(int token, Operation operation, String message, Uri data, GroupedItemsList model) {
            super.processSuccess(token, operation, message, data, model);
            final Activity parent = FriendsListActivity.this.getParent();
            // Counts are forwarded only when hosted by FriendsTabActivity and the model is a
            // FriendsList; in any other host the counters are left alone.
            if (operation == Operation.MY_FRIENDS) {
                if (parent != null && parent instanceof FriendsTabActivity && model instanceof FriendsList) {
                    final FriendsTabActivity host = (FriendsTabActivity) parent;
                    FriendsList friends = (FriendsList) model;
                    // A valid list updates all three tab counters, since one MY_FRIENDS response
                    // carries every count; otherwise only the current tab's counter is set to 0,
                    // posted to the UI thread.
                    if (friends.isValid()) {
                        host.setFriendsCount(PeopleSearchRequestBuilder.Type.FRIEND.ordinal(), friends.getFriendsCount());
                        host.setFriendsCount(PeopleSearchRequestBuilder.Type.INVITED_BY_ME.ordinal(), friends.getInvitedByMeCount());
                        host.setFriendsCount(PeopleSearchRequestBuilder.Type.INVITED_ME.ordinal(), friends.getInvitedMeCount());
                    } else {
                        FriendsListActivity.this.runOnUiThread(new Runnable() {

                            public void run() {
                                host.changeIndicatorCount(host.getCurrentTabIndex(), 0);
                            }
                        });
                    }
                }
            } else if (operation == inviteRb.getOperation()) {
                // Reached only for the proposal operation that filterOperation let through.
                GUIUtils.showToast(FriendsListActivity.this, R.string.import_friends_request_sent);
            }
        }
    }

    private static class FriendsAdapter extends Fetcher<PersonData> {

        public FriendsAdapter(Context context, ModelListAdapter.ElementRenderer<PersonData> renderer, int token) {
            super(context, renderer, token);
        }

        @Override
        protected int getNothingFoundState() {
            // Same state number that setupLayout registers the invite or import action for.
            return Constants.STATE_NOFRIENDS;
        }

    }

    /**
     * Maps selection to a statistics label; for any other value, such as -1 on another user's
     * list, "type" is stored as null.
     */
    public Map<String,String> getEventParameters() {
        String paramText = null;
        if (selection == PeopleSearchRequestBuilder.Type.FRIEND.ordinal()) {
            paramText = "my";
        } else if (selection == PeopleSearchRequestBuilder.Type.INVITED_BY_ME.ordinal()) {
            paramText = "I added";
        } else if (selection == PeopleSearchRequestBuilder.Type.INVITED_ME.ordinal()) {
            paramText = "me added";
        }
        Map<String, String> params = new HashMap<String,String>();
        params.put("type", paramText);
        return params;
    }

}
