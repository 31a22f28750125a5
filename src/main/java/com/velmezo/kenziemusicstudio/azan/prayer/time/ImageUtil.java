package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageUtil
{
	private ImageUtil()
	{
	}

	/** Shows a drawable of the app's resources in the view. */
	static void loadImage(final ImageView view, final Resources resources, final int drawableId)
	{
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
