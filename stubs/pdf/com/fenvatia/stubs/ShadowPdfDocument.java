// Stand-in for Android's PDF renderer, which Robolectric lacks (PdfDocument.startPage throws "document is closed!").
// A Robolectric shadow of android.graphics.pdf.PdfDocument, compiled for tests only and registered in
// robolectric.properties: each page draws on a Bitmap-backed Canvas, and writeTo writes the text drawn
// on each page (recorded by the host's legacy canvas), page by page in draw order, one line per text.
package com.fenvatia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Canvas> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        pages.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {}

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Canvas canvas : pages) {
            ShadowCanvas shadow = Shadow.extract(canvas);
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                text.append(shadow.getDrawnTextEvent(i).text).append('\n');
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void close() {}
}
