/*
 * Writes the current user's profile to the current user info URI while keeping the locally stored
 * show-help flag. analyze also configures social connections from the same user data and returns
 * the current user URI. The static updateUser overloads are shared with other analyzers, such as
 * the login path.
 */
package ru.gartador.response.parser.analyze;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.PersonData;
import ru.gartador.data.SocialConnectionData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.UserInfoContext;
import ru.gartador.service.GartadorService;
import ru.gartador.social.SocialFacade;

public class SelfInfoAnalyzer extends ContextAnalyzer<UserInfoContext> {
    private static final String TAG = "SelfInfoAnalyzer";
    private static final boolean DEBUG = Constants.DEBUG_SERVICES;

    public static void updateUser(final UserInfoContext parserContext, GartadorService context) {
        updateUser(parserContext.getUserData(), context);
    }

    /**
     * Does nothing for a null person. Otherwise it updates the existing row, and inserts only when
     * the update touched no rows.
     */
    public static void updateUser(PersonData person, GartadorService context) {
        if (person != null) {

            ContentResolver resolver = context.getContentResolver();

            boolean isShow = true;

            // The stored show_help value overrides the one from the server. With no stored row, it
            // defaults to 1.
            Cursor userCursor = resolver.query(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, new String[]{"show_help"}, null, null, null);

            if (userCursor.moveToFirst()) {
                isShow = userCursor.getInt(0) > 0;
            }

            userCursor.close();

            person.setShowHelp(isShow ? 1 : 0);

            ContentValues cv = PersonData.Contract.toContentValues(person, new ContentValues(PersonData.Contract.COLUMNS.length));

            // The update has no selection, so it applies to whatever rows the provider maps to
            // this URI.
            int updResult = resolver.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);

            if (updResult <= 0) {
                resolver.insert(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv);
            }
        }
    }

    @Override
    public Uri analyze(UserInfoContext parserContext, GartadorService context) {
        updateUser(parserContext, context);

        ArrayList<SocialConnectionData> connections = parserContext.getUserData().getSocialConnections();
        if (DEBUG) {
            Log.d(TAG, "Social connections: " + connections);
        }

        // Social connections are configured after the profile is stored, using the list from the
        // same user data.
        SocialFacade.configureSocialConnections(context, connections);


        return GartadorContentProvider.Helper.URI_CURRENT_USER_INFO;
    }
}
