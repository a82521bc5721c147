/*
 * Finishes a login. It passes the session info and connections to the AuthManager, stores the user
 * profile through SelfInfoAnalyzer.updateUser and inserts a help message when requested. It then
 * merges counters saved for this user into the live counters row. The saved per-user row is
 * deleted once merged, so its counts are added only once. The session info URI is returned as the
 * result.
 */
package ru.gartador.response.parser.analyze;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.content.HelpMessageHelper;
import ru.gartador.data.NotificationCounters;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.AuthContext;
import ru.gartador.service.GartadorService;
import ru.gartador.service.auth.AuthManager;

public class AuthAnalyzer extends ContextAnalyzer<AuthContext> {
    @Override
    public Uri analyze(AuthContext parserContext, GartadorService context) {
        AuthManager manager = context.getGartador().getAuthManager();

        manager.onLogin(parserContext.getSessionInfo(), parserContext.getConnections());

        SelfInfoAnalyzer.updateUser(parserContext.getUserData(), context);


        // Help is inserted when the user's show-help value is positive or the response forces it,
        // and the force flag is passed through.
        if (parserContext.getUserData().getShowHelp() > 0 || parserContext.getHelpForceAppearance()) {
            HelpMessageHelper.insertHelp(context, parserContext.getHelpUrl(), parserContext.getUserData().getId(), parserContext.getHelpForceAppearance(), true);
        }

        ContentResolver resolver = context.getContentResolver();
        // update notification counters
        Cursor c = resolver.query(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null, null, null);

        NotificationCounters currentCounters;
        try {
            c.moveToFirst();

            currentCounters = NotificationCounters.Contract.fromCursor(c, new NotificationCounters());
        } finally {
            c.close();
        }

        long uid = parserContext.getModel().getId();
        // Saved counters are looked up by "_id" equal to the user id taken from the context's
        // model.
        c = resolver.query(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTER_PERSIST, null, "_id=?", new String[]{String.valueOf(uid)}, null);
        boolean found = c.moveToFirst();

        // When a saved row exists, it is combined with the live counters through add and written
        // back over the live row. Without a saved row, the live counters stay as they were.
        if (found) {
            NotificationCounters counters = NotificationCounters.Contract.fromCursor(c, new NotificationCounters());

            if (currentCounters != null) {
                counters.add(currentCounters);
            }

            currentCounters = counters;

            ContentValues cv = NotificationCounters.Contract.toContentValues(currentCounters, new ContentValues());

            resolver.update(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, cv, null, null);
        }

        c.close();

        // The delete happens after the cursor is closed and only when a saved row was merged.
        if (found) {
            resolver.delete(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTER_PERSIST, "_id=?", new String[]{String.valueOf(uid)});
        }

        return GartadorContentProvider.Helper.URI_SESSION_INFO;
    }
}
