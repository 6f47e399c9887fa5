/*
 * Opens the PDF reader on a three-page PDF that PDFBox builds before each test, and checks
 * rendering, paging, resuming and error display through the page label and the progress bar. Pages
 * render on a background thread and report on the main looper, so each check first waits with
 * awaitPage until the label matches and loading has ended. PageView's bitmap and error fields are
 * read by reflection, as PageView has no getters for them. Paging is driven as a reader would
 * drive it: by taps on the page view, by the seek bar's listener, and by direct calls to
 * goForward, goBackward and gotoPage.
 */
package com.prilezo.rooznameh.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.prilezo.rooznameh.AppRunner.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilezo.rooznameh.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {

  private Intent intent;

  /** Three pages of different widths, each with a black square at its bottom left. */
  @Before
  public void makePdf() throws Exception {
    // A temporary file, removed when the JVM exits, so each test gets a fresh PDF.
    File file = File.createTempFile("paper", ".pdf");
    file.deleteOnExit();
    try (PDDocument pdf = new PDDocument()) {
      for (int i = 0; i < 3; i++) {
        // Widths of 200, 300 and 400 points at a height of 400, so the first page is twice as tall
        // as it is wide.
        PDPage page = new PDPage(new PDRectangle(200 + 100 * i, 400));
        pdf.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
          // PDF coordinates start at the bottom left, so the 50-point square fills the page's
          // bottom-left corner.
          content.addRect(0, 0, 50, 50);
          content.fill();
        }
      }
      pdf.save(file);
    }
    intent = new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class)
        .setData(Uri.fromFile(file)).putExtra("Title", "Morning paper");
  }

  @Test
  public void readsPagesAndComesBackToTheLastOne() throws Exception {
    ActivityController<DocumentActivity> controller =
        Robolectric.buildActivity(DocumentActivity.class, intent).setup();
    DocumentActivity activity = controller.get();
    awaitPage(activity, "1 / 3");
    assertEquals("Morning paper", text(activity, R.id.title_label));

    View pageView = activity.findViewById(R.id.page_view);
    Field field = PageView.class.getDeclaredField("bitmap");
    field.setAccessible(true);
    Bitmap page = (Bitmap) field.get(pageView);
    // The page is scaled to the view's width, and the first page's 200 by 400 ratio gives twice
    // that width in height.
    assertEquals(pageView.getWidth(), page.getWidth());
    assertEquals(2 * page.getWidth(), page.getHeight());
    // Just inside the bottom-left corner is the black square; just inside the top-right corner is
    // blank white.
    assertEquals(0xFF000000, page.getPixel(2, page.getHeight() - 3));
    assertEquals(0xFFFFFFFF, page.getPixel(page.getWidth() - 3, 2));

    // At 90% of the width the tap falls in the right third, which pages forward.
    tap(pageView, pageView.getWidth() * 0.9f);
    awaitPage(activity, "2 / 3");

    SeekBar seekBar = activity.findViewById(R.id.page_seekbar);
    SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
    // A user change to progress 2 followed by releasing the bar jumps to the third page;
    // currentPage counts from 0.
    listener.onProgressChanged(seekBar, 2, true);
    listener.onStopTrackingTouch(seekBar);
    awaitPage(activity, "3 / 3");
    assertEquals(2, activity.currentPage);

    controller.pause().stop().destroy();
    // Reopening the same file must resume at the last page read instead of the first.
    DocumentActivity reopened = Robolectric.buildActivity(DocumentActivity.class, intent)
        .setup().get();
    awaitPage(reopened, "3 / 3");
  }

  @Test
  public void pagingBeyondEitherEndOrTappingTheSeekBarChangesNothing() throws Exception {
    DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent)
        .setup().get();
    awaitPage(activity, "1 / 3");

    // Paging back from the first page, to -1, to 3 (one past the last index) and releasing the bar
    // with no change must all be ignored.
    activity.goBackward();
    activity.gotoPage(-1);
    activity.gotoPage(3);
    SeekBar seekBar = activity.findViewById(R.id.page_seekbar);
    SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
    listener.onStopTrackingTouch(seekBar);
    assertStill(activity, 0, "1 / 3");

    listener.onProgressChanged(seekBar, 2, true);
    listener.onStopTrackingTouch(seekBar);
    awaitPage(activity, "3 / 3");
    activity.goForward();
    activity.gotoPage(3);
    assertStill(activity, 2, "3 / 3");

    // a tap on the bar after an earlier drag changes nothing either
    activity.goBackward();
    awaitPage(activity, "2 / 3");
    // Releasing the bar again must not reapply the earlier drag's progress of 2, so the second
    // page stays.
    listener.onStopTrackingTouch(seekBar);
    assertStill(activity, 1, "2 / 3");
  }

  @Test
  public void damagedFileOrFailedReadShowsTheErrorState() throws Exception {
    File damaged = File.createTempFile("damaged", ".pdf");
    damaged.deleteOnExit();
    // Plain text bytes that cannot be parsed as a PDF.
    Files.write(damaged.toPath(), "not a pdf".getBytes());
    assertErrorShown(Robolectric.buildActivity(DocumentActivity.class,
        new Intent(intent).setData(Uri.fromFile(damaged))).setup().get());

    // A content URI whose stream throws on its first read; the exception's message is expected in
    // a toast.
    Uri uri = Uri.parse("content://downloads/my_downloads/7");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
        new InputStream() {
          @Override
          public int read() throws IOException {
            throw new IOException("read failed");
          }
        });
    assertErrorShown(Robolectric.buildActivity(DocumentActivity.class,
        new Intent(intent).setData(uri)).setup().get());
    assertEquals("read failed", ShadowToast.getTextOfLatestToast());
  }

  private static void assertErrorShown(DocumentActivity activity) throws Exception {
    // The error state still ends loading and labels the view as one page of one.
    awaitPage(activity, "1 / 1");
    Field error = PageView.class.getDeclaredField("error");
    error.setAccessible(true);
    assertTrue(error.getBoolean(activity.findViewById(R.id.page_view)));
  }

  private static String text(DocumentActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static boolean loading(DocumentActivity activity) {
    return activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
  }

  /** The page tasks run on a background thread and report on the main looper. */
  private static void awaitPage(DocumentActivity activity, String label) {
    // idleUntil fails the test with "timed out" if this never holds.
    idleUntil(() -> label.equals(text(activity, R.id.page_label)) && !loading(activity));
  }

  private static void assertStill(DocumentActivity activity, int page, String label) {
    // Running the pending main-looper work first lets any queued page change show before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(page, activity.currentPage);
    assertEquals(label, text(activity, R.id.page_label));
    assertEquals(false, loading(activity));
  }

  private static void tap(View view, float x) {
    long now = SystemClock.uptimeMillis();
    // DOWN and then UP 50 ms later at the same point is read by the view's GestureDetector as a
    // single tap.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
  }
}
