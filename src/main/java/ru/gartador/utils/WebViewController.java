package ru.gartador.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

import ru.gartador.activity.WebViewActivity;

/**
 * Website segment controller.
 * @param <T> controller supported context type
 */
public abstract class WebViewController<T> implements Parcelable {

  /**
   * Pattern for sms links.
   */
  private static final Pattern SMS_PATTERN = Pattern.compile("\\s*sms:?(\\d*)?\\??(\\?body=(.*))?\\s*");

    /**
     * Constructor.
     */
  protected WebViewController() { }
  
  /**
   * Subclasses carry no state, so nothing is written to the parcel and each creator returns the
   * shared INSTANCE.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
  }
  
  /**
   * On start page event.
   * @param target target object
   * @param url url
   */
  public void onStartPage(final T target, final String url) { }
  
  /**
   * On finish page event.
   * @param target target object
   * @param url url
   * @return true to indicate that event was handled
   */
  public boolean onFinishPage(final T target, final String url) { return false; }

  /**
   * Process action.
   * @param target target object
   * @param action close_and_reload, reload
   * @return true to indicate that event was handled
   */
  public boolean onAction(final T target, final String action) { 
    // A non-Activity target leaves the action unhandled.
    boolean result = false;
    if (target instanceof Activity) {
      Activity activity = (Activity) target;
      // Result code 301 is the reload signal; closing also sets it before finishing.
      if ("close_and_reload".equals(action)) {
        activity.setResult(301);
        activity.finish();
        result = true;
      } else {
        // Any action other than "reload" sets no result, but the call still returns false.
        setReloadResult(activity, "reload".equals(action));
      }
    }
    return result;
  }
  
  /**
   * Process uri: 'ok' closes the target, other links are resolved.
   * @param target  target object
   * @param uri   action uri
   * @return true if event was handled
   */
  public boolean onUri(final T target, final Uri uri) {
    boolean result;
    // Only the host is compared, so any scheme with host "ok" closes the target.
    if ("ok".equals(uri.getHost())) {
      if (target instanceof Activity) {
        Activity activity = (Activity) target;
        activity.finish();
      } else if (target instanceof Dialog) {
        Dialog dialog = (Dialog) target;
        dialog.dismiss();
      }
      // Counted as handled even when the target is neither an Activity nor a Dialog.
      result = true;
    } else {
      Context context = extractContext(target);
      // The context is null for targets that are neither an Activity nor a Dialog.
      result = GartadorLinksHelper.resolveAndStart(context, uri);
    }
    return result;
  }

    private Context extractContext(final T target) {
      return target instanceof Activity ? (Activity) target :
          (target instanceof Dialog ? ((Dialog) target).getContext() : null);
    }

  /**
   * Set reload result if condition is true.
   * @param activity target
   * @param condition condition value
   */
  protected static void setReloadResult(final Activity activity, final boolean condition) {
    // Sets the same code 301 that "close_and_reload" uses.
    if (condition) {
      activity.setResult(301);
    }
  }
  
  /**
   * General activity controller.
   */
  public static final class GeneralActivityController extends WebViewController<Activity> {
    /** Instance. */
    public static final GeneralActivityController INSTANCE = new GeneralActivityController();

    /** Parcelable creator. */
    public static final Parcelable.Creator<GeneralActivityController> CREATOR = 
        new Parcelable.Creator<GeneralActivityController>() {
          // Unparcelling returns the singleton instead of a new object.
          @Override
          public GeneralActivityController createFromParcel(final Parcel source) {
            return GeneralActivityController.INSTANCE;
          }

          @Override
          public GeneralActivityController[] newArray(final int size) {
            return new GeneralActivityController[size];
          }
    };
    // hide from the world
    private GeneralActivityController() { super(); }
  }
  
  /**
   * Profile web view controller.
   */
  public static final class ProfileWebViewController extends WebViewController<WebViewActivity> {
    /** Instance. */
    public static final ProfileWebViewController INSTANCE = new ProfileWebViewController();
    
    /** Parcelable creator. */
    public static final Parcelable.Creator<ProfileWebViewController> CREATOR = 
        new Parcelable.Creator<ProfileWebViewController>() {
          // Unparcelling returns the singleton instead of a new object.
          @Override
          public ProfileWebViewController createFromParcel(final Parcel source) {
            return ProfileWebViewController.INSTANCE;
          }

          @Override
          public ProfileWebViewController[] newArray(final int size) {
            return new ProfileWebViewController[size];
          }
    };
    
    // hide from the world
    private ProfileWebViewController() { super(); }
  }
  
  /**
   * Tasks controller.
   */
  public static final class TasksController extends WebViewController<WebViewActivity> {
    /** Instance. */
    public static final TasksController INSTANCE = new TasksController();

    /** Parcelable creator. */
    public static final Parcelable.Creator<TasksController> CREATOR = 
        new Parcelable.Creator<TasksController>() {
          // Unparcelling returns the singleton instead of a new object.
          @Override
          public TasksController createFromParcel(final Parcel source) {
            return TasksController.INSTANCE;
          }

          @Override
          public TasksController[] newArray(final int size) {
            return new TasksController[size];
          }
    };
    
    // hide from the world
    private TasksController() { }
  }
  
  /**
   * Coupons controller.
   */
  public static final class CouponsController extends WebViewController<WebViewActivity> {
    /** Instance. */
    public static final CouponsController INSTANCE = new CouponsController();

    /** Parcelable creator. */
    public static final Parcelable.Creator<CouponsController> CREATOR = 
        new Parcelable.Creator<CouponsController>() {
          // Unparcelling returns the singleton instead of a new object.
          @Override
          public CouponsController createFromParcel(final Parcel source) {
            return CouponsController.INSTANCE;
          }

          @Override
          public CouponsController[] newArray(final int size) {
            return new CouponsController[size];
          }
    };
    
    // hide from the world
    private CouponsController() { super(); }
    
    @Override
    public boolean onFinishPage(final WebViewActivity target, final String url) {
      // A reload action clears back history, so the user cannot navigate back to the pre-reload
      // pages.
      Uri uri = Uri.parse(url);
      String actionName = uri.getQueryParameter("action");
      if (actionName != null) {
        if ("reload".equals(actionName)) {
          target.getWebView().clearHistory();
        }
      }
      // Still reports the event as not handled, which is the base behaviour.
      return super.onFinishPage(target, url);
    }
  }


  /**
   * Dialog controller.
   */
  public static final class GeneralDialogWebViewController extends WebViewController<Dialog> {
    /** Instance. */
    public static final GeneralDialogWebViewController INSTANCE = new GeneralDialogWebViewController();
    /** Parcelable creator. */
    public static final Parcelable.Creator<GeneralDialogWebViewController> CREATOR =
            new Parcelable.Creator<GeneralDialogWebViewController>() {
              // Unparcelling returns the singleton instead of a new object.
              @Override
              public GeneralDialogWebViewController createFromParcel(final Parcel source) {
                return GeneralDialogWebViewController.INSTANCE;
              }

              @Override
              public GeneralDialogWebViewController[] newArray(final int size) {
                return new GeneralDialogWebViewController[size];
              }
            };

    // hide from the world
    private GeneralDialogWebViewController() { super(); }
  }

  public static final class GeneralActivityWebViewController extends WebViewController<WebViewActivity> {
    /** Instance. */
    public static final GeneralActivityWebViewController INSTANCE = new GeneralActivityWebViewController();

    /** Parcelable creator. */
    public static final Parcelable.Creator<GeneralActivityWebViewController> CREATOR =
        new Parcelable.Creator<GeneralActivityWebViewController>() {
          // Unparcelling returns the singleton instead of a new object.
          @Override
          public GeneralActivityWebViewController createFromParcel(final Parcel source) {
            return GeneralActivityWebViewController.INSTANCE;
          }

          @Override
          public GeneralActivityWebViewController[] newArray(final int size) {
            return new GeneralActivityWebViewController[size];
          }
        };
    // hide from the world
    private GeneralActivityWebViewController() { super(); }
  }
}
