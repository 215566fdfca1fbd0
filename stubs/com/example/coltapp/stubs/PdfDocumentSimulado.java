/*
 * Shadows PdfDocument under Robolectric: startPage hands out a page whose canvas logs its drawText
 * calls, finishPage stores that log with the page info, and writeTo builds a small PDF from the
 * stored logs.
 */
package com.example.coltapp.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN, not Android's PDF renderer: Robolectric has no native PdfDocument, so this shadow
 * records the text drawn on each page's canvas and writes it as a plain PDF (Courier, the drawn
 * positions and sizes). Only text is kept; other drawing is not rendered.
 */
@Implements(PdfDocument.class)
public class PdfDocumentSimulado {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<List<Object[]>> textos = new ArrayList<>();

    /** Lienzo de una pagina: guarda cada texto con su posicion y tamano. */
    static class Lienzo extends Canvas {
        final List<Object[]> textos = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            textos.add(new Object[]{text, x, y, paint.getTextSize()});
        }
    }

    @Implementation
    protected void __constructor__() {
    }

    /**
     * Unlike Android, which throws IllegalStateException when a page is started while another is
     * still open or after close, startPage, finishPage and writeTo here check neither state.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Lienzo()),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        infos.add(page.getInfo());
        textos.add(((Lienzo) page.getCanvas()).textos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = infos.size();
        escribir(pdf, "%PDF-1.4\n");
        offsets.add(pdf.size());
        escribir(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        offsets.add(pdf.size());
        escribir(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
        offsets.add(pdf.size());
        escribir(pdf, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            PdfDocument.PageInfo info = infos.get(i);
            ByteArrayOutputStream contenido = new ByteArrayOutputStream();
            for (Object[] t : textos.get(i)) {
                escribir(contenido, String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (", (Float) t[3], (Float) t[1],
                        info.getPageHeight() - (Float) t[2]));
                String s = ((String) t[0]).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
                contenido.write(s.getBytes(WIN_ANSI));
                escribir(contenido, ") Tj ET\n");
            }
            offsets.add(pdf.size());
            escribir(pdf, (4 + 2 * i) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            escribir(pdf, (5 + 2 * i) + " 0 obj\n<< /Length " + contenido.size() + " >>\nstream\n");
            contenido.writeTo(pdf);
            escribir(pdf, "endstream\nendobj\n");
        }
        int xref = pdf.size();
        escribir(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) escribir(pdf, String.format(Locale.US, "%010d 00000 n \n", o));
        escribir(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
    }

    private static void escribir(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN_ANSI);
        out.write(b, 0, b.length);
    }
}
