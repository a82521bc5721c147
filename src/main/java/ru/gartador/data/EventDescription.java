/*
 * Holds one part of an event's text: a title, the text before and after it, and a type code taken
 * from a string. formatDescription turns a type code into a fixed set of spans and applies them to
 * the given text, so each kind of entity gets its own color and weight.
 */
package ru.gartador.data;

import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.Serializable;

import ru.gartador.utils.GUIUtils;

public class EventDescription implements Serializable {
    private static final long serialVersionUID = 5479577585499667747L;

    public static final int UNKNOWN = 0;
    public static final int USER = 1;
    public static final int PLACE = 2;
    public static final int BADGE = 3;
    public static final int RANK = 4;
    public static final int MESSAGE = 5;
    public static final int SOURCE = 6;

    private String beforeMessage = "";
    private String afterMessage = "";
    private String title = "";
    /**
     * Starts as UNKNOWN (0) and changes only through setType.
     */
    private int type = 0;

    public EventDescription() {
    }

    public String getBeforeMessage() {
        return beforeMessage;
    }

    public void setBeforeMessage(String beforeMessage) {
        this.beforeMessage = beforeMessage;
    }

    public String getAfterMessage() {
        return afterMessage;
    }

    public void setAfterMessage(String afterMessage) {
        this.afterMessage = afterMessage;
    }
    
    public void setTitle(String title) {
      this.title = title;  
    }

    public String getTitle() {
        return title;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Maps an exact lowercase word to a type code, so "place" gives PLACE (2). Any other string,
     * including null or "Place", leaves the current type unchanged instead of resetting it to
     * UNKNOWN. Calling equals on the literal keeps null input from throwing.
     */
    public void setType(String value) {
        if("user".equals(value)) {
            type = USER;
        }
        else if("place".equals(value)) {
            type = PLACE;
        }
        else if("badge".equals(value)) {
            type = BADGE;
        }
        else if("rank".equals(value)) {
            type = RANK;
        }
        else if("message".equals(value)) {
            type = MESSAGE;
        }
        else if("source".equals(value)) {
            type = SOURCE;
        }
    }

    public static CharSequence formatDescription(final CharSequence s, final int type) {
        CharSequence result = null;
        CharacterStyle[] styles = null;
        // Each case builds new span objects on every call, so two results never share span
        // instances. BADGE and RANK get the same color and bold style, while SOURCE gets a color
        // only.
        switch (type) {
            case USER:
                styles = new CharacterStyle[] {
                    new ForegroundColorSpan(0xFF1A93C5),
                    new StyleSpan(Typeface.BOLD)
                };
                break;
            case PLACE:
                styles = new CharacterStyle[] {
                        new ForegroundColorSpan(0xFF38800C),
                        new StyleSpan(Typeface.BOLD)
                };
                break;
            case BADGE:
                styles = new CharacterStyle[] {
                        new ForegroundColorSpan(0xFFAC0846),
                        new StyleSpan(Typeface.BOLD)
                };
                break;
            case RANK:
                styles = new CharacterStyle[] {
                        new ForegroundColorSpan(0xFFAC0846),
                        new StyleSpan(Typeface.BOLD)
                };
                break;
            case MESSAGE:
                styles = new CharacterStyle[] {
                        new ForegroundColorSpan(0xFF6C8C98),
                        new StyleSpan(Typeface.ITALIC)
                };
                break;
            case SOURCE:
                styles = new CharacterStyle[] {
                        new ForegroundColorSpan(0xFF52912B)
                };
                break;
            // UNKNOWN, or any code not listed, leaves styles null, and that null is passed to
            // setMultipleSpan as it is.
            default:
                break;
        }
        result= GUIUtils.setMultipleSpan(s, styles);
        // A null result from the helper becomes an empty string, so this method never returns
        // null.
        if (result == null) {
            result = new String("");
        }
        return result;
    }
    
    /**
     * Returns only the text before the title, not the whole phrase.
     */
    @Override
    public String toString() {
        return getBeforeMessage();
    }
}
