/*
 * Stand-in for the host's native PDF writer, which Robolectric lacks: a shadow of the native methods
 * of android.graphics.pdf.PdfDocument. It keeps each finished page's size and writes a minimal valid
 * PDF with those pages, blank (drawing into a page is not rendered). Enabled for tests and the start
 * run by robolectric.properties.
 */
package com.quarilin.management.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private static final AtomicLong handles = new AtomicLong();
  private static final Map<Long, List<int[]>> pages = new ConcurrentHashMap<>();
  private static final Map<Long, int[]> openPages = new ConcurrentHashMap<>();

  @Implementation
  protected long nativeCreateDocument() {
    long document = handles.incrementAndGet();
    pages.put(document, new ArrayList<>());
    return document;
  }

  @Implementation
  protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
    openPages.put(document, new int[] {width, height});
    // The page's canvas is a plain Robolectric canvas, registered as the host would give it.
    return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
  }

  @Implementation
  protected void nativeFinishPage(long document) {
    pages.get(document).add(openPages.remove(document));
  }

  @Implementation
  protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
    List<int[]> sizes = pages.get(document);
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    List<Integer> offsets = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < sizes.size(); i++) kids.append(3 + i).append(" 0 R ");
    List<String> objects = new ArrayList<>();
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.size() + " >>");
    for (int[] size : sizes) objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] >>");
    for (int i = 0; i < objects.size(); i++) {
      offsets.add(pdf.length());
      pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
    pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
  }

  @Implementation
  protected void nativeClose(long document) {
    pages.remove(document);
    openPages.remove(document);
  }
}
