/*
 * A composite text field that inflates an input and a remaining-characters counter, reading the
 * hint, line count and maximum length from styled attributes. Every edit reaches afterTextChanged,
 * which calls updateCountText. That method shows maxLen minus the current length, switches the
 * counter to a highlight style once the value goes negative, and re-pads the input. In single-line
 * mode the counter is centred vertically and the input's right padding grows by the counter's
 * width; otherwise the counter is placed below the input. Length is enforced only when validate is
 * called, which reports an over-long text with a toast.
 */
package ru.gartador.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.GUIUtils;

public class EditBox extends RelativeLayout implements View.OnClickListener, TextWatcher {
    private static final boolean DEBUG = Constants.DEBUG_GUI;
    /**
     * Source-in keeps the background copy only where the gradient already drawn has alpha, scaled
     * by that alpha, which produces the faded edges of the counter backdrop.
     */
    private static final PorterDuffXfermode XFER = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * Subtracted from the counter's padding, so a padding of 6 gives a faded strip 5 pixels wide.
     */
    private static final int FADING_PADDING_OFFSET = 1;
    
    private static final int DEFAULT_MAX_LEN = 50;
    /**
     * Typing past this is not blocked here; the counter simply goes negative until validate
     * rejects the text.
     */
    private int maxLen = DEFAULT_MAX_LEN;
    private EditText input;
    private TextView countText;
    /**
     * Size the cached counterBG was built for; a different measured size forces a rebuild.
     */
    private int lastCounterW;
    private int lastCounterH;
    private Bitmap counterBG = null;
    
    /**
     * Set once in init from the lines attribute; updateInputPadding does nothing while this is
     * false.
     */
    private boolean singleLine = false;

	public EditBox(Context context) {
        super(context);
        init(context, null);
    }

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    /**
     * The layout must be inflated before the lookups. The updateCountText call at this point runs
     * while singleLine is still false, so no padding is applied yet.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.control_editbox, this);
        
        countText = (TextView) findViewById(R.id.editBoxCount);
        input = (EditText) findViewById(R.id.editBoxText);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditBox);
        // styleable indices: 0 - hint, 1 - lines, 2 - max length
        maxLen = a.getInt(2, DEFAULT_MAX_LEN);
        updateCountText();
        
        // A lines value of exactly 1, which is also the default, selects single-line mode; any
        // other value, including 0, takes the multi-line branch with fixed min and max lines.
        int lines = a.getInt(1, 1);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) countText.getLayoutParams();
        if (lines == 1) {
        	singleLine = true;
        	
        	input.setSingleLine();
        	lp.addRule(RelativeLayout.CENTER_VERTICAL);
        	countText.setLayoutParams(lp);
        } else {
        	singleLine = false;
        	
        	input.setSingleLine(false);
        	input.setMinLines(lines);
        	input.setMaxLines(lines);
        	lp.addRule(RelativeLayout.BELOW, R.id.editBoxText);
        }
        countText.setLayoutParams(lp);
        
        
        String hint = a.getString(0);
        input.setHint(hint);
        
        // The listener is registered last, so every later setText or user edit refreshes the
        // counter.
        input.addTextChangedListener(this);
        a.recycle();
    }
    
    /**
     * The counter's width is only known after layout, so padding is recomputed whenever this
     * view's bounds change.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	if (changed) {
    		updateInputPadding();
    	}
    }
    
	/**
	 * Example: the original right padding is 8 and the counter is 24 wide, giving 32; a later call
	 * with a counter width of 30 gives 38 rather than 62, because the base is read back from the
	 * tag.
	 */
	private void updateInputPadding() {
		if (singleLine) {
			// the original right padding is kept in the tag so the counter width isn't added twice
			int dpadding = input.getPaddingRight();
			if (input.getTag() != null && input.getTag() instanceof Number) {
				dpadding = (Integer) input.getTag();
			} else {
				input.setTag(dpadding);
			}
			
			input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), dpadding + countText.getWidth(), input.getPaddingBottom());
		}
	}
    
    public void setHint(CharSequence text) {
        input.setHint(text);
    }
    
    /**
     * Fills rect with a white gradient from transparent to opaque, along x when vertical is true
     * and along y otherwise, then draws the same rect of bg with source-in so bg fades in across
     * that strip.
     */
    private static void drawShadedBitmap(Bitmap bg, Rect rect, Canvas to, Paint p, boolean vertical) {
		// The paint is shared between calls and may still carry source-in from the previous strip,
		// which would mask the gradient fill itself.
		p.setXfermode(null);

		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		
		LinearGradient shader;
		
		if (vertical) {
			shader = new LinearGradient(0, 0, width, 0, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
		} else {
			shader = new LinearGradient(0, 0, 0, height, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
		}
		
		p.setShader(shader);
		to.drawRect(rect, p);
		p.setShader(null);
		
		p.setXfermode(XFER);
		to.drawBitmap(bg, rect, rect, p);
	}

	/**
	 * Builds a counter-sized copy of the part of the input's background that lies under the
	 * counter, fading in across its left and top padding. The result becomes the counter's
	 * background and is kept in counterBG.
	 */
	private void setupCounterBG() {
		EditText editView = input;
		TextView counterView = countText;
		
		int w = counterView.getMeasuredWidth();
		int h = counterView.getMeasuredHeight();
		
		// An existing bitmap of the same size is reused; a size change recycles it before a new
		// one is built.
		if (counterBG != null) {
			if (w != lastCounterW || h != lastCounterH) {

				counterBG.recycle();
			} else {
				return;
			}
		}
		
		lastCounterW = w;
		lastCounterH = h;
    	
    	if (DEBUG) {
			Log.d("View", "Resolve edit box counter bg... " + w + "x" + h);
    	}
    	
		Drawable editBG = editView.getBackground();
		if (editBG != null) {
	    	// Bitmap.createBitmap rejects a zero width or height, so this needs the counter to
	    	// have been measured.
	    	Bitmap overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    	Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    	Canvas tmpCanvas = new Canvas(bitmap);
	
			RelativeLayout.LayoutParams editLP = (RelativeLayout.LayoutParams) editView.getLayoutParams();
			int editX = editLP.leftMargin;
			int editY = editLP.topMargin;
			int editW = editView.getMeasuredWidth();
			int editH = editView.getMeasuredHeight();
			
			RelativeLayout.LayoutParams cvlp = (RelativeLayout.LayoutParams) counterView.getLayoutParams();
			// The counter's position inside this layout, right-aligned and bottom-aligned to the
			// input. Example: a parent 300 wide, a right margin of 4 and a counter 40 wide give
			// counterX 256.
			int counterX = getMeasuredWidth() - cvlp.rightMargin - w;
			int counterY = editView.getMeasuredHeight() + editY - cvlp.bottomMargin - h;
			
			// The background is drawn in the input's current drawable state, such as focused, so
			// the copy matches what is on screen.
			editBG.setState(editView.getDrawableState());
			editBG.setBounds(0, 0, editW, editH);
			
			if (DEBUG) {
				Log.d("View", "Bounds: " + editBG.getBounds());
			}
			
			// Shifts drawing so the region of the input background under the counter lands at the
			// bitmap's origin.
			tmpCanvas.translate(editX-counterX, editY-counterY);
			editBG.draw(tmpCanvas);
			
			Canvas c= new Canvas(overlayBitmap);
			
			int padL = counterView.getPaddingLeft() - FADING_PADDING_OFFSET;
			int padT = counterView.getPaddingTop() - FADING_PADDING_OFFSET;
				
			// A padding of 0 gives -1 after the offset; clamping to 0 skips that strip.
			if (padL < 0) {
				padL = 0;
			}
			
			if (padT < 0) {
				padT = 0;
			}
			
			Paint p = new Paint();
			Rect rect = new Rect();
			rect.left = 0;
			rect.top = 0;
			
			// The left strip spans the full height and fades in from left to right.
			if (padL > 0) {
				 rect.right = padL;
				 rect.bottom = h;
				
				drawShadedBitmap(bitmap, rect, c, p, true);
			}
			
			// The top strip starts at padL so it does not overlap the corner already covered by
			// the left strip.
			if (padT > 0) {
				rect.left = padL;
				rect.right = w;
				rect.bottom = padT;
				
				drawShadedBitmap(bitmap, rect, c, p, false);
			}
			
			rect.left = padL;
			rect.top = padT;
			rect.right = w;
			rect.bottom = h;
			// The area inside both paddings is copied at full opacity.
			c.drawBitmap(bitmap, rect, rect, null);
			
			if (DEBUG) {
				Log.d("View", "Done");
			}
			
			BitmapDrawable bd = new BitmapDrawable(this.getContext().getResources(), overlayBitmap);
			counterView.setBackgroundDrawable(bd);
	    	
	    	// Only the composed overlay is kept; the intermediate copy is no longer needed.
	    	bitmap.recycle();
	    	counterBG = overlayBitmap;
		}
	}
    
    /**
     * The drawable is cleared before recycling so the counter never draws a recycled bitmap;
     * nulling the field makes the next setup rebuild it.
     */
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	
    	if (counterBG != null) {
			countText.setBackgroundDrawable(null);
    		counterBG.recycle();
    		counterBG = null;
    	}
    }

	@Override
	public void afterTextChanged(Editable s) {
		updateCountText(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
    
    public EditText getInputView() {
    	return input;
    }
    
    public TextView getCountView() {
    	return countText;
    }
    
    private void updateCountText() {
        Editable editable = input.getText();
        updateCountText(editable);
    }

	/**
	 * Example: maxLen 50 and 53 characters show "-3" in the highlight style; exactly 50 characters
	 * show "0" in the normal style. Padding uses the counter's width from the last layout.
	 */
	private void updateCountText(Editable editable) {
		int len = maxLen - editable.length();
        countText.setText(String.valueOf(len));
        countText.setTextAppearance(getContext(), len >= 0 ? R.style.CounterText : R.style.CounterText_Highlight);
        
        updateInputPadding();
	}
    
    /**
     * Clears the input and resets the counter to the full maxLen.
     */
    @Override
    public void onClick(View v) {
        input.setText("");
        updateCountText();
    }
    
    public Editable getText() {
        return input.getText();
    }
    
    public String getTextString() {
        return getText().toString();
    }
    
    public void setText(CharSequence text) {
    	input.setText(text);
    }
    
    /**
     * Text of exactly maxLen characters passes. A longer text shows the limit in an error toast,
     * moves focus to this box and returns false.
     */
    public boolean validate() {
        int curLen = input.getText().length();
        if (curLen > maxLen) {
            Context ctx = this.getContext();
            GUIUtils.showToast(ctx, ctx.getString(R.string.error_long_text, new Object[]{maxLen}));
            this.requestFocus();
            return false;
        }
        
        return true;
    }

	/**
	 * The counter is refreshed at once; values that are already typed are not trimmed.
	 */
	public void setMaxLen(int len) {
		this.maxLen = len;
		updateCountText();
	}
	

}
