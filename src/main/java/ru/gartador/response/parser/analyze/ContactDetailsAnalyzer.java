/*
 * Copies the error message from the invite-contact response into the contact error message URI
 * under "contact_error_message" and returns null. A null message is stored as a null value.
 */
package ru.gartador.response.parser.analyze;

import android.content.ContentValues;
import android.net.Uri;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.InviteContactDetailsContext;
import ru.gartador.service.GartadorService;

public class ContactDetailsAnalyzer extends ContextAnalyzer<InviteContactDetailsContext> {
    @Override
    public Uri analyze(InviteContactDetailsContext parserContext, GartadorService context) {
        String errorMessage = parserContext.getErrorMessage();

        ContentValues cv = new ContentValues();
        cv.put("contact_error_message", errorMessage);
        context.getContentResolver().update(GartadorContentProvider.Helper.URI_CONTACT_ERROR_MESSAGE, cv, null, null);

        return null;
    }
}
