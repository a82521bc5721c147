/*
 * Preview panel for a map object, built around an InfoPanel. setMapObject stores the object and
 * fills the panel's title, description and avatar. When the view is not already visible, it also
 * shows it with a slide-in animation. A click on the view opens the stored object's profile
 * activity, and hide only sets the view to GONE.
 */
package ru.gartador.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import ru.gartador.R;
import ru.gartador.data.AbstractMapObject;
import ru.gartador.utils.ImagesManagerContext;

/**
 * Map info view which shows a preview of object data.
 */
public class MapInfoView extends RelativeLayout implements OnClickListener {
  
  /** Info panel. */
  private InfoPanel infoPanel;
  
  /** Current model. */
  private AbstractMapObject model;
  
  /** Show animation. */
  private Animation showAnimation;

  public MapInfoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public MapInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public MapInfoView(Context context) {
    this(context, null);
  }
  
  private void init(final Context context, AttributeSet attrs, int defStyle) {
    LayoutInflater.from(context).inflate(R.layout.map_info_view, this, true);
    infoPanel = (InfoPanel) findViewById(R.id.info_panel);
    showAnimation = AnimationUtils.loadAnimation(context, R.anim.slidein_from_top);
    // The whole view, not just the panel, acts as the click target.
    setOnClickListener(this);
  }
  
  public void setImagesManagerContext(final ImagesManagerContext imagesManagerContext) {
    infoPanel.setImagesManagerContext(imagesManagerContext);
  }
  
  /** Hide the view. */
  public void hide() {
    // The model is kept, so getModel still returns the last object after hiding.
    setVisibility(View.GONE);
  }

  /** @return true if is visible */
  public boolean isVisible() {
    return getVisibility() == View.VISIBLE;
  }
  
  /** @return map object. */
  public AbstractMapObject getModel() {
    return model;
  }
  
  public void setMapObject(final AbstractMapObject mapObject) {
    model = mapObject;
    final InfoPanel infoPanel = this.infoPanel;
    
    infoPanel.getTitle().setText(mapObject.getMapTitle());
    infoPanel.getText().setText(mapObject.getMapDescription());
    infoPanel.getImageMain().setImageURI(Uri.parse(mapObject.getMapAvatarUrl()));
    
    // The animation runs only when the view becomes visible, so picking another object while shown
    // just swaps the content.
    final int visibility = getVisibility();
    if (visibility != View.VISIBLE) {
      setVisibility(View.VISIBLE);
      startAnimation(showAnimation);
    }
  }
  
  @Override
  public void onClick(View v) {
    // Clicks before any object is set are ignored.
    if (model == null) { return; }
    getContext().startActivity(model.profileIntent(getContext()));
  }
  
}
