/*
 * Exercises stickers, captions and styled text on the editor's photo layout: adding them from
 * asset lists, their place and drawn pixels, editing text through the edit handle, tinting,
 * flipping, scaling, moving, deleting, and selection among overlapping stickers. Each test starts
 * the editor on a dark grey 320x320 photo and acts through list taps, toolbar taps and touch()
 * gestures given in photo-area coordinates and shifted into window coordinates. Results are read
 * back from photoLayout's StickerView children in child order, from their content rectangles, and
 * from drawn pixels compared per channel within 4.
 */
package com.alberio.editor.independenceday.activities;

import static com.alberio.editor.independenceday.TestSupport.draw;
import static com.alberio.editor.independenceday.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.ShadowGPUImage;
import com.alberio.editor.independenceday.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppState;
import unnamed.AssetAdapter;
import unnamed.StickerColorAdapter;
import unnamed.StickerView;

/**
 * Stickers, captions and text on the editor. The screen is tall enough for the 320 px square
 * photo area, which starts at (0, 118) in the window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp", shadows = ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class EditorStickerTest {

    /**
     * Serves as a colour list's item key and, parsed, as the pixel colour to find.
     */
    private static final String RED = "#e60012";
    /**
     * The font list's item key and the font value a text sticker must report.
     */
    private static final String DEJAVU = "fonts/DejaVuSerif.ttf";

    @Test
    public void stickerSnapAndCaptionListsAddTheirPictureToThePhoto() throws Exception {
        EditActivity a = start();
        a.findViewById(R.id.icHeart).performClick();
        StickerView sticker = addAsset(a, "stickers/sticker_0001.png");
        // A square asset is placed at 160x160, centred on the 320 photo area: (80, 80) to (240,
        // 240).
        assertPicture(sticker, "stickers/sticker_0001.png", new Rect(80, 80, 240, 240));
        StickerView snap = addAsset(a, "stickers/snap_0001.png");
        // The snap keeps its aspect at 160 wide: 106 px tall, centred on 160, gives rows 107 to
        // 213.
        assertPicture(snap, "stickers/snap_0001.png", new Rect(80, 107, 240, 213));
        a.findViewById(R.id.icAbc).performClick();
        StickerView caption = addAsset(a, "texts/text_0001.png");
        // The caption is 48 px tall at that width: rows 136 to 184.
        assertPicture(caption, "texts/text_0001.png", new Rect(80, 136, 240, 184));

        // Only captions take a tint; stickers and snaps do not.
        assertFalse(sticker.isTintable());
        assertFalse(snap.isTintable());
        assertTrue(caption.isTintable());
        // Each addition is appended to the photo layout, in order.
        assertEquals(Arrays.asList(sticker, snap, caption), stickers(a));
    }

    @Test
    public void styledTextAddsATextStickerThatTheEditHandleReopensAndDoneUpdates() throws Exception {
        EditActivity a = start();
        a.findViewById(R.id.icText).performClick();
        idle();
        textField(a).setText("Hello");
        a.findViewById(R.id.ivChangeFont).performClick();
        // Each style button switches rvText to that list before its item is tapped.
        tapItem(a, R.id.rvText, DEJAVU);
        a.findViewById(R.id.ivChangeColor).performClick();
        tapItem(a, R.id.rvText, RED);
        a.findViewById(R.id.ivAlign).performClick();
        a.findViewById(R.id.ivCircle).performClick();
        done(a);

        assertEquals(1, stickers(a).size());
        StickerView text = stickers(a).get(0);
        assertValues(text, "Hello");
        // Drawn text contains at least one pixel of exactly the chosen red.
        assertTrue(count(draw(text), Color.parseColor(RED)) > 0);

        // A new text starts from the defaults; back leaves the panel with them.
        a.findViewById(R.id.icText).performClick();
        // Back closes a new text panel without adding anything.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Rect r = text.getContentRect();
        // The content rect's bottom-left corner is the edit handle; touching it reopens the panel
        // with the sticker's text, colour, alignment and circle (editMode 1, frame tool disabled).
        touch(a, r.left, r.bottom);
        assertEquals(1, a.editMode);
        assertFalse(a.findViewById(R.id.icFrame).isClickable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlText).getVisibility());
        assertEquals("Hello", textField(a).getText().toString());
        assertEquals(Color.parseColor(RED), a.previewText.getCurrentTextColor());
        // The buttons' tags hold the alignment and circle values the sticker kept, matching
        // assertValues.
        assertEquals(2, a.findViewById(R.id.ivAlign).getTag());
        assertEquals(1, a.findViewById(R.id.ivCircle).getTag());

        textField(a).setText("World");
        done(a);
        // Done while editing updates the same sticker instead of adding one, and leaves edit mode.
        assertEquals(Arrays.asList(text), stickers(a));
        assertValues(text, "World");
        assertFalse(text.isEdit());
    }

    @Test
    public void handlesFlipScaleAndDeleteAndTheContentDrags() throws Exception {
        EditActivity a = start();
        StickerView s = addText(a, "Hello");
        Rect r = s.getContentRect();
        Bitmap before = draw(s);
        // The top-right handle mirrors the sticker: the text makes the picture asymmetric
        // beforehand, and afterwards it equals its former self mirrored.
        touch(a, r.right, r.top);
        assertTrue(asymmetry(before, before, r) > 0);
        assertEquals(0, asymmetry(draw(s), before, r));

        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        // Dragging the bottom-right handle 5% further from the centre grows the sticker by more
        // than 10 px in width while its centre stays within 1 px.
        touch(a, r.right, r.bottom, cx + 1.05f * (r.right - cx), cy + 1.05f * (r.bottom - cy));
        Rect grown = s.getContentRect();
        assertTrue(grown.width() > r.width() + 10 && grown.height() > r.height() + 1);
        assertEquals(r.centerX(), grown.centerX(), 1);
        assertEquals(r.centerY(), grown.centerY(), 1);

        // Dragging inside the content in three steps moves it by exactly (6, 40).
        touch(a, cx, cy, cx + 3, cy + 20, cx + 6, cy + 40);
        Rect moved = new Rect(grown);
        moved.offset(6, 40);
        assertEquals(moved, s.getContentRect());

        // The top-left handle deletes: the sticker leaves its parent.
        touch(a, moved.left, moved.top);
        assertNull(s.getParent());
        assertTrue(stickers(a).isEmpty());
    }

    @Test
    public void editHandleColourTintsACaptionButNotASticker() throws Exception {
        EditActivity a = start();
        a.findViewById(R.id.icHeart).performClick();
        StickerView sticker = addAsset(a, "stickers/sticker_0001.png");
        Bitmap plain = draw(sticker);
        // (80, 240) is the sticker's bottom-left corner, its edit handle, which opens the colour
        // list for it.
        touch(a, 80, 240);
        RecyclerView list = a.findViewById(R.id.rvSelect);
        assertTrue(list.getAdapter() instanceof StickerColorAdapter);
        tapItem(a, R.id.rvSelect, RED);
        // The colour leaves the untintable sticker's pixels unchanged.
        assertTrue(plain.sameAs(draw(sticker)));

        a.findViewById(R.id.icAbc).performClick();
        StickerView caption = addAsset(a, "texts/text_0001.png");
        // The caption draws white at its centre before tinting and red after.
        assertEquals(Color.WHITE, draw(caption).getPixel(160, 160));
        touch(a, 80, 184);
        tapItem(a, R.id.rvSelect, RED);
        assertEquals(Color.parseColor(RED), draw(caption).getPixel(160, 160));
        assertEquals(plain.getPixel(160, 160), draw(sticker).getPixel(160, 160));
        assertTrue(caption.isFocusable());

        // A tap outside the colour list, on the toolbar's Save, drops the selection.
        TestSupport.tapInWindow(saveView(a));
        assertFalse(caption.isFocusable());
    }

    @Test
    public void ofOverlappingStickersOnlyTheTopOneTakesATapOrADrag() throws Exception {
        EditActivity a = start();
        StickerView text = addText(a, "Hello");
        a.findViewById(R.id.icHeart).performClick();
        StickerView sticker = addAsset(a, "stickers/sticker_0002.png");
        Rect t = text.getContentRect();
        Rect r = sticker.getContentRect();
        int x = t.centerX();
        int y = t.centerY();
        // The sticker, added last, covers the text's centre.
        assertTrue(r.contains(x, y));

        // One tap on the overlap selects without opening text editing.
        touch(a, x, y);
        assertEquals(0, a.editMode);
        // Separates the taps in time so they are not paired as a double tap.
        Thread.sleep(350);
        // A touch on empty photo area drops the selection.
        touch(a, 10, 10);
        // The drag moves only the top sticker; the text under it stays put and unselected.
        touch(a, x, y, x + 3, y + 20, x + 6, y + 40);
        r.offset(6, 40);
        assertEquals(r, sticker.getContentRect());
        assertEquals(t, text.getContentRect());
        assertTrue(sticker.isFocusable());
        assertFalse(text.isFocusable());
        // Child order is unchanged by selecting or dragging.
        assertEquals(Arrays.asList(text, sticker), stickers(a));
    }

    @Test
    public void aTapSelectsOneStickerATouchElsewhereDropsTheSelectionAndADoubleTapOpensText() throws Exception {
        EditActivity a = start();
        StickerView text = addText(a, "Hello");
        a.findViewById(R.id.icHeart).performClick();
        StickerView sticker = addAsset(a, "stickers/sticker_0002.png");
        // A newly added sticker starts selected.
        assertTrue(sticker.isFocusable());
        touch(a, 10, 10);
        assertFalse(text.isFocusable() || sticker.isFocusable());

        Rect r = sticker.getContentRect();
        // The point is checked to lie outside the text so the tap hits the sticker alone.
        assertFalse(text.getContentRect().contains(r.centerX(), r.top + 10));
        touch(a, r.centerX(), r.top + 10);
        assertTrue(sticker.isFocusable());
        assertFalse(text.isFocusable());

        Thread.sleep(350);
        Rect t = text.getContentRect();
        // Likewise this point is outside the sticker, so only the text is hit.
        assertFalse(r.contains(t.left + 20, t.centerY()));
        touch(a, t.left + 20, t.centerY());
        assertTrue(text.isFocusable());
        assertEquals(0, a.editMode);
        // A second tap at the same point soon after opens the text panel on that sticker (editMode
        // 1).
        touch(a, t.left + 20, t.centerY());
        assertEquals(1, a.editMode);
        assertFalse(a.findViewById(R.id.icFrame).isClickable());
        assertTrue(text.isEdit());
        assertEquals("Hello", textField(a).getText().toString());
    }

    @Test
    public void sampleGreetingFillsTheTextField() throws Exception {
        EditActivity a = start();
        a.findViewById(R.id.icText).performClick();
        // Position 0 of the sample list puts its greeting into the text field.
        tap(a.findViewById(R.id.recyclerView), 0);
        assertEquals("Happy Independence Day", textField(a).getText().toString());
    }

    @Test
    public void doneOnAnEmptyTextAddsNothingAndChangesNothing() throws Exception {
        EditActivity a = start();
        // Done on empty text adds no sticker and closes the text panel.
        addText(a, "");
        assertTrue(stickers(a).isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.rlText).getVisibility());

        // Emptied while editing, the text stays; the next text is a new sticker.
        StickerView hello = addText(a, "Hello");
        Rect r = hello.getContentRect();
        // Opens the existing text through its edit handle before emptying the field.
        touch(a, r.left, r.bottom);
        textField(a).setText("");
        // Done on an emptied text keeps the old text and only leaves edit mode, so "World" becomes
        // a second sticker.
        done(a);
        assertFalse(hello.isEdit());
        addText(a, "World");
        assertEquals(2, stickers(a).size());
        assertEquals("Hello", hello.getText());
    }

    private static EditActivity start() throws Exception {
        return TestSupport.startEditor(TestSupport.solid(320, 320, Color.DKGRAY));
    }

    private static EditText textField(EditActivity a) {
        return a.findViewById(R.id.edText);
    }

    private static void done(EditActivity a) {
        TestSupport.tapInWindow(saveView(a));
    }

    /** The toolbar's save/done item as it shows: its title beside its icon. */
    private static View saveView(EditActivity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_save).getActionView();
    }

    /**
     * Returns the last sticker, or null when there is none; after an empty text it returns
     * whichever sticker was last before.
     */
    private static StickerView addText(EditActivity a, String text) {
        a.findViewById(R.id.icText).performClick();
        idle();
        textField(a).setText(text);
        idle();
        done(a);
        List<StickerView> all = stickers(a);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static StickerView addAsset(EditActivity a, String path) {
        int count = stickers(a).size();
        tapItem(a, R.id.rvSelect, path);
        List<StickerView> all = stickers(a);
        // Exactly one sticker must be added; it is returned by the old count, its index at the
        // end.
        assertEquals(count + 1, all.size());
        return all.get(count);
    }

    private static void assertValues(StickerView text, String value) {
        assertEquals(value, text.getText());
        assertEquals(DEJAVU, text.getFont());
        assertEquals(RED, text.getColor());
        assertEquals(2, text.getAlign());
        assertEquals(1, text.getCircle());
    }

    /**
     * The tag, the place, and the asset scaled into that place as drawn (away from the frame and
     * the handles on the corners).
     */
    private static void assertPicture(StickerView s, String path, Rect place) throws Exception {
        // The tag holds the asset path the sticker was added from.
        assertEquals(path, s.getTag());
        assertEquals(place, s.getContentRect());
        Bitmap asset;
        try (InputStream in = s.getContext().getAssets().open(path)) {
            asset = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), place.width(), place.height(), true);
        }
        Bitmap drawn = draw(s);
        // Insets of 2 px vertically and 14 px horizontally keep the frame and corner handles out
        // of the comparison.
        for (int y = place.top + 2; y < place.bottom - 2; y++) {
            for (int x = place.left + 14; x < place.right - 14; x++) {
                assertTrue(path + " at " + x + "," + y, near(asset.getPixel(x - place.left, y - place.top), drawn.getPixel(x, y)));
            }
        }
    }

    /**
     * How many pixels inside r (away from the frame and handles) differ from the mirrored
     * picture.
     */
    private static int asymmetry(Bitmap picture, Bitmap mirrored, Rect r) {
        int differences = 0;
        for (int y = r.top + 2; y < r.bottom - 2; y++) {
            for (int x = r.left + 14; x < r.right - 14; x++) {
                // The mirror of x inside r is left + right − 1 − x; for r from 80 to 240, x 94
                // mirrors to 225.
                if (!near(picture.getPixel(x, y), mirrored.getPixel(r.left + r.right - 1 - x, y))) {
                    differences++;
                }
            }
        }
        return differences;
    }

    private static boolean near(int c1, int c2) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Checks each 8-bit channel of the packed colour and fails on a gap above 4.
            if (Math.abs((c1 >>> shift & 0xff) - (c2 >>> shift & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Counts exact matches only, with no tolerance.
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private static List<StickerView> stickers(EditActivity a) {
        List<StickerView> result = new ArrayList<>();
        // Only direct children that are StickerViews, in child order.
        for (int i = 0; i < a.photoLayout.getChildCount(); i++) {
            if (a.photoLayout.getChildAt(i) instanceof StickerView) {
                result.add((StickerView) a.photoLayout.getChildAt(i));
            }
        }
        return result;
    }

    private static void tapItem(EditActivity a, int listId, String item) {
        RecyclerView list = a.findViewById(listId);
        idle();
        // The adapter's items array maps the item string to its position.
        tap(list, Arrays.asList(((AssetAdapter) list.getAdapter()).items).indexOf(item));
    }

    private static void tap(RecyclerView list, int position) {
        idle();
        // Measures and lays out the list at its current size so view holders exist for the lookup
        // that follows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        TestSupport.tapInWindow(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * A finger down at the first photo-area point, moved through the others and lifted at the
     * last, sent to the activity in window coordinates.
     */
    private static void touch(EditActivity a, float... xy) {
        // The photo layout's place on screen turns photo-area points into the coordinates the
        // activity dispatches.
        int left = AppState.getLeftOnScreen(a.photoLayout);
        int top = AppState.getTopOnScreen(a.photoLayout);
        long time = SystemClock.uptimeMillis();
        int points = xy.length / 2;
        // Sends points + 1 events: DOWN at the first pair, MOVE at the others, and UP repeating
        // the last pair because k is clamped; a single pair gives DOWN then UP, a tap.
        for (int i = 0; i <= points; i++) {
            int k = Math.min(i, points - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 1 ms from the same down time, so the gesture reads as one
            // continuous touch.
            MotionEvent event = MotionEvent.obtain(time, time + i, action, xy[2 * k] + left, xy[2 * k + 1] + top, 0);
            a.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets work posted by the touch handlers run before the caller checks the result.
        idle();
    }
}
