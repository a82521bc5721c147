/*
 * Coupon shown on the map and in grouped lists: offer id, titles, discount, expiry, status, links
 * and images. It fills AbstractMapObject's map hooks from its own fields and supplies a sort
 * group. Image URLs are stored as strings and parsed into Uri objects on demand; the parsed Uri
 * sits in a transient field that is null after deserialization and is rebuilt on the next read.
 */
package ru.gartador.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Date;

import ru.gartador.Gartador;
import ru.gartador.utils.GUIUtils;

public class CouponData extends AbstractMapObject implements GroupedItemsList.SortGroupAware {
    private static final long serialVersionUID = -4386845914698878287L;

    private long offerId;
    private String title;
    private String variationTitle = null;
    private String description = null;
    private int discount;
    private Date expireDate = null;
    private String expireText;
    private CouponStatus status = CouponStatus.UNKNOWN;
    private String url;
    private String imageUrl;
    /**
     * Cached parse of imageUrl; setImageUrl clears it so that getImageUri never returns a Uri for
     * an older URL.
     */
    private transient Uri imageUri;
    private int groupId;
    private String placeTitle;
    private String discountProviderText = null;
    private String discountImageUrl;
    /**
     * Transient cache, rebuilt from discountImageUrl on demand after deserialization.
     */
    private transient Uri discountImageUri;
    private int discountWidth;
    private int discountHeight;

    public long getOfferId() {
        return offerId;
    }
    
    public void setOfferId(long id) {
        this.offerId = id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getVariationTitle() {
        return variationTitle;
    }
    
    public void setVariationTitle(String variationTitle) {
        this.variationTitle = variationTitle;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }
    
    public CouponStatus getStatus() {
        return status;
    }
    
    /**
     * Maps an int to the status whose ordinal equals it. The loop writes UNKNOWN on every miss and
     * stops at the first hit, so the last write wins: 2 ends as USED, while -1 or 9 end as
     * UNKNOWN. UNKNOWN itself has ordinal 4, so 4 also gives UNKNOWN, and reordering the enum
     * constants changes this mapping.
     */
    public void setStatus(int status) {
        for (CouponStatus s : CouponStatus.values()) {
            if (s.ordinal() == status) {
                this.status = s;
                break;
            }
            this.status = CouponStatus.UNKNOWN;
        }
    }
    
    public void setImageUrl(String couponImageUrl) {
        imageUrl = couponImageUrl;
        imageUri = null;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }

    public Uri getImageUri() {
        // Parses at most once per URL, and returns null while imageUrl is null.
        if (imageUri == null && imageUrl != null) {
            imageUri = Uri.parse(imageUrl);
        }
        return imageUri;
    }
    
    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
    
    public void setGroupId(int id) {
        this.groupId = id;
    }

    public int getGroupId() {
        return groupId;
    }
    
    @Override
    public String getMapTitle() {
        return getTitle();
    }
    
    @Override
    public String getMapIconUrl() {
        return getImageUrl();
    }
    
    @Override
    public String getMapAvatarUrl() {
        return getImageUrl();
    }
    
    @Override
    public int getMapType() {
        return TYPE_COUPON;
    }
    
    /**
     * The map description is the variation title, not the description field.
     */
    @Override
    public String getMapDescription() {
        return variationTitle;
    }
    
    @Override
    public Intent profileIntent(Context context) {
        // Opens the coupon screen from the stored url, which is parsed again on each call.
        return Gartador.couponIntent(context, Uri.parse(url));
    }

    @Override
    public int getSortGroupId() {
        return getGroupId();
    }

    public String getPlaceTitle() {
        return placeTitle;
    }

    public void setPlaceTitle(String placeTitle) {
        this.placeTitle = placeTitle;
    }

    public String getExpireText() {
        return expireText;
    }

    public void setExpireText(String expireString) {
        this.expireText = expireString;
    }

    public String getDiscountProviderText() {
        return discountProviderText;
    }

    public void setDiscountProviderText(String discountProvider) {
        this.discountProviderText = discountProvider;
    }
    
    /**
     * Applies every span of the given status to s through GUIUtils.setMultipleSpan. UNKNOWN
     * carries an empty span array, and a null result from the helper becomes an empty string, so
     * callers never get null.
     */
    public static CharSequence formatDescription(final CharSequence s, final CouponStatus status) {
        CharSequence result = null;
        result= GUIUtils.setMultipleSpan(s, status.getStyles());
        if (result == null) {
            result = new String("");
        }
        return result;
    }

    public Uri getDiscountImageUri() {
        if (discountImageUri == null && discountImageUrl != null) {
            discountImageUri = Uri.parse(discountImageUrl);
        }
        return discountImageUri;
    }

    /**
     * Despite its name, it takes a URL string and stores it together with its parse. A null
     * argument is ignored, so a discount image that has been set cannot be cleared through this
     * method.
     */
    public void setDiscountImageUri(String discountImageUrl) {
        if (discountImageUrl != null) {
            this.discountImageUrl = discountImageUrl;
            this.discountImageUri = Uri.parse(discountImageUrl);
        }
    }

    public int getDiscountHeight() {
        return discountHeight;
    }

    public void setDiscountHeight(int discountHeigth) {
        this.discountHeight = discountHeigth;
    }

    public int getDiscountWidth() {
        return discountWidth;
    }

    public void setDiscountWidth(int discountWidth) {
        this.discountWidth = discountWidth;
    }
    
    /**
     * True once a discount image URL has been set, because getDiscountImageUri returns null only
     * while that URL is null.
     */
    public boolean hasDiscountImage(){
        return getDiscountImageUri() != null;
    }
    
    public boolean isActivated() {
        return status == CouponStatus.ACTIVATED;
    }
    
    public static enum CouponStatus {
        /**
         * AbsoluteSizeSpan's true argument means the size is in dip. Bought coupons use 12 dip
         * normal text, while activated, used and expired coupons all use 14 dip bold and differ
         * only in color; used and expired share the same color.
         */
        BOUGHT(new AbsoluteSizeSpan(12, true), new ForegroundColorSpan(0xFF434C56), new StyleSpan(Typeface.NORMAL)), 
        ACTIVATED(new AbsoluteSizeSpan(14, true), new ForegroundColorSpan(0xFF3E7C13), new StyleSpan(Typeface.BOLD)),
        USED(new AbsoluteSizeSpan(14, true), new ForegroundColorSpan(0xFFDF7504), new StyleSpan(Typeface.BOLD)),
        EXPIRED(new AbsoluteSizeSpan(14, true), new ForegroundColorSpan(0xFFDF7504), new StyleSpan(Typeface.BOLD)),
        /**
         * With no arguments, the varargs constructor receives an empty array, so getStyles returns
         * an empty array here rather than null.
         */
        UNKNOWN;
        
        private CharacterStyle[] cs;
        private CouponStatus(CharacterStyle...cs) {
            this.cs = cs;
        }
        
        public CharacterStyle[] getStyles() {
            return cs;
        }
    }
}
