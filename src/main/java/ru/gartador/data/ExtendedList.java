/*
 * Grouped list that also carries an optional serializable message and an int value for a coupon
 * button.
 */
package ru.gartador.data;

import java.io.Serializable;
import java.util.Collection;

public class ExtendedList<T> extends GroupedItemsList<T> {
    private static final long serialVersionUID = 7809182416205189620L;
    
    private Serializable message = null;
    /**
     * Stays -1 until set; no meaning for the value is enforced here.
     */
    private int showCouponBtn = -1;
    
    public ExtendedList() {
        super();
    }
    
    /**
     * Copies the items through GroupedItemsList and attaches the message in the same step.
     */
    public ExtendedList(final Collection<? extends T> c, final Serializable message) {
        super(c);
        this.message = message;
    }
    
    public ExtendedList(final int capacity) {
        super(capacity);
    }
    
    public Serializable getMessage() {
        return message;
    }

    public void setMessage(final Serializable s) {
        this.message = s;
    }

    public int getShowCouponBtn() {
        return showCouponBtn;
    }
    
    public void setShowCouponBtn(int showCouponBtn) {
        this.showCouponBtn = showCouponBtn;
    }
}
