/*
 * Builds and shows the app's standard dialogs and toasts, and applies text spans. Dialog helpers
 * come in pairs: create methods return an unshown AlertDialog titled with the app name, and
 * confirm and showDialogMessage build through them and then call show. The rating dialog ties a
 * RatingBar to its dialog's title and hands the chosen value to a RatingBarListener on OK. The
 * span helpers return new spannable copies, or null when the input does not qualify.
 */
package ru.gartador.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.widget.RatingBar;
import android.widget.Toast;

import ru.gartador.R;
import ru.gartador.widget.ProgressDialog;

public final class GUIUtils {

    /**
     * Indexed by the whole-star rating: entry 0 is the prompt for zero stars and entries 1 to 5
     * match each star count; the bar gets length minus one, so 5 stars.
     */
    private static final int[] MARK_TEXT_IDS = {
            R.string.place_profile_rating_your_mark,
            R.string.place_profile_rating_1,
            R.string.place_profile_rating_2,
            R.string.place_profile_rating_3,
            R.string.place_profile_rating_4,
            R.string.place_profile_rating_5,
    };

    /**
     * Receives the bar's rating when OK is pressed.
     */
    public static interface RatingBarListener {
        void onRatingSet(float rate);
    }

    private GUIUtils() {
    }

    public static AlertDialog confirm(Context ctx, int msgId,
            DialogInterface.OnClickListener listener) {
        String m = ctx.getString(msgId);
        return confirm(ctx, m, listener);
    }

    /**
     * Builds with cancelable false, so "no" gets no listener and only dismisses.
     */
    public static AlertDialog confirm(Context ctx, String msg,
            DialogInterface.OnClickListener listener) {
        AlertDialog dlg = createConfirm(ctx, msg, listener, false);
        dlg.show();
        return dlg;
    }

    public static AlertDialog createConfirm(Context ctx, int msgId,
            DialogInterface.OnClickListener listener) {
        String m = ctx.getString(msgId);
        return createConfirm(ctx, m, listener, true);
    }

    /**
     * One listener handles yes and, when cancelable, no; its which argument tells the buttons
     * apart.
     */
    public static AlertDialog createConfirm(Context ctx, String msg,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        return new AlertDialog.Builder(ctx).setTitle(ctx.getText(R.string.app_name))
                .setMessage(msg).setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, cancelable ? listener : null).create();
    }

    public static AlertDialog showDialogMessage(Context ctx, String msg) {
        return showDialogMessage(ctx, msg, null);
    }

    public static AlertDialog showDialogMessage(Context ctx, int msgId) {
        return showDialogMessage(ctx, msgId, null);
    }

    public static AlertDialog showDialogMessage(Context ctx, int msgId,
            DialogInterface.OnClickListener listener) {
        return showDialogMessage(ctx, ctx.getString(msgId), listener);
    }

    public static AlertDialog showDialogMessage(Context ctx, String msg,
            DialogInterface.OnClickListener listener) {
        AlertDialog dlg = createDialogMessage(ctx, msg, listener);
        dlg.show();
        return dlg;
    }

    public static AlertDialog createDialogMessage(Context ctx, String msg) {
        return createDialogMessage(ctx, msg, null);
    }

    /**
     * A single OK button; with a null listener it just dismisses.
     */
    public static AlertDialog createDialogMessage(Context ctx, String msg,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(ctx).setTitle(ctx.getText(R.string.app_name)).setMessage(msg)
                .setPositiveButton(R.string.ok, listener).create();
    }

    /**
     * The rating is cast to int to pick the title, so 3.5 shows the 3-star text; a value outside 0
     * to 5 would index past MARK_TEXT_IDS.
     */
    public static Dialog createRattingBarDialog(Context ctx,
            final RatingBarListener listener, float rating) {
        final RatingBar ratingBar = new RatingBar(ctx);
        ratingBar.setNumStars(MARK_TEXT_IDS.length - 1);
        ratingBar.setStepSize(1.0f);
        ratingBar.setRating(rating);
        ratingBar.setId(R.id.progress_rate);

        int rightLeftPadding = (int) ctx.getResources().getDimension(R.dimen.rating_bar_padding);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // On displays exactly 540 px wide the dimension resource is replaced by 18 dp in pixels,
        // e.g. 27 px at density 1.5.
        if (dm.widthPixels == GUIUtils.SPECIFIC_WIDTH) {
            rightLeftPadding = (int) (dm.density * RATING_PADDING);
        }

        ratingBar.setPadding(rightLeftPadding, 0, rightLeftPadding, 0);

        final AlertDialog result = new AlertDialog.Builder(ctx).setView(ratingBar)
                .setTitle(MARK_TEXT_IDS[(int) rating])
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bar is read at click time, so any change since the dialog opened is
                        // included.
                        listener.onRatingSet(ratingBar.getRating());
                    }
                }).create();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Keeps the dialog title in step with the current star count.
                result.setTitle(MARK_TEXT_IDS[(int) rating]);
            }
        });

        return result;
    }

    public static void shortToast(Context ctx, int msgId) {
        Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT).show();
    }

    private static final int LONG_MESSAGE_LENGTH = 60;

    public static void showToast(Context ctx, int msgId) {
        showToast(ctx, ctx.getText(msgId));
    }

    /**
     * The text is parsed as HTML. Messages of 60 or more characters are queued as two long toasts
     * back to back, so the text stays up for two long durations; shorter ones get one short toast,
     * and null or empty text shows nothing.
     */
    public static void showToast(Context ctx, CharSequence msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            Spanned text = Html.fromHtml((String) msgId);
            if (msgId.length() >= LONG_MESSAGE_LENGTH) {
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void notYetImpl(Context ctx) {
        showToast(ctx, R.string.not_yet_implemented);
    }

    /**
     * Puts the field name and maximum length into the error_long message.
     */
    public static void showLongValueError(Context ctx, String name, int maxLen) {
        showToast(ctx, ctx.getString(R.string.error_long, name, maxLen));
    }

    /**
     * Hands the resolved title and message texts to the app's ProgressDialog.show.
     */
    public static ProgressDialog showProgressDialog(Context ctx, int titleId, int messageId,
            boolean cancelable) {
        return ProgressDialog.show(ctx, ctx.getText(titleId), ctx.getText(messageId), true,
                cancelable);
    }

    public static ProgressDialog showProgressDialog(Context ctx) {
        return showProgressDialog(ctx, true);
    }

    /**
     * Uses the default processing title and please-wait message.
     */
    public static ProgressDialog showProgressDialog(Context ctx, boolean canelable) {
        return showProgressDialog(ctx, R.string.msgbox_title_processing, R.string.please_wait,
                canelable);
    }

    /**
     * Same texts as showProgressDialog but not shown; the caller must call show.
     */
    public static ProgressDialog createProgressDialog(Context ctx, boolean cancelable) {
        ProgressDialog d = new ProgressDialog(ctx);
        d.setMessage(ctx.getText(R.string.please_wait));
        d.setTitle(ctx.getText(R.string.msgbox_title_processing));
        d.setCancelable(cancelable);
        return d;
    }

    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    /**
     * Multiplies by scaledDensity and truncates: 14 at 1.5 gives 21.
     */
    public static int scale(DisplayMetrics dm, int val) {
        return (int) (val * dm.scaledDensity);
    }

    public static final int SPECIFIC_WIDTH = 540;
    private static final int RATING_PADDING = 18; // dp

    /**
     * Styles the text between the first two occurrences of token and removes both tokens. For "a
     * *b* c" with "*", start is 3 and end is 4, the span covers "b" and the result is "a b c".
     * Returns null when the second search finds nothing.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
            CharacterStyle... cs) {
        CharSequence result = null;
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (start > -1 && end > -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }
            // The closing token is deleted first so start and tokenLen still locate the opening
            // token for the second delete.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);

            result = ssb;
        }
        return result;
    }

    /**
     * Each style spans the whole text; null for empty text or a null style array.
     */
    public static CharSequence setMultipleSpan(CharSequence text, CharacterStyle[] characterStyles) {
        SpannableString ss = null;
        if (!TextUtils.isEmpty(text) && characterStyles != null) {
            ss = new SpannableString(text);
            int end = ss.length();

            for (CharacterStyle c : characterStyles) {
                ss.setSpan(c, 0, end, 0);
            }

        }
        return ss;
    }
}
