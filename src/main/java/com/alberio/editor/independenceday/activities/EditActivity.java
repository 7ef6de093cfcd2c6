/*
 * Runs a photo editing screen: ImageLoadTask decodes the image off the main thread, setImages
 * builds the views around a square canvas with a background frame, and the user adds stickers and
 * text, adjusts the photo with GPUImage filters and lookup effects, blurs around a touch point,
 * erases and saves the canvas as a JPEG. Tool icons open panels recorded in editMode, and done,
 * cancel and back branch on it to commit or undo. While a panel is open the tool icons are locked,
 * and sticker hit-testing and asset and effect clicks are skipped. Touches are dropped until
 * initViews has run.
 */
package com.alberio.editor.independenceday.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alberio.editor.independenceday.MyApplication;
import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.splashexit.activity.SaveActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

import me.grantland.widget.AutofitTextView;

import unnamed.AdEventListener;
import unnamed.AppState;
import unnamed.AssetAdapter;
import unnamed.BitmapUtils;
import unnamed.BlurUtils;
import unnamed.DisplayUtils;
import unnamed.EffectAdapter;
import unnamed.FontAdapter;
import unnamed.ImageUtils;
import unnamed.MultiTouchListener;
import unnamed.PermissionActivity;
import unnamed.StickerColorAdapter;
import unnamed.StickerView;
import unnamed.TextColorAdapter;

/**
 * Extends PermissionActivity for requestPermission, which requestSave calls with a rationale
 * string and request code 102.
 */
public class EditActivity extends PermissionActivity {

    /**
     * Full-size photo, decoded within 1440 by 1440; when the photo card is the target,
     * applyEffectPreview renders the current filter onto it for filteredImageView.
     */
    public Bitmap originalBitmap;
    public String[] fontNames;
    /**
     * Mask from ic_mask scaled to two fifths of the screen width on each side, for example 432 px
     * on a 1080 px screen; applyBlur centres it on the touch and OffsetRenderTask keeps the area
     * under it sharp.
     */
    public Bitmap maskBitmap;
    public LinearLayout changeLayout;
    /**
     * X of the slider's middle, half the screen width, which setSliderValue takes as position 6
     * when it places the value label.
     */
    public int sliderCenter;
    public LinearLayout controlLayout;
    /**
     * Set on ACTION_DOWN when a sticker or one of its handles was hit, and read on ACTION_UP of
     * the same gesture to decide whether sticker selection is cleared.
     */
    public boolean childTouched;
    /**
     * True from SaveTask's onPreExecute until its onPostExecute has run saveImage.
     */
    public boolean saving;
    /**
     * Palette shown in listRecycler for tinting an image sticker; ACTION_UP compares the list's
     * adapter with it so the selected sticker stays selected while a colour is picked.
     */
    public StickerColorAdapter colorAdapter;
    public int toolbarColor;
    public String textColor;
    public String titleText;
    public int toolbarTextColor;
    /**
     * Pixels between two slider positions, (screen width - 2 * thumbSize) / 12, used for both the
     * tick marks and the label offset.
     */
    public int sliderStep;
    /**
     * Toolbar done/save item; its action view shows the icon and forwards its clicks to
     * onOptionsItemSelected.
     */
    public MenuItem saveMenuItem;
    public EditText textInput;
    /**
     * Done icon shown while a panel is open, tinted with toolbarTextColor; saveIcon takes its
     * place whenever a panel closes.
     */
    public Drawable doneIcon;
    public EffectAdapter effectAdapter;
    public Drawable saveIcon;
    /**
     * Asset path of the font last applied to the preview, stored on the text sticker at Done.
     */
    public String fontPath;
    /**
     * Shared by the frame, sticker and caption lists; each load replaces it and rebinds the click
     * routing in bindAssetListener.
     */
    public AssetAdapter assetAdapter;
    /**
     * Holds the preview bitmap and the current filter group; FilterTask uses its GPUImage to
     * render full-size copies with the same filter.
     */
    public GPUImageView gpuView;
    public ImageView icCaption;
    public RelativeLayout blurLayout;
    public ImageView icAdjust;
    /**
     * Square canvas, screen width on each side, holding the photo views, the frame and every
     * StickerView; saveImage captures its drawing.
     */
    public RelativeLayout photoLayout;
    public ImageView icEffect;
    public RelativeLayout sliderLayout;
    public ImageView icFrame;
    public RelativeLayout textLayout;
    public ImageView icHeart;
    public RecyclerView listRecycler;
    public ImageView icText;
    public ImageView icBlur;
    public ImageView icErase;
    public RecyclerView fontRecycler;
    public ImageView alignButton;
    /**
     * Path returned by the last saveImage call, "" when saving failed.
     */
    public String savedPath;
    public ImageView blurButton;
    public SeekBar slider;
    public ImageView contrastButton;
    public ImageView exposureButton;
    public ImageView highlightButton;
    public ImageView shadowButton;
    public String textContent;
    public ImageView sharpenButton;
    /**
     * Time of the first tap of a possible double tap on a sticker, used together with
     * doubleTapPending.
     */
    public long lastTapTime;
    public ImageView temperatureButton;
    public TextView titleView;
    public ImageView vignetteButton;
    public TextView sliderValueView;
    public ImageView circleButton;
    /**
     * Shows the background frame; filtered renders go into it when the frame card is the target.
     */
    public ImageView frameImageView;
    public ImageView photoPreview;
    public int screenWidth;
    /**
     * Shows the photo on the canvas; filtered renders, the blur result on Done and the erase
     * result replace its bitmap.
     */
    public ImageView filteredImageView;
    /**
     * Slider thumb size in pixels, 30 dp; tick marks are a third of it.
     */
    public int thumbSize;
    public ImageView effectImage1;
    public InterstitialAd interstitialAd;
    public ImageView effectImage2;
    public String selectedText;
    public ImageView effectCheck1;
    public ImageView effectCheck2;
    public RelativeLayout effectLayout1;
    public RelativeLayout effectLayout2;
    public LinearLayout overlay1;
    public LinearLayout overlay2;
    /**
     * Unfiltered current background, the source for frame filtering and the frame card thumbnail.
     */
    public Bitmap frameBitmap;
    public AutofitTextView previewText;
    /**
     * Blur touch point in blur-view coordinates; applyBlur shifts it to the mask's top-left corner
     * before rendering.
     */
    public int touchX;
    /**
     * Busy flag for blur renders: OffsetRenderTask clears it while it runs, so applyBlur ignores
     * touches until the previous result is shown.
     */
    public boolean maskEnabled;
    public int touchY;
    /**
     * Blur result; it starts as the preview bitmap when the blur tool opens and becomes the photo
     * only on Done.
     */
    public Bitmap snapshot;
    /**
     * Photo scaled to at most the screen width, used by gpuView, the photo effect card and the
     * blur tool.
     */
    public Bitmap previewBitmap;
    /**
     * Asset paths of the last list loaded, with folder prefixes; the effect adapter reads it after
     * the next layout.
     */
    public String[] assetNames;
    /**
     * Adjustment values are slider positions: contrast, sharpen, highlight, shadow and vignette
     * are neutral at 0, exposure and temperature at 6, and a neutral value adds no filter.
     */
    public int contrast = 0;
    public int exposure = 6;
    /**
     * Path of the chosen effect thumbnail; while it contains thumb_effect_00001 no lookup filter
     * is added.
     */
    public String currentEffect = "thumb_effect_00001";
    /**
     * True after a first tap on a sticker's content, until a second tap uses it or a late tap
     * restarts it.
     */
    public boolean doubleTapPending = false;
    public int highlight = 0;
    /**
     * effectMode and frameMode pick which card filters are rendered onto; the card clicks set them
     * to 1 and 0 or to 0 and 1.
     */
    public int effectMode = 0;
    public int frameMode = 0;
    /**
     * Open panel: 0 none, 1 text, 2 blur, 3 adjust; onOptionsItemSelected and onKeyDown branch on
     * it.
     */
    public int editMode = 0;
    /**
     * Colours shared by the sticker tint palette and the text colour list, as strings for
     * Color.parseColor.
     */
    public String[] colorPalette = {"#ffffff", "#000000", "#e60012", "#499157", "#f44444", "#d38f23", "#0099cc", "#f9d1fa", "#c3e2cc", "#50e3c2", "#f24c4c", "#ffa0f5", "#3ebde0", "#f8d9f7", "#e3ac55", "#00cc9e", "#cc5200", "#8b00cc", "#cc008b", "#a3cc00"};
    // Values kept when the adjust panel is confirmed, restored when it is cancelled
    public int savedContrast = 0;
    public int savedExposure = 6;
    public int savedHighlight = 0;
    public int savedShadow = 0;
    public int savedSharpen = 0;
    public int savedTemperature = 6;
    public int savedVignette = 0;
    public int shadow = 0;
    public int sharpen = 0;
    public int temperature = 6;
    /**
     * Which adjustment the slider edits: 1 exposure, 2 contrast, 3 sharpen, 4 highlight, 5 shadow,
     * 6 temperature, 7 vignette, 0 none.
     */
    public int sliderMode = 0;
    public int vignette = 0;
    /**
     * Greetings shown in the sample list that onCreate builds.
     */
    public ArrayList sampleTexts = new ArrayList(Arrays.asList(new String[]{"Happy Independence Day", "Here's wishing you a happy Independence Day", "Happy birthday to our dear country", "Today is a very special day for the nation and its people", "Have a safe and enjoyable Independence Day", "Spread the Wings of Freedom Wisdom and Prosperity", "Sending you warm greetings and wishing you a Happy Independence Day!"}));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, so these steps come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);

        // The interstitial starts loading now so one may be ready when a save finishes and
        // dismissAd shows it.
        this.initInterstitialAd(this);
        this.requestAd();

        // Sample greeting list; tapping a row copies its text into textInput, which reaches the
        // preview only after initViews has added the text watcher.
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        TextSampleAdapter adapter = new TextSampleAdapter(this, sampleTexts);
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        // Builds the toolbar and the tinted done and save icons; saveMenuItem itself exists only
        // after onCreateOptionsMenu.
        this.setupToolbarStyle(intent);
        // The screen width sizes the square canvas, the preview scaling, sticker scaling, the blur
        // mask and the slider layout.
        this.screenWidth = DisplayUtils.getScreenWidth(this);
        this.showLoading();
        // The image path comes from the intent's data URI; decoding runs in ImageLoadTask and ends
        // in setImages, which builds the views.
        new ImageLoadTask(intent.getData().getPath(), screenWidth).execute();
    }

    /**
     * Sticker hit-testing runs before normal dispatch, but only while the text, blur and adjust
     * panels are all hidden. Until initViews has created those layouts every event is dropped and
     * false is returned. Exceptions from normal dispatch are swallowed and also return false. A
     * touch that opens the text panel from a sticker returns true without normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatch = false;

        // Until initViews has found these three layouts nothing is dispatched and false is
        // returned.
        if (textLayout != null && blurLayout != null && changeLayout != null) {
            // Sticker hit-testing applies only when no text, blur or adjust panel is visible.
            if (textLayout.getVisibility() == View.GONE && blurLayout.getVisibility() == View.GONE && changeLayout.getVisibility() == View.GONE) {
                StickerView child;
                int touchXStickerLayout;
                int touchYStickerLayout;

                // Each gesture starts with no sticker touched; the ACTION_UP of the same gesture
                // reads the result.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    this.childTouched = false;

                    // Event coordinates are made relative to photoLayout; these are the
                    // coordinates the StickerView handle and content checks receive.
                    touchXStickerLayout = (int) ev.getX() - AppState.getLeftOnScreen(this.photoLayout);
                    touchYStickerLayout = (int) ev.getY() - AppState.getTopOnScreen(this.photoLayout);

                    // Children are walked from last to first, the topmost drawn first, so where
                    // stickers overlap the one on top takes the touch.
                    for (int i = this.photoLayout.getChildCount() - 1; i >= 0; i--) {
                        try {
                            if (this.photoLayout.getChildAt(i) instanceof StickerView) {
                                child = (StickerView) this.photoLayout.getChildAt(i);

                                // Handles only count on a focusable sticker, the selected one;
                                // delete, flip and scale only mark the touch, and normal dispatch
                                // below then runs as usual.
                                if (child.isOnDeleteHandle(touchXStickerLayout, touchYStickerLayout) && child.isFocusable()) {
                                    this.childTouched = true;
                                    break;
                                } else if (child.isOnFlipHandle(touchXStickerLayout, touchYStickerLayout) && child.isFocusable()) {
                                    this.childTouched = true;
                                    break;
                                } else if (child.isOnEditHandle(touchXStickerLayout, touchYStickerLayout) && child.isFocusable()) {
                                    this.childTouched = true;

                                    // An empty text marks an image sticker, whose edit handle
                                    // opens the tint palette in the shared list; a text sticker's
                                    // edit handle opens the text panel instead.
                                    if (child.getText().equals("")) {
                                        // The palette adapter is given the list's current height,
                                        // so the list must already be laid out.
                                        colorAdapter = new StickerColorAdapter(this.colorPalette, this, listRecycler.getHeight());
                                        listRecycler.setAdapter(colorAdapter);

                                        colorAdapter.setOnItemClickListener(new StickerColorAdapter.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View v, String color) {
                                                // Tints the first sticker that is both focusable and
                                                // tintable; a child that throws is skipped and the
                                                // walk goes on.
                                                for (int j = 0; j < EditActivity.getPhotoLayout(EditActivity.this).getChildCount(); j++) {
                                                    try {
                                                        if (EditActivity.getPhotoLayout(EditActivity.this).getChildAt(j) instanceof StickerView) {
                                                            if (((StickerView) EditActivity.getPhotoLayout(EditActivity.this).getChildAt(j)).isFocusable()) {
                                                                if (((StickerView) EditActivity.getPhotoLayout(EditActivity.this).getChildAt(j)).isTintable()) {
                                                                    ((StickerView) EditActivity.getPhotoLayout(EditActivity.this).getChildAt(j)).setTintColor(Color.parseColor(color));
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        continue;
                                                    }
                                                }
                                            }
                                        });
                                        // As for the other handles, the stickers under this one
                                        // are not tested.
                                        break;
                                    } else {
                                        // Opens the text panel on this sticker: editMode 1 plus
                                        // the sticker's edit flag tell onOptionsItemSelected to
                                        // overwrite it at Done rather than add a new sticker.
                                        this.titleView.setText(this.getResources().getString(R.string.edittext));
                                        this.editMode = 1;
                                        child.setEdit(true);
                                        // Locks the tool icons and the canvas until the panel
                                        // closes.
                                        this.setControlsClickable(false);

                                        setSaveIcon(doneIcon);
                                        textLayout.setVisibility(View.VISIBLE);
                                        this.fontRecycler.setVisibility(View.GONE);
                                        this.textInput.setVisibility(View.VISIBLE);

                                        // The align tag is 1 for centre, 2 for left and 3 for
                                        // right, the same values toggleAlign cycles through.
                                        alignButton.setTag(child.getAlign());
                                        this.textInput.requestFocus();

                                        if (this.alignButton.getTag().equals(1)) {
                                            previewText.setGravity(Gravity.CENTER);
                                            this.alignButton.setImageResource(R.drawable.ic_centertextalignment);
                                        } else if (this.alignButton.getTag().equals(2)) {
                                            previewText.setGravity(Gravity.LEFT);
                                            this.alignButton.setImageResource(R.drawable.ic_alignleft);
                                        } else if (this.alignButton.getTag().equals(3)) {
                                            previewText.setGravity(Gravity.RIGHT);
                                            this.alignButton.setImageResource(R.drawable.ic_alignright);
                                        }

                                        // The circle tag 0 means no shadow and 1 a white shadow of
                                        // radius 1.6 offset 4 px right and down, as toggleCircle
                                        // sets.
                                        circleButton.setTag(child.getCircle());

                                        if (this.circleButton.getTag().equals(0)) {
                                            this.circleButton.setImageResource(R.drawable.ic_circle);
                                            previewText.setShadowLayer(0, 0, 0, Color.WHITE);
                                        } else if (this.circleButton.getTag().equals(1)) {
                                            this.circleButton.setImageResource(R.drawable.ic_circlepressed);
                                            previewText.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                        }

                                        // Loads the sticker's colour, font and text into the
                                        // preview and the input; applyTextStyle skips any part
                                        // given as an empty string.
                                        this.applyTextStyle(child.getColor(), child.getFont(), child.getText());
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(this.textInput, InputMethodManager.SHOW_IMPLICIT);
                                        // The touch ends here, so the panel now shown under the
                                        // finger does not take it as a tap on a greeting.
                                        return true;
                                    }
                                } else if (child.isOnScaleHandle(touchXStickerLayout, touchYStickerLayout) && child.isFocusable()) {
                                    this.childTouched = true;
                                    break;
                                } else if (child.getContentRect().contains(touchXStickerLayout, touchYStickerLayout)) {
                                    this.childTouched = true;

                                    // An unselected sticker hit in its content becomes the only
                                    // selected one and moves to the end of the child list, so
                                    // later hit-tests reach it first.
                                    if (!child.isFocusable()) {
                                        this.clearChildFocus();
                                        child.setFocusable(true);
                                        child.bringToFront();
                                    }

                                    // A second tap within 300 ms opens the text sticker for editing
                                    if (this.doubleTapPending && System.currentTimeMillis() - this.lastTapTime <= 300) {
                                        this.doubleTapPending = false;

                                        // Only text stickers open on a double tap; for an image
                                        // sticker the pending tap is simply cleared.
                                        if (!child.getText().equals("")) {
                                            this.titleView.setText(this.getResources().getString(R.string.edittext));
                                            this.editMode = 1;
                                            child.setEdit(true);
                                            this.setControlsClickable(false);

                                            setSaveIcon(doneIcon);
                                            textLayout.setVisibility(View.VISIBLE);
                                            this.fontRecycler.setVisibility(View.GONE);
                                            this.textInput.setVisibility(View.VISIBLE);

                                            alignButton.setTag(child.getAlign());
                                            this.textInput.requestFocus();

                                            if (this.alignButton.getTag().equals(1)) {
                                                previewText.setGravity(Gravity.CENTER);
                                                this.alignButton.setImageResource(R.drawable.ic_centertextalignment);
                                            } else if (this.alignButton.getTag().equals(2)) {
                                                previewText.setGravity(Gravity.LEFT);
                                                this.alignButton.setImageResource(R.drawable.ic_alignleft);
                                            } else if (this.alignButton.getTag().equals(3)) {
                                                previewText.setGravity(Gravity.RIGHT);
                                                this.alignButton.setImageResource(R.drawable.ic_alignright);
                                            }

                                            circleButton.setTag(child.getCircle());

                                            if (this.circleButton.getTag().equals(0)) {
                                                this.circleButton.setImageResource(R.drawable.ic_circle);
                                                previewText.setShadowLayer(0, 0, 0, Color.WHITE);
                                            } else if (this.circleButton.getTag().equals(1)) {
                                                this.circleButton.setImageResource(R.drawable.ic_circlepressed);
                                                previewText.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                            }

                                            this.applyTextStyle(child.getColor(), child.getFont(), child.getText());
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(this.textInput, InputMethodManager.SHOW_IMPLICIT);
                                            // As for the edit handle, the touch ends here.
                                            return true;
                                        }
                                    } else {
                                        // A first tap, or a second one after more than 300 ms,
                                        // starts a new window. Taps at 1000 and 1250 ms open the
                                        // editor; taps at 1000 and 1400 ms just restart the window
                                        // at 1400.
                                        this.doubleTapPending = true;
                                        this.lastTapTime = System.currentTimeMillis();
                                    }
                                    // The sticker on top takes the touch; those under it are not tested.
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // A failure on one child is logged and the walk continues with the
                            // next child.
                            Log.i("Photos to Collage", e.getMessage());
                        }
                    }
                }

                // On release with no sticker touched, stickers are deselected, except while the
                // tint palette is showing and the release falls inside the list's band, so
                // choosing a colour keeps the sticker selected.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // The band spans the full screen width between the list's top and bottom
                    // edges.
                    Rect drawRect = new Rect(0, listRecycler.getTop(), screenWidth, listRecycler.getTop() + listRecycler.getHeight());
                    if (!this.childTouched) {
                        if (this.listRecycler.getAdapter() != this.colorAdapter) {
                            this.clearChildFocus();
                        } else if (!drawRect.contains((int) ev.getX(), (int) ev.getY())) {
                            this.clearChildFocus();
                        }
                    }
                }
            }

            // Normal dispatch runs for every event once the layouts exist, sticker hits included,
            // except on the text-editing paths that returned true above.
            try {
                dispatch = super.dispatchTouchEvent(ev);
            } catch (Exception e) {

            }
        }

        return dispatch;
    }

    /**
     * Called once from setImages after both bitmaps exist; it finds every view, wires the tool
     * icons, text panel, blur view and adjust buttons, and sets up the slider. Fields such as
     * textLayout, blurLayout and changeLayout stay null before this runs.
     */
    public final void initViews() {
        this.photoLayout = findViewById(R.id.rlPhoto);
        // The canvas is a square of screen width on each side, centred in its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.screenWidth, this.screenWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.photoLayout.setLayoutParams(params);

        this.gpuView = findViewById(R.id.gpuView);
        // gpuView holds the screen-sized preview; filters set later apply to it, and FilterTask
        // reads its GPUImage.
        this.gpuView.setImage(this.previewBitmap);

        this.photoPreview = findViewById(R.id.ivPhoto);
        this.filteredImageView = findViewById(R.id.ivPhoto1);

        this.effectLayout1 = findViewById(R.id.rlPhotoEffect1);
        this.effectLayout2 = findViewById(R.id.rlPhotoEffect2);

        // Card 1, the photo, starts selected, with the highlighted background, its overlay and
        // check mark; card 2 gets the dark background, a hidden overlay and no check.
        this.effectLayout1.setBackground(this.getResources().getDrawable(R.drawable.effect_select_bg));
        this.effectLayout2.setBackgroundColor(getResources().getColor(R.color.ucrop_color_default_logo_black));

        this.overlay1 = findViewById(R.id.overlay1);
        this.overlay2 = findViewById(R.id.overlay2);
        this.overlay1.setVisibility(View.VISIBLE);
        this.overlay2.setVisibility(View.GONE);
        this.overlay2.setBackgroundColor(this.getResources().getColor((R.color.white)));

        this.effectCheck1 = findViewById(R.id.ivEffectCheck1);
        this.effectCheck2 = findViewById(R.id.ivEffectCheck2);
        this.effectCheck1.setVisibility(View.VISIBLE);
        this.effectCheck2.setVisibility(View.GONE);

        this.effectImage1 = findViewById(R.id.ivEffect1);
        this.effectImage2 = findViewById(R.id.ivEffect2);
        this.effectImage1.setImageBitmap(this.previewBitmap);
        // Choosing the photo card sets effectMode 1 and frameMode 0, so applyEffectPreview renders
        // filters onto the full photo in filteredImageView.
        this.effectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditActivity.setEffectMode(EditActivity.this, 1);
                EditActivity.setFrameMode(EditActivity.this, 0);
                EditActivity.getOverlay1(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getOverlay2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getOverlay2(EditActivity.this).setBackgroundColor(EditActivity.this.getResources().getColor(R.color.white));
                EditActivity.getEffectCheck1(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getEffectCheck2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout1(EditActivity.this).setBackground(EditActivity.this.getResources().getDrawable(R.drawable.effect_select_bg));
                EditActivity.getEffectLayout2(EditActivity.this).setBackgroundColor(EditActivity.this.getResources().getColor(R.color.ucrop_color_default_logo_black));
            }
        });
        // Choosing the frame card sets frameMode 1 and effectMode 0, so filters are rendered onto
        // frameBitmap and shown in frameImageView.
        this.effectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditActivity.setEffectMode(EditActivity.this, 0);
                EditActivity.setFrameMode(EditActivity.this, 1);
                EditActivity.getOverlay2(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getOverlay1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getOverlay1(EditActivity.this).setBackgroundColor(EditActivity.this.getResources().getColor(R.color.white));
                EditActivity.getEffectCheck2(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getEffectCheck1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setBackground(EditActivity.this.getResources().getDrawable(R.drawable.effect_select_bg));
                EditActivity.getEffectLayout1(EditActivity.this).setBackgroundColor(EditActivity.this.getResources().getColor(R.color.ucrop_color_default_logo_black));
            }
        });
        // Both cards stay hidden until the effects tool shows them.
        this.effectLayout1.setVisibility(View.GONE);
        this.effectLayout2.setVisibility(View.GONE);

        this.filteredImageView.setImageBitmap(this.previewBitmap);
        // Touches on the photo view go to a MultiTouchListener.
        this.filteredImageView.setOnTouchListener(new MultiTouchListener());

        // Decoded within 300 by 300, then scaled to two fifths of the screen width on each side.
        this.maskBitmap = BitmapUtils.decodeResource(this, new int[]{300, 300}, R.drawable.ic_mask);
        this.maskBitmap = ImageUtils.scaleBitmap(this.maskBitmap, this.screenWidth * 2 / 5, this.screenWidth * 2 / 5);
        this.maskEnabled = true;

        this.listRecycler = findViewById(R.id.rvSelect);

        this.frameImageView = findViewById(R.id.ivFrame);
        // The first background is decoded twice: one bitmap for the frame view and one kept as
        // frameBitmap, the input for frame filtering and card 2.
        this.frameImageView.setImageBitmap(BitmapUtils.decodeAsset(this, new int[]{1440, 1440}, "backgrounds/independence_bg_0001.jpg"));

        this.frameBitmap = BitmapUtils.decodeAsset(this, new int[]{1440, 1440}, "backgrounds/independence_bg_0001.jpg");
        this.effectImage2.setImageBitmap(this.frameBitmap);

        // The frame, sticker, caption, effect and palette lists all share this horizontal list;
        // each load swaps its adapter.
        this.listRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        this.icFrame = findViewById(R.id.icFrame);
        // Frames, stickers and captions each hide the effect cards, set the title and load their
        // folder into the shared list.
        this.icFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.frames));
                EditActivity.invokeLoadFrames(EditActivity.this);
            }
        });

        this.icAdjust = findViewById(R.id.icAdjust);
        // Opens the adjust panel on exposure: editMode 3, changeLayout and slider shown, done icon
        // set and tools locked. Values stay as moved until Done commits them or cancel and back
        // restore the last committed set.
        this.icAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.setEditMode(EditActivity.this, 3);
                EditActivity.setSliderMode(EditActivity.this, 1);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getExposure(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
                EditActivity.getChangeLayout(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getSliderLayout(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.this.setSaveIcon(EditActivity.getDoneIcon(EditActivity.this));
                EditActivity.invokeSetControlsClickable(EditActivity.this, false);
            }
        });

        this.icEffect = findViewById(R.id.icEffect);
        // Shows both effect cards and loads the effect thumbnails; no editMode is set, so the
        // tools stay unlocked.
        this.icEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.setSliderMode(EditActivity.this, 0);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.effects));
                EditActivity.invokeLoadEffects(EditActivity.this);
            }
        });

        // Stickers load into the shared list, and a pick goes through bindAssetListener.
        this.icHeart = findViewById(R.id.icHeart);
        this.icHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.stickers));
                EditActivity.invokeLoadStickers(EditActivity.this);
            }
        });

        // Caption assets from the texts folder load the same way.
        this.icCaption = findViewById(R.id.icAbc);
        this.icCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.captions));
                EditActivity.invokeLoadTexts(EditActivity.this);
            }
        });

        this.icText = findViewById(R.id.icText);
        // Opens the text panel for a new sticker: no sticker carries the edit flag, so Done adds
        // one. Defaults are white text in AppState.defaultFont, centred, no shadow; preview and
        // input are cleared first because applyTextStyle skips empty text.
        this.icText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.setEditMode(EditActivity.this, 1);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.addtext));
                EditActivity.getTextLayout(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getFontRecycler(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getTextInput(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getTextInput(EditActivity.this).requestFocus();
                EditActivity.getTextView(EditActivity.this).setText("");
                EditActivity.getTextInput(EditActivity.this).setText("");
                EditActivity.getAlignButton(EditActivity.this).setTag(1);
                EditActivity.getAlignButton(EditActivity.this).setImageResource(R.drawable.ic_centertextalignment);
                EditActivity.getCircleButton(EditActivity.this).setTag(0);
                EditActivity.getCircleButton(EditActivity.this).setImageResource(R.drawable.ic_circle);
                EditActivity.getTextView(EditActivity.this).setShadowLayer(0, 0, 0, Color.WHITE);
                EditActivity.invokeSetControlsClickable(EditActivity.this, false);
                EditActivity.invokeApplyTextStyle(EditActivity.this, "#ffffff", AppState.defaultFont, "");
                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(EditActivity.getTextInput(EditActivity.this), InputMethodManager.SHOW_IMPLICIT);
                EditActivity.this.setSaveIcon(EditActivity.getDoneIcon(EditActivity.this));
            }
        });

        this.icBlur = findViewById(R.id.icBlur);
        this.icBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                // The snapshot starts as the photo, so done without a touch keeps it. Touches on
                // the blur view replace it through applyBlur.
                EditActivity.setEditMode(EditActivity.this, 2);
                EditActivity.setSnapshot(EditActivity.this, EditActivity.getPreviewBitmap(EditActivity.this));
                EditActivity.getBlurButton(EditActivity.this).setImageBitmap(EditActivity.getSnapshot(EditActivity.this));
                EditActivity.getBlurLayout(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getBlurLayout(EditActivity.this).bringToFront();
                EditActivity.getBlurButton(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getTitleView(EditActivity.this).setText(EditActivity.this.getResources().getString(R.string.blur));
                EditActivity.this.setSaveIcon(EditActivity.getDoneIcon(EditActivity.this));
                EditActivity.invokeSetControlsClickable(EditActivity.this, false);
            }
        });

        this.icErase = findViewById(R.id.icErase);
        this.icErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                // The erase screen opens on the cut-out again and answers with its result in
                // EraseActivity.originalBitmap, which onActivityResult shows for 1023.
                EditActivity.this.startActivityForResult(new Intent(EditActivity.this, EraseActivity.class).putExtra("fromEdit", true), 1023);
            }
        });

        this.textLayout = findViewById(R.id.rlText);
        this.fontRecycler = findViewById(R.id.rvText);
        this.previewText = findViewById(R.id.aflText);

        this.textInput = findViewById(R.id.edText);

        // Returns from the font or colour list to the text input and reopens the keyboard.
        ImageView mChangeText = findViewById(R.id.ivChangeText);
        mChangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getEffectLayout1(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getEffectLayout2(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getFontRecycler(EditActivity.this).setVisibility(View.GONE);
                EditActivity.getTextInput(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getTextInput(EditActivity.this).requestFocus();

                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(EditActivity.getTextInput(EditActivity.this), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The input uses a fixed font; only the preview takes the chosen font.
        this.textInput.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf"));
        // Every change in the input is mirrored into the preview, whose drawing becomes the
        // sticker bitmap at Done.
        this.textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int after, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditActivity.getTextView(EditActivity.this).setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ImageView mChangeFont = findViewById(R.id.ivChangeFont);
        // Swaps the input for the font list and hides the keyboard; loadFonts lists the fonts
        // again on each click.
        mChangeFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getFontRecycler(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getTextInput(EditActivity.this).setVisibility(View.GONE);
                EditActivity.invokeHideKeyboard(EditActivity.this);
                EditActivity.getFontRecycler(EditActivity.this).setLayoutManager(new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                EditActivity.invokeLoadFonts(EditActivity.this);
            }
        });

        ImageView mChangeColor = findViewById(R.id.ivChangeColor);
        // Swaps the input for a list of colorPalette colours; a pick changes only the preview
        // colour, since font and text are passed empty.
        mChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.getFontRecycler(EditActivity.this).setVisibility(View.VISIBLE);
                EditActivity.getTextInput(EditActivity.this).setVisibility(View.GONE);
                EditActivity.invokeHideKeyboard(EditActivity.this);

                EditActivity.getFontRecycler(EditActivity.this).setLayoutManager(new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                TextColorAdapter textColorAdapter = new TextColorAdapter(EditActivity.getColorPalette(EditActivity.this), EditActivity.this);
                EditActivity.getFontRecycler(EditActivity.this).setAdapter(textColorAdapter);

                textColorAdapter.setOnItemClickListener(new TextColorAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, String color) {
                        EditActivity.invokeApplyTextStyle(EditActivity.this, color, "", "");
                    }
                });
            }
        });

        // Alignment and shadow toggles act on the preview and keep their state in the button tags,
        // which Done stores on the sticker.
        this.alignButton = findViewById(R.id.ivAlign);
        this.alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.invokeToggleAlign(EditActivity.this);
            }
        });

        this.circleButton = findViewById(R.id.ivCircle);
        this.circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.invokeToggleCircle(EditActivity.this);
            }
        });

        this.blurLayout = findViewById(R.id.rlBlur);

        this.blurButton = findViewById(R.id.ivBlur);
        // Every touch event, down, move and up, records the point and asks for a blur render;
        // applyBlur drops it while a render is still running. Returning true keeps the rest of the
        // gesture coming here.
        this.blurButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditActivity.setTouchX(EditActivity.this, (int) event.getX());
                EditActivity.setTouchY(EditActivity.this, (int) event.getY());
                EditActivity.invokeApplyBlur(EditActivity.this);
                return true;
            }
        });

        this.exposureButton = findViewById(R.id.ivChangeExposure);
        this.contrastButton = findViewById(R.id.ivChangeContrast);
        this.sharpenButton = findViewById(R.id.ivChangeSharpen);
        this.temperatureButton = findViewById(R.id.ivChangeTemperature);
        this.highlightButton = findViewById(R.id.ivChangeHighlight);
        this.shadowButton = findViewById(R.id.ivChangeShadow);
        this.vignetteButton = findViewById(R.id.ivChangeVignette);

        this.controlLayout = findViewById(R.id.llControl);
        this.changeLayout = findViewById(R.id.llChange);

        this.sliderLayout = findViewById(R.id.rlSlider);
        this.slider = findViewById(R.id.sbSlider);
        this.sliderValueView = findViewById(R.id.tvSlider);

        // setupSlider needs screenWidth, the slider and sliderLayout, so it runs after those are
        // found.
        this.setupSlider();

        // Each adjust button switches sliderMode, moves the slider to that value and sets the
        // title; the filters change only when the slider is released.
        this.exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 1);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getExposure(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 2);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getContrast(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.sharpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 3);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getSharpen(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 4);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getHighlight(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 5);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getShadow(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 6);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getTemperature(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });

        this.vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.setSliderMode(EditActivity.this, 7);
                EditActivity.invokeSetSliderValue(EditActivity.this, EditActivity.getVignette(EditActivity.this));
                EditActivity.invokeUpdateSliderTitle(EditActivity.this);
            }
        });
    }

    /**
     * Moves the slider to progress, writes the label and places it over the thumb. Exposure and
     * temperature are shown centred on position 6, so 6 reads 0 and 8 reads 2; the other modes
     * show the position itself. Exceptions are swallowed.
     */
    public final void setSliderValue(int progress) {
        try {
            this.slider.setProgress(progress);

            if (this.sliderMode == 1) {
                this.sliderValueView.setText(String.valueOf(progress - 6));
            } else if (this.sliderMode == 2) {
                this.sliderValueView.setText(String.valueOf(progress));
            } else if (this.sliderMode == 3) {
                this.sliderValueView.setText(String.valueOf(progress));
            } else if (this.sliderMode == 4) {
                this.sliderValueView.setText(String.valueOf(progress));
            } else if (this.sliderMode == 5) {
                this.sliderValueView.setText(String.valueOf(progress));
            } else if (this.sliderMode == 6) {
                this.sliderValueView.setText(String.valueOf(progress - 6));
            } else if (this.sliderMode == 7) {
                this.sliderValueView.setText(String.valueOf(progress));
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.sliderValueView.getLayoutParams();
            // The label sits at the centre minus one thumb plus the offset from position 6. With a
            // 1080 px screen and 90 px thumb, centre 540 and step 75, position 8 gives 540 - 90 +
            // 2 * 75 = 600.
            layoutParams.setMargins(this.sliderCenter - this.thumbSize + (progress - 6) * this.sliderStep, DisplayUtils.dpToPx(this, 5.0F), 0, 0);
            this.sliderValueView.setLayoutParams(layoutParams);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the whole filter group from the seven adjustment values and currentEffect, sets it
     * on gpuView and starts a full-size render through applyEffectPreview. Filters are chained in
     * the order written, and any exception stops the rebuild silently.
     */
    public final void applyFilters() {
        try {
            boolean isFilterEnabled = false;
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();

            // Exposure maps to gamma 2 - (1 + (exposure - 6) * 0.1): position 8 gives 1.2 and
            // gamma 0.8, position 4 gives 0.8 and gamma 1.2.
            if (this.exposure != 6) {
                isFilterEnabled = true;
                float exposureAdjustment = 1.0F + (this.exposure - 6) * 0.1F;
                GPUImageGammaFilter exposureFilter = new GPUImageGammaFilter();
                float exp = 2.0F - exposureAdjustment;
                exposureFilter.setGamma(exp);
                filterGroup.addFilter(exposureFilter);
            }

            // Contrast is 1 + contrast / 10, so position 3 gives 1.3.
            if (this.contrast != 0) {
                isFilterEnabled = true;
                float contrastAdjustment = 1.0F + this.contrast * 0.1F;
                GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                contrastFilter.setContrast(contrastAdjustment);
                filterGroup.addFilter(contrastFilter);
            }

            // Sharpness is a tenth of the position, so 5 gives 0.5.
            if (this.sharpen != 0) {
                isFilterEnabled = true;
                float sharpenAdjustment = this.sharpen * 0.1F;
                GPUImageSharpenFilter sharpnessFilter = new GPUImageSharpenFilter();
                sharpnessFilter.setSharpness(sharpenAdjustment);
                filterGroup.addFilter(sharpnessFilter);
            }

            // Highlights and shadows share one filter, added when either is set: highlight 2 gives
            // 1 - 0.16 = 0.84, shadow 3 gives 0.24.
            if (this.highlight != 0 || this.shadow != 0) {
                isFilterEnabled = true;
                float highlightAdjustment = 1.0F - this.highlight * 0.08F;
                float shadowAdjustment = this.shadow * 0.08F;
                GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
                highlightShadowFilter.setHighlights(highlightAdjustment);
                highlightShadowFilter.setShadows(shadowAdjustment);
                filterGroup.addFilter(highlightShadowFilter);
            }

            float temperatureAdjustment;
            // Temperature is split around 5000: each step below position 6 is 200, each step above
            // it 400. Position 4 gives 4600, position 9 gives 6200.
            if (this.temperature != 6) {
                isFilterEnabled = true;

                if (this.temperature < 6) {
                    temperatureAdjustment = 5000.0F + (this.temperature - 6) * 200.0F;
                } else {
                    temperatureAdjustment = 5000.0F + (this.temperature - 6) * 400.0F;
                }

                GPUImageWhiteBalanceFilter temperatureFilter = new GPUImageWhiteBalanceFilter();
                temperatureFilter.setTemperature(temperatureAdjustment);
                filterGroup.addFilter(temperatureFilter);
            }

            // Black vignette centred in the image, starting at 0.3 and ending at 1 - vignette /
            // 100; position 10 gives an end of 0.9.
            if (this.vignette != 0) {
                isFilterEnabled = true;
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5F;
                centerPoint.y = 0.5F;
                filterGroup.addFilter(new GPUImageVignetteFilter(centerPoint, new float[]{0.0F, 0.0F, 0.0F}, 0.3F, 1.0F - this.vignette * 0.01F));
            }

            // The lookup image path is the thumbnail path with thumb_ removed and jpg turned into
            // png, so effects/thumb_effect_00003.jpg reads effects/effect_00003.png, decoded
            // within 512 by 512.
            if (!this.currentEffect.contains("thumb_effect_00001")) {
                isFilterEnabled = true;
                GPUImageTwoInputFilter lookupFilter = new GPUImageLookupFilter();
                Bitmap lookupImage = BitmapUtils.decodeAsset(this, new int[]{512, 512}, this.currentEffect.replace("thumb_", "").replace("jpg", "png"));
                lookupFilter.setBitmap(lookupImage);
                filterGroup.addFilter(lookupFilter);
            }

            // With no adjustment and no effect a pass-through filter replaces the group, so
            // earlier adjustments are removed from the view.
            if (isFilterEnabled) {
                this.gpuView.setFilter(filterGroup);
                this.gpuView.requestRender();
                this.applyEffectPreview();
            } else {
                this.gpuView.setFilter(new GPUImageFilter());
                this.gpuView.requestRender();
                this.applyEffectPreview();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Receives ImageLoadTask's bitmaps; with both present it stores them, builds the views and
     * shows the frame list. If either is null a message is shown and the screen closes.
     */
    public final void setImages(Bitmap previewImage, Bitmap fullImage) {
        if (previewImage != null && fullImage != null) {
            this.previewBitmap = previewImage;
            this.originalBitmap = fullImage;
            this.initViews();
            loadFrames();
            return;
        }
        try {
            Toast.makeText(this, "Couldn't handle this image, It has large size!", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the toolbar's done/save item and the navigation icon by editMode; the same item acts
     * as done inside a panel and as save outside one. Every path ends by restoring the save icon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.editMode == 0) {
            // With no panel open, save starts requestSave and the navigation icon closes the
            // screen.
            if (item.getItemId() == R.id.menu_save) {
                this.requestSave();
            } else if (item.getItemId() == android.R.id.home) {
                this.finish();
            }
        } else if (this.editMode == 1) {
            if (item.getItemId() == R.id.menu_save) {
                // Done in the text panel turns the preview's drawing into a sticker bitmap when
                // there is text.
                this.textContent = previewText.getText().toString();

                if (!this.textContent.equals("")) {
                    // The bitmap is copied out of the drawing cache before the cache is disabled,
                    // since disabling the cache releases its bitmap.
                    previewText.setDrawingCacheEnabled(true);
                    previewText.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap textBitmap = Bitmap.createBitmap(previewText.getDrawingCache());
                    previewText.setDrawingCacheEnabled(false);

                    boolean found = false;

                    // The sticker opened for editing is the one whose edit flag is set; it takes
                    // the new bitmap and text state and loses the flag. Without such a sticker a
                    // new one is added.
                    for (int i = 0; i < this.photoLayout.getChildCount(); i++) {
                        try {
                            if (this.photoLayout.getChildAt(i) instanceof StickerView) {
                                if (((StickerView) this.photoLayout.getChildAt(i)).isEdit()) {
                                    found = true;

                                    ((StickerView) this.photoLayout.getChildAt(i)).setEdit(false);
                                    ((StickerView) this.photoLayout.getChildAt(i)).setText(this.textContent);
                                    ((StickerView) this.photoLayout.getChildAt(i)).setColor(this.textColor);
                                    ((StickerView) this.photoLayout.getChildAt(i)).setFont(this.fontPath);
                                    ((StickerView) this.photoLayout.getChildAt(i)).setAlign((Integer) this.alignButton.getTag());
                                    ((StickerView) this.photoLayout.getChildAt(i)).setCircle((Integer) this.circleButton.getTag());
                                    ((StickerView) this.photoLayout.getChildAt(i)).setBitmap(textBitmap, false);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                        }
                    }

                    if (!found) {
                        this.addBitmapTextSticker(textBitmap);
                    }
                } else {
                    // Nothing is overwritten, so no sticker stays flagged for a later save.
                    this.clearEditState();
                }
            } else if (item.getItemId() == android.R.id.home) {
                // Cancel clears the edit flags so the edited sticker keeps its old look.
                this.clearEditState();
            }

            // Whatever the item, the text panel closes, the tools unlock and the keyboard hides.
            this.textLayout.setVisibility(View.GONE);
            this.editMode = 0;
            this.titleView.setText(this.getResources().getString(R.string.editphoto));
            this.setControlsClickable(true);
            this.hideKeyboard();
        } else if (this.editMode == 2) {
            // Done in the blur panel makes the blurred snapshot the photo in both gpuView and
            // filteredImageView; cancel leaves the photo as it was.
            if (item.getItemId() == R.id.menu_save) {
                this.gpuView.setImage(this.snapshot);
                this.filteredImageView.setImageBitmap(this.snapshot);
            }

            this.blurLayout.setVisibility(View.GONE);
            this.blurButton.setVisibility(View.GONE);
            this.editMode = 0;
            this.titleView.setText(this.getResources().getString(R.string.editphoto));
            this.setControlsClickable(true);
        } else if (this.editMode == 3) {

            // Done makes the current values the new restore point; any other item restores the
            // last committed values and re-renders.
            if (item.getItemId() == R.id.menu_save) {
                this.savedExposure = this.exposure;
                this.savedContrast = this.contrast;
                this.savedHighlight = this.highlight;
                this.savedShadow = this.shadow;
                this.savedSharpen = this.sharpen;
                this.savedTemperature = this.temperature;
                this.savedVignette = this.vignette;
            } else {
                this.exposure = this.savedExposure;
                this.contrast = this.savedContrast;
                this.highlight = this.savedHighlight;
                this.shadow = this.savedShadow;
                this.sharpen = this.savedSharpen;
                this.temperature = this.savedTemperature;
                this.vignette = this.savedVignette;
                this.applyFilters();
            }

            this.controlLayout.setVisibility(View.VISIBLE);
            this.listRecycler.setVisibility(View.VISIBLE);

            this.changeLayout.setVisibility(View.GONE);
            this.sliderLayout.setVisibility(View.GONE);

            this.editMode = 0;
            this.sliderMode = 0;

            this.titleView.setText(this.getResources().getString(R.string.editphoto));
            this.setControlsClickable(true);
        }

        // The save icon returns in every mode, panel or not.
        this.setSaveIcon(this.saveIcon);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the tinted done and save icons and then the toolbar; the save item gets its icon
     * later, in onCreateOptionsMenu.
     */
    @SuppressLint({"PrivateResource"})
    public final void setupToolbarStyle(Intent intent) {
        this.toolbarColor = ContextCompat.getColor(this, R.color.colorPrimary);
        this.toolbarTextColor = ContextCompat.getColor(this, R.color.toolbar_widget);
        // An earlier title is kept if one is set; otherwise the edit-photo string is used.
        this.titleText = !TextUtils.isEmpty(this.titleText) ? this.titleText : this.getResources().getString(R.string.editphoto);

        this.doneIcon = ContextCompat.getDrawable(this, R.drawable.ic_done);
        // mutate gives each icon its own state, so the colour filter does not tint other uses of
        // the same drawable resource.
        this.doneIcon.mutate();
        this.doneIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_ATOP);

        this.saveIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_save);
        this.saveIcon.mutate();
        this.saveIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_ATOP);

        this.setupToolbar();
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(this.toolbarColor);
        toolbar.setTitleTextColor(this.toolbarTextColor);

        this.titleView = toolbar.findViewById(R.id.toolbarTitle);
        this.titleView.setTextColor(this.toolbarTextColor);
        this.titleView.setText(this.titleText);
        this.titleView.setTypeface(Typeface.createFromAsset(this.getAssets(), AppState.defaultFont));

        // The cancel icon is the navigation icon, which reports android.R.id.home to
        // onOptionsItemSelected.
        final Drawable cancelIcon = ContextCompat.getDrawable(this, R.drawable.ic_cross4).mutate();
        cancelIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(cancelIcon);

        // The toolbar becomes the action bar so the menu inflates into it; its built-in title is
        // hidden because titleView shows the title.
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    @SuppressLint("PrivateResource")
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_activity, menu);
        this.saveMenuItem = menu.findItem(R.id.menu_save);
        // A menu item with an action view gets the clicks on that view, so they are forwarded to
        // onOptionsItemSelected by hand.
        this.saveMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.this.onOptionsItemSelected(EditActivity.getSaveMenuItem(EditActivity.this));
            }
        });
        this.setSaveIcon(this.saveIcon);
        return true;
    }

    /**
     * The toolbar item is an action view that shows its title beside its icon, so the icon is set
     * on both.
     */
    public final void setSaveIcon(Drawable icon) {
        // 24 dp in pixels, for example 72 at density 3; setCompoundDrawables draws with the bounds
        // already set on the drawable, so they are set here.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        // saveMenuItem is created in onCreateOptionsMenu, so this method needs the menu to exist.
        this.saveMenuItem.setIcon(icon);
        ((TextView) this.saveMenuItem.getActionView()).setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Back closes an open panel as cancel does, or closes the screen when none is open. For an
     * open panel it returns false without calling super, skipping the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.editMode == 0) {
                this.finish();
            } else if (this.editMode == 1) {
                // Clears the edit flags so the edited sticker keeps its old look.
                this.clearEditState();
                this.editMode = 0;
                this.textLayout.setVisibility(View.GONE);
                this.titleView.setText(this.getResources().getString(R.string.editphoto));
                this.setControlsClickable(true);
                this.setSaveIcon(this.saveIcon);
                return false;
            } else if (this.editMode == 2) {
                // The blurred snapshot is dropped and the photo stays as it was.
                this.editMode = 0;
                this.blurLayout.setVisibility(View.GONE);
                this.blurButton.setVisibility(View.GONE);
                this.titleView.setText(this.getResources().getString(R.string.editphoto));
                this.setControlsClickable(true);
                this.setSaveIcon(this.saveIcon);
                return false;
            } else if (this.editMode == 3) {
                // Restores the last committed adjustment values and re-renders, as cancel does.
                this.exposure = this.savedExposure;
                this.contrast = this.savedContrast;
                this.highlight = this.savedHighlight;
                this.shadow = this.savedShadow;
                this.sharpen = this.savedSharpen;
                this.temperature = this.savedTemperature;
                this.vignette = this.savedVignette;
                this.applyFilters();
                this.editMode = 0;
                this.sliderMode = 0;
                this.controlLayout.setVisibility(View.VISIBLE);
                this.listRecycler.setVisibility(View.VISIBLE);
                this.changeLayout.setVisibility(View.GONE);
                this.sliderLayout.setVisibility(View.GONE);
                this.titleView.setText(this.getResources().getString(R.string.editphoto));
                this.setControlsClickable(true);
                this.setSaveIcon(this.saveIcon);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 102 is the code passed by requestSave, so the save is retried once permission is
        // granted. A denial does nothing.
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.requestSave();
                }

                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Locks or unlocks the eight tool icons and the canvas; panels lock them on open and every
     * close path unlocks them.
     */
    public final void setControlsClickable(boolean clickable) {
        this.icFrame.setClickable(clickable);
        this.icEffect.setClickable(clickable);
        this.icHeart.setClickable(clickable);
        this.icText.setClickable(clickable);
        this.icCaption.setClickable(clickable);
        this.icAdjust.setClickable(clickable);
        this.icBlur.setClickable(clickable);
        this.icErase.setClickable(clickable);
        this.photoLayout.setClickable(clickable);
    }

    /**
     * Sets the 30 dp thumb, draws 13 tick marks and installs the listener. With a 1080 px screen
     * and 90 px thumb, sliderStep is (1080 - 180) / 12 = 75; ticks start at x 75, y 120 and sit 75
     * px apart up to x 975. Exceptions are swallowed.
     */
    public final void setupSlider() {
        try {
            Bitmap mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_slidersmall);
            this.thumbSize = DisplayUtils.dpToPx(this, 30.0F);
            this.slider.setThumb(new BitmapDrawable(this.getResources(), ImageUtils.scaleBitmap(mBitmap, this.thumbSize, this.thumbSize)));
            int startX = this.thumbSize - this.thumbSize / 3 / 2;
            int startY = this.thumbSize + this.thumbSize / 3;
            this.sliderCenter = this.screenWidth / 2;
            this.sliderStep = (this.screenWidth - this.thumbSize * 2) / 12;

            // One tick mark for each of the 13 slider positions
            for (int i = 0; i < 12 + 1; i++) {
                // Each tick is drawn in a box a third of the thumb size, 30 px in the example,
                // from the unscaled thumb image.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.thumbSize / 3, this.thumbSize / 3);
                layoutParams.setMargins(startX, startY, 0, 0);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(mBitmap);

                this.sliderLayout.addView(imageView);

                startX += this.sliderStep;
            }

            // The slider is raised above the ticks just added.
            this.slider.bringToFront();
            this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging only the label follows the thumb.
                    if (fromUser) {
                        EditActivity.invokeSetSliderValue(EditActivity.this, progress);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the position is stored into the value sliderMode picks, the label
                    // is redrawn and the filters are rebuilt once, so a drag renders once rather
                    // than at every step.
                    if (EditActivity.getSliderMode(EditActivity.this) == 1) {
                        EditActivity.setExposure(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 2) {
                        EditActivity.setContrast(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 3) {
                        EditActivity.setSharpen(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 4) {
                        EditActivity.setHighlight(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 5) {
                        EditActivity.setShadow(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 6) {
                        EditActivity.setTemperature(EditActivity.this, seekBar.getProgress());
                    } else if (EditActivity.getSliderMode(EditActivity.this) == 7) {
                        EditActivity.setVignette(EditActivity.this, seekBar.getProgress());
                    }

                    EditActivity.invokeSetSliderValue(EditActivity.this, seekBar.getProgress());
                    EditActivity.invokeApplyFilters(EditActivity.this);
                }
            });
        } catch (Exception e) {

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1023 takes the bitmap left in EraseActivity's static field.
        // Request 1025 is the SaveActivity start in SaveTask, and its OK result closes this screen
        // with OK too.
        if (resultCode == RESULT_OK && requestCode == 1023) {
            this.gpuView.setImage(EraseActivity.originalBitmap);
            this.gpuView.requestRender();
            this.filteredImageView.setImageBitmap(EraseActivity.originalBitmap);
        } else if (resultCode == RESULT_OK && requestCode == 1025) {
            this.setResult(RESULT_OK);
            this.finish();
        }

    }

    /**
     * Lists the stickers folder, prefixes each name with the folder so it opens as an asset path,
     * and shows the list with the shared asset click routing. Nothing changes when the list is
     * null.
     */
    public final void loadStickers() {
        try {
            this.assetNames = this.getAssets().list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.assetNames != null) {
            List mFiles = new ArrayList();
            for (String file : this.assetNames) {
                mFiles.add("stickers/" + file);
            }

            this.assetNames = (String[]) mFiles.toArray(new String[mFiles.size()]);
            this.assetAdapter = new AssetAdapter(this.assetNames, this);
            this.listRecycler.setAdapter(this.assetAdapter);
            this.bindAssetListener();
        }

    }

    /**
     * Same as loadStickers for the backgrounds folder; setImages calls it so frames are listed
     * first.
     */
    public final void loadFrames() {
        Log.d("MEMORY_CHECK", "loadFrame start");
        try {
            this.assetNames = getAssets().list("backgrounds");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.assetNames != null) {
            List mFiles = new ArrayList();
            for (String file : assetNames) {
                mFiles.add("backgrounds/" + file);
            }

            this.assetNames = (String[]) mFiles.toArray(new String[mFiles.size()]);
            this.assetAdapter = new AssetAdapter(this.assetNames, this);
            this.listRecycler.setAdapter(this.assetAdapter);
            this.bindAssetListener();
        }
        Log.d("MEMORY_CHECK", "loadFrame finish");
    }

    /**
     * Same as loadStickers for the texts folder, the captions list.
     */
    public final void loadTexts() {
        try {
            this.assetNames = this.getAssets().list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.assetNames != null) {
            List mFiles = new ArrayList();
            for (String file : this.assetNames) {
                mFiles.add("texts/" + file);
            }

            this.assetNames = (String[]) mFiles.toArray(new String[mFiles.size()]);
            this.assetAdapter = new AssetAdapter(this.assetNames, this);
            this.listRecycler.setAdapter(this.assetAdapter);
            this.bindAssetListener();
        }
    }

    /**
     * Routes a list click by substring of the asset path, first match wins: independence_bg_ sets
     * the background, sticker_ adds an effect sticker, text_ a preset text sticker and snap_ an
     * image sticker. Clicks are ignored while the text, blur or adjust panel is open.
     */
    public final void bindAssetListener() {
        this.assetAdapter.setOnItemClickListener(new AssetAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, String asset) {
                if (EditActivity.getTextLayout(EditActivity.this).getVisibility() == View.GONE && EditActivity.getBlurLayout(EditActivity.this).getVisibility() == View.GONE && EditActivity.getChangeLayout(EditActivity.this).getVisibility() == View.GONE) {
                    if (asset.contains("independence_bg_")) {
                        EditActivity.invokeSetBackground(EditActivity.this, asset);
                    } else if (asset.contains("sticker_")) {
                        EditActivity.invokeAddEffectSticker(EditActivity.this, asset);
                    } else if (asset.contains("text_")) {
                        EditActivity.invokeAddTextSticker(EditActivity.this, asset);
                    } else if (asset.contains("snap_")) {
                        EditActivity.invokeAddImageSticker(EditActivity.this, asset);
                    }

                }
            }
        });
    }

    /**
     * Stores the clicked effect and rebuilds the filters; the click is ignored while a panel is
     * open or when the path lacks thumb_effect_.
     */
    public final void bindEffectListener() {
        this.effectAdapter.setOnItemClickListener(new EffectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, String effect) {
                if (EditActivity.getTextLayout(EditActivity.this).getVisibility() == View.GONE && EditActivity.getBlurLayout(EditActivity.this).getVisibility() == View.GONE && EditActivity.getChangeLayout(EditActivity.this).getVisibility() == View.GONE && effect.contains("thumb_effect_")) {
                    EditActivity.setCurrentEffect(EditActivity.this, effect);
                    EditActivity.invokeApplyFilters(EditActivity.this);
                }
            }
        });
    }

    /**
     * Keeps only thumbnail files from the effects folder; applyFilters derives each full lookup
     * image path from its thumbnail.
     */
    public final void loadEffects() {
        try {
            this.assetNames = this.getAssets().list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.assetNames != null) {
            List<String> assets = new ArrayList();
            for (String asset : this.assetNames) {
                if (asset.contains("thumb_")) {
                    assets.add("effects/" + asset);
                }
            }

            this.assetNames = (String[]) assets.toArray(new String[assets.size()]);

            // The effect adapter needs the list height, so it is created after layout
            this.listRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the adapter is built once per load; the older
                    // removal call serves API levels below 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        EditActivity.getListRecycler(EditActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        EditActivity.getListRecycler(EditActivity.this).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    EditActivity.setEffectAdapter(EditActivity.this, new EffectAdapter(EditActivity.getAssetNames(EditActivity.this), EditActivity.this, EditActivity.getListRecycler(EditActivity.this).getHeight()));
                    EditActivity.getListRecycler(EditActivity.this).setAdapter(EditActivity.getEffectAdapter(EditActivity.this));
                    EditActivity.invokeBindEffectListener(EditActivity.this);
                }
            });
        }

    }

    /**
     * Returns Pictures/ followed by AppState.folderName on external storage, or that folder at the
     * storage root if building the first path throws.
     */
    public final String getSaveDirectory() {
        String filePath;

        try {
            filePath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + AppState.folderName;
        } catch (Exception e) {
            filePath = Environment.getExternalStorageDirectory() + File.separator + AppState.folderName;
        }

        return filePath;
    }

    /**
     * Saves at once when write permission is held; otherwise asks with a rationale and code 102,
     * and onRequestPermissionsResult calls back here on a grant.
     */
    public final void requestSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this.getString(R.string.permission_write_storage_rationale), 102);
        } else {
            new SaveTask().execute();
        }
    }

    /**
     * Captures photoLayout as drawn and writes it as a JPEG at quality 100 into
     * getSaveDirectory(). The effect thumbnails are hidden for the capture only.
     * Returns the absolute path, or "" if setup or writing fails. A failed gallery insert still
     * returns the path.
     */
    public final String saveImage() {
        Bitmap mBitmap;
        String path;
        File dir;

        try {
            // The effect cards are hidden so they do not appear in the capture.
            this.effectImage1.setVisibility(View.GONE);
            this.effectImage2.setVisibility(View.GONE);
            this.effectLayout1.setVisibility(View.GONE);
            this.effectLayout2.setVisibility(View.GONE);
            this.photoLayout.setDrawingCacheEnabled(true);
            this.photoLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The layout's cached bitmap stays usable until the cache is disabled after the file
            // is written.
            mBitmap = this.photoLayout.getDrawingCache();
            // Captured; the thumbnails show again when the effect cards are next opened.
            this.effectImage1.setVisibility(View.VISIBLE);
            this.effectImage2.setVisibility(View.VISIBLE);
            // The file name is the date as yyyyMMdd followed by the current milliseconds and .jpg.
            String time = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
            path = time + String.valueOf(System.currentTimeMillis()) + ".jpg";
            dir = new File(this.getSaveDirectory());
            // Missing folders are created before the file is written.
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            return "";
        }

        String filePath = "";

        try {
            try {
                // The JPEG is compressed into memory and then written in one call; a failure here
                // returns "" since filePath is set only after the write.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                File file = new File(dir.getAbsolutePath() + File.separator + path);
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bos.toByteArray());
                    fos.flush();
                }
                filePath = dir.getAbsolutePath() + File.separator + path;
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
                return filePath;
            }

            try {
                // Registers the file with the media store; a failure is only logged and the path
                // is still returned.
                this.insertImageToGallery(filePath);
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }

            try {
                // The cache is released and the photo preview image cleared once the file exists.
                this.photoLayout.setDrawingCacheEnabled(false);
                this.photoPreview.setImageBitmap(null);
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            return filePath;
        } catch (Exception e) {
            return "";
        } catch (Throwable t) {
            this.photoLayout.setDrawingCacheEnabled(false);
            this.photoPreview.setImageBitmap(null);
            return "";
        }
    }

    /**
     * Creates the interstitial with the ad unit id from resources; when one is closed the next is
     * loaded, so one may be ready for the following save.
     */
    public final void initInterstitialAd(Context context) {
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));
        this.interstitialAd.setAdListener(new AdEventListener() {
            @Override
            public void e() {
                super.e();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void n() {
                super.n();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                EditActivity.invokeRequestAd(EditActivity.this);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                super.c();
            }

            @Override
            public void d() {
                super.d();
            }
        });
    }

    /**
     * Does nothing until initInterstitialAd has created the ad.
     */
    public final void requestAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the interstitial only when one has finished loading; otherwise nothing happens.
     */
    public final void dismissAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * "_data" and "mime_type" are the media store's file path and MIME type columns; the new row
     * points at the file saveImage already wrote.
     */
    public final void insertImageToGallery(String filePath) {
        ContentValues values = new ContentValues();
        values.put("_data", filePath);
        values.put("mime_type", "image/jpeg");
        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Hides the soft keyboard through the focused view's window; with no focused view nothing is
     * done.
     */
    public final void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Clears the edit flag on every sticker so no later Done in the text panel overwrites one.
     */
    public final void clearEditState() {
        for (int i = 0; i < this.photoLayout.getChildCount(); i++) {
            try {
                if (this.photoLayout.getChildAt(i) instanceof StickerView) {
                    ((StickerView) this.photoLayout.getChildAt(i)).setEdit(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Deselects every sticker; handle hits in dispatchTouchEvent only count on a focusable
     * sticker.
     */
    public final void clearChildFocus() {
        for (int i = 0; i < this.photoLayout.getChildCount(); i++) {
            try {
                if (this.photoLayout.getChildAt(i) instanceof StickerView) {
                    this.photoLayout.getChildAt(i).setFocusable(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Renders the current gpuView filter onto a full-size bitmap in a FilterTask and puts the
     * result in the target view. effectMode 1 wins over frameMode 1; with neither set, the photo
     * is the target. Tasks started with execute run one after another, so results land in call
     * order.
     */
    public final void applyEffectPreview() {
        GPUImage filter = this.gpuView.getGPUImage();

        if (this.effectMode == 1) {
            new FilterTask(new ImageViewResultCallback(this.filteredImageView), this.originalBitmap).execute(filter);
        } else if (this.frameMode == 1) {
            new FilterTask(new ImageViewResultCallback(this.frameImageView), this.frameBitmap).execute(filter);
        } else {
            new FilterTask(new ImageViewResultCallback(this.filteredImageView), this.originalBitmap).execute(filter);
        }
    }

    /**
     * Delivers a FilterTask result to one image view; FilterTask calls it from onPostExecute, on
     * the main thread.
     */
    public static class ImageViewResultCallback implements ResultCallback {
        public final ImageView renderedResult;

        public ImageViewResultCallback(ImageView view) {
            this.renderedResult = view;
        }

        @Override
        public void onResult(Bitmap result) {
            this.renderedResult.setImageBitmap(result);
        }
    }

    /**
     * Adds an effect sticker from a list thumbnail: the view is added to the canvas, then the full
     * image, the path without thumb_, is decoded within 720 by 720 and scaled so its longer side
     * is half the screen width. On a 1080 px screen 600 by 300 becomes 540 by 270, and 300 by 600
     * becomes 270 by 540.
     */
    public final void addEffectSticker(final String path) {
        StickerView assetImageView = new StickerView(this, false);

        // The sticker view fills the canvas and is aligned top and bottom with the view whose id
        // is image.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        rlp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        this.photoLayout.addView(assetImageView, rlp);

        Bitmap image = BitmapUtils.decodeAsset(this, new int[]{720, 720}, path.replace("thumb_", ""));
        if (image.getWidth() >= image.getHeight()) {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2, this.screenWidth / 2 * image.getHeight() / image.getWidth());
        } else {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2 * image.getWidth() / image.getHeight(), this.screenWidth / 2);
        }

        assetImageView.setBitmap(image, true);
        assetImageView.setTag(path);
    }

    /**
     * Like addEffectSticker, but the path is decoded as given, within 512 by 512.
     */
    public final void addImageSticker(final String path) {
        StickerView assetImageView = new StickerView(this, false);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        rlp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);

        this.photoLayout.addView(assetImageView, rlp);

        Bitmap image = BitmapUtils.decodeAsset(this, new int[]{512, 512}, path);
        if (image.getWidth() >= image.getHeight()) {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2, this.screenWidth / 2 * image.getHeight() / image.getWidth());
        } else {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2 * image.getWidth() / image.getHeight(), this.screenWidth / 2);
        }

        assetImageView.setBitmap(image, true);
        assetImageView.setTag(path);
    }

    /**
     * Like addEffectSticker, but the StickerView is built with true, as addBitmapTextSticker does,
     * and the image comes from the captions list.
     */
    public final void addPresetTextSticker(final String path) {
        StickerView assetImageView = new StickerView(this, true);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        rlp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);

        this.photoLayout.addView(assetImageView, rlp);

        Bitmap image = BitmapUtils.decodeAsset(this, new int[]{720, 720}, path.replace("thumb_", ""));
        if (image.getWidth() >= image.getHeight()) {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2, this.screenWidth / 2 * image.getHeight() / image.getWidth());
        } else {
            image = ImageUtils.scaleBitmap(image, this.screenWidth / 2 * image.getWidth() / image.getHeight(), this.screenWidth / 2);
        }

        assetImageView.setBitmap(image, true);
        assetImageView.setTag(path);
    }

    /**
     * Adds a sticker from the text panel's rendered bitmap and stores the text, colour, font,
     * alignment and circle state on it, so opening it later refills the panel. Its tag is text.
     */
    public final void addBitmapTextSticker(Bitmap stickerBitmap) {
        StickerView textStickerView = new StickerView(this, true);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        rlp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);

        this.photoLayout.addView(textStickerView, rlp);
        textStickerView.setBitmap(stickerBitmap, true);
        textStickerView.setTag("text");

        textStickerView.setColor(this.textColor);
        textStickerView.setFont(this.fontPath);
        textStickerView.setText(this.textContent);
        textStickerView.setAlign((Integer) this.alignButton.getTag());
        textStickerView.setCircle((Integer) this.circleButton.getTag());
    }

    /**
     * Shows the background at path and keeps a second decode as frameBitmap for frame filtering
     * and the frame card; the frame view shows it unfiltered until the next frame render.
     */
    public final void setBackgroundImage(String path) {
        this.frameImageView.setImageBitmap(BitmapUtils.decodeAsset(this, new int[]{1440, 1440}, path));

        this.frameBitmap = BitmapUtils.decodeAsset(this, new int[]{1440, 1440}, path);
        this.effectImage2.setImageBitmap(this.frameBitmap);
    }

    /**
     * Moves the touch to the mask's top-left corner and starts an OffsetRenderTask there, unless a
     * render is running or a coordinate is -1. A touch at (500, 500) with a 432 px mask starts at
     * (284, 284); negatives clamp to 0, and values past the preview's width or height become 10 px
     * inside that edge.
     */
    public final void applyBlur() {
        if (this.touchX != -1 && this.touchY != -1) {
            if (this.maskEnabled) {
                this.touchX -= this.maskBitmap.getWidth() / 2;
                this.touchY -= this.maskBitmap.getHeight() / 2;
                if (this.touchX < 0) {
                    this.touchX = 0;
                }

                if (this.touchY < 0) {
                    this.touchY = 0;
                }

                if (this.touchX > this.previewBitmap.getWidth()) {
                    this.touchX = this.previewBitmap.getWidth() - 10;
                }

                if (this.touchY > this.previewBitmap.getHeight()) {
                    this.touchY = this.previewBitmap.getHeight() - 10;
                }

                new OffsetRenderTask(this.touchX, this.touchY).execute();
            }
        }
    }

    /**
     * Sets each non-empty part of the style on the preview and records it for the sticker; an
     * empty string leaves that part unchanged, so callers pass "" for parts they keep. Setting the
     * input text also reaches the preview through the text watcher.
     */
    public final void applyTextStyle(String color, String path, String text) {
        if (!text.equals("")) {
            previewText.setText(text);
            this.textInput.setText(text);
            this.textContent = text;
        }

        if (!color.equals("")) {
            previewText.setTextColor(Color.parseColor(color));
            this.textColor = color;
        }

        if (!path.equals("")) {
            previewText.setTypeface(Typeface.createFromAsset(this.getAssets(), path));
            this.fontPath = path;
        }
    }

    /**
     * Cycles the preview alignment centre, left, right and back to centre, keeping the state in
     * the align tag as 1, 2 and 3.
     */
    public final void toggleAlign() {
        if (this.alignButton.getTag().equals(1)) {
            previewText.setGravity(Gravity.LEFT);
            this.alignButton.setImageResource(R.drawable.ic_alignleft);
            this.alignButton.setTag(2);
        } else if (this.alignButton.getTag().equals(2)) {
            previewText.setGravity(Gravity.RIGHT);
            this.alignButton.setImageResource(R.drawable.ic_alignright);
            this.alignButton.setTag(3);
        } else if (this.alignButton.getTag().equals(3)) {
            previewText.setGravity(Gravity.CENTER);
            this.alignButton.setImageResource(R.drawable.ic_centertextalignment);
            this.alignButton.setTag(1);
        }

    }

    /**
     * Toggles the white shadow on the preview; tag 1 is on and 0 off.
     */
    public final void toggleCircle() {
        if (this.circleButton.getTag().equals(0)) {
            this.circleButton.setImageResource(R.drawable.ic_circlepressed);
            this.circleButton.setTag(1);
            previewText.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
        } else if (this.circleButton.getTag().equals(1)) {
            this.circleButton.setTag(0);
            this.circleButton.setImageResource(R.drawable.ic_circle);
            previewText.setShadowLayer(0, 0, 0, Color.WHITE);
        }

    }

    /**
     * Lists the fonts folder afresh on each call, so each name gets the folder prefix once, and
     * shows the fonts in fontRecycler; a pick changes only the preview font.
     */
    public final void loadFonts() {
        try {
            this.fontNames = this.getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.fontNames != null) {
            for (int i = 0; i < this.fontNames.length; i++) {
                fontNames[i] = "fonts/" + fontNames[i];
            }
            FontAdapter fontAdapter = new FontAdapter(this.fontNames, this);
            this.fontRecycler.setAdapter(fontAdapter);

            fontAdapter.setOnItemClickListener(new FontAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, String font) {
                    EditActivity.invokeApplyTextStyle(EditActivity.this, "", font, "");
                }
            });

        }
    }

    /**
     * Sets the toolbar title for sliderMode 1 to 7; mode 0 leaves the title as it is. Errors, out
     * of memory included, are swallowed.
     */
    public final void updateSliderTitle() {
        try {
            if (this.sliderMode == 1) {
                this.titleView.setText(this.getResources().getString(R.string.editexposure));
            } else if (this.sliderMode == 2) {
                this.titleView.setText(this.getResources().getString(R.string.editcontrast));
            } else if (this.sliderMode == 3) {
                this.titleView.setText(this.getResources().getString(R.string.editsharpen));
            } else if (this.sliderMode == 4) {
                this.titleView.setText(this.getResources().getString(R.string.edithightlightsave));
            } else if (this.sliderMode == 5) {
                this.titleView.setText(this.getResources().getString(R.string.editshadowsave));
            } else if (this.sliderMode == 6) {
                this.titleView.setText(this.getResources().getString(R.string.edittemperature));
            } else if (this.sliderMode == 7) {
                this.titleView.setText(this.getResources().getString(R.string.editvignette));
            }
        } catch (Exception | OutOfMemoryError e) {

        }
    }

    /**
     * Lists sampleTexts in the vertical list built in onCreate; a tap puts the row's text in
     * textInput, which the text watcher copies to the preview.
     */
    public class TextSampleAdapter extends RecyclerView.Adapter<TextSampleAdapter.SampleViewHolder> {
        public ArrayList items;

        public TextSampleAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(SampleViewHolder holder, int position) {
            holder.textView.setText(items.get(position).toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one this row was last bound with; each bind installs a new
                    // listener.
                    EditActivity.this.selectedText = TextSampleAdapter.this.items.get(position).toString();
                    EditActivity.getTextInput(EditActivity.this).setText(EditActivity.this.selectedText);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout, parent, false);
            return new SampleViewHolder(view);
        }

        public class SampleViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public SampleViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Decodes the file twice within 1440 by 1440: one copy scaled down to maxWidth for the preview
     * and one kept as the full image. A 1440 by 1080 image on a 1080 px screen gives a 1080 by 810
     * preview. Exceptions leave null entries, which setImages treats as failure.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap[]> {
        public final String imagePath;
        public final int maxWidth;

        public ImageLoadTask(String imagePath, int maxWidth) {
            this.imagePath = imagePath;
            this.maxWidth = maxWidth;
        }

        @Override
        public Bitmap[] doInBackground(Void... params) {
            Bitmap[] bitmaps = {null, null};
            try {
                Bitmap bitmap = BitmapUtils.decodeFile(MyApplication.context, new int[]{1440, 1440}, new File(imagePath).getAbsolutePath());
                Bitmap fullBitmap = BitmapUtils.decodeFile(MyApplication.context, new int[]{1440, 1440}, new File(imagePath).getAbsolutePath());
                // The preview is scaled down to the screen width
                bitmaps[0] = bitmap != null && bitmap.getWidth() > maxWidth
                        ? ImageUtils.scaleBitmap(bitmap, maxWidth, maxWidth * bitmap.getHeight() / bitmap.getWidth()) : bitmap;
                bitmaps[1] = fullBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmaps;
        }

        @Override
        public void onPreExecute() {
            // onCreate has already shown the loading state; it is hidden again before setImages
            // runs.
            EditActivity.this.showLoading();
        }

        @Override
        public void onPostExecute(Bitmap[] bitmaps) {
            EditActivity.this.hideLoading();
            EditActivity.invokeSetImages(EditActivity.this, bitmaps[0], bitmaps[1]);
        }
    }

    /**
     * Renders the given GPUImage's current filter onto originalImage off the main thread and
     * passes the bitmap to resultCallback. With no image it renders the GPUImage's own image; if
     * rendering throws, the unfiltered image is passed on.
     */
    public static class FilterTask extends AsyncTask<GPUImage, Void, Bitmap> {
        public final ResultCallback resultCallback;
        public final Bitmap originalImage;

        public FilterTask(ResultCallback callback, Bitmap image) {
            this.resultCallback = callback;
            this.originalImage = image;
        }

        @Override
        public Bitmap doInBackground(GPUImage... params) {
            Bitmap image = this.originalImage;
            if (image == null) {
                return params[0].getBitmapWithFilterApplied();
            }
            try {
                return params[0].getBitmapWithFilterApplied(image);
            } catch (Exception e) {
                return this.originalImage;
            }
        }

        @Override
        public void onPostExecute(Bitmap mBitmap) {
            this.resultCallback.onResult(mBitmap);
        }
    }

    /**
     * Receives a rendered bitmap on the main thread from FilterTask.
     */
    public interface ResultCallback {
        void onResult(Bitmap result);
    }

    /**
     * doInBackground does nothing; the save runs in onPostExecute so that saveImage, which changes
     * view visibility and reads the drawing cache, runs on the main thread. On success
     * SaveActivity opens with the file path as data under request 1025 and a loaded interstitial
     * shows; on failure a message appears.
     */
    public class SaveTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPostExecute(String result) {
            EditActivity.setSavedPath(EditActivity.this, EditActivity.invokeSaveImage(EditActivity.this));
            EditActivity.setSaving(EditActivity.this, false);
            if (EditActivity.getSavedPath(EditActivity.this).equals("")) {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(EditActivity.this, SaveActivity.class);
                intent.setData(Uri.parse(EditActivity.getSavedPath(EditActivity.this)));
                EditActivity.this.startActivityForResult(intent, 1025);
                EditActivity.invokeDismissAd(EditActivity.this);
            }
        }

        @Override
        public void onPreExecute() {
            EditActivity.setSaving(EditActivity.this, true);
        }

        @Override
        public String doInBackground(Void... params) {
            return "";
        }
    }

    /**
     * Builds the blur preview for one touch: the sharp area under the mask at (x, y) is cut from
     * the preview, a blurred copy of the whole preview becomes snapshot, and the sharp area is
     * drawn back at the same spot. maskEnabled is cleared for the run so applyBlur starts no
     * second task.
     */
    public class OffsetRenderTask extends AsyncTask<Void, Void, Bitmap> {
        public int x;
        public int y;

        public OffsetRenderTask(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            try {
                Bitmap masked = ImageUtils.applyMask(EditActivity.getPreviewBitmap(EditActivity.this), EditActivity.getMaskBitmap(EditActivity.this), x, y);
                EditActivity.setSnapshot(EditActivity.this, BlurUtils.blur(EditActivity.getPreviewBitmap(EditActivity.this), 8));
                // The sharp masked area is drawn back over the blurred copy
                new Canvas(EditActivity.getSnapshot(EditActivity.this)).drawBitmap(masked, x, y, new Paint());
                // The cut-out is recycled once drawn; snapshot keeps the composed result, which
                // becomes the photo only on Done.
                masked.recycle();
                return EditActivity.getSnapshot(EditActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure null is returned, and onPostExecute puts that into the blur view.
                return null;
            }
        }

        @Override
        public void onPreExecute() {
            EditActivity.setMaskEnabled(EditActivity.this, false);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            EditActivity.getBlurButton(EditActivity.this).setImageBitmap(bitmap);
            EditActivity.setMaskEnabled(EditActivity.this, true);
        }
    }

    /**
     * Static accessors and invokers used by the listeners and inner tasks; each reads, writes or
     * calls one member of the given instance, and each setter returns the value it stored.
     */
    public static ImageView getCircleButton(EditActivity instance) {
        return instance.circleButton;
    }

    public static ImageView getBlurButton(EditActivity instance) {
        return instance.blurButton;
    }

    public static void invokeHideKeyboard(EditActivity instance) {
        instance.hideKeyboard();
    }

    public static void invokeLoadFonts(EditActivity instance) {
        instance.loadFonts();
    }

    public static String[] getColorPalette(EditActivity instance) {
        return instance.colorPalette;
    }

    public static void invokeToggleAlign(EditActivity instance) {
        instance.toggleAlign();
    }

    public static void invokeToggleCircle(EditActivity instance) {
        instance.toggleCircle();
    }

    public static void invokeApplyBlur(EditActivity instance) {
        instance.applyBlur();
    }

    public static int getContrast(EditActivity instance) {
        return instance.contrast;
    }

    public static int getSharpen(EditActivity instance) {
        return instance.sharpen;
    }

    public static int getHighlight(EditActivity instance) {
        return instance.highlight;
    }

    public static int getShadow(EditActivity instance) {
        return instance.shadow;
    }

    public static int getTemperature(EditActivity instance) {
        return instance.temperature;
    }

    public static int getVignette(EditActivity instance) {
        return instance.vignette;
    }

    public static RelativeLayout getBlurLayout(EditActivity instance) {
        return instance.blurLayout;
    }

    public static String getSavedPath(EditActivity instance) {
        return instance.savedPath;
    }

    public static void invokeApplyFilters(EditActivity instance) {
        instance.applyFilters();
    }

    public static RelativeLayout getPhotoLayout(EditActivity instance) {
        return instance.photoLayout;
    }

    public static RecyclerView getListRecycler(EditActivity instance) {
        return instance.listRecycler;
    }

    public static EffectAdapter getEffectAdapter(EditActivity instance) {
        return instance.effectAdapter;
    }

    public static String[] getAssetNames(EditActivity instance) {
        return instance.assetNames;
    }

    public static void invokeBindEffectListener(EditActivity instance) {
        instance.bindEffectListener();
    }

    public static void invokeRequestAd(EditActivity instance) {
        instance.requestAd();
    }

    public static String invokeSaveImage(EditActivity instance) {
        return instance.saveImage();
    }

    public static void invokeDismissAd(EditActivity instance) {
        instance.dismissAd();
    }

    /**
     * Writes the blur busy flag read by applyBlur and set around each OffsetRenderTask.
     */
    public static boolean setMaskEnabled(EditActivity instance, boolean value) {
        return instance.maskEnabled = value;
    }

    /**
     * frameMode 1 makes applyEffectPreview render onto frameBitmap unless effectMode is 1.
     */
    public static int setFrameMode(EditActivity instance, int value) {
        return instance.frameMode = value;
    }

    public static LinearLayout getOverlay2(EditActivity instance) {
        return instance.overlay2;
    }

    public static ImageView getEffectCheck1(EditActivity instance) {
        return instance.effectCheck1;
    }

    public static ImageView getEffectCheck2(EditActivity instance) {
        return instance.effectCheck2;
    }

    public static RelativeLayout getEffectLayout1(EditActivity instance) {
        return instance.effectLayout1;
    }

    public static RelativeLayout getEffectLayout2(EditActivity instance) {
        return instance.effectLayout2;
    }

    public static TextView getTitleView(EditActivity instance) {
        return instance.titleView;
    }

    public static void invokeLoadFrames(EditActivity instance) {
        instance.loadFrames();
    }

    public static Bitmap getMaskBitmap(EditActivity instance) {
        return instance.maskBitmap;
    }

    public static int getSliderMode(EditActivity instance) {
        return instance.sliderMode;
    }

    public static int getExposure(EditActivity instance) {
        return instance.exposure;
    }

    public static void invokeUpdateSliderTitle(EditActivity instance) {
        instance.updateSliderTitle();
    }

    public static LinearLayout getChangeLayout(EditActivity instance) {
        return instance.changeLayout;
    }

    public static RelativeLayout getSliderLayout(EditActivity instance) {
        return instance.sliderLayout;
    }

    public static Drawable getDoneIcon(EditActivity instance) {
        return instance.doneIcon;
    }

    public static MenuItem getSaveMenuItem(EditActivity instance) {
        return instance.saveMenuItem;
    }

    public static Bitmap getSnapshot(EditActivity instance) {
        return instance.snapshot;
    }

    public static void invokeLoadEffects(EditActivity instance) {
        instance.loadEffects();
    }

    public static void invokeLoadStickers(EditActivity instance) {
        instance.loadStickers();
    }

    public static void invokeLoadTexts(EditActivity instance) {
        instance.loadTexts();
    }

    public static RelativeLayout getTextLayout(EditActivity instance) {
        return instance.textLayout;
    }

    public static RecyclerView getFontRecycler(EditActivity instance) {
        return instance.fontRecycler;
    }

    public static EditText getTextInput(EditActivity instance) {
        return instance.textInput;
    }

    public static AutofitTextView getTextView(EditActivity instance) {
        return instance.previewText;
    }

    public static ImageView getAlignButton(EditActivity instance) {
        return instance.alignButton;
    }

    public static Bitmap getPreviewBitmap(EditActivity instance) {
        return instance.previewBitmap;
    }

    public static LinearLayout getOverlay1(EditActivity instance) {
        return instance.overlay1;
    }

    /**
     * editMode 0 is no panel, 1 text, 2 blur and 3 adjust.
     */
    public static int setEditMode(EditActivity instance, int editMode) {
        return instance.editMode = editMode;
    }

    /**
     * sliderMode 1 to 7 pick exposure, contrast, sharpen, highlight, shadow, temperature and
     * vignette; 0 is none.
     */
    public static int setSliderMode(EditActivity instance, int sliderMode) {
        return instance.sliderMode = sliderMode;
    }

    public static int setExposure(EditActivity instance, int value) {
        return instance.exposure = value;
    }

    public static void invokeSetSliderValue(EditActivity instance, int progress) {
        instance.setSliderValue(progress);
    }

    /**
     * Set from the blur view's touch listener just before applyBlur runs.
     */
    public static int setTouchX(EditActivity instance, int touchX) {
        return instance.touchX = touchX;
    }

    public static int setTouchY(EditActivity instance, int touchY) {
        return instance.touchY = touchY;
    }

    public static int setContrast(EditActivity instance, int value) {
        return instance.contrast = value;
    }

    public static int setSharpen(EditActivity instance, int value) {
        return instance.sharpen = value;
    }

    public static int setHighlight(EditActivity instance, int value) {
        return instance.highlight = value;
    }

    public static int setShadow(EditActivity instance, int value) {
        return instance.shadow = value;
    }

    public static int setTemperature(EditActivity instance, int value) {
        return instance.temperature = value;
    }

    public static int setVignette(EditActivity instance, int value) {
        return instance.vignette = value;
    }

    public static int setEffectMode(EditActivity instance, int value) {
        return instance.effectMode = value;
    }

    public static void invokeSetControlsClickable(EditActivity instance, boolean clickable) {
        instance.setControlsClickable(clickable);
    }

    public static boolean setSaving(EditActivity instance, boolean saving) {
        return instance.saving = saving;
    }

    public static void invokeAddImageSticker(EditActivity instance, String path) {
        instance.addImageSticker(path);
    }

    /**
     * The effect path stored here selects the lookup image at the next applyFilters.
     */
    public static String setCurrentEffect(EditActivity instance, String effect) {
        return instance.currentEffect = effect;
    }

    public static String setSavedPath(EditActivity instance, String path) {
        return instance.savedPath = path;
    }

    /**
     * Written when the blur tool opens, with the preview bitmap itself, and by OffsetRenderTask
     * with each blurred result.
     */
    public static Bitmap setSnapshot(EditActivity instance, Bitmap snapshot) {
        return instance.snapshot = snapshot;
    }

    public static void invokeAddEffectSticker(EditActivity instance, String path) {
        instance.addEffectSticker(path);
    }

    /**
     * Caption assets go to addPresetTextSticker.
     */
    public static void invokeAddTextSticker(EditActivity instance, String path) {
        instance.addPresetTextSticker(path);
    }

    public static void invokeApplyTextStyle(EditActivity instance, String color, String path, String text) {
        instance.applyTextStyle(color, path, text);
    }

    public static void invokeSetBackground(EditActivity instance, String path) {
        instance.setBackgroundImage(path);
    }

    public static EffectAdapter setEffectAdapter(EditActivity instance, EffectAdapter adapter) {
        return instance.effectAdapter = adapter;
    }

    /**
     * Called from ImageLoadTask.onPostExecute; either bitmap may be null, which setImages handles
     * by closing the screen.
     */
    public static void invokeSetImages(EditActivity instance, Bitmap previewImage, Bitmap fullImage) {
        instance.setImages(previewImage, fullImage);
    }
}
