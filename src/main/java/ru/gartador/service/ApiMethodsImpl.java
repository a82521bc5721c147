/*
 * Runs API requests for remote clients on one background thread and reports each outcome to every
 * registered callback. performRequest only queues a RequestDescription on the worker. The worker
 * adds the session key, screen density and (when needed) location, runs the HTTP call, then
 * broadcasts success or error. Two records are shared under this object's monitor: pending holds
 * the request in progress, and lastOperation holds the latest result, which is saved to
 * SharedPreferences after each request and reloaded at construction. Because of this, a newly
 * registered callback is first told the last result and any pending request. destroy stops the
 * worker and clears the service reference, so any later work is dropped.
 */
package ru.gartador.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.Serializable;

import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.request.RequestMethod;
import ru.gartador.response.ResponseData;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.ParserContextHelper;
import ru.gartador.response.parser.Response;
import ru.gartador.utils.Destroyable;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.UploadProgressListener;

class ApiMethodsImpl extends ApiMethods.Stub implements Destroyable {

    /*** pending execution ***/
    final APICallInfoData pending = new APICallInfoData();
    /*** last operation ***/
    final APICallInfoData lastOperation = new APICallInfoData();

    static final String TAG = "ApiMethodsImpl";

    final String defaultErrorMessage;

    /**
     * Only ever read, as the source of set(APICallInfoData); copying it resets a record to
     * operation null, token -1, errorCode -1 and no message or data.
     */
    private static final APICallInfoData NULL_OPERATION_DATA = new APICallInfoData();

    private static final String LDPI = "android-ldpi";
    private static final String MDPI = "android-mdpi";
    private static final String HDPI = "android-hdpi";
    private static final String XHDPI = "android-xhdpi";

    private final String density;

    private GartadorService gartadorService;

    private SharedPreferences lastOperationDump;

    public ApiMethodsImpl(GartadorService gartadorService) {
        this.gartadorService = gartadorService;

        // The density is bucketed by half-open ranges, for example 1.5 is not below 1.5 but is
        // below 2, so it maps to HDPI, and 3.0 maps to XHDPI.
        float d = gartadorService.getResources().getDisplayMetrics().density;
        if (d < 1)
            this.density = LDPI;
        else if (d < 1.5)
            this.density = MDPI;
        else if (d < 2)
            this.density = HDPI;
        else
            this.density = XHDPI;

        // The preferences must be opened before loadLastOperation, which reads from this field.
        this.lastOperationDump = gartadorService.getSharedPreferences("last-operation", Context.MODE_PRIVATE);
        loadLastOperation();

        this.defaultErrorMessage = gartadorService.getString(R.string.error_server_default);


        // A single HandlerThread runs requests one at a time in arrival order, off the binder
        // thread that called performRequest.
        this.worker = new HandlerThread("gartador-api-thread");
        this.worker.start();

        this.handler = new ApiMethodsHandler(this.worker.getLooper());

        if (GartadorService.DEBUG) {
            Log.d(TAG, "Worker thread is now alive " + this);
        }

        // The no-argument Handler binds to the looper of the thread that builds this object; it is
        // handed to upload progress listeners and expects a String in msg.obj.
        this.progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // the service field is cleared on destroy
                Context context = ApiMethodsImpl.this.gartadorService;
                if (context != null) {
                    GUIUtils.showToast(context, (String) msg.obj);
                }
            }
        };
    }

    /**
     * Stores the operation by its ordinal (-1 for none) and the result Uri as its string form, so
     * reordering Operation constants changes how saved values load; commit writes synchronously on
     * the worker thread.
     */
    private void dumpLastOperation(APICallInfoData data) {
        if (GartadorService.DEBUG) {
            Log.d(TAG, "Dump " + data.operation);
        }

        lastOperationDump
                .edit()
                .putInt("op", data.operation != null ? data.operation.ordinal() : -1)
                .putInt("token", data.token)
                .putString("msg", data.resultMessage)
                .putInt("errorCode", data.errorCode)
                .putString("data", data.resultData != null ? data.resultData.toString() : null)
                .commit();
    }

    /**
     * Reverses dumpLastOperation: an op of -1 becomes null, so hasData is false; otherwise a
     * stored 2 becomes Operation.values()[2], and the saved string is parsed back into a Uri.
     */
    private void loadLastOperation() {
        SharedPreferences src = this.lastOperationDump;
        APICallInfoData dst = this.lastOperation;

        int opCode = src.getInt("op", -1);
        dst.set(opCode == -1 ? null : Operation.values()[opCode], src.getInt("token", -1));
        dst.resultMessage = src.getString("msg", null);
        dst.errorCode = src.getInt("errorCode", -1);
        String url = src.getString("data", null);
        dst.resultData = url != null ? Uri.parse(url) : null;

        if (GartadorService.DEBUG) {
            Log.d(TAG, "Loaded last operation: " + dst.operation + " / " + dst.errorCode + " -> " + dst.hasData());
        }
    }

    /**
     * Copies the operation and token from pending, then overwrites the result fields; it is
     * synchronized so registerCallback never sees a half-written record.
     */
    private synchronized void updateLastOperation(Uri data, String message, int errorCode) {
        APICallInfoData lastOperation = this.lastOperation;
        lastOperation.set(this.pending);
        lastOperation.resultMessage = message;
        lastOperation.errorCode = errorCode;
        lastOperation.resultData = data;
    }

    /**
     * An errorCode of 0 marks success in lastOperation. The ResponseData is built once and shared
     * by all callbacks, and callbacks are visited from the highest index down.
     */
    void reportApiSuccess(int requestToken, Operation operation, String message, Uri data, Serializable model) {
        updateLastOperation(data, message, 0);

        ResponseData rd = new ResponseData(model);
        final RemoteCallbackList<ApiMethodCallback> list = this.apiCallbacks;
        int c = list.beginBroadcast();
        while (c > 0) {
            c--;
            try {
                ApiMethodCallback callback = list.getBroadcastItem(c);
                if (GartadorService.DEBUG) {
                    Log.d(TAG, "Report API success " + c + ": " + callback);
                }
                // The cookie is the requiresModel flag given at registration, so the model is only
                // sent to callbacks that asked for it.
                boolean requiresCallback = (Boolean) list.getBroadcastCookie(c);
                callback.reportSuccess(requestToken, operation.ordinal(), message, data, requiresCallback ? rd : null);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot run callback", e);
            }
        }
        // Every beginBroadcast must be matched by finishBroadcast, or the next broadcast on this
        // list fails.
        list.finishBroadcast();
    }

    void reportError(int requestToken, Operation operation, int errorCode, String message) {
        // A failed request leaves lastOperation with no result Uri and with the given error code.
        updateLastOperation(null, message, errorCode);

        final RemoteCallbackList<ApiMethodCallback> list = this.apiCallbacks;
        int c = list.beginBroadcast();
        while (c > 0) {
            c--;
            try {
                ApiMethodCallback callback = list.getBroadcastItem(c);
                callback.reportError(requestToken, operation.ordinal(), errorCode, message);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot run callback", e);
            }
        }
        list.finishBroadcast();
    }

    /**
     * A mutable record of one call; hasData checks only the operation, so a record with a token
     * but no operation counts as empty.
     */
    private static class APICallInfoData {
        Operation operation = null;
        int token = -1;
        String resultMessage = null;
        int errorCode = -1;
        Uri resultData;

        public void set(APICallInfoData data) {
            this.operation = data.operation;
            this.token = data.token;
            this.resultMessage = data.resultMessage;
            this.errorCode = data.errorCode;
            this.resultData = data.resultData;
        }

        /**
         * Sets only the operation and token and leaves the result fields as they were, which is
         * why the worker resets pending before calling it.
         */
        public void set(Operation operation, int token) {
            this.operation = operation;
            this.token = token;
        }

        public boolean hasData() {
            return this.operation != null;
        }
    }

    private final RemoteCallbackList<ApiMethodCallback> apiCallbacks = new RemoteCallbackList<ApiMethodCallback>();

    class ApiMethodsHandler extends Handler {
        public ApiMethodsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read once into a local, because destroy sets the field to null; after that, queued
            // messages are ignored.
            GartadorService gartadorService = ApiMethodsImpl.this.gartadorService;
            if (gartadorService == null)
                return;

            final RequestDescription description = (RequestDescription) msg.obj;
            if (description.hasUpload()) {
                // Only requests with an upload get a listener, which posts its progress text
                // through progressHandler.
                description.setProgressListener(new UploadProgressListener(gartadorService, progressHandler));
            }
            description.setSessionKey(gartadorService.getGartador().getAuthManager().getSessionKey());
            description.setDensity(density);

            ParserContext pContext = ParserContextHelper.resolveParserContext(description);
            pContext.setSystemContext(gartadorService);
            Operation op = description.getOperation();
            // The current location is looked up only for operations that declare they need
            // coordinates.
            if (op.isNeedCoordinates()) {
                description.setCurrentLocation(gartadorService.getCurrentLocation());
            }

            if (GartadorService.DEBUG) {
                Log.d(TAG, "Current context: " + pContext + ", op " + op);
            }

            final int token = description.getToken();
            synchronized (ApiMethodsImpl.this) {
                // Resetting first makes pending carry no result fields left over from an earlier
                // request before its operation and token are set.
                ApiMethodsImpl.this.pending.set(NULL_OPERATION_DATA);
                ApiMethodsImpl.this.pending.set(op, token);
            }

            try {
                // The outcome is not returned here; it is read back from pContext, which the
                // request fills.
                RequestMethod.INSTANCE.start(gartadorService.httpClient, description, pContext);

                Response response = pContext.getResponse();

                // A missing response and a thrown request error both report -200 as an internal
                // error, unless the error is a connection error.
                if (response == null) {
                    Log.e(TAG, "Response is null");
                    reportError(token, op, -200, "Response is null!!!");
                } else if (response.isSuccessful()) {
                    Uri result = pContext.processResults();
                    Serializable s = pContext.getModel();

                    reportApiSuccess(token, op, response.getMessage(), result, s);
                } else {
                    // Server messages not flagged as human-readable are replaced by the localized
                    // default error text.
                    reportError(token, op, response.getErrorCode(), response.isHumanError() ? response.getMessage()
                            : defaultErrorMessage);
                }
            } catch (RequestMethod.RequestMethodException e) {
                Log.e(TAG, "Request method error", e);
                // -100: connection error, -200: internal error
                reportError(token, op, e.isConnectionError() ? -100 : -200,
                        e.getMessage());
            } finally {
                // The finally block saves lastOperation and clears pending even when the request
                // throws, so a later registrant never sees a finished request as still pending.
                dumpLastOperation(ApiMethodsImpl.this.lastOperation);
                synchronized (ApiMethodsImpl.this) {
                    ApiMethodsImpl.this.pending.set(NULL_OPERATION_DATA);
                }
                pContext.destroy();
                description.destroy();
            }
        }
    }

    private HandlerThread worker;

    private Handler progressHandler;

    private ApiMethodsHandler handler;

    @Override
    public void performRequest(RequestDescription description) throws RemoteException {
        // Once destroy has nulled the handler, new requests are dropped without any callback.
        if (this.handler != null) {
            if (GartadorService.DEBUG) {
                Log.d(TAG, "Perform " + description + " " + this);
            }
            this.handler.sendMessage(this.handler.obtainMessage(0, description));
        }
    }

    @Override
    public synchronized void registerCallback(ApiMethodCallback cb, boolean requiresModel) throws RemoteException {
        if (GartadorService.DEBUG) {
            Log.d(TAG, "Register API callback " + cb);
        }

        // One local record is filled from lastOperation, reported, then refilled from pending; a
        // remote call that throws here aborts registration.
        APICallInfoData b = new APICallInfoData();

        b.set(this.lastOperation);

        if (b.hasData()) {
            if (GartadorService.DEBUG) {
                Log.d(TAG, "Report last operation " + b.operation);
            }
            cb.reportLastOperation(b.errorCode, b.token, b.operation.ordinal(), b.resultData, b.resultMessage);
        }

        b.set(this.pending);

        if (b.hasData()) {
            cb.reportPending(b.token, b.operation.ordinal());
        }

        // requiresModel is stored as the callback's cookie and read back in reportApiSuccess.
        this.apiCallbacks.register(cb, requiresModel);
    }

    @Override
    public void removeCallback(ApiMethodCallback cb) throws RemoteException {
        if (GartadorService.DEBUG) {
            Log.d(TAG, "Remove API callback " + cb);
        }
        this.apiCallbacks.unregister(cb);
    }

    @Override
    public void destroy() {
        // Quitting the looper discards messages still queued, so requests sent but not yet started
        // are never run or reported.
        Looper looper = this.worker.getLooper();
        if (looper != null) {
            looper.quit();
        }
        this.apiCallbacks.kill();
        this.handler = null;
        this.worker = null;
        // Clearing the service reference makes the worker and progress handler skip any work still
        // in flight.
        this.gartadorService = null;
        if (GartadorService.DEBUG) {
            Log.d(TAG, "API methods destroyed");
        }
        System.gc();
    }
}
