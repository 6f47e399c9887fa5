package com.prilezo.rooznameh.PDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one rendered page. The page is as wide as the view and may be taller: a vertical drag
 * scrolls it. A tap on the left third goes back, on the right third goes forward, and in the
 * middle toggles the bars.
 */
public class PageView extends View {

  private DocumentActivity actionListener;
  private Bitmap bitmap;
  private boolean error;
  // How far the page is scrolled up, in pixels, between 0 and maxScroll().
  private int scroll;
  private final GestureDetector detector;
  private final Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public PageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    errorPaint.setColor(Color.RED);
    errorPaint.setTextAlign(Paint.Align.CENTER);
    errorPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
    detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        scrollPage(scroll + (int) dy);
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if (actionListener == null)
          return true;
        if (e.getX() < getWidth() / 3f)
          actionListener.goBackward();
        else if (e.getX() > getWidth() * 2 / 3f)
          actionListener.goForward();
        else
          actionListener.toggleUI();
        return true;
      }
    });
  }

  /** A null listener makes taps and size changes call nothing. */
  public void setActionListener(DocumentActivity listener) {
    actionListener = listener;
  }

  /**
   * Shows a page, from its top, or from its bottom when the reader went back. Links and search
   * hits are not shown.
   */
  public void setBitmap(Bitmap bitmap, boolean wentBack, Object[] links, Object[] hits) {
    this.bitmap = bitmap;
    error = false;
    scroll = wentBack ? maxScroll() : 0;
    invalidate();
  }

  /** Drops the page and shows that it could not be drawn. */
  public void setError() {
    bitmap = null;
    error = true;
    scroll = 0;
    invalidate();
  }

  private int maxScroll() {
    return bitmap == null ? 0 : Math.max(0, bitmap.getHeight() - getHeight());
  }

  // The view itself does not scroll: onDraw shifts the page.
  private void scrollPage(int y) {
    scroll = Math.max(0, Math.min(y, maxScroll()));
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    scrollPage(scroll);
    if (actionListener != null)
      actionListener.onPageViewSizeChanged(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return detector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (error) {
      canvas.drawText("Error", getWidth() / 2f, getHeight() / 2f, errorPaint);
    } else if (bitmap != null) {
      // A page narrower or shorter than the view (fitPage) is centred in it.
      float x = Math.max(0, (getWidth() - bitmap.getWidth()) / 2f);
      float y = Math.max(0, (getHeight() - bitmap.getHeight()) / 2f) - scroll;
      canvas.drawBitmap(bitmap, x, y, null);
    }
  }
}
