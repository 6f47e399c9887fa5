// Replaces MuPDF's Java API for running here: only what DocumentActivity calls, handing the
// work on to PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {
  public final Document doc;
  public final int number;
  /** The size in points as PDFBox renders it: the crop box, turned by the page's rotation. */
  public final float width, height;

  Page(Document doc, int number) {
    this.doc = doc;
    this.number = number;
    PDPage page = doc.pdf.getPage(number);
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() == 90 || page.getRotation() == 270;
    width = turned ? box.getHeight() : box.getWidth();
    height = turned ? box.getWidth() : box.getHeight();
  }
}
