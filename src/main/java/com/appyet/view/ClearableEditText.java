/*
 * Edit field that shows a clear icon at one end while it holds text, and empties itself when that
 * icon is tapped. A text watcher refreshes the icon after every edit and the location setter moves
 * it. The touch handler tests the icon's area before the field's own handling, and tells the
 * listener after each clear.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.computer.science.information.technology.programming.languages.technical.books.R;

/** An EditText with a clear icon at its left or right end while it holds text: a tap on it clears the text. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {
        LEFT, RIGHT
    }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear);
        // Needed because setCompoundDrawables draws with the drawable's own bounds; without them
        // the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs after the clearing setText(""), which hides the icon again.
                showClearIcon();
            }
        });
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        showClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showClearIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        // Replaces all four compound drawables, so any set elsewhere are lost whenever the icon
        // refreshes.
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int iconWidth = clearIcon.getBounds().width() + getCompoundDrawablePadding();
        // The hit area is the icon's width plus the drawable padding, measured in from the padding
        // edge. Example: with width 500, right padding 20, icon 48 and padding 8, any x above 424
        // hits the icon on the right.
        boolean onIcon = location == Location.LEFT ? event.getX() < getPaddingLeft() + iconWidth
                : event.getX() > getWidth() - getPaddingRight() - iconWidth;
        if (length() > 0 && onIcon) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
            }
            // Every event on the icon is consumed, including the down that lets the up arrive, so
            // the field's own touch handling never sees it; the text clears only on up.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
