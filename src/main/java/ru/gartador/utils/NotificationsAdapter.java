package ru.gartador.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.stanfy.views.LoadableImageView;

import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.TargetableData;
import ru.gartador.data.UserNotification;
import ru.gartador.widget.InfoPanel;

/**
 * Notifications adapter.
 */
public class NotificationsAdapter extends CursorAdapter implements TargetLinksHelper.TargetLinksAdapter {


  /** HTML or plain text notifications. */
  private static final boolean HTML = Constants.NOTIFICATIONS_HTML_SUPPORT;

  /** Layout inflater.*/
  private final LayoutInflater layoutInflater;
  /** Context of images loading. */
  private final ImagesManagerContext imagesManagerContext;
  /** Provider of common functionality. */
  private final TargetLinksHelper.TargetLinksAdapterSupport support = new TargetLinksHelper.TargetLinksAdapterSupport();
  
  /**
   * Initializes adapter with cursor for data.
   * @param context context
   * @param c cursor
   * @param imagesManagerContext context of loading images
   */
  public NotificationsAdapter(final Context context, final Cursor c, final ImagesManagerContext imagesManagerContext) {
    // Passing true turns on auto-requery, so requery and change notifications on the cursor
    // refresh the rows.
    super(context, c, true);
    layoutInflater = LayoutInflater.from(context);
    this.imagesManagerContext = imagesManagerContext;
  }
  
  /**
   * Resolves notification view type: hint or general.
   * @param c cusor
   * @return 1 for a hint, 0 otherwise
   */
  private static int resolveType(final Cursor c) {
    // Column 1 decides the row layout: a value of 1 gives the hint layout (type 1), anything else
    // gives the general layout (type 0).
    return c.getInt(1) != 1 ? 0 : 1;
  }
  
  @Override
  public int getViewTypeCount() {
    return 2;
  }
  
  @Override
  public int getItemViewType(final int position) {
    final Cursor c = (Cursor) getItem(position);
    // -1 is returned when there is no cursor row, which CursorAdapter-backed lists treat as an
    // ignored view type.
    return c == null ? -1 : resolveType(c);
  }
  
  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    final int type = resolveType(cursor);
    return inflateView(context, type, parent);
  }
  
  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    final Object tag = view.getTag();
    // Views without a holder tag are left as they are; a holder is set only in inflateView.
    if (tag != null) {

      // Common
      final UserNotification n = UserNotification.Contract.fromCursor(cursor, new UserNotification(), false);

      if (tag instanceof HintViewHolder) {
        // For hint
        final HintViewHolder h = (HintViewHolder) tag;
        h.text.setText(n.getText());
      } else if (tag instanceof GeneralViewHolder) {
        // For general notification
        final GeneralViewHolder h = (GeneralViewHolder) tag;

        // Set item background
        final Drawable bg = context.getResources().getDrawable(n.isUnread() ? R.drawable.bg_user_notification_unread : R.drawable.bg_user_notification_read);
        // The background's level is taken from the notification type, so one drawable can show a
        // different look for each type.
        bg.setLevel(n.getType());
        view.setBackgroundDrawable(bg);

        // Text content
        h.text.setText(HTML ? Html.fromHtml(n.getText()) : n.getText());

        final ImageView mainImage = h.infoPanel.getImageMain();
        // An empty or null image URL hides the main image, so a recycled row never shows the
        // previous row's picture.
        if (!TextUtils.isEmpty(n.getImageUrl())) {
          // Set image url
          mainImage.setImageURI(Uri.parse(n.getImageUrl()));
          mainImage.setVisibility(View.VISIBLE);
        } else {
          // Hide image
          mainImage.setVisibility(View.GONE);
        }

        // Set time ago label
        h.time.setText(Format.timeAgo(context, n.getCreateTime().getTime()) + " ");
      }

    }
  }

  @Override
  public View getView(final int position, final View convertView, ViewGroup parent) {
    final View result = super.getView(position, convertView, parent);
    // Target-link rendering is applied to every row after normal binding, including rows that were
    // recycled.
    return TargetLinksHelper.renderView(result, position, this);
  }

  /**
   * Inflates views according to type of view.
   *
   * @param context
   *            context
   * @param type
   *            type of view
   * @param parent
   *            parent view group
   * @return inflated view
   */
  protected View inflateView(final Context context, final int type, final ViewGroup parent) {

    View v;
    final Object tag;

    switch (type) {
      case 1: {
        // For hint.
        v = layoutInflater.inflate(R.layout.row_notification_hint, parent, false);
        tag = new HintViewHolder(v);
      } break;
      default: {
        // For general notification
        v = layoutInflater.inflate(R.layout.row_notification, parent, false);
        tag = new GeneralViewHolder(v, imagesManagerContext);
      } break;
    }

    v.setTag(tag);

    return v;
  }

  @Override
  public void setLastClickedPosition(int p) {
    support.setLastClickedPosition(p);
  }


  @Override
  public int getLastClickedPosition() {
    return support.getLastClickedPosition();
  }


  @Override
  public void setPreviousPosition(int p) {
    support.setPreviousPosition(p);
  }


  @Override
  public int getPreviousPosition() {
    return support.getPreviousPosition();
  }


  @Override
  public void setShowAnimationNeed(boolean animationNeed) {
    support.setShowAnimationNeed(animationNeed);
  }


  @Override
  public boolean isShowAnimationNeed() {
    return support.isShowAnimationNeed();
  }


  @Override
  public void setHideAnimationNeed(boolean hideAnimationNeed) {
    support.setHideAnimationNeed(hideAnimationNeed);
  }


  @Override
  public boolean isHideAnimationNeed() {
    return support.isHideAnimationNeed();
  }


  @Override
  public ArrayList<TargetableData> getItemLinks(final int position) {
    final Cursor c = getCursor();
    // The shared cursor's position is saved and then restored, because CursorAdapter relies on
    // where it points while binding rows.
    final int savedP = c.getPosition();
    c.moveToPosition(position);
    final ArrayList<TargetableData> result = UserNotification.Contract.getLinks(c);
    c.moveToPosition(savedP);
    return result;
  }



  /**
   * Just an object to keep views from row notification for tim speed performance. 
   */
  static class GeneralViewHolder extends TargetLinksHelper.TargetLinksHolder {

    /** Info panel. */
    final InfoPanel infoPanel;

    /** Notification text. */
    final TextView text;

    /** Time that's passed since event occurred. */
    final TextView time;

    /** Additional image. */
    final LoadableImageView additionalImage;
    
    /**
     * Constructor.
     * 
     * @param v
     *            parent view
     * @param imagesManagerContext context of loading images
     */
    public GeneralViewHolder(final View v, final ImagesManagerContext imagesManagerContext) {
      super(v, imagesManagerContext);

      final InfoPanel p = (InfoPanel) v.findViewById(R.id.info_panel);
      p.setImagesManagerContext(imagesManagerContext);

      // Text helpers
      text = (TextView) p.findViewById(R.id.text_notification);
      time = (TextView) p.findViewById(R.id.time);

      final LoadableImageView im = (LoadableImageView) p.findViewById(R.id.image_additional);
      im.setImagesManagerContext(imagesManagerContext);
      additionalImage = im;
      // The additional image is always hidden here and is never shown in bindView.
      im.setVisibility(View.GONE);
      infoPanel = p;
    }

  }
  
  /**
   * Just an object to keep views from hint notification for tim speed performance.
   */
  static class HintViewHolder {
    
    /** Hint text. */
    final TextView text;
    
    /**
     * Constructor.
     * @param v parent view
     */
    public HintViewHolder(final View v) {
      text = (TextView) v.findViewById(R.id.text);
    }
  }
}
