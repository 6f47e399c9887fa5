// Replaces MuPDF's Java API for running here: only what DocumentActivity calls, handing the
// work on to PDFBox.
package com.artifex.mupdf.fitz;

/** Only a scale: pixels per point. */
public class Matrix {
  public final float scale;

  public Matrix(float scale) {
    this.scale = scale;
  }
}
