/*
 * Connects the EditText with id search_field to an OnSearchListener. An editor action on that
 * field calls startSearch, which trims the text and rejects queries shorter than 3 characters when
 * checkLength is set. It then optionally wraps the query in asterisks, passes it to the listener
 * and hides the keyboard. The chained setters adjust the field and both flags. Keyboard show and
 * toggle run 300 ms later via postDelayed.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.gartador.R;

public class SearchSupport implements TextView.OnEditorActionListener {

    private boolean wrapStars = true;
    private boolean checkLength = true;

    private final EditText field;
    private final long delay = 300;
    private final OnSearchListener listener;
    private String activityName = "";

    /**
     * With a null field, the listener stays null and no editor listener is registered.
     */
    private SearchSupport(EditText field, OnSearchListener listener) {
        this.field = field;
        if (field == null) {
            this.listener = null;
        } else {
            field.setOnEditorActionListener(this);
            this.listener = listener;
            activityName = field.getContext().getClass().getName();
        }
    }

    public SearchSupport(View container, OnSearchListener listener) {
        this(((EditText) container.findViewById(R.id.search_field)), listener);
    }

    public SearchSupport(Activity activity, OnSearchListener listener) {
        this(((EditText) activity.findViewById(R.id.search_field)), listener);
    }

    public SearchSupport setWrapStars(boolean value) {
        wrapStars = value;
        return this;
    }

    public SearchSupport setCheckLength(boolean value) {
        checkLength = value;
        return this;
    }

    public SearchSupport setHint(int id) {
        field.setHint(id);
        return this;
    }

    public SearchSupport setHint(CharSequence hint) {
        field.setHint(hint);
        return this;
    }

    public SearchSupport setText(String text) {
        field.setText(text);
        return this;
    }

    public String getText() {
        return field.getText().toString();
    }

    public SearchSupport setInputType(int type) {
        field.setInputType(type);
        return this;
    }

    public void requestFocus() {
        field.requestFocus();
    }

    public void clearFocus() {
        field.clearFocus();
    }

    public void forceSoftKeyboard() {
        field.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSoftInput(field);
            }
        }, delay);
    }

    /**
     * Flips focus first, then toggles the keyboard after the delay so that it applies to the new
     * focus state.
     */
    public void onSearchKeyPressed() {
        if (field.isFocused()) {
            clearFocus();
        } else {
            requestFocus();
        }
        field.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.toggleSoftInput(field);
            }
        }, delay);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // IME actions usually arrive with a null event. For key events only ACTION_DOWN counts, so
        // the matching key-up does not start a second search.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.search_field:
                    startSearch();
                    result = true;
            }
        }
        return result;
    }

    private void startSearch() {
        String query = field.getText().toString();
        // Empty text sends (null, null) to the listener, and no length check applies.
        if (TextUtils.isEmpty(query)) {
            if (listener != null) {
                listener.onSearchQuery(null, null);
            }
        } else {
            // The length is measured after trimming, so " ab " (2 characters) shows a toast and
            // returns before the keyboard is hidden.
            if (checkLength && query.trim().length() < 3) {
                GUIUtils.showToast(field.getContext(), R.string.too_short_query);
                return;
            }
            if (wrapStars) {
                // For example, " cat " becomes "*cat*"; without wrapping it becomes "cat".
                query = "*" + query.trim() + "*";
            } else {
                query = query.trim();
            }
            listener.onSearchQuery(query, null);
        }
        AppUtils.hideSoftInput(field);
    }

    public static interface OnSearchListener {
        void onSearchQuery(String query, Object filter);
    }
}
