package ru.gartador.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stanfy.images.ImagesManager;
import com.stanfy.views.LoadableImageSwitcher;
import com.stanfy.views.LoadableImageView;

import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.PhotoData;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.ImagesManagerContext;

/**
 * Gallery activity.
 */
public class GalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
    LoadableImageSwitcher.OnNavigationListener, Animation.AnimationListener {

  /** In-saved data: last gallery position. */
  private static final String STATE_POSITION = "state_pos";

  /** In-saved data: view mode. */
  private static final String STATE_INFO_V = "state_i_v";

  /** In-saved data: expand details state. */
  private static final String STATE_INFO_E = "state_i_e";

  /** Extra: position. */
  public static final String EXTRA_POS = "position";

  /** Extra: photos list. */
  public static final String EXTRA_PHOTOS_LIST = "photos_array";

  /** Preview image size. */
  private static final int IS = 100;

  /** Debugging flag. */
  private static final boolean DEBUG = Constants.DEBUG_GUI;

  /** Preview padding. */
  private static final int PADDING = 5;

  /** Tag for logs. */
  private static final String TAG = "Gallery";

  /** Gallery view. */
  private Gallery gallery;

  /** Large image view. */
  private LoadableImageSwitcher switcher;

  /** Preview size. */
  private int imageSize;

  /** Padding inside a preview cell. */
  private int padding;

  /** Info visibility flag. */
  private boolean infoVisibility = true;

  /** Photo author. */
  private TextView author;

  /** Photo title. */
  private TextView title;

  /** Photo description. */
  private TextView description;

  /** Photo date. */
  private TextView date;

  /** Image counter. */
  private TextView counter;

  /** Comments button. */
  private Button commentsButton;

  /** Photo info panel. */
  private View infoPanel;

  /** Small info panel group button. */
  private ImageView infoGroupIcon;

  /** Show info animation. */
  private Animation iInA;

  /** Hide info animation. */
  private Animation iOutA;

  /** Description expand animation. */
  private Animation dExpandA;

  /** Description collapse animation. */
  private Animation dCollapseA;

  /** Info details expanded flag. */
  private boolean infoExpanded = false;

  /** Current photo info. */
  private PhotoData currentData;

  /** Position of current photo data. */
  private int currentPos;

  /** User action occured flag. */
  private boolean userActionFlag = false;

  /** Cached details content width measure spec. */
  private int infoPanelContentWidthSpec = 0;

  /** Undefined measure spec mode. */
  private static final int UNSPECIFIED_SIZE = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

  /** Hide photo details message. */
  static final int MSG_HIDE_INFO = 3;

  /** Handler for main UI executions. */
  private Handler mainHandler = new Handler() {
    @Override
    public void dispatchMessage(final Message msg) {
      switch (msg.what) {

      case MSG_HIDE_INFO:
        // The auto-hide is skipped once any click or gallery item tap has set userActionFlag, so
        // it never hides info the user just asked to see.
        if (!userActionFlag && infoVisibility) {
          infoVisibility = false;
          touchInfo();
        }
        break;

      default:
        super.dispatchMessage(msg);
      }
    }
  };

  /**
   * A holder of image data.
   */
  private ImagesManager.ImageHolder imageHolder = new ImagesManager.ImageHolder(this) {

    /**
     * @see ImageHolder#setImage(Drawable)
     */
    @Override
    public void setImage(final Drawable drawable) {
      switcher.setImagePreview(drawable, currentData.getImageOriginalUrl());
      // The details height is read before setDetailsTexts() changes the texts, so it is the old
      // height; the shift animation inside uses it as its starting offset.
      setDetailsTexts(currentData, currentPos, getDetailsHeight());
    }

    /**
     * @see ImageHolder#post(Runnable)
     */
    @Override
    public void post(final Runnable r) {
      // Image callbacks may come from a loader thread; posting to the UI thread keeps view updates
      // on the main thread.
      runOnUiThread(r);
    }

    /**
     * @see ImageHolder#getRequiredWidth()
     */
    @Override
    public int getRequiredWidth() {
      // A value of -1 for width and height puts no size limit on the decoded big photo.
      return -1;
    }

    /**
     * @see ImageHolder#getRequiredHeight()
     */
    @Override
    public int getRequiredHeight() {
      return -1;
    }

    @Override
    public int getImageType() {
      return ImagesManagerContext.ImageType.BIG_PHOTO.getCode();
    }

  };

  /**
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();

    final ArrayList<PhotoData> dataList = intent.getParcelableArrayListExtra(EXTRA_PHOTOS_LIST);
    // Without a non-empty photo list there is nothing to show, so the activity closes before any
    // views are set up.
    if (dataList == null || dataList.isEmpty()) {
      finish();
      return;
    }

    final DisplayMetrics dm = getResources().getDisplayMetrics();
    this.imageSize = AppUtils.pixelsWidth(dm, IS);
    this.padding = AppUtils.pixelsWidth(dm, PADDING);

    iInA = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    iInA.setAnimationListener(this);
    iOutA = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    iOutA.setAnimationListener(this);

    setContentView(R.layout.photos_gallery);

    commentsButton = (Button) findViewById(R.id.comments_btn);
    commentsButton.setOnClickListener(this);

    gallery = (Gallery) findViewById(R.id.gallery);
    gallery.setAdapter(new ImagesAdapter(dataList));
    gallery.setOnItemClickListener(this);

    final LoadableImageSwitcher switcher = (LoadableImageSwitcher) findViewById(R.id.switcher);
    this.switcher = switcher;
    switcher.setImagesManagerContext(getImagesContext());
    switcher.setOnClickListener(this);
    switcher.setClickable(true);
    switcher.setProgressBar((ProgressBar) findViewById(R.id.progress_gallery));
    switcher.setNavigationListener(this);
    switcher.setGallery(gallery);
    switcher.setWithGalleryMode(true);

    title = (TextView) findViewById(R.id.photo_title);
    description = (TextView) findViewById(R.id.photo_description);
    description.setMovementMethod(ScrollingMovementMethod.getInstance());
    author = (TextView) findViewById(R.id.photo_author);
    date = (TextView) findViewById(R.id.photo_date);
    counter = (TextView) findViewById(R.id.photo_counter_text);
    infoGroupIcon = (ImageView) findViewById(R.id.info_group_icon);
    infoPanel = findViewById(R.id.photo_info_part);
    infoPanel.setOnClickListener(this);

    Bundle state = savedInstanceState;
    if (state == null) {
      state = new Bundle();
      // With no saved state, the starting position comes from the intent extra, defaulting to the
      // first photo; restore() then selects it and starts loading.
      int position = intent.getIntExtra(EXTRA_POS, 0);
      state.putInt(STATE_POSITION, position);
    }
    restore(state);

  }

  /**
   * @see android.app.Activity#onDestroy
   */
  @Override
  protected void onDestroy() {
    // The holder is released before the activity goes away so the images manager does not keep
    // delivering to it.
    imageHolder.destroy();
    super.onDestroy();
  }

  /**
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STATE_INFO_V, infoVisibility);
    // Saving the selected position lets restore() select it again and reload its image after
    // recreation.
    outState.putInt(STATE_POSITION, gallery.getSelectedItemPosition());
    outState.putBoolean(STATE_INFO_E, infoExpanded);
  }

  /**
   * Restore instance from the data bundle.
   * @param state state instance
   */
  private void restore(final Bundle state) {
    if (state == null) {
      return;
    }

    {
      // The saved flag is true by default, so on a fresh start the info is shown first.
      infoVisibility = state.getBoolean(STATE_INFO_V, true);
      setInfoVisibility();

      // A missing visibility key means a fresh start rather than a restore, so the panel and
      // gallery hide themselves one second later unless the user has already tapped something.
      if (!state.containsKey(STATE_INFO_V)) {
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_HIDE_INFO),
                DateUtils.SECOND_IN_MILLIS);
      }
    }

    infoExpanded = state.getBoolean(STATE_INFO_E, false);
    setupDetails(infoExpanded);

    {
      final int p = state.getInt(STATE_POSITION, -1);
      if (p != -1) {
        gallery.setSelection(p);
        startImageLoading(gallery, p);
      }
    }
  }

  /**
   * Updates visibility of detailed data and switcher.
   */
  private void setInfoVisibility() {
    // The panel and gallery are set GONE instead of INVISIBLE, so the switcher can take the freed
    // space in non-gallery mode.
    final int i = infoVisibility ? View.VISIBLE : View.GONE;
    infoPanel.setVisibility(i);
    gallery.setVisibility(i);
    switcher.setWithGalleryMode(infoVisibility);
  }

  @Override
  public void onAnimationStart(final Animation animation) {
    // nothing
  }

  @Override
  public void onAnimationRepeat(final Animation animation) {
    // nothing
  }

  @Override
  public void onAnimationEnd(final Animation animation) {
    if (animation == iInA || animation == iOutA) {
      // Visibility is applied once more when the fade ends, so the views finish in the state that
      // matches infoVisibility.
      setInfoVisibility();
    } else if (animation == dCollapseA) {
      // nothing
    }
  }

  /**
   * Handle in-gallery image moves.
   * @param d delta: 1 - next, -1 - prev
   */
  private void moveImage(final int d) {
    final Gallery gallery = this.gallery;
    final int pos = gallery.getSelectedItemPosition();
    // The new position is clamped to [0, count - 1], so moving past either end does nothing
    // instead of wrapping around.
    int nPos = pos + d;
    final int max = gallery.getCount() - 1;
    if (nPos < 0) {
      nPos = 0;
    } else if (nPos > max) {
      nPos = max;
    }
    if (pos != nPos) {
      gallery.setSelection(nPos);
      startImageLoading(gallery, nPos);
    }
  }

  @Override
  public boolean onNext() {
    moveImage(1);
    return true;
  }

  @Override
  public boolean onPrevious() {
    moveImage(-1);
    return true;
  }

  /**
   * Starts image loading at the given position.
   * @param parent adapter view
   * @param position position
   */
  private void startImageLoading(final AdapterView<?> parent, final int position) {
    final PhotoData photo = (PhotoData) parent.getItemAtPosition(position);
    // last touched image is loaded
    if (setCurrentData(photo, position)) {
      switcher.setProgress();
      if (DEBUG) {
        Log.d(TAG, "Loading " + photo.getImagePreviewUrl());
      }
      // The preview URL is fetched into the holder; setImage() then passes the original URL to the
      // switcher together with the loaded drawable.
      getImagesContext().populate(imageHolder, photo.getImagePreviewUrl());
    }
  }

  @Override
  public final void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
    userActionFlag = true;
    startImageLoading(parent, position);
  }

  /**
   * Set current data.
   * @param data photo data
   * @param pos data position
   * @return true if data has been changed
   */
  synchronized private boolean setCurrentData(final PhotoData data, final int pos) {
    final PhotoData old = currentData;
    currentData = data;
    currentPos = pos;
    // Returns true only when a different PhotoData instance is chosen, so tapping the current
    // photo again does not reload it.
    return old != data;
  }

  /**
   * Forcily measure details view.
   */
  private void forceDetailsMeasure() {
    // The width spec is computed once and cached; zero means not yet computed. If the parent has
    // not been laid out yet, its width of zero would be cached for good.
    if (infoPanelContentWidthSpec == 0) {
      final View parent = (View) author.getParent();
      final int contentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      infoPanelContentWidthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST);
    }
    final int width = infoPanelContentWidthSpec;
    // The details are measured by hand so getDetailsHeight() sees the new text heights before the
    // next layout pass has run.
    author.measure(width, UNSPECIFIED_SIZE);
    description.measure(width, UNSPECIFIED_SIZE);
    date.measure(width, UNSPECIFIED_SIZE);
  }

  /**
   * Setup texts related to the data.
   * @param data data
   * @param pos data position
   * @param lastHeight last height
   */
  private void setDetailsTexts(final PhotoData data, final int pos, final int lastHeight) {
    if (DEBUG) {
      Log.d(TAG, "setDetailsTexts(), lastHeight=" + lastHeight);
    }
    commentsButton.setText(String.valueOf(data.getCommentsCount()));
    title.setText(Format.photoTitle(this, data));
    description.setText(data.getDescription());
    if (data.getPlace() != null) {
      author.setText(Format.photoPlace(this, data.getPlace()));
    } else {
      author.setText(Format.photoAuthor(this, data));
    }
    date.setText(Format.addedDate(this, data.getCreateDate()));
    // The counter is 1-based. For example, position 0 of 12 shows "1/12".
    counter.setText((pos + 1) + "/" + gallery.getCount());

    // if info is visible and expanded, we need to show shift animation
    if (infoExpanded && infoVisibility) {
        // calculate the correct delta
      forceDetailsMeasure();

      // The panel starts shifted by the height change between the old and new texts and slides
      // back to zero. For example, if the details grew from 120 to 180 pixels, the panel starts 60
      // pixels lower.
      final Animation m = moveAnimation(getDetailsHeight() - lastHeight, 0);
      infoPanel.startAnimation(m);
    }
  }


  /**
   * Setup details view regarding to the state.
   * @param visibility new visibility value
   */
  private void setupDetails(final boolean visibility) {
    infoGroupIcon.setSelected(visibility);
    final int v = visibility ? View.VISIBLE : View.GONE;

    author.setVisibility(v);
    date.setVisibility(v);
    description.setVisibility(v);
  }

  /**
   * @return measured height of the details views
   */
  private int getDetailsHeight() {
    return author.getMeasuredHeight()
      + date.getMeasuredHeight()
      + description.getMeasuredHeight();
  }

  /**
   * Get a animation that moves content vertically from (0, fromY) to (0, toY).
   * @param fromY start point Y coordinate
   * @param toY end point Y coordinate
   * @return animation
   */
  private static Animation moveAnimation(final float fromY, final float toY) {
    if (DEBUG) {
      Log.d(TAG, "Move animation, fromY=" + fromY + ", toY=" + toY);
    }
    final Animation m = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.ABSOLUTE, fromY,
            TranslateAnimation.ABSOLUTE, toY);
    m.setDuration(700);
    m.setInterpolator(new AccelerateDecelerateInterpolator());
    return m;
  }

  /**
   * Handles touch on details panel.
   */
  private void touchPhotoDetails() {
    if (DEBUG) {
      Log.d(TAG, "Touch details, infoExpanded=" + infoExpanded);
    }

    final View v = infoPanel;
    // The details views are shown or hidden before measuring, so the height that follows matches
    // the new state.
    setupDetails(infoExpanded);

    Animation a;
    if (infoExpanded) {
      // When expanding, the panel starts pushed down by the details height and slides up to its
      // place. When collapsing, it starts raised by the same amount and slides back down.
      dExpandA = moveAnimation(getDetailsHeight(), 0);
      a = dExpandA;
    } else {
      dCollapseA = moveAnimation(-getDetailsHeight(), 0);
      a = dCollapseA;
    }
    a.setAnimationListener(this);
    v.startAnimation(a);
  }

  /**
   * Handles touch on image information.
   */
  private void touchInfo() {
    // When showing, visibility changes at once, so a fade-in runs on views that are already
    // visible; when hiding, the end callback applies it after the fade-out.
    if (infoVisibility) {
      setInfoVisibility();
    }

    if (DEBUG) {
      Log.d(TAG, "Touch info, infoVisibility=" + infoVisibility);
    }

    final Animation a = infoVisibility ? iInA : iOutA;

    // fade the info panel and the gallery
    infoPanel.startAnimation(a);
    // The same Animation object runs on both views, so they fade together and onAnimationEnd may
    // be called once for each.
    gallery.startAnimation(a);
  }

  @Override
  public void onClick(final View v) {
    userActionFlag = true;
    if (v == switcher) {
      infoVisibility = !infoVisibility;
      touchInfo();
    } else if (v == infoPanel) {
      infoExpanded = !infoExpanded;
      // Measuring must come after the expanded flag flips and before touchPhotoDetails() reads the
      // height.
      forceDetailsMeasure();
      touchPhotoDetails();
    }
  }


  /**
   * Gallery adapter.
   */
  final class ImagesAdapter extends BaseAdapter {

    /** Data list. */
    private final ArrayList<PhotoData> list;

    /** Background ID. */
    private final int itemBG;

    /**
     * Create an adapter for gallery.
     * @param list elements list
     */
    public ImagesAdapter(final ArrayList<PhotoData> list) {
      this.list = list;

      final TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
      // Index 0 is the first attribute of the Gallery styleable; the default of 0 means no
      // background resource. The array is recycled right away as TypedArray requires.
      itemBG = a.getResourceId(0, 0);
      a.recycle();
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public PhotoData getItem(final int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
      // Item IDs come from the photo data, so each photo keeps its own ID wherever it sits in the
      // list.
      return getItem(position).getId();
    }

    // CHECKSTYLE.OFF: MagicNumber

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      LoadableImageView view = (LoadableImageView) convertView;
      // A new view is made only when there is no convertView; recycled views keep their padding,
      // size, background and image type, and only their image source changes.
      if (view == null) {
        view = new LoadableImageView(GalleryActivity.this);

        final int p = padding;
        final int is = imageSize;
        // set padding
        view.setPadding(p, p, p, p);
        // set layout params
        view.setLayoutParams(new Gallery.LayoutParams(is, is));
        // set proper background
        view.setBackgroundResource(itemBG);
        // set image type
        view.setImageType(ImagesManagerContext.ImageType.BIG_PHOTO.getCode());
      }
      view.setImagesManagerContext(getImagesContext());
      view.setImageURI(getItem(position).getImageMainUri());

      return view;
    }

    // CHECKSTYLE.ON: MagicNumber

  }

}
