package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.graphics.Color;

final class ColorUtil
{
	private ColorUtil()
	{
	}

	/** "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException for anything else. */
	static int parseColor(final String color)
	{
		return Color.parseColor(color);
	}
}
