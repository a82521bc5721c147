/*
 * Compound layout holding an image, a title, a text line and an arrow, set up from styled XML
 * attributes. init inflates the base layout and reads the attributes. It can append an extra
 * layout, then sizes the image, switches to a title-only look, hides the arrow and sets the title
 * text size. Getters expose the child views to callers that fill them, and the image can be given
 * an images manager context.
 */
package ru.gartador.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stanfy.views.LoadableImageView;

import ru.gartador.R;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.ImagesManagerContext;

/**
 * Info panel.
 */
public class InfoPanel extends RelativeLayout {
  
  /** Default main image size. */
  private static final int DEFAULT_MAIN_IMAGE_SIZE = 44;
  
  /** Default title text size. */
  private static final int DEFAULT_TITLE_SIZE = 16;
  
  /** Main image view. */
  private LoadableImageView imageMain;
  
  /** Title. */
  private TextView title;
  
  /** Text. */
  private TextView text;

  /** Arrow. */
  private View arrow;

  public InfoPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public InfoPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public InfoPanel(Context context) {
    this(context, null);
  }
  
  private void init(final Context context, AttributeSet attrs, int defStyle) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.info_panel, this, true);
    imageMain = (LoadableImageView) findViewById(R.id.image_main);
    title = (TextView) findViewById(R.id.title);
    text = (TextView) findViewById(R.id.text);
    arrow = findViewById(R.id.arrow);
    
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    
    // parse attributes
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoPanel);
    // Attributes are read by index into the InfoPanel styleable array: 0 is the extra layout, 1
    // the image size, 2 title-only, 3 the title size and 4 arrow visibility.
    int layoutResId = a.getResourceId(0, 0);
    int mainImageSize = a.getDimensionPixelSize(1, -1);
    // A -1 result means the attribute is absent, and the 44 default is passed through
    // AppUtils.pixelsWidth with the display metrics.
    if (mainImageSize == -1) { mainImageSize = AppUtils.pixelsWidth(metrics, DEFAULT_MAIN_IMAGE_SIZE); }
    boolean onlyTitle = a.getBoolean(2, false);
    boolean arrowShown = a.getBoolean(4, true);
    // Unlike the image size, the default of 16 is not converted, and the setTextSize call below
    // uses pixel units.
    int titleSize = a.getDimensionPixelSize(3, DEFAULT_TITLE_SIZE);
    // The typed array is released as soon as all values are read.
    a.recycle();
    
    // add extra bottom layout
    if (layoutResId != 0) {
      // The extra layout is added to this RelativeLayout after the base layout's children.
      inflater.inflate(layoutResId, this, true);
    }
    
    // configure
    LayoutParams params = (LayoutParams) imageMain.getLayoutParams();
    params.width = mainImageSize;
    params.height = mainImageSize;
    imageMain.setLayoutParams(params);
    
    // In title-only mode the title loses its bottom margin and is centered vertically, and the
    // text view is removed from layout.
    if (onlyTitle) {
      LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
      titleParams.bottomMargin = 0;
      titleParams.addRule(CENTER_VERTICAL);
      title.setLayoutParams(titleParams);
      
      text.setVisibility(View.GONE);
    }
    
    if (!arrowShown) {
      arrow.setVisibility(View.GONE);
    }
    
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
  }
  
  public void setImagesManagerContext(final ImagesManagerContext imagesManagerContext) {
    imageMain.setImagesManagerContext(imagesManagerContext);
  }
  
  public LoadableImageView getImageMain() {
    return imageMain;
  }
  
  public TextView getTitle() {
    return title;
  }
  
  public TextView getText() {
    return text;
  }
  
  public View getArrow() {
    return arrow;
  }

}
