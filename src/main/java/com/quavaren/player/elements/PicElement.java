/*
 * Shows one picture on a page at a position given in stage units, scaled to the screen, and plays
 * its step animations. The constructor inflates one of five layouts: horizontal, vertical or
 * two-way scrolling, plain, or masked. setScale and updatePosition turn actualX, actualY, width
 * and height into layout margins and an image matrix. Callers queue steps with setAnimStartParams,
 * addAnimStep or addAnimDummyStep and the start and end value lists, then call doAnimate. The
 * listeners report step ends and the final end through OnPicElementEvents, and write the last
 * step's values back into x, y, alpha, zoom, rotation and mask. When a loop start index is set,
 * the listeners hand control to the loop set instead.
 */
package com.quavaren.player.elements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zennevel.reader.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PicElement extends CompositeElement {

    private static final String TAG = "ZenneVel5";
    /**
     * Static, so one Matrix is shared by every instance and replaced by each constructor.
     * updatePosition resets it before building each scale.
     */
    private static Matrix matrixImage;
    public static final int GOTO_PIC = 0;
    public static final int GOTO_STEP = 1;
    public static final int GOTO_HIDE = 2;
    /**
     * Fixed 50 by 50 pixel region that the end listener invalidates after a finished animation.
     */
    private final Rect invalidateRect = new Rect(0, 0, 50, 50);
    /**
     * x and y are the element's position in stage units. originalX and originalY keep the
     * constructed position, offsetX included, for revertToOriginal.
     */
    private int x, originalX, y, originalY, index, stageMarginLeft, stageMarginTop, displayWidth, displayHeight;
    public int height, width, parentPage;
    private int animXStart, animYStart, animXEnd, animYEnd;
    private String animName;
    private int animZoomStart, animZoomEnd, animRotationStart, animRotationEnd, animAlphaStart;
    private AnimatorSet animator, animatorLoop;
    private RelativeLayout.LayoutParams currentLayoutParams;
    /**
     * animVirgin stays true until the first doAnimate, and the getCurrent getters switch on it.
     * animRebooted comes from stopAnimation. animCanceled is set by the cancel callbacks and
     * cleared when an animation starts.
     */
    private boolean haveAnimations, masked, animVirgin, animRebooted, animCanceled;
    /**
     * Position in animStepsLocator of the last step that ended. It is -1 before any step ends, and
     * also when a step's key is not found.
     */
    private int animStepCompleted;
    private float currentScale, initialScale, imageWidth, imageHeight;
    private float animScaleToScreen;
    private RelativeLayout layout;
    /**
     * animatorSteps holds the main sequence for animator. animatorLoopSteps holds the sequence
     * that doAnimateLoop plays over and over.
     */
    private List<Animator> animatorSteps, animatorLoopSteps;
    /**
     * animLoopStartIndex -1 means no loop. Any other value makes the end listener start
     * doAnimateLoop instead of applying the final values.
     */
    private int animLoopStartIndex, originalPivotX, originalPivotY;
    /**
     * animStepsLocator stores each step set's hashCode, or the raw index for dummy steps.
     * animStepsIndex stores the caller's index at the same position.
     */
    private List<Integer> animStepsLocator, animStepsIndex;
    private int maskX, maskY;
    private boolean animDummy;
    /**
     * Entry 0 of both lists is the base state. The step listener reads the values for the step at
     * locator position i from entry i + 1.
     */
    private List<AnimStepValues> animStepStartValues, animStepEndValues;
    private long animDelay, animDuration;
    private Handler animDelayHandler, animOffScreenHackHandler;
    private Runnable animDelayRunnable, animOffScreenHackRunnable;
    /**
     * While true, onMeasure reports an enlarged size. The end listener clears it 50 ms after the
     * animation ends.
     */
    public boolean animOffScreenHack;
    private LinkedHashMap<Integer, String> animRuns;
    private int animAlphaEnd;
    public String animAction;
    public OnPicElementEvents onPicElementEvents;
    private ProgressBar progressBar;
    private ScrollView scrollViewVert;
    private HorizontalScrollView scrollViewHorz;
    private RelativeLayout.LayoutParams layoutImage;
    private int pivotX, pivotY;
    private View scrollView, mask;
    public int scrollable;
    private int scrollbar;
    private String scrollpos;
    /**
     * Holds three values, {value, index, reset as 1 or 0}, set by setGoToAnim. It is null when no
     * jump is pending.
     */
    public int[] animGoToAnim;
    /**
     * Holds ANIM_NONE, ANIM_ANIMATING or ANIM_LOOPING. animationIsActive is true for any value
     * other than ANIM_NONE.
     */
    private int animatorState;
    private static final int ANIM_NONE = -1;
    private static final int ANIM_ANIMATING = 0;
    private static final int ANIM_LOOPING = 1;
    /**
     * Codes returned by parsePosition and matched in setImage.
     */
    private static final int POS_TOP = 1;
    private static final int POS_LEFT = 2;
    private static final int POS_RIGHT = 3;
    private static final int POS_CENTER = 4;
    private static final int POS_BOTTOM = 5;

    // Animation listeners
    private AnimatorListenerAdapter listenerAnimation = new AnimatorListenerAdapter() {
        // Clearing the cancel flag here means a set that starts again is not treated as cancelled
        // when it ends.
        public void onAnimationStart(Animator animation) {
            animCanceled = false;
            if (!animDummy) {
                // At start, the logical position becomes the base end entry.
                x = animStepEndValues.get(0).x;
                y = animStepEndValues.get(0).y;
                if (masked) {
                    // Shifts the image against the mask by the first step's start mask offset, in
                    // pixels. For example, maskx 40 at scale 0.5 puts the image at x -20.
                    imageView.setX(-getAnimStepStartValues(1).maskx * currentScale);
                    imageView.setY(-getAnimStepStartValues(1).masky * currentScale);
                }
                if (animDelay != 0) {
                    // The handler and runnable are created once and reused. clear and
                    // stopAnimation remove any pending show.
                    if (animDelayHandler == null) {
                        animDelayHandler = new Handler();
                        animDelayRunnable = new Runnable() {
                            public void run() {
                                setVisibility(View.VISIBLE);
                            }
                        };
                    }
                    // The element appears only after animDelay milliseconds, so a delayed step is
                    // not seen resting at its start values.
                    animDelayHandler.postDelayed(animDelayRunnable, animDelay);
                } else {
                    setVisibility(View.VISIBLE);
                }
            } else
                setVisibility(animDelay > 0 ? View.GONE : View.VISIBLE);
        }

        // The state drops to none before anything else, so animationIsActive is already false
        // during the follow-up work. Dummy animations stop here after that.
        public void onAnimationEnd(Animator animation) {
            animatorState = ANIM_NONE;
            super.onAnimationEnd(animation);
            if (animDummy)
                return;
            // Undoes the hardware layer that beforeAnimation turned on.
            setLayerType(View.LAYER_TYPE_NONE, null);
            if (!animCanceled) {
                if (animLoopStartIndex != -1) {
                    if (PicElement.this != null && animator != null)
                        doAnimateLoop();
                } else {
                    if (PicElement.this != null && onPicElementEvents != null) {
                        // animAlphaEnd already holds the newest alpha passed to
                        // addAnimStepEndValues, which is normally the last step's alpha.
                        setAlpha((float) animAlphaEnd / 100f);
                        refreshDrawableState();
                        invalidate(invalidateRect);
                        requestLayout();
                        // The last end entry becomes the resting state, so later updatePosition
                        // calls lay the view out where the animation left it.
                        if (animStepEndValues.size() > 0) {
                            int lastStep = animStepEndValues.size() - 1;
                            x = animStepEndValues.get(lastStep).x;
                            y = animStepEndValues.get(lastStep).y;
                            actualX = x;
                            actualY = y;
                            animAlphaEnd = animStepEndValues.get(lastStep).alpha;
                            animZoomEnd = animStepEndValues.get(lastStep).zoom;
                            animRotationEnd = animStepEndValues.get(lastStep).rotation;
                            if (masked) {
                                // A mask offset past 99 percent of the size means the mask window
                                // has slid off the picture, so the element is hidden. For example,
                                // width 400 with maskx -397 gives 0.9925 and GONE, while maskx 390
                                // gives 0.975 and is kept.
                                if ((Math.abs((animStepEndValues.get(lastStep).maskx * 1.0f)) / width) > 0.99f
                                        || (Math.abs((animStepEndValues.get(lastStep).masky * 1.0f)) / height) > 0.99f) {
                                    PicElement.this.setVisibility(View.GONE);
                                } else {
                                    maskX = animStepEndValues.get(lastStep).maskx;
                                    maskY = animStepEndValues.get(lastStep).masky;
                                }
                            }
                            if (!animStepEndValues.get(lastStep).visible)
                                PicElement.this.setVisibility(View.GONE);
                        }

                        // Sent only on an uncancelled end without a loop, and only when a listener
                        // is set.
                        onPicElementEvents.onAnimationEnd(getId());
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
                // Reading the position back from getX/getY keeps the values where the cancel froze
                // the view, translation included, converted to stage units without the stage's
                // margins. For example, getX 170 at scale 0.5 with leftMargin 20 gives x 300. A
                // reboot skips this, because stopAnimation(true) wants the element reset, not
                // frozen.
                if (!animRebooted && animStepCompleted > -1) {
                    AnimStepValues animStepValues;
                    // The cancel ends the running step too, so animStepCompleted names the step cut
                    // short. Past the base entry, its index holds the end of the step before it, the
                    // last one that finished.
                    if (animStepCompleted > -1 && animStepCompleted < animStepEndValues.size()) {
                        animStepValues = animStepEndValues.get(animStepCompleted);
                    } else {
                        animStepValues = animStepStartValues.get(0);
                    }
                    x = (int) ((getX() - stageMarginLeft) / currentScale);
                    y = (int) ((getY() - stageMarginTop) / currentScale);
                    actualX = x;
                    actualY = y;
                    animAlphaEnd = (int) (getAlpha() * 100f);
                    animZoomEnd = (int) (getScaleX() * 100f);
                    animRotationEnd = (int) (getRotation());
                    // Uses the stored mask offsets of the chosen step, not the live mask layout,
                    // to decide whether the mask has slid off.
                    if (masked) {
                        if ((Math.abs((animStepValues.maskx * 1.0f)) / width) > 0.99f
                                || (Math.abs((animStepValues.masky * 1.0f)) / height) > 0.99f) {
                            PicElement.this.setVisibility(View.GONE);
                        } else {
                            maskX = animStepValues.maskx;
                            maskY = animStepValues.masky;
                        }
                    }
                    if (!animStepValues.visible)
                        PicElement.this.setVisibility(View.GONE);
                    else
                        PicElement.this.setVisibility(View.VISIBLE);
                }
            }

            // begin - keep the offscreen bug at bay
            if (animOffScreenHack) {
                // Created once. Calling removeCallbacks before postDelayed makes each end restart
                // the 50 ms window instead of queuing another reset.
                if (animOffScreenHackHandler == null) {
                    animOffScreenHackHandler = new Handler();
                    animOffScreenHackRunnable = new Runnable() {
                        public void run() {
                            animOffScreenHack = false;
                        }
                    };
                }
                animOffScreenHackHandler.removeCallbacks(animOffScreenHackRunnable);
                animOffScreenHackHandler.postDelayed(animOffScreenHackRunnable, 50);
            }
            // end - keep the offscreen bug at bay
        }

        // AnimatorSet calls onAnimationEnd after this, and the flag routes that call into the
        // cancel branch.
        public void onAnimationCancel(Animator animation) {
            animCanceled = true;
        }
    };
    private AnimatorListenerAdapter listenerAnimationLoop = new AnimatorListenerAdapter() {
        // Restarting on every uncancelled end makes the loop run until it is cancelled or
        // replaced. The main steps are discarded after each pass.
        public void onAnimationEnd(Animator animation) {
            if (!animCanceled) {
                if (animatorLoop != null)
                    animatorLoop.start();
            }
            if (animatorSteps.size() > 0)
                animatorSteps.clear();
        }

        // Only a cancel marks the element idle while looping, because the loop's normal end starts
        // it again.
        public void onAnimationCancel(Animator animation) {
            animCanceled = true;
            animatorState = ANIM_NONE;
        }
    };
    private AnimatorListenerAdapter listenerAnimStep = new AnimatorListenerAdapter() {
        public void onAnimationStart(Animator animation) {
            if (animDummy) {
                // Finds the step by its key. The + 1 skips the base entry, so a missing key gives
                // index 0 and the base pivot. An index past the list gets the default values.
                int index = animStepsLocator.indexOf(animation.hashCode()) + 1;
                PicElement.this.setPivotX(getAnimStepStartValues(index).pivotX * currentScale);
                PicElement.this.setPivotY(getAnimStepStartValues(index).pivotY * currentScale);
            }
        }

        public void onAnimationEnd(Animator animation) {
            // Needs onPicElementEvents to be set before any step ends, because it is called here
            // with no null check.
            animStepCompleted = animStepsLocator.indexOf(animation.hashCode());
            onPicElementEvents.onAnimationStepEnd(getId(), animStepCompleted);
        }
    };
    public int loadStatus;
    private ImageView imageView;
    public int actualX, actualY;

    public PicElement(Context context, int x, int y, int width, int height, float initialScale, int parentPage, int offsetX, int index, int scrollable, int scrollbar, String scrollpos, boolean haveAnimations, boolean masked) {
        super(context);

        // offsetX shifts only x. Because originalX includes it, revertToOriginal returns to the
        // shifted position.
        this.x = x + offsetX;
        this.y = y;
        this.originalX = this.x;
        this.originalY = this.y;
        this.height = height;
        this.width = width;
        this.parentPage = parentPage;
        this.index = index;
        // Reused and changed in place by every updatePosition.
        currentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.haveAnimations = haveAnimations;
        this.scrollable = scrollable;
        this.scrollbar = scrollbar;
        this.scrollpos = scrollpos;
        this.masked = masked;
        // Scale is 1 until setScale supplies the real screen scale.
        currentScale = 1f;
        this.setTag(R.id.element_type, "Picture");
        this.setTag(R.id.descriptor, "PageElement");
        actualX = this.x;
        actualY = this.y;
        maskX = 0;
        maskY = 0;

        this.initialScale = initialScale;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // -1 means no scrolling. 0 means auto, and its result is stored back as 1 or 2.
        if (this.scrollable != -1) {
            if (this.scrollable == 0)
                // if auto, make it horizontal if the pic is landscape, and vertical if it is portrait
                this.scrollable = ((float) this.width / (float) this.height > 1f) ? 1 : 2;
            // 1 is horizontal and 2 is vertical. Any other value uses both scroll views, with the
            // vertical one as scrollView for touch offsets.
            switch (this.scrollable) {
                case 1:
                    inflater.inflate(R.layout.pic_scroll_horz_element, this);
                    imageView = (ImageView) findViewById(R.id.imagePicScrollHorz);
                    layout = (RelativeLayout) findViewById(R.id.layoutPicScrollHorz);
                    this.scrollViewHorz = (HorizontalScrollView) findViewById(R.id.scrollHorzPic);
                    // scrollbar -1 hides the scroll bars. The view still scrolls.
                    if (this.scrollbar == -1)
                        this.scrollViewHorz.setHorizontalScrollBarEnabled(false);
                    progressBar = (ProgressBar) findViewById(R.id.progressPicScrollHorzLoad);
                    scrollView = scrollViewHorz;
                    break;
                case 2:
                    inflater.inflate(R.layout.pic_scroll_vert_element, this);
                    imageView = (ImageView) findViewById(R.id.imagePicScrollVert);
                    layout = (RelativeLayout) findViewById(R.id.layoutPicScrollVert);
                    this.scrollViewVert = (ScrollView) findViewById(R.id.scrollVertPic);
                    if (this.scrollbar == -1)
                        this.scrollViewVert.setVerticalScrollBarEnabled(false);
                    progressBar = (ProgressBar) findViewById(R.id.progressPicScrollVertLoad);
                    scrollView = scrollViewVert;
                    break;
                default:
                    inflater.inflate(R.layout.pic_scroll_both_element, this);
                    imageView = (ImageView) findViewById(R.id.imagePicScrollBoth);
                    layout = (RelativeLayout) findViewById(R.id.layoutPicScrollBoth);
                    this.scrollViewVert = (ScrollView) findViewById(R.id.scrollBothPic);
                    this.scrollViewHorz = (HorizontalScrollView) findViewById(R.id.scrollBothHorz);
                    if (this.scrollbar == -1) {
                        this.scrollViewVert.setVerticalScrollBarEnabled(false);
                        this.scrollViewHorz.setHorizontalScrollBarEnabled(false);
                    }
                    progressBar = (ProgressBar) findViewById(R.id.progressPicScrollBothLoad);
                    scrollView = scrollViewVert;
                    break;
            }
            // Reports the touch in window coordinates: the scroll view's window location, plus the
            // touch point in the image, minus the scroll offset. For example, location x 100,
            // touch x 300 and scrollX 200 give 200. Returning false leaves the event to the scroll
            // view.
            imageView.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int[] location = new int[2];
                    scrollView.getLocationInWindow(location);
                    onPicElementEvents.onScrollableImageClick(getId(), location[0] + event.getX() - scrollView.getScrollX(), location[1] + event.getY() - scrollView.getScrollY());
                    return false;
                }
            });
        } else {
            // Only the masked layout has a maskLayout view, so mask is null unless masked is set.
            if (!this.masked) {
                inflater.inflate(R.layout.pic_element, this);
                imageView = (ImageView) findViewById(R.id.imagePic);
                layout = (RelativeLayout) findViewById(R.id.layoutPic);
                progressBar = (ProgressBar) findViewById(R.id.progressPicLoad);
            } else {
                inflater.inflate(R.layout.pic_masked_element, this);
                imageView = (ImageView) findViewById(R.id.imagePicMasked);
                layout = (RelativeLayout) findViewById(R.id.layoutPicMasked);
                progressBar = (ProgressBar) findViewById(R.id.progressPicMaskedLoad);
                mask = findViewById(R.id.maskLayout);
            }
        }

        layoutImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutImage.leftMargin = 0;
        layoutImage.topMargin = 0;
        // MATRIX scale type lets the matrix built in updatePosition decide how the bitmap is
        // drawn.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // Stays hidden until an animation start or a caller shows it.
        setVisibility(View.INVISIBLE);
        matrixImage = new Matrix();

        pivotX = 0;
        pivotY = 0;

        // The animation lists exist only when haveAnimations is set. The methods that touch them
        // need that flag.
        if (haveAnimations) {
            animatorSteps = new ArrayList<Animator>();
            animLoopStartIndex = -1;
            animAlphaEnd = 100;
            animStepsLocator = new ArrayList<Integer>();
            animStepsIndex = new ArrayList<Integer>();
            animRuns = new LinkedHashMap<>();
            animDummy = true;
            // animations descriptors
            animVirgin = true;
            animStepStartValues = new ArrayList<AnimStepValues>();
            animStepEndValues = new ArrayList<AnimStepValues>();
            // Seeds the base start and end entries at the current x and y, so both lists always
            // hold entry 0.
            zeroAnimStepValues();

            animRebooted = false;
        }

        loadStatus = 0;
        animatorState = ANIM_NONE;
    }

    /**
     * Returned for indexes past the list: position 0, full alpha and zoom, no rotation, mask or
     * pivot, visible.
     */
    private AnimStepValues emptyAnimStepValues() {
        return new AnimStepValues(0, 0, 100, 100, 0, 0, 0, true, 0, 0);
    }

    @Override
    public void setScale(float scale, RelativeLayout.LayoutParams layoutParams, int productionWidth) {

        // For example, scale 2 with productionWidth 4 gives 0.5. The division is in float, so a
        // productionWidth of 0 gives Infinity and does not throw.
        currentScale = scale / productionWidth;
        updatePosition(layoutParams);
    }

    /**
     * Margin is stage value times scale plus the stage margin. For example, actualX 300 at scale
     * 0.5 with leftMargin 20 gives 170.
     */
    private void updatePosition(RelativeLayout.LayoutParams layoutParams) {
        stageMarginLeft = layoutParams.leftMargin;
        stageMarginTop = layoutParams.topMargin;
        currentLayoutParams.leftMargin = ((int) (actualX * currentScale) + stageMarginLeft);
        currentLayoutParams.topMargin = (int) (actualY * currentScale) + stageMarginTop;
        currentLayoutParams.width = ((int) (width * currentScale));
        currentLayoutParams.height = ((int) (height * currentScale));
        // When idle and not rebooted, a non-zero pivot with zoom other than 100 is folded into the
        // position. For example, pivotX 40 at scale 0.5 turns margin 170 into 150 and actualX 300
        // into 260, and the pivot becomes 0.
        if (!animationIsActive() && !animRebooted) {
            if (pivotX != 0 && animZoomEnd != 100) {
                actualX = actualX - pivotX;
                currentLayoutParams.leftMargin = (int) ((currentLayoutParams.leftMargin - pivotX * currentScale));
                setPivotX(0);
                pivotX = 0;
            }
            if (pivotY != 0 && animZoomEnd != 100) {
                actualY = actualY - pivotY;
                currentLayoutParams.topMargin = (int) ((currentLayoutParams.topMargin - pivotY * currentScale));
                setPivotY(0);
                pivotY = 0;
            }
        } else {
            // While animating, or after a reboot, the pivot is only converted to pixels and kept.
            if (pivotX != 0)
                setPivotX(pivotX * currentScale);
            if (pivotY != 0)
                setPivotY(pivotY * currentScale);
        }
        setLayoutParams(currentLayoutParams);

        if (masked) {
            updateMaskPosition();
        }

        // imageHeight stays 0 until setImage gets a bitmap, so no matrix is built before the
        // picture loads.
        if (imageHeight != 0) {
            matrixImage.reset();
            float _scaleX = currentScale;
            float _scaleY = currentScale;

            // A fixed picture stretches each axis on its own to fill the box. For example, a 200
            // by 150 box with a 400 by 300 bitmap gives 0.5 on both axes.
            if (scrollable == -1) {
                _scaleX = (float) currentLayoutParams.width / imageWidth;
                _scaleY = (float) currentLayoutParams.height / imageHeight;
                layoutImage.width = (currentLayoutParams.width);
                layoutImage.height = (currentLayoutParams.height);
            } else {
                switch (scrollable) {
                    // Horizontal scrolling fits the height and lets the width overflow. For
                    // example, box height 150 with a 1200 by 300 bitmap gives 0.5 and a 600-wide
                    // image view. Vertical scrolling fits the width. Two-way scrolling keeps
                    // currentScale.
                    case 1:
                        _scaleX = (float) currentLayoutParams.height / imageHeight;
                        _scaleY = _scaleX;
                        break;
                    case 2:
                        _scaleX = (float) currentLayoutParams.width / imageWidth;
                        _scaleY = _scaleX;
                        break;
                    default:
                        break;
                }
                layoutImage.width = ((int) (imageWidth * _scaleX));
                layoutImage.height = ((int) (imageHeight * _scaleY));
            }
            matrixImage.postScale(_scaleX, _scaleY);
            imageView.setImageMatrix(matrixImage);
            imageView.setLayoutParams(layoutImage);
        }

        // Snaps X and Y back to the layout position when they are more than 1 px off. This clears
        // translations such as the -1000 park from beforeAnimation.
        if (!animationIsActive()) {
            // realign the view with its layout position
            if (Math.abs((getX() - getLeft())) > 1.0f)
                setX(getLeft());
            if (Math.abs((getY() - getTop())) > 1.0f)
                setY(getTop());
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return (this.getVisibility() == View.VISIBLE);
    }

    public void setVisibile(boolean value) {
        // false gives INVISIBLE, not GONE, so the element keeps its layout space.
        this.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        this.invalidate();
    }

    public void setImage(Bitmap image) {
        // Any start other than top-left keeps the image hidden until the posted scroll has been
        // applied. scrollpos must be non-null when the picture scrolls.
        if (scrollable != -1 && !scrollpos.equals("tl"))
            imageView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(image);
        showProgressLoad(false);
        // A null bitmap leaves the stored image size unchanged.
        if (image != null) {
            imageHeight = image.getHeight();
            imageWidth = image.getWidth();
            if (scrollable != -1 && !scrollpos.equals("tl")) {
                int vpos = -1;
                int hpos = -1;
                int[] scr = parsePosition(scrollpos);
                // Horizontal-only pictures ignore the vertical code, and vertical-only ones ignore
                // the horizontal code. 0 means scroll to the end, 1 means centre, and -1 means
                // stay at the start. For example, "bc" on a two-way picture gives vpos 0 and hpos
                // 1.
                if (scrollable != 1)
                    switch (scr[0]) {
                        case POS_TOP:
                            break;

                        case POS_CENTER:
                            vpos = 1;
                            break;

                        case POS_BOTTOM:
                            vpos = 0;
                            break;
                    }
                if (scrollable != 2)
                    switch (scr[1]) {
                        case POS_LEFT:
                            break;

                        case POS_RIGHT:
                            hpos = 0;
                            break;

                        case POS_CENTER:
                            hpos = 1;
                            break;
                    }
                if (vpos == -1 && hpos == -1)
                    imageView.setVisibility(View.VISIBLE);
                else {
                    final int vertSnapshot = vpos;
                    final int horzSnapshot = hpos;
                    // Posted so the sizes are read on a later pass of the UI thread, not during
                    // this call.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (vertSnapshot != -1) {
                                // The end scrolls by the full content height, which ScrollView
                                // clamps to its maximum. The centre is half the content minus half
                                // the element; for example, 1000 and 400 give 300.
                                int y = vertSnapshot == 0 ? layout.getHeight() : (layout.getHeight() / 2 - (PicElement.this.getHeight() / 2));
                                scrollViewVert.scrollTo(0, y);
                            }
                            if (horzSnapshot != -1) {
                                int x = horzSnapshot == 0 ? layout.getWidth() : (layout.getWidth() / 2 - (PicElement.this.getWidth() / 2));
                                scrollViewHorz.scrollTo(x, 0);
                            }
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    public boolean isEmpty() {
        return (imageView.getDrawable() == null);
    }

    /**
     * The main set is dropped without a cancel, while the loop set is cancelled. Pending posts are
     * removed and the handlers are nulled, so the next start creates them again.
     */
    public void clear() {
        setImage(null);
        if (haveAnimations) {
            animatorSteps.clear();
            animator = null;
            if (animDelayHandler != null) {
                animDelayHandler.removeCallbacks(animDelayRunnable);
                animDelayHandler = null;
            }
            if (animOffScreenHackHandler != null) {
                animOffScreenHackHandler.removeCallbacks(animOffScreenHackRunnable);
                animOffScreenHackHandler = null;
            }
            if (animatorLoop != null)
                animatorLoop.cancel();
            // Collapses the value lists to the last end entry, so the element rests where it
            // ended.
            initAnimStepValues();
            animGoToAnim = null;
        }
    }

    public boolean checkParent(int parentPage) {
        return (this.parentPage == parentPage);
    }

    public int getIndex() {
        return index;
    }

    public int getParentPage() {
        return parentPage;
    }

    public void doAnimate() {
        // From here on, the getCurrent getters read the last end entry and the live view values.
        animVirgin = false;
        animStepCompleted = -1;
        animRebooted = false;
        // Created once. The listener is attached only at creation, so it is never added twice.
        if (animator == null) {
            animator = new AnimatorSet();
            animator.addListener(listenerAnimation);
        }
        if (!animatorSteps.isEmpty()) {
            // The steps run one after another in the order of the addAnimStep calls.
            animator.playSequentially(animatorSteps);
            animOffScreenHack = candidateForOffScreenHack(); // begin - keep the offscreen bug at bay
            // Applies the start transforms before start, so the first frame already shows the
            // start values.
            beforeAnimation();
            // begin - keep the offscreen bug at bay
            if (animOffScreenHack)
                setVisibility(View.GONE);
            // end - keep the offscreen bug at bay
            try {
                animator.start();
                animatorState = ANIM_ANIMATING;
            } catch (Exception e) {
                // A start that throws is tried once more. If that also fails, the end handler runs
                // directly, so the final values and the end event are still applied.
                try {
                    animator.start();
                    animatorState = ANIM_ANIMATING;
                } catch (Exception e2) {
                    listenerAnimation.onAnimationEnd(animator);
                }
            }
        } else {
            // With no steps, the end handler applies the last end values at once. animator is
            // never null here because it was created above. No start clears a cancel left by
            // clearPicAnimations, so it is cleared here.
            animCanceled = false;
            listenerAnimation.onAnimationEnd(animator);
        }
    }

    public void stopAnimation(boolean reboot) {
        // Read by the end listener's cancel branch and by updatePosition, so it must be set before
        // cancel triggers them.
        animRebooted = reboot;
        if (animator != null) {
            animator.cancel();
            if (animDelayHandler != null)
                animDelayHandler.removeCallbacksAndMessages(null);
        }
        if (animOffScreenHackHandler != null)
            animOffScreenHackHandler.removeCallbacks(animOffScreenHackRunnable);
        if (animatorLoop != null)
            animatorLoop.cancel();
    }

    public void clearPicAnimations(boolean zeroAnimParams, boolean zeroAnimValues) {
        if (haveAnimations) {

            // The sets are only dropped, not cancelled. The flag stays set until a start or
            // doAnimate's empty path clears it.
            if (animator != null) {
                animCanceled = true;
                animator = null;
            }
            if (animatorLoop != null) {
                animCanceled = true;
                animatorLoop = null;
            }

            animatorSteps.clear();
            animStepsLocator.clear();
            if (animatorLoopSteps != null)
                animatorLoopSteps.clear();
            animStepsIndex.clear();

            // Values are zeroed only when no loop is set. Otherwise they collapse to the last end
            // entry.
            if (zeroAnimValues && animLoopStartIndex == -1)
                zeroAnimStepValues();
            else
                initAnimStepValues();

            // Reset because addAnimStep adds each step's duration to it.
            animDuration = 0;

            animRuns.clear();
        }
    }

    public void setOnPicElementEventsListener(OnPicElementEvents ple) {
        onPicElementEvents = ple;
    }

    public boolean imageLoaded() {
        return (imageView.getDrawable() != null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While animOffScreenHack is set, it reports the scaled size plus 50 px on each axis. For
        // example, 400 by 300 at scale 0.5 gives 250 by 200.
        if (animOffScreenHack) {
            int width = (int) (this.width * currentScale + 50);
            int height = ((int) (this.height * currentScale)) + 50;
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void beforeAnimation() {

        // Kept until the end listener sets the layer type back to none.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (!animDummy) {
            if (animDelay > 0) {
                // With a delay, the start offset is applied as a translation in pixels. For
                // example, animXStart 100, x 300, pivot 0 and scale 0.5 give -100.
                if (animXStart != animXEnd || animXStart != x)
                    setTranslationX((animXStart - x - pivotX) * animScaleToScreen);
                if (animYStart != animYEnd || animYStart != y)
                    setTranslationY((animYStart - y - pivotY) * animScaleToScreen);
            } else {
                // Without a delay, an element whose start differs from x parks hidden at -1000.
                // onAnimationStart then makes it visible.
                if (animXStart != x || animYStart != y) {
                    setVisibility(GONE);
                    setX(-1000);
                    setY(-1000);
                }
            }
        } else {
            setTranslationX((animXStart - x - pivotX) * animScaleToScreen);
            setTranslationY((animYStart - y - pivotY) * animScaleToScreen);
        }
        // The translations above use the pivot as it stands, which updatePosition may have folded
        // to 0. The pivot itself is then restored to the values from setAnimStartParams.
        revertToOriginalPivot();
        setPivotX(pivotX * currentScale);
        setPivotY(pivotY * currentScale);
        setAlpha((float) animAlphaStart / 100f);
        setScaleX((float) animZoomStart / 100f);
        setScaleY((float) animZoomStart / 100f);
        setRotation(animRotationStart);

        if (masked)
            updateMaskPosition();
    }

    /**
     * Needs createLoopAnimation first, so animatorLoopSteps exists. Each call builds a new set and
     * replaces the old reference without cancelling it.
     */
    public void doAnimateLoop() {
        animatorLoop = null;
        animatorLoop = new AnimatorSet();
        animatorLoop.addListener(listenerAnimationLoop);
        animatorLoop.playSequentially(animatorLoopSteps);
        animatorLoop.start();
        animatorState = ANIM_LOOPING;
    }

    public void resetAnimLoop() {
        animLoopStartIndex = -1;
    }

    public void setAnimLoop(int animLoopStartIndex) {
        this.animLoopStartIndex = animLoopStartIndex;
    }

    public int getAnimLoop() {
        return animLoopStartIndex;
    }

    /**
     * Positions are in stage units, and animScaleToScreen converts stage differences to pixels.
     * The pivot given here also becomes the one revertToOriginalPivot restores.
     */
    public void setAnimStartParams(int animXStart, int animXEnd, int animYStart, int animYEnd, int animZoomStart, int animAlphaStart, int animRotationStart, int pivotX, int pivotY, long animDelay, float animScaleToScreen) {
        this.animXStart = animXStart;
        this.animYStart = animYStart;
        this.animXEnd = animXEnd;
        this.animYEnd = animYEnd;
        this.animZoomStart = animZoomStart;
        this.animAlphaStart = animAlphaStart;
        this.animRotationStart = animRotationStart;
        this.animDelay = animDelay;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        originalPivotX = this.pivotX;
        originalPivotY = this.pivotY;
        this.animScaleToScreen = animScaleToScreen;
    }

    /**
     * Before the first doAnimate this returns x. After it, it returns the last end entry, even
     * while the animation is still running.
     */
    public int getCurrentX() {
        if (haveAnimations && !animVirgin)
            return animStepEndValues.get(animStepEndValues.size() - 1).x;
        else
            return x;
    }

    public int getCurrentY() {
        if (haveAnimations && !animVirgin)
            return animStepEndValues.get(animStepEndValues.size() - 1).y;
        else
            return y;
    }

    /**
     * After an animation this reads the live view alpha. Before one it returns full alpha.
     */
    public int getCurrentAlpha() {
        if (haveAnimations && !animVirgin)
            return (int) (getAlpha() * 100f);
        else
            return 100;
    }

    public int getCurrentZoom() {
        if (haveAnimations && !animVirgin)
            return (int) (getScaleX() * 100f);
        else
            return 100;
    }

    public int getCurrentRotation() {
        if (haveAnimations && !animVirgin)
            return (int) (getRotation());
        else
            return 0;
    }

    public void setAnimAction(String animAction) {
        this.animAction = animAction;
    }

    /**
     * A step is found later by its hashCode. Its position is the same in animatorSteps,
     * animStepsLocator and animStepsIndex as long as no dummy steps are mixed in.
     */
    public void addAnimStep(AnimatorSet animatorSet, int index) {
        animatorSteps.add(animatorSet);
        int indice = animatorSteps.size() - 1;
        animStepsLocator.add(animatorSteps.get(indice).hashCode());
        animStepsIndex.add(index);
        animatorSteps.get(indice).addListener(listenerAnimStep);
        animDuration = animDuration + animatorSet.getDuration();
    }

    /**
     * Records the index in both lists without adding an animator, so getAnimStepIndex can still
     * find the step.
     */
    public void addAnimDummyStep(int index) {
        animStepsLocator.add(index);
        animStepsIndex.add(index);
    }

    /**
     * Needs at least two characters. The first is t for top, b for bottom, or anything else for
     * centre. The second is c for centre, r for right, or anything else for left. For example,
     * "bc" gives {POS_BOTTOM, POS_CENTER}.
     */
    private int[] parsePosition(String pos) {
        int[] ret = new int[2];
        switch (pos.charAt(0)) {
            case 't':
                ret[0] = POS_TOP;
                break;

            case 'b':
                ret[0] = POS_BOTTOM;
                break;

            default:
                ret[0] = POS_CENTER;
                break;
        }
        switch (pos.charAt(1)) {
            case 'c':
                ret[1] = POS_CENTER;
                break;

            case 'r':
                ret[1] = POS_RIGHT;
                break;

            default:
                ret[1] = POS_LEFT;
                break;
        }
        return ret;
    }

    private void resetGoToAnim() {
        animGoToAnim = null;
    }

    public void setGoToAnim(int value, int index, boolean reset) {
        animGoToAnim = new int[3];
        animGoToAnim[0] = value;
        animGoToAnim[1] = index;
        animGoToAnim[2] = (reset) ? 1 : 0;
    }

    /**
     * A repeated trigger replaces its run. LinkedHashMap keeps the insertion order. getAnimRun
     * returns null for an unknown trigger.
     */
    public void addAnimRun(int trigger, String run) {
        animRuns.put(trigger, run);
    }

    public String getAnimRun(int trigger) {
        return animRuns.get(trigger);
    }

    private void resetAnimRuns() {
        animRuns.clear();
    }

    public void setAnimDummy(boolean dummy) {
        animDummy = dummy;
    }

    public boolean isAnimDummy() {
        return animDummy;
    }

    public void addAnimStepStartValues(int x, int y, int alpha, int zoom, int rotation, int maskx, int masky, boolean show, int pivotx, int pivoty) {
        animStepStartValues.add(new AnimStepValues(x, y, alpha, zoom, rotation, maskx, masky, show, pivotx, pivoty));
    }

    public void addAnimStepEndValues(int x, int y, int alpha, int zoom, int rotation, int maskx, int masky, boolean show, int pivotx, int pivoty) {
        animStepEndValues.add(new AnimStepValues(x, y, alpha, zoom, rotation, maskx, masky, show, pivotx, pivoty));
        // Keeps animAlphaEnd at the newest step's alpha, which the end listener applies.
        animAlphaEnd = alpha;
    }

    public AnimStepValues getAnimStepStartValues(int index) {
        // A missing list or an index past the end gives the default values instead of an
        // exception.
        return (animStepStartValues == null || index >= animStepStartValues.size()) ? emptyAnimStepValues() : animStepStartValues.get(index);
    }

    public AnimStepValues getAnimStepEndValues(int index) {
        return (animStepEndValues == null || index >= animStepEndValues.size()) ? emptyAnimStepValues() : animStepEndValues.get(index);
    }

    /**
     * Needs at least one end entry. For example, 4 end entries give totalSteps 3, which removes
     * the first three and keeps the old last entry. The single start entry becomes a copy of it.
     */
    private void initAnimStepValues() {
        animStepStartValues.clear();
        int totalSteps = animStepEndValues.size() - 1;
        if (totalSteps > 0) {
            for (int i = 0; i < totalSteps; i++) {
                animStepEndValues.remove(0);
            }
        }
        animStepStartValues.add(new AnimStepValues(animStepEndValues.get(0).x, animStepEndValues.get(0).y, animStepEndValues.get(0).alpha, animStepEndValues.get(0).zoom, animStepEndValues.get(0).rotation, animStepEndValues.get(0).maskx, animStepEndValues.get(0).masky, animStepEndValues.get(0).visible, animStepEndValues.get(0).pivotX, animStepEndValues.get(0).pivotY));
    }

    public void updateAlpha(int value) {
        setAlpha(value / 100f);
        // Writes the base entries too, so later resets and steps start from this alpha.
        animStepStartValues.get(0).alpha = value;
        animStepEndValues.get(0).alpha = value;
    }

    public void showProgressLoad(boolean show) {
        if (progressBar != null)
            progressBar.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    public void update(float level) {
        // Changes the scale without relayout, unlike setScale.
        currentScale = level;
    }

    public void setDisplayDimensions(int w, int h) {
        displayWidth = w;
        displayHeight = h;
    }

    /**
     * True when the base end entry's rectangle crosses the display edge. For example, x 700, width
     * 200, scale 1 and display width 800 give 900 > 800. Before setDisplayDimensions, a display
     * size of 0 makes any positive extent count.
     */
    private boolean candidateForOffScreenHack() {
        boolean res = false;
        // limiting the bug only to cases with animations to/from off-screen
        if (!animDummy) // begin - keep the offscreen bug at bay
            res = (((animStepEndValues.get(0).x + width) * currentScale > displayWidth)
                    || ((animStepEndValues.get(0).y + height) * currentScale > displayHeight)
                    || (animStepEndValues.get(0).x < 0) || (animStepEndValues.get(0).y < 0));
        // end- keep the offscreen bug at bay
        return res;
    }

    public int getOriginalX() {
        return this.originalX;
    }

    public int getOriginalY() {
        return this.originalY;
    }

    public void revertToOriginal() {
        x = originalX;
        y = originalY;
        actualX = x;
        actualY = y;
        // Pivots go back to the setAnimStartParams values. Mask offsets and the value lists are
        // left alone.
        revertToOriginalPivot();
    }

    public void revertToOriginalPivot() {
        pivotX = originalPivotX;
        pivotY = originalPivotY;

    }

    public int getXPosition() {
        return x;
    }

    public int getYPosition() {
        return y;
    }

    /**
     * Needs the masked layout, since mask is null otherwise. It sizes the mask to the element and
     * offsets it by the scaled mask position.
     */
    public void updateMaskPosition() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (maskX * currentScale);
        params.topMargin = (int) (maskY * currentScale);
        params.width = (int) ((width * currentScale));
        params.height = (int) ((height * currentScale));
        mask.setLayoutParams(params);
    }

    public void setMaskPosition(int maskX, int maskY) {
        // Integer.MAX_VALUE leaves that axis unchanged, so one axis can be set alone.
        if (maskX != Integer.MAX_VALUE)
            this.maskX = maskX;
        if (maskY != Integer.MAX_VALUE)
            this.maskY = maskY;
    }

    public View getImageView() {
        return imageView;
    }

    public View getMask() {
        return mask;
    }

    public boolean animationIsActive() {
        return (animatorState != ANIM_NONE);
    }

    /**
     * True only when more than one entry moves x or y. For example, two moving steps give count 2
     * and true, while a single move gives false. It needs at least as many end entries as start
     * entries.
     */
    public boolean containsTranslateAnimations() {
        int count = 0;
        if (animDummy)
            return false;
        for (int i = 0; i < animStepStartValues.size(); i++) {
            if ((animStepStartValues.get(i).x != animStepEndValues.get(i).x) ||
                    (animStepStartValues.get(i).y != animStepEndValues.get(i).y))
                count++;
            if (count > 1)
                return true;
        }

        return false;
    }

    public int getStartStep() {
        return (animLoopStartIndex != -1) ? animLoopStartIndex : 0;
    }

    /**
     * Also resets animAlphaEnd to 100 through addAnimStepEndValues.
     */
    private void zeroAnimStepValues() {
        animStepStartValues.clear();
        animStepEndValues.clear();
        this.addAnimStepStartValues(x, y, 100, 100, 0, 0, 0, true, 0, 0);
        this.addAnimStepEndValues(x, y, 100, 100, 0, 0, 0, true, 0, 0);
    }

    public long getAnimationDuration() {
        return animDuration;
    }

    public long getAnimationDelay() {
        return animDelay;
    }

    /**
     * Delay plus the summed step durations from addAnimStep.
     */
    public long getAnimationTotalTime() {
        return animDelay + animDuration;
    }

    /**
     * Starts a fresh, empty loop list that replaces any earlier one. It must come before the
     * insert, add and doAnimateLoop calls.
     */
    public void createLoopAnimation(int initialStep) {
        animatorLoopSteps = new ArrayList<>();
    }

    public void insertAnimLoopFirstStep(AnimatorSet animatorSet) {
        animatorLoopSteps.add(0, animatorSet);
    }

    public void addAnimLoopStep(AnimatorSet animatorSet) {
        animatorLoopSteps.add(animatorSet);
    }

    /**
     * Returns the position where addAnimStep or addAnimDummyStep stored the index, or -1 when it
     * is absent.
     */
    public int getAnimStepIndex(int el) {
        return animStepsIndex.indexOf(el);
    }

    private void resetAnimAction() {
        animAction = null;
    }

    /**
     * Clears the loop index, goto jump, action and runs. The step lists and values are left alone.
     */
    public void resetAnimParams() {
        resetAnimLoop();
        resetGoToAnim();
        resetAnimAction();
        resetAnimRuns();
    }

    public void setAnimName(String name) {
        animName = name;
    }

    /**
     * Each id passed to these methods is the element's getId().
     */
    public interface OnPicElementEvents {
        public void onAnimationEnd(int animId);

        public void onAnimationStepEnd(int animId, int index);

        public void onScrollableImageClick(int animId, float x, float y);
    }

    /**
     * alpha and zoom are percentages, with 100 meaning opaque and unscaled, because the code
     * divides them by 100. Positions, masks and pivots are in stage units. The fields are mutable,
     * and updateAlpha edits them.
     */
    public class AnimStepValues {
        public int x, y, alpha, zoom, rotation, maskx, masky, pivotX, pivotY;
        public boolean visible;

        public AnimStepValues(int x, int y, int alpha, int zoom, int rotation, int maskx, int masky, boolean visible, int pivotx, int pivoty) {
            this.x = x;
            this.y = y;
            this.alpha = alpha;
            this.zoom = zoom;
            this.rotation = rotation;
            this.visible = visible;
            this.maskx = maskx;
            this.masky = masky;
            this.pivotX = pivotx;
            this.pivotY = pivoty;
        }
    }
}
