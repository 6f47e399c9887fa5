// Replaces MuPDF's Java API for running here: only what DocumentActivity calls, handing the
// work on to PDFBox.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class AndroidDrawDevice {

  /** The scale that fits the whole page into w x h pixels. */
  public static Matrix fitPage(Page page, int w, int h) {
    Matrix byWidth = fitPageWidth(page, w);
    Matrix byHeight = fit(page.height, h);
    return byWidth.scale < byHeight.scale ? byWidth : byHeight;
  }

  /** The scale that fits the page's width into w pixels. */
  public static Matrix fitPageWidth(Page page, int w) {
    return fit(page.width, w);
  }

  // PDFBox floors the image size, so the scale is nudged up when a float rounding would lose
  // the last pixel.
  private static Matrix fit(float points, int pixels) {
    float scale = pixels / points;
    if (points * scale < pixels)
      scale = Math.nextUp(scale);
    return new Matrix(scale);
  }

  public static Bitmap drawPage(Page page, Matrix ctm) {
    BufferedImage image;
    try {
      image = page.doc.renderer.renderImage(page.number, ctm.scale);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    int w = image.getWidth(), h = image.getHeight();
    int[] colors = image.getRGB(0, 0, w, h, null, 0, w);
    return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
  }
}
