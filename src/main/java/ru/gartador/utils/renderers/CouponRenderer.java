/*
 * Renders CouponData rows. The constructor derives a corner radius, a text size and a discount
 * badge drawable from the context's resources, and createHolder uses them to build a chain of a
 * mask decorator and a text composer decorator for each row's main image. render then fills the
 * texts, switches the row background on activation and sets the image level from the coupon
 * status. It either shows a separate discount image or draws the discount percentage through the
 * composer. The three derived values are static, so all instances share them and the most recently
 * constructed renderer's values apply to later holders and renders.
 */
package ru.gartador.utils.renderers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stanfy.images.decorator.ChainDecorator;
import com.stanfy.images.decorator.ImageDecorator;
import com.stanfy.images.decorator.MaskImageDecorator;
import com.stanfy.images.decorator.TextComposerDecorator;
import com.stanfy.views.LoadableImageView;

import ru.gartador.R;
import ru.gartador.data.CouponData;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.widget.InfoPanel;
import ru.gartador.widget.ModelListAdapter;

public final class CouponRenderer extends ModelListAdapter.ElementRenderer<CouponData> {
  
  /** Corner rounding of the coupon image. */
  private static final int ROUNDING = 4;
  /** Size of discount percent text. */
  private static final int TEXT_SIZE = 16;

  /**
   * Static and overwritten by each constructor call; createHolder reads scaledRounding and
   * discountDrawable, while render reads scaledTextSize.
   */
  private static int scaledRounding;
  private static int scaledTextSize;
  
  private static Drawable discountDrawable; 
  
  public CouponRenderer(final int layout, final Context context) {
    super(layout);
    // Both sizes are derived from ROUNDING and TEXT_SIZE with the context's display metrics
    // through AppUtils.pixelsOffset.
    scaledRounding = AppUtils.pixelsOffset(context.getResources().getDisplayMetrics(), ROUNDING);
    discountDrawable = context.getResources().getDrawable(R.drawable.coupon_discount_drawable);
    scaledTextSize = AppUtils.pixelsOffset(context.getResources().getDisplayMetrics(), TEXT_SIZE);
  }
  
  /** {@inheritDoc} */
  @Override
  public void render(final ModelListAdapter<CouponData> adapter, final ViewGroup parent,
                        final CouponData element, final InfoPanel infoPanel, 
                        final View renderView, final Object holder, final int pos) {
    CouponDataViewHolder h = (CouponDataViewHolder) holder;
    AppUtils.setTextOrHide(h.title, element.getTitle());
      // Html.fromHtml is only called for non-null provider text; a null value is passed on to
      // setTextOrHide unchanged.
      AppUtils.setTextOrHide(h.discountProviderText, element.getDiscountProviderText() != null ? Html.fromHtml(element.getDiscountProviderText()) : null);
    AppUtils.setTextOrHide(h.place, element.getPlaceTitle());
    AppUtils.setTextOrHide(h.description, element.getDescription());
    AppUtils.setTextOrHide(h.variation, element.getVariationTitle());
    AppUtils.setTextOrHide(h.expiration, CouponData.formatDescription(element.getExpireText(), element.getStatus()));
    
    // coupon image
    h.mainImg.setImageURI(element.getImageUri());
    
    // background depends on activation, image level on coupon status; padding is preserved
    Rect padding = new Rect();
    // Padding is saved first because setting a background resource can replace the view's padding
    // with the drawable's own; it is restored right after the background change.
    padding.bottom = renderView.getPaddingBottom();
    padding.left = renderView.getPaddingLeft();
    padding.right = renderView.getPaddingRight();
    padding.top = renderView.getPaddingTop();
    renderView.setBackgroundResource(element.isActivated() ? R.drawable.bg_coupon_selector : 
      android.R.drawable.list_selector_background);
    renderView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    // Level 1 is used for EXPIRED or USED coupons and level 0 for any other status.
    h.mainImg.setImageLevel(element.getStatus() == CouponData.CouponStatus.EXPIRED || 
        element.getStatus() == CouponData.CouponStatus.USED ? 1 : 0);
    
    // configure decorators accordingly:
    // if there is discount image available, render it in preference to text
    @SuppressWarnings("resource")
    TextComposerDecorator composer = (TextComposerDecorator) ((ChainDecorator) h.decorator).getChain()[1];
    // Index 1 of the chain read just above is the TextComposerDecorator that createHolder builds,
    // so the two must keep the same order. When a discount image exists, the composer text is
    // cleared so no percentage is drawn on the main image.
    if (element.hasDiscountImage()) {
      h.discountImg.setVisibility(View.VISIBLE);
      h.discountImg.setImageURI(element.getDiscountImageUri());
      composer.setText(null);
    } else {
      h.discountImg.setVisibility(View.GONE);
      // Without a discount image the composer draws the percentage, so a discount of 15 becomes
      // the text 15%, sized by the shared scaledTextSize and drawn in white.
      composer.setText(element.getDiscount() + "%");
      composer.setTextSize(scaledTextSize); 
      composer.setTextTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      composer.setTextColor(Color.WHITE);
    }
  }
  
  @Override
  public Object createHolder(final View view, final ImagesManagerContext imagesManagerContext) {
    CouponDataViewHolder result = new CouponDataViewHolder();
    result.title = (TextView) view.findViewById(R.id.coupon_title);
    result.discountProviderText = (TextView) view.findViewById(R.id.coupon_discount_provider_text);
    result.place = (TextView) view.findViewById(R.id.coupon_place);
    result.description = (TextView) view.findViewById(R.id.coupon_description);
    result.variation = (TextView) view.findViewById(R.id.coupon_variation);
    result.expiration = (TextView) view.findViewById(R.id.coupon_expiration);
    result.mainImg = (LoadableImageView) view.findViewById(R.id.coupon_image_main);
    result.mainImg.setImagesManagerContext(imagesManagerContext);
    result.mainImg.setLoadingImageDrawable(view.getContext().getResources()
        .getDrawable(R.drawable.preloader_xml));
    // Each holder gets its own chain, so render can change one row's composer text without
    // touching other rows; the mask comes first and the composer second, the order render relies
    // on.
    ImageDecorator decorator = new ChainDecorator(new MaskImageDecorator(scaledRounding), 
        new TextComposerDecorator(discountDrawable, 6));
    result.decorator = decorator;
    result.mainImg.setImageDecorator(decorator);
    result.discountImg = (LoadableImageView) view.findViewById(R.id.coupon_discount_image);
    result.discountImg.setImagesManagerContext(imagesManagerContext);
    return result;
  }
  
  /**
   * Coupon view holder.
   */
  static class CouponDataViewHolder {
    /** Image decorator. */
    ImageDecorator decorator;
    /** Title view. */
    TextView title;
    /** Discount provider text. */
    TextView discountProviderText;
    /** Discount view. */
    TextView discount;
    /** Place view. */
    TextView place;
    /** Description view. */
    TextView description;
    /** Variation view. */
    TextView variation;
    
    /** Expiration view. */
    TextView expiration;
    /** Image along with 'mask' decorator. */
    LoadableImageView mainImg;
    /** Image with discount. */
    LoadableImageView discountImg;
  }
}
