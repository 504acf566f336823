/*
 * Measures AspectRatioImageView under Robolectric with a 2:1 drawable and upper-bound measure
 * specs. It checks that the "adjust" attribute sets the free dimension from the drawable's ratio.
 * It also checks that an "ancestor" attribute with a width ratio caps the size only when a view
 * with that id is actually above it.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view inflated with the given XML attributes, holding a 200x100 drawable. */
	private AspectRatioImageView view(String adjust, String ancestor, String widthRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		if (adjust != null) builder.addAttribute(R.attr.adjust, adjust);
		if (ancestor != null) builder.addAttribute(R.attr.ancestor, ancestor);
		if (widthRatio != null) builder.addAttribute(R.attr.ancestorWidthRatio, widthRatio);
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * AT_MOST specs act as ceilings, leaving the view free to pick a smaller size that keeps the
	 * ratio.
	 */
	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void adjustsHeightWidthOrBothToTheDrawablesRatio() {
		AspectRatioImageView width = view("width", null, null);
		measure(width, 480, 1000);
		// With 480 wide and a 2:1 drawable, the height comes out as 480 / 2 = 240.
		assertEquals(240, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null);
		measure(height, 1000, 300);
		// With 300 high, the width comes out as 300 * 2 = 600.
		assertEquals(600, height.getMeasuredWidth());

		AspectRatioImageView both = view("width|height", null, null);
		measure(both, 480, 400);
		// The width of 480 gives a height of 240, which already fits under 400, so neither side
		// shrinks.
		assertEquals(480, both.getMeasuredWidth());
		assertEquals(240, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorWithARatioBoundsTheSize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
		AspectRatioImageView bounded = view("width|height", "@android:id/content", "0.5");
		ancestor.addView(bounded);
		measure(bounded, 480, 400);
		// The 300-pixel ancestor times the 0.5 ratio caps the width at 150, and the 2:1 ratio then
		// gives a height of 75.
		assertEquals(150, bounded.getMeasuredWidth());
		assertEquals(75, bounded.getMeasuredHeight());

		// With no ancestor of that id up to the window's root, no bound applies.
		AspectRatioImageView unbounded = view("width|height", "@android:id/button1", "0.5");
		// Attached under the activity's window, where no view carries the button1 id, so the 480
		// bound stays in force.
		activity.setContentView(unbounded);
		measure(unbounded, 480, 400);
		assertEquals(480, unbounded.getMeasuredWidth());
	}
}
