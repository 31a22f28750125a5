package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: launches a screen as a user would (by its launcher
 * entry; a screen with none by its class name), prints what it shows and writes a PNG of it to
 * target/. Run with {@code mvn test -Dtest=StartScreen -Dscreen=NAME}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		Host.start();
		final String screen = System.getProperty("screen", "");
		// the episode screen shows an episode of the playlist Podcast23005 hands it, the first here
		final Intent intent = screen.equals("Podcast23005_Episode") ? Host.podcastEpisode(0) : launchIntent(screen);
		final Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// what the screen asked of its services and of the stand-in host settles for up to two seconds
		final long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end)
		{
			Host.pump();
			Thread.sleep(50);
		}

		final View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		System.out.println("title: " + activity.getTitle());
		print(root, "  ");

		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File png = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/** The launcher entry named, the first launcher entry for no name, else the class named. */
	private static Intent launchIntent(final String screen)
	{
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		for (final ResolveInfo entry : entries)
		{
			final String name = entry.activityInfo.name;
			if (screen.isEmpty() || name.endsWith("." + screen))
			{
				return new Intent(main).setClassName(entry.activityInfo.packageName, name);
			}
		}
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), StartScreen.class.getPackage().getName() + "." + screen);
	}

	private static void print(final View view, final String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		final String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + "text " + id + ": " + ((TextView) view).getText());
		}
		else if (view instanceof SeekBar)
		{
			final SeekBar bar = (SeekBar) view;
			System.out.println(indent + "seekbar " + id + ": " + bar.getProgress() + "/" + bar.getMax());
		}
		else if (view instanceof ImageView && view.isClickable())
		{
			System.out.println(indent + "button " + id + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof AbsListView)
		{
			System.out.println(indent + "list " + id + ": " + ((AbsListView) view).getCount() + " rows");
		}
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent + (view instanceof AbsListView ? "  row: " : ""));
			}
		}
	}
}
