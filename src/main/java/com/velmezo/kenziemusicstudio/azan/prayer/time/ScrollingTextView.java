package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView
{
	public ScrollingTextView(final Context context)
	{
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused()
	{
		// A TextView marquee only scrolls while focused, so reporting focus keeps it scrolling
		// without taking real focus.
		return true;
	}

	// Only passes on gaining focus, so losing it does not stop the scrolling
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect)
	{
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus)
	{
		if (hasWindowFocus)
		{
			// Losing window focus is not passed on, so the marquee keeps running behind dialogs.
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
