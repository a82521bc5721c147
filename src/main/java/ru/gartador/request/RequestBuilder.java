package ru.gartador.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ru.gartador.R;
import ru.gartador.utils.RequestPerformer;

/**
 * Subclasses pick the operation through getOperation and fill parameters; the description built
 * here is what gets parcelled and handed to the performer.
 */
public abstract class RequestBuilder implements Parcelable {
    protected static final String TAG = "RequestBuilder";

    private RequestDescription result = new RequestDescription();
    private Context context = null;
    private RequestPerformer<?> performer = null;

    /**
     * Create new RequestBuilder instance
     *
     * @param context   current activity, used for creation of localization
     *                  variables
     * @param performer object that performs actual job
     */
    public RequestBuilder(Context context, RequestPerformer<?> performer) {
        this.performer = performer;
        this.context = context;
        RequestDescription rd = result;

        // getOperation is abstract and runs during construction, so subclasses must return a
        // constant there without relying on their own fields, which are not yet initialised.
        rd.operation = getOperation();
        // A null context is allowed; the content language then stays unset until setContext
        // supplies one.
        if (context != null) {
            rd.contentLanguage = context.getString(R.string.content_lang);
        }
        // Every description built this way starts with an empty simple group, so
        // addSimpleParameter and clear never meet a null group here.
        rd.simpleParameters = new ParametersGroup();
        rd.simpleParameters.name = "stub";
    }

    /**
     * Create new RequestBuilder instance. <b>DON't USE</b> unless you know
     * what in doing. Used internally to provide correct Request description
     * support during RequestBuilder serialization in Parcel or other objects
     */
    protected RequestBuilder(RequestDescription rd) {
        // Context and performer stay null on this path, so execute only logs a warning until
        // setPerformer is called.
        this.result = rd;
    }

    /**
     * Returns operation support code
     */
    public abstract Operation getOperation();

    /**
     * Adds bitmap to be uploaded to server
     *
     * @param name parameter name
     */
    protected void addBitmap(String name, Bitmap bitmap) {
        // Bitmaps are dropped for simple operations; only UPLOAD operations carry one, and a
        // second call replaces the first.
        if (result.operation.getOperationType() != Operation.Type.SIMPLE) {
            result.uploadBitmap = bitmap;
            result.uploadBitmapName = name;
        }
    }

    /**
     * Add simple boolean parameter to request
     *
     * @param name  parameter name
     * @param value parameter value
     */
    protected void addSimpleParameter(String name, boolean value) {
        // Booleans go to the server as "1" or "0".
        addSimpleParameter(name, value ? "1" : "0");
    }

    /**
     * Add simple string parameter to request
     *
     * @param name  parameter name
     * @param value parameter value
     */
    protected void addSimpleParameter(String name, String value) {
        result.simpleParameters.addSimpleParameter(name, value);
    }

    /**
     * Add parameter value to request
     *
     * @param parameter parameter to add
     */
    protected void addParameter(Parameter parameter) {
        result.simpleParameters.addParameter(parameter);
    }

    /**
     * Get created request description. This build description doesn't have
     * any builder specific post processing, and can be fully bundled with
     * other request components.
     */
    public RequestDescription getResult() {
        return this.result;
    }

    /**
     * Allows you to override request description. <b>BEWARE</b> Changing this
     * object can lead to unpredictable results
     */
    protected void setResult(RequestDescription result) {
        this.result = result;
    }

    protected RequestPerformer<?> getPerformer() {
        return performer;
    }

    public void setPerformer(RequestPerformer<?> newPerformer) {
        performer = newPerformer;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Context setter. In rare situations context could retire during build
     * phase. When this occurs call this method and pass new valid context
     */
    public void setContext(Context newContext) {
        this.context = newContext;
        if (context != null) {
            result.contentLanguage = context.getString(R.string.content_lang);
        }
    }

    /**
     * Remove all parameters from request
     */
    public void clear() {
        result.simpleParameters.children.clear();
        // The meta group is optional, unlike the simple group, hence the null check.
        if (result.metaParameters != null) {
            result.metaParameters.children.clear();
        }
    }

    /**
     * Final step of processing. Executes built request. If no performer
     * specified only a warning is logged, so no success or error is posted
     */
    public void execute(int operationToken) {
        // The token is stored in the description before dispatch so replies can be matched to this
        // call; the no-argument execute passes -1.
        result.token = operationToken;
        if (this.performer != null) {
            this.performer.performRequest(result);
        } else {
            Log.w(TAG, "Don't know how to perform operation " + getOperation());
        }
    }

    public final void execute() {
        this.execute(-1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the description is written; context and performer are not part of the parcel and
        // must be supplied again after restoring.
        dest.writeParcelable(this.result, flags);
    }
}
