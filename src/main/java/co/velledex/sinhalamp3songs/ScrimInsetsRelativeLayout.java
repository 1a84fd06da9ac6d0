/*
 * Paints one drawable over the window's system-bar areas on top of a RelativeLayout's children.
 * fitSystemWindows stores the insets, enables drawing only if a scrim exists and schedules a
 * redraw; draw then covers the four inset bands. The scrim is read from layout attributes, and its
 * callback is set and cleared with window attach and detach.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A simple RelativeLayout that can draw insets as a scrim on top of the window's system bar areas. To
 * use this, set the android:fitsSystemWindows attribute to true, and specify a foreground drawable.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  private Drawable scrim;
  private Rect insets;
  /**
   * Reused for each band, so draw allocates nothing per frame.
   */
  private Rect bounds = new Rect();

  private InsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs, defStyle);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Reads the same styleable as ScrimInsetsFrameLayout; insetForeground yields null when it
    // is unset, and then nothing is drawn.
    final TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null)
      return;
    scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();
    // Drawing stays off until fitSystemWindows supplies insets.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas c) {
    super.draw(c);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrim != null) {
      int sc = c.save();
      // Offsetting by the scroll position keeps the bands fixed on screen while the content
      // scrolls.
      c.translate(getScrollX(), getScrollY());

      // Top
      bounds.set(0, 0, width, insets.top);
      scrim.setBounds(bounds);
      scrim.draw(c);
      
      // Bottom
      bounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(bounds);
      scrim.draw(c);
      
      // Left
      bounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(bounds);
      scrim.draw(c);
      
      // Right
      bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(bounds);
      scrim.draw(c);
      
      // Restores the canvas saved before the translate.
      c.restoreToCount(sc);
      
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Stores its own copy of the insets for later draw calls.
    this.insets = new Rect(insets);
    this.setWillNotDraw(scrim == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so the children are not given them.
    return true;
  }


  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.scrim != null) {
        // The drawable can request redraws through this view while attached; clearing the callback
        // on detach drops its reference to the view.
        this.scrim.setCallback(this);
      }
      
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.scrim != null) {
      this.scrim.setCallback(null);
    }
  }
  
  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {

  }

}
