/*
 * Gathers everything learned while parsing one server response, then runs the follow-up analysis.
 * Processors call the define methods in any order, and each one lazily creates the single shared
 * Response. processResults first runs the analyzer a subclass supplies through getAnalyzer, then
 * always runs the static ActivityAnalyzer, and returns the subclass analyzer's Uri. destroy drops
 * every reference, so a context is not reused after it.
 */
package ru.gartador.response.parser;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.gartador.data.InitConstantsData;
import ru.gartador.data.InitDashboardData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.UserNotification;
import ru.gartador.response.ResultCodes;
import ru.gartador.response.parser.analyze.ActivityAnalyzer;
import ru.gartador.service.GartadorService;
import ru.gartador.utils.Destroyable;

public class ParserContext implements Destroyable {
    /**
     * This stays null until the first define or forceLogout call, so getResponse returns null for
     * a context that received nothing.
     */
    private Response response;
    /**
     * These are error codes accepted as success in addition to RC_OK; null means only RC_OK
     * succeeds.
     */
    private Collection<Integer> successCodes;
    private GartadorService systemContext;
    /**
     * A single static instance is shared by every context.
     */
    private static final ActivityAnalyzer ACTIVITY_ANALYZER = new ActivityAnalyzer();
    SimpleResultHandler simpleResultHandler;

    private Response resolveResponse() {
        if (response == null) {
            response = new Response();
        }
        return response;
    }

    /**
     * Success is computed here, once, so defineSuccessCodes must run before this. Example: with
     * success codes {0x28}, error code 0x28 gives successful true; with no success codes the same
     * code gives false, and 0x00 always gives true.
     */
    public void defineResponse(int errorCode, String message, int id, boolean readableError) {
        Response cached = resolveResponse();
        cached.id = id;
        cached.errorCode = errorCode;
        cached.message = message;
        cached.successful = errorCode == ResultCodes.RC_OK || successCodes != null && successCodes.contains(errorCode);
        cached.humanError = readableError;
        response = cached;
    }

    /**
     * The count goes into the shared counters, while the list replaces any earlier one.
     */
    public void defineNotifications(int notificationsCount, ArrayList<UserNotification> notifications) {
        Response cached = resolveResponse();
        cached.getCounters().setNotificationsCount(notificationsCount);
        cached.notifications = notifications;
    }

    public void defineBalance(float balance, float bonusBalance) {
        Response cached = resolveResponse();
        cached.balance = balance;
        cached.bonusBalance = bonusBalance;
    }

    /**
     * The given counters are merged through add on the existing object rather than replacing it.
     */
    public void defineNotificationCounters(NotificationCounters notificationCounters) {
        Response cached = resolveResponse();
        cached.getCounters().add(notificationCounters);
    }

    /**
     * The array needs at least two elements, with the email at index 0 and the phone at index 1; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void defineNewIdentifiers(String[] parseResult) {
        Response cached = resolveResponse();
        cached.newEmail = parseResult[0];
        cached.newPhone = parseResult[1];
    }

    public void defineDashboardButtons(InitDashboardData initDashboardData) {
        Response cached = resolveResponse();
        cached.setInitDashboard(initDashboardData);
    }

    public void defineConstants(InitConstantsData initConstantsData) {
        Response cached = resolveResponse();
        cached.setInitConstants(initConstantsData);
    }

    public void forceLogout(String forceLogoutMessage) {
        Response cached = resolveResponse();
        cached.forceLogout = true;
        cached.forceLogoutMessage = forceLogoutMessage;
    }

    public void defineSuccessCodes(Collection<Integer> successCodes) {
        this.successCodes = successCodes;
    }

    public void setSystemContext(GartadorService systemContext) {
        this.systemContext = systemContext;
    }

    public Response getResponse() {
        return response;
    }

    protected void defineSimpleResultHandler(SimpleResultHandler simpleResultHandler) {
        this.simpleResultHandler = simpleResultHandler;
    }

    /**
     * The default does nothing; subclasses override it to receive parsed objects.
     */
    public void postData(Object data) {
    }

    /**
     * The order is the subclass analyzer first, then activity analysis. Activity analysis runs
     * even when no subclass analyzer exists, and its return value is discarded.
     */
    public Uri processResults() {
        ContextAnalyzer<ParserContext> contextAnalyzer = getAnalyzer();
        Uri analyze = contextAnalyzer == null ? null : contextAnalyzer.analyze(this, systemContext);
        ACTIVITY_ANALYZER.analyze(this, systemContext);
        return analyze;
    }

    public Serializable getModel() {
        return null;
    }

    /**
     * Returning null here makes processResults skip straight to activity analysis.
     */
    protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
        return null;
    }

    /**
     * After this, processResults passes a null service to the analyzers, and a later define call
     * starts a fresh Response.
     */
    @Override
    public void destroy() {
        response = null;
        successCodes = null;
        simpleResultHandler = null;
        systemContext = null;
    }

    /**
     * This inner class is non-static, so each handler is bound to its context; handleValue does
     * nothing unless overridden.
     */
    public class SimpleResultHandler {
        public void handleValue(String currentTag, String currentValue) {
        }
    }
}
