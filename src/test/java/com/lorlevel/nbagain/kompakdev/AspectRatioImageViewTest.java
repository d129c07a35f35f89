/*
 * Measures AspectRatioImageView instances built from Robolectric attribute sets. The tests check
 * how the aspectLock, parentId and widthRatio attributes combine with a drawable's intrinsic size
 * under AT_MOST bounds. The view and measure helpers build and measure the views.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String lock, String parentId, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (lock != null) attrs.addAttribute(R.attr.aspectLock, lock);
        if (parentId != null) attrs.addAttribute(R.attr.parentId, parentId);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), set);
        // A width of 0 or less leaves the view with no drawable, which the last test relies on.
        if (width > 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(width);
            drawable.setIntrinsicHeight(height);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST lets the view choose any size up to these bounds instead of being forced to
        // them.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void lockedWidthTakesItsHeightFromTheDrawable() {
        AspectRatioImageView view = view("width", null, null, 100, 50);
        view.setPadding(5, 10, 5, 10);
        measure(view, 310, 1000);
        // Width 310 minus 5 + 5 padding leaves 300 for content. A 100x50 drawable scaled to 300
        // wide is 150 tall, and adding 10 + 10 vertical padding gives 170.
        assertEquals(150 + 20, view.getMeasuredHeight());
    }

    @Test
    public void bothLockedFitsTheDrawableInsideBothBounds() {
        AspectRatioImageView view = view("width|height", null, null, 100, 100);
        measure(view, 300, 200);
        // A square drawable inside 300x200 bounds is limited by the 200 height, so both sides end
        // at 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorAndAWidthRatioCapTheBounds() {
        // parentId names the recycler id that is set on the outer FrameLayout below, and the view
        // sits one level beneath it inside another FrameLayout.
        AspectRatioImageView view = view("width|height", "@" + Host.PKG + ":id/recycler", "0.5", 100, 100);
        FrameLayout ancestor = new FrameLayout(Host.app());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout inner = new FrameLayout(Host.app());
        ancestor.addView(inner);
        inner.addView(view);
        measure(view, 400, 1000);
        // The ancestor is 400 wide, and with a width ratio of 0.5 the expected width is 200. The
        // square drawable then makes the height 200 as well, even though 1000 would be allowed.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void withoutADrawableTheParentsSpecIsKept() {
        AspectRatioImageView view = view("width|height", null, null, 0, 0);
        view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        // With no drawable there is no ratio to apply, so the EXACTLY sizes must come through
        // unchanged.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }
}
