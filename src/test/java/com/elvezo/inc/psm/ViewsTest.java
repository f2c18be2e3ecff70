/*
 * Robolectric tests for the app's custom views and its Glide setup. AspectRatioImageView is built
 * from attribute sets and measured under several spec combinations, sometimes capped through a
 * named ancestor. MaxTextureSizeLinearLayout draws onto a software canvas and then a fake
 * accelerated one, and the static limits it records in TextureLimits are checked. The remaining
 * tests check that a screen's list loses its adapter on destroy and read Glide's decode format by
 * reflection.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** The custom views and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A plain activity built per test instance; it serves as the context, and once as the window
     * that holds a view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * An AspectRatioImageView from XML attributes showing a w x h drawable, inside a frame inside a
     * 400 x 400 ancestor with the id music_controls.
     */
    private AspectRatioImageView image(String flags, String widthRatio, String heightRatio, int w, int h) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionsToUse, flags);
        // The ratio attributes are added only with a widthRatio, and they always name
        // music_controls as the ancestor.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.ratioParentId, "@id/music_controls")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(w);
        drawable.setIntrinsicHeight(h);
        view.setImageDrawable(drawable);
        // The ancestor is never measured; only its layout params carry the 400 x 400.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout frame = new FrameLayout(activity);
        ancestor.addView(frame);
        frame.addView(view);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        // Gives "widthxheight", e.g. "320x180".
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidth() {
        // Exactly 320 wide with an unspecified height: 320 × 90 / 160 = 180.
        assertEquals("320x180", measure(image("width", null, null, 160, 90), exactly(320), 0));
    }

    @Test
    public void aspectRatioImageViewMeasuringCases() {
        // Exactly 180 high: 180 × 160 / 90 = 320 wide, under the 1000 cap.
        assertEquals("320x180", measure(image("height", null, null, 160, 90), atMost(1000), exactly(180)));
        // A 2:1 drawable in a 300 x 300 box is bound by the width, giving 300 x 150.
        assertEquals("300x150", measure(image("width|height", null, null, 200, 100), atMost(300), atMost(300)));
        // An unspecified height, as in a vertical scroll, bounds nothing.
        assertEquals("300x150", measure(image("width|height", null, null, 200, 100), exactly(300), 0));
        // Capped at 0.5 x 0.25 of the ancestor's 400 x 400, less the padding: 180 x 80 for the drawable.
        AspectRatioImageView capped = image("width|height", "0.5", "0.25", 200, 100);
        capped.setPadding(10, 10, 10, 10);
        // The 80 height binds, so 2:1 gives 160 x 80 for the drawable; 20 of padding each way
        // makes 180 x 100.
        assertEquals("180x100", measure(capped, atMost(300), atMost(300)));
        // The ratios cap only from the named ancestor; in a window, the search ends at the root.
        AspectRatioImageView uncapped = image("width|height", "0.5", "0.25", 200, 100);
        ((ViewGroup) uncapped.getParent().getParent()).setId(R.id.recycler);
        activity.setContentView((ViewGroup) uncapped.getParent().getParent());
        assertEquals("300x150", measure(uncapped, atMost(300), atMost(300)));
    }

    /** A GPU's canvas. */
    static class AcceleratedCanvas extends Canvas {
        @Override public boolean isHardwareAccelerated() { return true; }
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 2048; }
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsThenStopsDrawing() {
        // TextureLimits is static and shared by every test, so it is zeroed before the first draw.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A bitmap canvas is not hardware accelerated, so nothing is recorded, but drawing is
        // still turned off.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(layout.willNotDraw());

        // draw is called directly, so willNotDraw does not stop it, and the accelerated canvas's
        // 4096 x 2048 limits are recorded.
        layout.draw(new AcceleratedCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void theScreensListDropsItsAdapterWhenDetached() throws Exception {
        ActivityController<Activity> screen = new Host().start("Audio283842");
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // Destroying the screen detaches the list, and that is when it drops its adapter.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndDecodesToArgb8888() throws Exception {
        // getDecodeFormat is not public, so it is made accessible by reflection; Glide.get builds
        // the singleton for the app.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
