// Replaces MuPDF's Java API for running here: only what DocumentActivity calls, handing the
// work on to PDFBox.
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
  final PDDocument pdf;
  public final PDFRenderer renderer;

  private Document(PDDocument pdf) {
    this.pdf = pdf;
    this.renderer = new PDFRenderer(pdf);
  }

  public static Document openDocument(String path) {
    try {
      return new Document(Loader.loadPDF(new File(path)));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Only PDF is read, whatever the MIME type says. */
  public static Document openDocument(byte[] buffer, String mimetype) {
    try {
      return new Document(Loader.loadPDF(buffer));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** A PDF has fixed pages. */
  public boolean isReflowable() {
    return false;
  }

  /** Changes nothing for a PDF. */
  public void layout(float width, float height, float em) {
  }

  public int countPages() {
    return pdf.getNumberOfPages();
  }

  public Page loadPage(int number) {
    return new Page(this, number);
  }
}
