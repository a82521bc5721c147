/*
 * Keeps one map-button setup per tab of a tab activity and shows on the shared action bar only the
 * setup of the tab that is selected. onNewChild adds one empty slot per tab to five parallel
 * lists. addMapButton and removeMapButton turn a token into a tab index through the activity,
 * store or clear that slot, and change the real button only when that slot is the current tab.
 * onTabChanged replays the stored slot of the newly selected tab. Outside multiple-map-source
 * mode, or for an index that has no slot yet, calls go straight to the base class with token 0.
 */
package ru.gartador.utils;

import android.app.TabActivity;
import android.view.View;

import java.util.ArrayList;

import ru.gartador.activity.BaseActivity;
import ru.gartador.activity.BaseTabActivity;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;

/**
 * An action bar support special for multiple map sources.
 * 
 */
public class TabActionBarSupport extends ActionBarSupport {
    /**
     * Five parallel lists indexed by tab position; every add, set and clear must touch all five so
     * one index still describes the same tab in each.
     */
    private ArrayList<MapObjectsProvider> mapProviders = new ArrayList<MapObjectsProvider>();
    private ArrayList<RequestDescription> requestDescriptions = new ArrayList<RequestDescription>();
    private ArrayList<Class<? extends RequestBuilder>> rbClasses = new ArrayList<Class<? extends RequestBuilder>>();
    private ArrayList<Integer> rbTokens = new ArrayList<Integer>();
    private ArrayList<Boolean> startForResults = new ArrayList<Boolean>();

    /**
     * @param activity the activity
     */
    public TabActionBarSupport(TabActivity activity) {
        super(activity);
    }

    @Override
    protected BaseTabActivity getActivity() {
        // The cast needs the activity given to the constructor to be a BaseTabActivity; any other
        // TabActivity throws ClassCastException here.
        return (BaseTabActivity) super.getActivity();
    }

    /**
     * Called each time a new child added to the tab host.
     */
    public void onNewChild() {
        // A null provider marks a tab as having no map button, which onTabChanged turns into a
        // removal.
        mapProviders.add(null);
        requestDescriptions.add(null);
        rbClasses.add(null);
        rbTokens.add(null);
        startForResults.add(false);
    }

    @Override
    public void addMapButton(int token, MapObjectsProvider provider, View.OnClickListener listener,
            boolean startForResult) {
        // Delegates with no request description, no builder class and builder token 0.
        addMapButton(token, provider, listener, null, null, 0, startForResult);
    }

    @Override
    public void addMapButton(int token, MapObjectsProvider provider, View.OnClickListener listener,
            RequestDescription rd, Class<? extends RequestBuilder> clazz, int rbToken,
            boolean startForResult) {

        BaseTabActivity ta = getActivity();
        if (ta == null) {
            return;
        }

        int index = ta.getTabIndexByToken(token);

        // A negative index, or one past the slots that onNewChild has created, takes the
        // pass-through branch instead.
        if (ta.isMultipleMapSource() && (index >= 0 && index < mapProviders.size())) {
            mapProviders.set(index, provider);
            requestDescriptions.set(index, rd);
            rbClasses.set(index, clazz);
            rbTokens.set(index, rbToken);
            startForResults.set(index, startForResult);
            // Slots of background tabs are only stored; they reach the bar later through
            // onTabChanged.
            if (index == ta.getTabHost().getCurrentTab()) {
                super.addMapButton(0, provider, listener, rd, clazz, rbToken, startForResult);
            }

        } else {
            super.addMapButton(0, provider, listener, rd, clazz, rbToken, startForResult);
        }
    }

    @Override
    public void removeMapButton(int token) {
        BaseTabActivity ta = getActivity();
        if (ta == null) {
            return;
        }

        int index = ta.getTabIndexByToken(token);

        if (ta.isMultipleMapSource()
                && (index >= 0 && index < mapProviders.size())) {
            mapProviders.set(index, null);
            requestDescriptions.set(index, null);
            rbClasses.set(index, null);
            // The token is reset to 0, not null, so any later unboxing of it works.
            rbTokens.set(index, 0);
            startForResults.set(index, false);
            if (index == ta.getTabHost().getCurrentTab()) {
                super.removeMapButton(0);
            }

        } else {
            super.removeMapButton(0);
        }
    }

    /**
     * @param currentTab current tab index
     */
    public void onTabChanged(int currentTab) {
        // An index without a slot leaves the bar unchanged.
        if (currentTab >= 0 && currentTab < mapProviders.size()) {
            MapObjectsProvider provider = mapProviders.get(currentTab);
            if (provider == null) {
                super.removeMapButton(0);
            } else {
                // Listeners are not stored per tab, so the listener is taken from the current
                // child activity when it is a BaseActivity, and is null otherwise.
                super.addMapButton(0, provider,
                        getActivity().getCurrentActivity() instanceof BaseActivity ? ((BaseActivity)getActivity().getCurrentActivity()).getMapButtonListener() : null,
                        requestDescriptions.get(currentTab), rbClasses.get(currentTab),
                                rbTokens.get(currentTab),
                        startForResults.get(currentTab));
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // After this, mapProviders is null, and onNewChild and onTabChanged dereference it.
        mapProviders.clear();
        mapProviders = null;
    }
}
