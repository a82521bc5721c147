/*
 * Supplies the row renderers that a ModelListAdapter uses to turn model objects (people, places,
 * events, tasks, comments, photos, albums and notification settings) into list rows. Each renderer
 * passes its row layout to ElementRenderer. createHolder looks up the row's child views once and
 * stores them in a holder; render later casts that holder back and fills the views from one model
 * element. Rows are recycled, so render resets visibility and images on both branches instead of
 * assuming a fresh row. AlbumDataRenderer is built per list with an AlbumsViewParameters that
 * decides which album covers are shown. The notification settings renderer also writes enabled
 * flags back into the adapter's items, keeping a group's header row and the rows after it in step.
 */
package ru.gartador.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.stanfy.views.LoadableImageView;
import com.stanfy.views.LoadableTextView;

import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.AlbumData;
import ru.gartador.data.CommentData;
import ru.gartador.data.EventDescription;
import ru.gartador.data.EventType;
import ru.gartador.data.ImageData;
import ru.gartador.data.NotificationSettingsData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.PlaceData;
import ru.gartador.data.PlaceType;
import ru.gartador.data.SocialEventData;
import ru.gartador.data.TaskData;
import ru.gartador.widget.InfoPanel;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.ModelListAdapter.ElementRenderer;

/**
 * Model element renderers helpers.
 */
public final class Renderers {

  /**
   * Private constructor: the class only groups static renderers, helpers and holders and is never
   * instantiated.
   */
  private Renderers() {
    // empty
  }

  /**
   * A general renderer for a person info panel.
   */
  private static class PersonRenderer extends ElementRenderer<PersonData> {

    /**
     * Takes the row layout to inflate, so subclasses can share the person rendering; both
     * subclasses here pass R.layout.row_person.
     */
    public PersonRenderer(final int rowLayout) {
      super(rowLayout);
    }

    /**
     * Fills the parts common to every person row: avatar, rating, name, address or hidden-address
     * text, the distance and post-time line, and the rank image. It always hides the decorator, so
     * a subclass that wants it shown must do so after calling this method.
     */
    @Override
    public void render(final ModelListAdapter<PersonData> adapter,
        final ViewGroup list, final PersonData personData,
        final InfoPanel infoPanel, final View row, final Object rowHolder, final int position) {
      final PersonDataViewHolder h = (PersonDataViewHolder) rowHolder;

      // The avatar link is parsed from its string form here, while the rank drawable on the next
      // lines comes from a ready Uri on the model.
      infoPanel.getImageMain().setImageURI(Uri.parse(personData.getImagelink44()));

      h.rate.setText(personData.getRatingScore());
      h.rate.setLoadableDrawable(personData.getRankUri());

      infoPanel.getTitle().setText(Format.guiName(personData));

      // set address string
      final boolean addressHidden = personData.isAddressHidden();
      // The hidden flag wins over any stored address, so a hidden person shows the fixed string
      // resource instead.
      if (addressHidden) {
        h.location.setText(R.string.address_hidden);
      } else {
        h.location.setText(personData.getAddress());
      }

      // set distance and post time
      AppUtils.setTextOrHide(h.distance,
          Format.join(", ", personData.getDistanceText(), personData.getPostimeAgoText()),
          View.INVISIBLE);
      // setTextOrHide may change the view's visibility, so the state it left is read here. When
      // the view is visible, a trailing space is added and the height is pinned to one line plus
      // the top padding; for example, a 20 px line height and 4 px padding give 24 px. When it is
      // hidden, the height is forced to 0 so the view takes no vertical room.
      if (h.distance.getVisibility() == View.VISIBLE) {
        h.distance.append(" ");
        h.distance.setHeight(h.distance.getLineHeight() + h.distance.getPaddingTop());
      } else {
        h.distance.setHeight(0);
      }

      // Reset on every bind because rows are recycled; VISITOR_DATA_RENDERER turns it back on for
      // legend persons.
      h.decorator.setVisibility(View.GONE);

      // An empty or null visitors URL hides the rank image and clears its source, so a recycled
      // row cannot keep the previous person's image.
      if (TextUtils.isEmpty(personData.getVisitorsUrl())) {
        h.legend.setVisibility(View.GONE);
        h.legend.setImageURI(null);
      } else {
        h.legend.setImageURI(personData.getVisitorsUri());
        h.legend.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Runs once per inflated row. It configures the info panel image margin, caches the child
     * views and gives each loadable view the images manager context it needs to fetch remote
     * images later.
     */
    @Override
    public Object createHolder(final View row, final ImagesManagerContext context) {
      final PersonDataViewHolder holder = new PersonDataViewHolder();
      final InfoPanel ip = (InfoPanel) row.findViewById(R.id.info_panel);
      configurePersonnInfoPanel(ip);
      holder.location = (TextView) row.findViewById(R.id.profile_location);
      holder.distance = (TextView) row.findViewById(R.id.profile_distance);
      holder.comment = (TextView) row.findViewById(R.id.profile_comment);
      holder.rate = (LoadableTextView) row.findViewById(R.id.rate);
      holder.rate.setImagesManagerContext(context);

      holder.quotes = (TextView) row.findViewById(R.id.profile_comment_sign);
      holder.legend = (LoadableImageView) row.findViewById(R.id.rank_image);
      holder.decorator = (ImageView) row.findViewById(R.id.image_decorator);
      // findViewById returns null when the layout has no rank_image view, so the context is set
      // only when the view exists.
      if (holder.legend != null) {
        holder.legend.setImagesManagerContext(context);
      }
      return holder;
    }

  };

  /**
   * Renderer for visitor data.
   */
  public static final ElementRenderer<PersonData> VISITOR_DATA_RENDERER
    = new PersonRenderer(R.layout.row_person) {
      // Adds the visitor-specific parts after the shared rendering. Legend persons get the
      // decorator and a special background, all others get the stock list selector, and the
      // check-in text fills the comment line.
      @Override
      public void render(final ModelListAdapter<PersonData> adapter, final ViewGroup list,
          final PersonData personData, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        super.render(adapter, list, personData, infoPanel, row, rowHolder, position);

        final PersonDataViewHolder h = (PersonDataViewHolder) rowHolder;

        // The four paddings are captured before the background changes, so they can be restored
        // right after it.
        final Rect paddings = new Rect();
        paddings.bottom = row.getPaddingBottom();
        paddings.left = row.getPaddingLeft();
        paddings.right = row.getPaddingRight();
        paddings.top = row.getPaddingTop();

        if (personData.isLegend()) {
          h.decorator.setVisibility(View.VISIBLE);
          row.setBackgroundResource(R.drawable.bg_legend);
        } else {
          h.decorator.setVisibility(View.GONE);
          row.setBackgroundResource(android.R.drawable.list_selector_background);
        }

        // we have to set paddings because row.setBackgroundResource cancels them
        row.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);

        // The quote mark copies the comment's visibility, so it appears only when check-in text
        // was actually set.
        AppUtils.setTextOrHide(h.comment, personData.getCheckinText());
        h.quotes.setText("\" ");
        h.quotes.setVisibility(h.comment.getVisibility());
      }
    };

  /**
   * Renderer for other users visitors info panel.
   */
  public static final ElementRenderer<PersonData> FRIEND_DATA_RENDERER
    = new PersonRenderer(R.layout.row_person) {
      // Uses the same shared rendering, but the comment line shows the user's status text. The
      // background and decorator are left as the base render set them.
      @Override
      public void render(final ModelListAdapter<PersonData> adapter, final ViewGroup list,
          final PersonData personData, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        super.render(adapter, list, personData, infoPanel, row, rowHolder, position);

        final PersonDataViewHolder h = (PersonDataViewHolder) rowHolder;

        AppUtils.setTextOrHide(h.comment, personData.getUserStatusText());
        h.quotes.setText("\" ");
        h.quotes.setVisibility(h.comment.getVisibility());
      }
    };

  /**
   * Renderer for {@link PlaceData}s.
   */
  public static final ElementRenderer<PlaceData> PLACE_DATA_RENDERER
    = new ElementRenderer<PlaceData>(R.layout.row_place) {

      // Caches the users count, distance and icons views; the icons image gets the images manager
      // context so its URL can be loaded later.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final PlaceDataViewHolder holder = new PlaceDataViewHolder();

        holder.rate = (TextView) row.findViewById(R.id.rate);
        holder.distance = (TextView) row.findViewById(R.id.distance);
        holder.icons = (LoadableImageView) row.findViewById(R.id.image_signs);
        holder.icons.setImagesManagerContext(context);

        return holder;
      }

      // Title, address and image go into the shared info panel, while the users count, the
      // distance and time line and the icons strip go into the holder's views.
      @Override
      public void render(final ModelListAdapter<PlaceData> adapter, final ViewGroup list,
          final PlaceData placeData, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        infoPanel.getImageMain().setImageURI(placeData.getImageUri());
        infoPanel.getTitle().setText(placeData.getTitle());
        infoPanel.getText().setText(placeData.getAddress());

        final PlaceDataViewHolder h = (PlaceDataViewHolder) rowHolder;
        // The users count uses the three-argument form with View.INVISIBLE, unlike the unplanned
        // distance line below, which uses the two-argument form.
        AppUtils.setTextOrHide(h.rate, placeData.getUsersCount(), View.INVISIBLE);

        // For planned places the joined string is parsed with Html.fromHtml, and this branch sets
        // visibility itself; unplanned places take the plain-text path through setTextOrHide.
        if (placeData.isPlanned()) {
          String timeStr = placeData.getDateString();
          // Only highlighted times are wrapped in the R.string.planned_text format, with the date
          // as its argument; otherwise the bare date string is joined.
          if (placeData.isHighLightTime()) {
            timeStr = row.getContext().getString(R.string.planned_text, timeStr);
          }
          timeStr = Format.join(", ", placeData.getDistanceText(), timeStr);
          // If joining distance and time yields an empty string, the line is removed with GONE
          // rather than shown blank.
          if (TextUtils.isEmpty(timeStr)) {
            h.distance.setVisibility(View.GONE);
          } else {
            h.distance.setVisibility(View.VISIBLE);
            h.distance.setText(Html.fromHtml(timeStr));
          }
        } else {
          AppUtils.setTextOrHide(h.distance, Format.join(
              ", ", placeData.getDistanceText(), placeData.getDateString()));
        }

        // Rows without an icons URL drop the strip with GONE; otherwise the URI is set before the
        // view is shown.
        if (TextUtils.isEmpty(placeData.getIconsUrl())) {
          h.icons.setVisibility(View.GONE);
        } else {
          h.icons.setImageURI(placeData.getIconsUri());
          h.icons.setVisibility(View.VISIBLE);
        }
      }

    };

  /**
   * Renderer for place checkins.
   */
  public static final ElementRenderer<PlaceData> PLACE_CHECKIN_DATA_RENDERER
    = new ElementRenderer<PlaceData>(R.layout.row_place_checkin) {
      // Negative top margin in raw pixels, since layout params margins are pixels; it pulls the
      // address text 6 px up toward the title.
      private final int textMarginTop = -6;
      // Title size in scaled pixels, applied with COMPLEX_UNIT_SP.
      private final int titleSize = 14;
      // Address size in scaled pixels, one step smaller than the title.
      private final int textSize = 13;

      // Only the distance and check-in count views are cached; everything else is reached through
      // the info panel.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final PlaceCheckinViewHolder holder = new PlaceCheckinViewHolder();

        holder.distance = (TextView) row.findViewById(R.id.distance);
        holder.checkinCount = (TextView) row.findViewById(R.id.checkin_count);

        return holder;
      }

      // Restyles the info panel on every bind: smaller title and address text, a single address
      // line with no minimum height, and a negative top margin. The layout params cast requires
      // the address text to sit in a RelativeLayout.
      @Override
      public void render(final ModelListAdapter<PlaceData> adapter, final ViewGroup list,
          final PlaceData placeData, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        infoPanel.getImageMain().setImageURI(placeData.getImageUri());
        infoPanel.getTitle().setText(placeData.getTitle());
        infoPanel.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        infoPanel.getText().setText(placeData.getAddress());
        infoPanel.getText().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        infoPanel.getText().setSingleLine(true);
        // TextView.setMinHeight and View.setMinimumHeight set two separate minimums, so both are
        // zeroed to let the single line shrink fully.
        infoPanel.getText().setMinHeight(0);
        infoPanel.getText().setMinimumHeight(0);
        ((RelativeLayout.LayoutParams) infoPanel.getText().getLayoutParams()).topMargin = textMarginTop;

        final PlaceCheckinViewHolder h = (PlaceCheckinViewHolder) rowHolder;
        AppUtils.setTextOrHide(h.distance, placeData.getDistanceText());
        AppUtils.setTextOrHide(h.checkinCount, placeData.getUsersCount());
      }

    };

  /**
   * Renderer for {@link PlaceType}.
   */
  public static final ElementRenderer<PlaceType> PLACE_TYPE_RENDERER
    = new ElementRenderer<PlaceType>(R.layout.row_place_type) {

      // Caches the title and icon views of a place type row and gives the icon the images manager
      // context.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final PlaceTypeRowHolder result = new PlaceTypeRowHolder();
        result.title = (TextView) row.findViewById(R.id.text);
        result.image = (LoadableImageView) row.findViewById(R.id.image_main);
        result.image.setImagesManagerContext(context);

        return result;
      }

      // Writes the group title and loads the icon by parsing its string link.
      @Override
      public void render(final ModelListAdapter<PlaceType> adapter, final ViewGroup list,
          final PlaceType placeType, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        final PlaceTypeRowHolder holder = (PlaceTypeRowHolder) rowHolder;
        holder.title.setText(placeType.getGroupTitle());
        holder.image.setImageURI(Uri.parse(placeType.getIcon()));
      }
    };

  /**
   * Event data renderer.
   */
  public static final ElementRenderer<SocialEventData> EVENT_DATA_RENDERER
    = new ElementRenderer<SocialEventData>(R.layout.row_event) {

      // EventsRowHolder passes the row and context to its TargetLinksHelper base before these
      // fields are filled. The additional image gets a preloader drawable to show while it loads.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final EventsRowHolder holder = new EventsRowHolder(row, context);
        holder.title = (TextView) row.findViewById(R.id.event_record_title);
        holder.place = (TextView) row.findViewById(R.id.event_record_place);
        holder.message = (TextView) row.findViewById(R.id.event_record_text);
        holder.period = (TextView) row.findViewById(R.id.event_record_time);
        holder.rate = (LoadableTextView) row.findViewById(R.id.rate);
        holder.rate.setImagesManagerContext(context);
        holder.additional = (LoadableImageView) row.findViewById(R.id.image_additional);
        holder.additional.setImagesManagerContext(context);
        holder.additional.setLoadingImageDrawable(row.getContext().getResources()
            .getDrawable(R.drawable.preloader_xml));
        holder.commentsCount = (TextView) row.findViewById(R.id.event_comments_count);
        holder.icon = (ImageView) row.findViewById(R.id.comments_icon);
        return holder;
      }

      // Builds the title from the formatted author name followed by the event descriptions. It
      // then fills the message, time line, comments count, rating, avatar and optional attached
      // image, and finally the target links when the adapter supports them.
      @Override
      public void render(final ModelListAdapter<SocialEventData> adapter, final ViewGroup list,
          final SocialEventData eventData, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        final EventsRowHolder h = (EventsRowHolder) rowHolder;

        // formatDescription takes a different integer per part: 1 for the name, each description's
        // own type for titles, 5 for the message and 6 for the how-did text.
        final CharSequence name = EventDescription.formatDescription(eventData.getFullName(), 1);
        final SpannableStringBuilder title = new SpannableStringBuilder(name);
        final SpannableStringBuilder event = new SpannableStringBuilder();

        final ArrayList<EventDescription> evd = eventData.getEventDescriptions();
        // A null or empty description list leaves the title as just the formatted name.
        if (evd != null && !evd.isEmpty()) {
          final EventDescription first = evd.get(0);
          // The first description's before-message goes straight after the name, which is why the
          // loop below skips it.
          title.append(" ").append(first.getBeforeMessage());

          // addSpace is false only during the first iteration, so the first before-message is not
          // repeated in the event text, while every later non-empty one is appended. In plain
          // text, [A(before "added", title "photo", after "to album"), B(before "and", title "X")]
          // gives "Name added photo to album and X ", with a trailing space.
          boolean addSpace = false;
          for (final EventDescription ev : evd) {
            if (!TextUtils.isEmpty(ev.getBeforeMessage()) && addSpace) {
              event.append(ev.getBeforeMessage()).append(" ");
            } else if (!addSpace) {
              addSpace = true;
            }

            if (!TextUtils.isEmpty(ev.getTitle())) {
              event.append(EventDescription.formatDescription(ev.getTitle(), ev.getType()))
                .append(" ");
            }

            if (!TextUtils.isEmpty(ev.getAfterMessage())) {
              event.append(ev.getAfterMessage()).append(" ");
            }
          }

          title.append(" ").append(event);
        }

        h.title.setText(title);
        // The place line is always given an empty string, so its visibility is left to
        // setTextOrHide.
        AppUtils.setTextOrHide(h.place, "");

        AppUtils.setTextOrHide(h.message, EventDescription.formatDescription(eventData.getMessage(), 5));

        // The time line is the time-ago text, then two spaces and the formatted how-did text when
        // present, ending in a space in both cases.
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(eventData.getHowDid())) {
          ssb.append(eventData.getTimeAgoStr()).append("  ").append(EventDescription.formatDescription(
              eventData.getHowDid(), 6)).append(" ");
        } else {
          ssb.append(eventData.getTimeAgoStr()).append(" ");
        }
        h.period.setText(ssb);

        h.commentsCount.setText(eventData.getCommentsCount());
        // The comments icon is shown only when hasComments is true and is removed from the layout
        // otherwise.
        h.icon.setVisibility(eventData.hasComments() ? View.VISIBLE : View.GONE);

        // The rating and rank image come from the acting person returned by getWhoDid().
        h.rate.setText(eventData.getWhoDid().getRatingScore());
        h.rate.setLoadableDrawable(eventData.getWhoDid().getRankUri());
        infoPanel.getImageMain().setImageURI(Uri.parse(eventData.getAvatarUrl()));

        // image
        if (eventData.hasImage()) {
          // Only the first image is shown, and its aspect ratio scales a base of 110 into a
          // height. A 220×160 image gives a ratio of 1.375, and 110 / 1.375 = 80, which
          // AppUtils.pixelsOffset converts using the display metrics. The float cast keeps the
          // fraction that integer division would drop.
          final ImageData image = eventData.getImageData().get(0);
          final float ratio = (float) image.getImageWidth() / image.getImageHeight();
          final int height = AppUtils.pixelsOffset(
              row.getContext().getResources().getDisplayMetrics(), (int) (110 / ratio));
          // The height is written into the existing layout params, and setLayoutParams reapplies
          // them so the view is laid out again.
          final ViewGroup.LayoutParams lp = h.additional.getLayoutParams();
          lp.height = height;
          h.additional.setLayoutParams(lp);
          h.additional.setImageURI(eventData.getImageData().get(0).getImageLink());
          h.additional.setVisibility(View.VISIBLE);
        } else {
          // Events without an image remove the view, so a recycled row does not keep the old
          // image's space.
          h.additional.setVisibility(View.GONE);
        }

        // target links
        if (adapter instanceof TargetLinksHelper.TargetLinksAdapter) {
          // Target links are rendered only for adapters that implement TargetLinksAdapter, which
          // TargetLinksHelper receives along with the row position.
          final TargetLinksHelper.TargetLinksAdapter tlAdapter = (TargetLinksHelper.TargetLinksAdapter) adapter;
          TargetLinksHelper.renderView(row, position, tlAdapter);
        }
      }
    };

  /**
   * Event type settings renderer.
   */
  public static final ElementRenderer<EventType> EVENT_TYPE_RENDERER
    = new ElementRenderer<EventType>(R.layout.row_checkbox) {

      // The inflated row is itself the ToggleButton, so the row is cast directly and no holder is
      // used. The same title is set as the normal, on and off text, so the label does not change
      // when toggled; the checked state mirrors isActive.
      @Override
      public void render(final ModelListAdapter<EventType> adapter, final ViewGroup list,
          final EventType eventType, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        final ToggleButton checkbox = (ToggleButton) row;
        final String title = eventType.getTitle();
        checkbox.setText(title);
        checkbox.setTextOn(title);
        checkbox.setTextOff(title);
        checkbox.setChecked(eventType.isActive());
      }

    };

  /**
   * Event visibility person settings renderer.
   */
  public static final ElementRenderer<PersonData> EVENT_PERSON_RENDERER =
    new ElementRenderer<PersonData>(R.layout.row_checkbox) {

      // Uses the same toggle layout for people: the full name labels all three states, and the
      // toggle is checked exactly when isPingoff() is false.
      @Override
      public void render(final ModelListAdapter<PersonData> adapter, final ViewGroup list,
          final PersonData person, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        final ToggleButton checkbox = (ToggleButton) row;
        final String title = person.getFullName();
        checkbox.setText(title);
        checkbox.setTextOn(title);
        checkbox.setTextOff(title);
        checkbox.setChecked(!person.isPingoff());
      }

    };

  /**
   * User task element renderer.
   */
  public static final ElementRenderer<TaskData> TASK_RENDERER
    = new ElementRenderer<TaskData>(R.layout.row_task) {

      // Caches the task row's views and gives the icons image the images manager context.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final TaskDataViewHolder holder = new TaskDataViewHolder();
        holder.title = (TextView) row.findViewById(R.id.title);
        holder.description = (TextView) row.findViewById(R.id.description);
        holder.percentage = (TextView) row.findViewById(R.id.percentage);
        holder.progress = (ProgressBar) row.findViewById(R.id.progress);
        holder.icons = (LoadableImageView) row.findViewById(R.id.image_signs);
        holder.icons.setImagesManagerContext(context);
        return holder;
      }

      // Sets the title and the description, then chooses whether to show progress, and finally
      // shows or clears the icons strip.
      @Override
      public void render(final ModelListAdapter<TaskData> adapter, final ViewGroup list,
          final TaskData task, final InfoPanel infoPanel, final View row, final Object rowHolder,
          final int position) {
        final TaskDataViewHolder h = (TaskDataViewHolder) rowHolder;
        h.title.setText(task.getTitle());
        AppUtils.setTextOrHide(h.description, task.getDescription());

        // Simple tasks hide the percentage and progress views but keep their space.
        if (!task.isSimple()) {
          // A zero or negative percentage hides both views with INVISIBLE, keeping their space. A
          // value of 40 shows the completed_percentage text formatted with 40 and sets the
          // progress bar to 40.
          if (task.getCompletedPercent() <= 0) {
            h.percentage.setVisibility(View.INVISIBLE);
            h.progress.setVisibility(View.INVISIBLE);
          } else {
            h.percentage.setVisibility(View.VISIBLE);
            h.progress.setVisibility(View.VISIBLE);
            h.percentage.setText(h.percentage.getContext().getString(R.string.completed_percentage,
                task.getCompletedPercent()));
            h.progress.setProgress(task.getCompletedPercent());
          }
        } else {
          h.percentage.setVisibility(View.INVISIBLE);
          h.progress.setVisibility(View.INVISIBLE);
        }

        // An empty icons URL hides the strip and clears its source, so a recycled row shows no
        // stale icons.
        if (TextUtils.isEmpty(task.getIconsUrl())) {
          h.icons.setVisibility(View.GONE);
          h.icons.setImageURI(null);
        } else {
          h.icons.setImageURI(task.getIconsUri());
          h.icons.setVisibility(View.VISIBLE);
        }
      }
    };

  /**
   * Comments list item renderer.
   */
  public static final ElementRenderer<CommentData> COMMENT_DATA_RENDERER =
    new ElementRenderer<CommentData>(R.layout.row_comment) {

      // rank_image may be absent from the layout, hence the null check before its context is set.
      @Override
      public Object createHolder(final View row, final ImagesManagerContext context) {
        final CommentDataViewHolder holder = new CommentDataViewHolder();
        holder.thumbUp = (ImageView) row.findViewById(R.id.comment_thumb_up);
        holder.message = (TextView) row.findViewById(R.id.comment_message);
        holder.date = (TextView) row.findViewById(R.id.comment_date);
        holder.rate = (LoadableTextView) row.findViewById(R.id.rate);
        holder.rate.setImagesManagerContext(context);
        holder.legend = (LoadableImageView) row.findViewById(R.id.rank_image);
        if (holder.legend != null) {
          holder.legend.setImagesManagerContext(context);
        }
        return holder;
      }

      // Marks nice comments with a coloured info panel and the thumb-up icon. It then fills the
      // author name, avatar, rating and rank from the author data, along with the message, the
      // date and the rank image.
      @Override
      public void render(final ModelListAdapter<CommentData> adapter, final ViewGroup list,
          final CommentData data, final InfoPanel infoPanel, final View row,
          final Object rowHolder, final int position) {
        final CommentDataViewHolder h = (CommentDataViewHolder) rowHolder;

        if (data.isNice()) {
          infoPanel.setBackgroundColor(row.getContext().getResources().getColor(
              R.color.nice_comment_photo_background));
          h.thumbUp.setVisibility(View.VISIBLE);
        } else {
          // Color 0 is fully transparent, clearing any colour left on a recycled row from a nice
          // comment.
          infoPanel.setBackgroundColor(0);
          h.thumbUp.setVisibility(View.GONE);
        }

        infoPanel.getTitle().setText(data.getAuthorData().getFullName());
        h.message.setText(data.getCommentText());
        h.date.setText(data.getCreateDateString() + " ");
        infoPanel.getImageMain().setImageURI(Uri.parse(data.getAuthorData().getImagelink44()));
        h.rate.setText(data.getAuthorData().getRatingScore());
        // Here the rank link is parsed from its string URL, whereas the person renderer takes a
        // ready Uri.
        h.rate.setLoadableDrawable(Uri.parse(data.getAuthorData().getRankUrl()));

        // Same show-or-clear rule for the rank image as in the person renderer, so recycled rows
        // keep no old image.
        if (TextUtils.isEmpty(data.getAuthorData().getVisitorsUrl())) {
          h.legend.setVisibility(View.GONE);
          h.legend.setImageURI(null);
        } else {
          h.legend.setImageURI(data.getAuthorData().getVisitorsUri());
          h.legend.setVisibility(View.VISIBLE);
        }
      }
    };

  /**
   * Photo data renderer.
   */
  public static final ElementRenderer<PhotoData> PHOTO_DATA_RENDERER =
      new ElementRenderer<PhotoData>(R.layout.row_photo) {
        // Caches the thumb-up, date, author and comments views; the photo row has no loadable
        // views, so no context is set.
        @Override
        public Object createHolder(View row, ImagesManagerContext context) {
          PhotoDataViewHolder h = new PhotoDataViewHolder();
          h.thumbUp = (ImageView) row.findViewById(R.id.photo_thumb_up);
          h.date = (TextView) row.findViewById(R.id.date);
          h.author = (TextView) row.findViewById(R.id.author);
          h.comments = (TextView) row.findViewById(R.id.comments);
          return h;
        }

        // Uses the same nice-item marking as comments, then the main image, a title and an author
        // line from Format, the added date and the comments count. The info panel arrow is always
        // hidden.
        @Override
        public void render(final ModelListAdapter<PhotoData> adapter, final ViewGroup list,
            final PhotoData data, final InfoPanel infoPanel, final View row,
            final Object rowHolder, final int position) {
          final PhotoDataViewHolder h = (PhotoDataViewHolder) rowHolder;

          if (data.isNice()) {
            infoPanel.setBackgroundColor(row.getContext().getResources().getColor(
                R.color.nice_comment_photo_background));
            h.thumbUp.setVisibility(View.VISIBLE);
          } else {
            infoPanel.setBackgroundColor(0);
            h.thumbUp.setVisibility(View.GONE);
          }

          infoPanel.getImageMain().setImageURI(data.getImageMainUri());

          final Context context = row.getContext();
          infoPanel.getArrow().setVisibility(View.GONE);
          infoPanel.getTitle().setText(Format.photoTitle(context, data));

          // The create date, followed by a space, is the argument of the photo_list_added format
          // string.
          h.date.setText(context.getString(R.string.photo_list_added, data.getCreateDateString() + " "));
          h.author.setText(Format.photoAuthor(context, data));
          h.comments.setText(Format.commentsCount(context, data.getCommentsCount()));
        }
      };

  /**
   * Album data renderer.
   */
  public static class AlbumDataRenderer extends ElementRenderer<AlbumData> {

    /**
     * Decides for each album whether its cover may be shown.
     */
    private final AlbumsViewParameters params;
    /**
     * Drawable shown in place of the cover when hasPermission denies access; the same instance is
     * set on every locked row.
     */
    private final Drawable lock;

    /**
     * Fixed to the album row layout; params and lock are kept for every later render call.
     */
    public AlbumDataRenderer(final AlbumsViewParameters params, final Drawable lock) {
      super(R.layout.row_album);
      this.params = params;
      this.lock = lock;
    }

    /**
     * The privacy label's left compound drawable (index 0) is stored as the view's tag, so render
     * can change its level without looking it up again.
     */
    @Override
    public Object createHolder(final View row, final ImagesManagerContext context) {
      final AlbumDataViewHolder h = new AlbumDataViewHolder();
      h.create = (TextView) row.findViewById(R.id.create_date);
      h.update = (TextView) row.findViewById(R.id.update_date);
      h.privacy = (TextView) row.findViewById(R.id.privacy);
      h.privacy.setTag(h.privacy.getCompoundDrawables()[0]);
      h.bubble = (TextView) row.findViewById(R.id.bubble_count);
      return h;
    }

    @Override
    public void render(final ModelListAdapter<AlbumData> adapter, final ViewGroup list,
        final AlbumData element, final InfoPanel infoPanel, final View row, final Object rowHolder,
        final int position) {

      // Permitted albums load their cover URI, and all others show the shared lock drawable.
      if (params.hasPermission(element)) {
        infoPanel.getImageMain().setImageURI(element.getPhotoUri());
      } else {
        infoPanel.getImageMain().setImageDrawable(lock);
      }
      infoPanel.getTitle().setText(element.getTitle());

      final AlbumDataViewHolder h = (AlbumDataViewHolder) rowHolder;
      final Context context = row.getContext();
      h.create.setText(context.getString(R.string.create_date, element.getCreateDateString()));
      h.update.setText(context.getString(R.string.update_date, element.getUpdateDateString()));
      h.privacy.setText(element.getPrivacyText());
      // The icon taken from the tag set in createHolder gets the album's privacy as its drawable
      // level, which a level-aware drawable uses to pick its appearance.
      final Drawable icon = (Drawable) h.privacy.getTag();
      icon.setLevel(element.getPrivacy());

      // The count is converted to text first, so a count of 0 reaches setTextOrHide as "0".
      AppUtils.setTextOrHide(h.bubble, String.valueOf(element.getPhotosCount()));
    }

  }

  /**
   * Configures a person info panel image.
   * @param ip info panel to configure
   */
  public static void configurePersonnInfoPanel(final InfoPanel ip) {
    // Reads the margin dimension in pixels and applies it as the right margin of the main image.
    // The cast requires the image to sit in a RelativeLayout, and setLayoutParams reapplies the
    // changed params.
    final ImageView iv = ip.getImageMain();
    final int margin = ip.getContext().getResources()
        .getDimensionPixelOffset(R.dimen.user_profile_main_image_margin);
    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
    lp.rightMargin = margin;
    iv.setLayoutParams(lp);
  }

  /**
   * A class-container for rendering album lists properties.
   */
  public static class AlbumsViewParameters {

    /**
     * Privacy thresholds compared with an album's privacy; all fields stay 0 or false until their
     * setters run.
     */
    int friendsPrivacy;
    int hiddenPrivacy;
    /**
     * When true, hasPermission grants access to every album.
     */
    boolean selfUser;
    /**
     * Only the value 1 is treated specially by the two checks below.
     */
    int relation;

    /**
     * Grants access when the album's privacy is above friendsPrivacy, when selfUser is set, or
     * when it is above hiddenPrivacy and relation is 1. With friendsPrivacy 2 and hiddenPrivacy 1,
     * privacy 3 always passes, privacy 2 passes only with relation 1, and privacy 1 passes only
     * for selfUser.
     */
    public boolean hasPermission(final AlbumData album) {
      final int p = album.getPrivacy();
      return p > friendsPrivacy || selfUser || (p > hiddenPrivacy && relation == 1);
    }

    /**
     * True only for an album exactly at friendsPrivacy when relation is not 1. With the values
     * above, privacy 2 and relation 0 give true, while privacy 3 gives false.
     */
    public boolean isFriendPermissionCase(final AlbumData album) {
      return album.getPrivacy() == friendsPrivacy && relation != 1;
    }

    public int getHiddenPrivacy() {
      return hiddenPrivacy;
    }
    public void setHiddenPrivacy(final int hiddenPrivacy) {
      this.hiddenPrivacy = hiddenPrivacy;
    }

    public int getFriendsPrivacy() {
      return friendsPrivacy;
    }
    public void setFriendsPrivacy(final int friendsPrivacy) {
      this.friendsPrivacy = friendsPrivacy;
    }

    public boolean isSelfUser() {
      return selfUser;
    }
    public void setSelfUser(final boolean selfUser) {
      this.selfUser = selfUser;
    }

    public int getRelation() {
      return relation;
    }
    public void setRelation(final int relation) {
      this.relation = relation;
    }

  }

  /**
   * Renderer for the notification settings page.
   */
  public static final ElementRenderer<NotificationSettingsData> NOTIFICATION_SETTINGS_RENDERER
  = new ElementRenderer<NotificationSettingsData>(R.layout.row_notification_settings) {

    // Caches the email and push checkboxes and the title of a settings row.
    @Override
    public Object createHolder(final View row, final ImagesManagerContext context) {
      final NotificationSettingsHolder holder = new NotificationSettingsHolder();
      holder.email = (CheckBox) row.findViewById(R.id.notification_settings_email);
      holder.push = (CheckBox) row.findViewById(R.id.notification_settings_push);
      holder.title = (TextView) row.findViewById(R.id.notification_settings_title);
      return holder;
    }

    // Binds the title and both checkboxes, then styles the row as a group header or a member row.
    // Clicks are wired through NotificationSettingsListener, which keeps the adapter's items
    // consistent.
    @Override
    public void render(final ModelListAdapter<NotificationSettingsData> adapter,
        final ViewGroup list, final NotificationSettingsData data, final InfoPanel infoPanel,
        final View row, final Object rowHolder, final int position) {
      final NotificationSettingsHolder holder = (NotificationSettingsHolder) rowHolder;
      // Both checkboxes carry the bound item as their tag, so a click updates the item shown at
      // click time even after the row is recycled.
      holder.email.setTag(data);
      holder.push.setTag(data);
      // A null title is shown as empty text.
      holder.title.setText(data.getTitle() != null ? data.getTitle() : "");

      // Checkbox states are resolved before the group loop below, because that loop reads
      // isChecked() from these same boxes.
      resolveCheckboxState(holder.email, data.getEmail(), data.isEmailEnabled());
      resolveCheckboxState(holder.push, data.getPush(), data.isPushEnabled());

      // Type 1 rows head a group: following rows with the same sort group id take their enabled
      // flags from this row's checkboxes. The walk stops at the first different group or at the
      // list end, so members must follow their header contiguously. With the header at 3 in group
      // 7, items 4 and 5 in group 7 and item 6 in group 8, only items 4 and 5 change.
      if (data.getType() == 1) {
        row.setBackgroundDrawable(row.getContext().getResources()
            .getDrawable(R.drawable.bg_main_checkbox));
        // notification enabling/disabling stuff
        int tempPosition = position + 1;
        while ((tempPosition < adapter.getCount())
            && (adapter.getItem(tempPosition).getSortGroupId() == data.getSortGroupId())) {
          // Logged only when Constants.DEBUG_GUI is set.
          if (Constants.DEBUG_GUI) {
            Log.i("renderer", "enabling/disabling buttons in group. position: " + tempPosition);
          }
          adapter.getItem(tempPosition).setEmailEnabled(holder.email.isChecked());
          adapter.getItem(tempPosition).setPushEnabled(holder.push.isChecked());
          tempPosition++;
        }

        // Listeners are created anew on every bind so they hold this row's position. The booleans
        // mark the email or push box and the header role.
        holder.email.setOnClickListener(new NotificationSettingsListener(adapter, position, true, true));
        holder.push.setOnClickListener(new NotificationSettingsListener(adapter, position, false, true));
      } else {
        row.setBackgroundColor(Color.WHITE);
        // Member rows pass position 0, which the listener only reads when isGeneral is true.
        holder.email.setOnClickListener(new NotificationSettingsListener(adapter, 0, true, false));
        holder.push.setOnClickListener(new NotificationSettingsListener(adapter, 0, false, false));
      }
    }

    /**
     * Helper method for resolving check box states.
     */
    private void resolveCheckboxState(final CheckBox cb, final int value, final boolean enabled) {
      // A value of -1 hides the box and leaves its checked and enabled state untouched. Any other
      // value shows it, checked only for 1 (so 0 or 2 leave it unchecked), and enabled as the
      // caller's flag says.
      switch (value) {
      case -1:
        cb.setVisibility(View.INVISIBLE);
        break;
      default:
        cb.setVisibility(View.VISIBLE);
        cb.setChecked(value == 1 ? true : false);
        cb.setEnabled(enabled);
      }
    }


    /**
     * Listener to keep notification settings data consistent.
     *
     */
    class NotificationSettingsListener implements View.OnClickListener {

      /** A reference to the model list adapter. */
      private ModelListAdapter<NotificationSettingsData> mAdapter;
      /** Current position. */
      private int currentPosition;
      /** Current button is email. */
      private boolean isEmail;
      /** Current button is general. */
      private boolean isGeneral;

      /**
       * Stores the adapter, the header position and the two flags; the position matters only for
       * header listeners.
       */
      public NotificationSettingsListener(final ModelListAdapter<NotificationSettingsData> adapter,
          final int position, final boolean isEmail, final boolean isGeneral) {
        mAdapter = adapter;
        currentPosition = position;
        this.isEmail = isEmail;
        this.isGeneral = isGeneral;
      }

      /**
       * Writes the new checked state into the tagged item as 1 or 0. For a header box it also
       * copies that state down the group as the enabled flag. It then notifies the adapter, so
       * visible rows are rendered again with the new values.
       */
      @Override
      public void onClick(final View v) {
        final CheckBox cb = (CheckBox) v;
        // The item comes from the tag set in render, not from currentPosition.
        final NotificationSettingsData data = (NotificationSettingsData) v.getTag();
        if (isEmail) {
          data.setEmail(cb.isChecked() ? 1 : 0);
        } else {
          data.setPush(cb.isChecked() ? 1 : 0);
        }

        if (isGeneral) {
          // Same contiguous walk as in render, but only the flag of the clicked kind, email or
          // push, is updated.
          final int group = data.getSortGroupId();
          int tempPosition = currentPosition + 1;
          while ((tempPosition < mAdapter.getCount())
              && (mAdapter.getItem(tempPosition).getSortGroupId() == group)) {
            if (isEmail) {
              mAdapter.getItem(tempPosition).setEmailEnabled(cb.isChecked());
            } else {
              mAdapter.getItem(tempPosition).setPushEnabled(cb.isChecked());
            }
            tempPosition++;
          }
        }

        // The refresh re-runs render, where the header row again copies its checkbox states down
        // its group.
        mAdapter.notifyDataSetChanged();
      }
    }

  };

  /**
   * A notification settings holder.
   */
  static class NotificationSettingsHolder {
    /** Email button. */
    CheckBox email;
    /** Push button. */
    CheckBox push;
    /** Title. */
    TextView title;
  }

  /**
   * Album data view holder.
   */
  static class AlbumDataViewHolder {
    TextView create;
    TextView update;
    /**
     * Also holds its own left compound drawable as the view's tag.
     */
    TextView privacy;
    /**
     * Shows the album's photo count as text.
     */
    TextView bubble;
  }

  /**
   * Photo data view holder.
   */
  static class PhotoDataViewHolder {
    /**
     * Shown only for nice photos.
     */
    ImageView thumbUp;
    TextView date;
    TextView author;
    TextView comments;
  }

  /**
   * Comments list item view holder.
   */
  static class CommentDataViewHolder {
    ImageView thumbUp;
    TextView message;
    TextView date;
    LoadableTextView rate;
    LoadableImageView legend;
    RatingBar rating;
  }

  /** Task view holder. */
  static class TaskDataViewHolder {
    TextView title;
    TextView description;
    TextView percentage;
    ProgressBar progress;
    LoadableImageView icons;
  }

  /** Place type row holder. */
  static class PlaceTypeRowHolder {
    TextView title;
    LoadableImageView image;
  }

  /**
   * Event row item holder.
   */
  static class EventsRowHolder extends TargetLinksHelper.TargetLinksHolder {
    /**
     * Receives the title built from the name and event descriptions.
     */
    TextView title;
    TextView place;
    TextView message;
    TextView period;
    LoadableTextView rate;
    /**
     * Its height is recomputed from the image's aspect ratio on each bind.
     */
    LoadableImageView additional;
    TextView commentsCount;
    ImageView icon;

    /** Constructor. */
    public EventsRowHolder(final View row, final ImagesManagerContext context) {
      // The TargetLinksHelper.TargetLinksHolder base receives the row and the images manager
      // context.
      super(row, context);
    }
  }

  /** Place checkin view holder. */
  static class PlaceCheckinViewHolder {
    /**
     * Distance text, hidden through setTextOrHide when empty.
     */
    TextView distance;
    TextView checkinCount;
  }

  /**
   * Person data view holder.
   */
  static class PersonDataViewHolder {
    TextView location;
    /**
     * Its height is set explicitly on each bind: one line plus top padding, or 0.
     */
    TextView distance;
    TextView comment;
    LoadableTextView rate;
    LoadableImageView legend;
    /**
     * Opening quote mark that follows the comment line's visibility.
     */
    TextView quotes;
    /**
     * Hidden by the base person render and shown again only by VISITOR_DATA_RENDERER for legend
     * persons.
     */
    ImageView decorator;
  }

  /**
   * Place data view holder.
   */
  static class PlaceDataViewHolder {
    /**
     * Shows the place's users count.
     */
    TextView rate;
    TextView distance;
    LoadableImageView icons;
  }

}
