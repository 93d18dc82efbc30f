/*
 * Stand-in for the platform's PDF engine, as Robolectric shadows (Robolectric has none: its
 * PdfDocument is closed at birth and its PdfRenderer opens nothing). HostPdf is PdfDocument:
 * each page's Canvas draws into a page-sized bitmap, and writeTo writes a plain PDF 1.4 file with
 * one page per finished page (MediaBox = page size), its bitmap laid over white and embedded as a
 * Flate-compressed RGB image drawn full-page. Renderer is PdfRenderer: it reads such files (page
 * sizes and images; no other PDF), and Page.render draws the page image into a bitmap through the
 * given transform, or scaled to fill the bitmap, by plain pixel arithmetic that works in both
 * graphics modes (under legacy graphics a Canvas draws nothing, so pages stay white). Robolectric
 * needs the classes public. robolectric.properties names all three.
 */
package space.mivador.companion;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public final class HostPdf {
    @RealObject private PdfDocument real;
    private final List<Bitmap> done = new ArrayList<>();
    private Bitmap drawing;

    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        drawing = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(drawing)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation protected void finishPage(PdfDocument.Page page) { ReflectionHelpers.callInstanceMethod(page, "finish"); done.add(drawing); }
    /** Also closes the document's CloseGuard, which only the native side would. */
    @Implementation protected void close() {
        for (Bitmap b : done) b.recycle(); done.clear();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
    }

    /** Objects: 1 catalog, 2 page tree, then per page its page, image and content stream. */
    @Implementation protected void writeTo(OutputStream to) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); List<Integer> at = new ArrayList<>();
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(ISO_8859_1));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < done.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        put(out, at, "<< /Type /Catalog /Pages 2 0 R >>", null);
        put(out, at, "<< /Type /Pages /Kids [" + kids + "] /Count " + done.size() + " >>", null);
        for (Bitmap b : done) {
            int w = b.getWidth(), h = b.getHeight(), n = at.size() + 1;
            int[] px = new int[w * h]; b.getPixels(px, 0, w, 0, 0, w, h);
            byte[] rgb = new byte[px.length * 3];
            for (int i = 0; i < px.length; i++) for (int c = 0, a = px[i] >>> 24; c < 3; c++)
                rgb[3 * i + c] = (byte) (((px[i] >> (16 - 8 * c)) & 255) * a / 255 + 255 - a);
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(rgb); }
            put(out, at, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 1) + " 0 R >> >> /Contents " + (n + 2) + " 0 R >>", null);
            put(out, at, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", z.toByteArray());
            put(out, at, "<<", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(ISO_8859_1));
        }
        StringBuilder x = new StringBuilder("xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : at) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(at.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(out.size()).append("\n%%EOF\n");
        out.write(x.toString().getBytes(ISO_8859_1));
        out.writeTo(to);
    }

    /** Appends object number at.size() + 1: a dictionary, or with a stream one left open for its /Length. */
    private static void put(ByteArrayOutputStream out, List<Integer> at, String dict, byte[] stream) throws IOException {
        at.add(out.size());
        out.write((at.size() + " 0 obj\n" + dict + (stream == null ? "" : " /Length " + stream.length + " >>\nstream\n")).getBytes(ISO_8859_1));
        if (stream != null) out.write(stream);
        out.write((stream == null ? "\nendobj\n" : "\nendstream\nendobj\n").getBytes(ISO_8859_1));
    }

    @Implements(PdfRenderer.class)
    public static final class Renderer {
        @RealObject private PdfRenderer real;
        private ParcelFileDescriptor in;
        /** Per page: width, height, image width, image height; and the image's ARGB pixels. */
        private final List<int[]> size = new ArrayList<>(), image = new ArrayList<>();

        @Implementation protected void __constructor__(ParcelFileDescriptor in) throws IOException {
            this.in = in;
            byte[] b = new FileInputStream(in.getFileDescriptor()).readAllBytes();
            String s = new String(b, ISO_8859_1);
            if (!s.startsWith("%PDF-")) throw new IOException("not a PDF");
            Matcher m = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\].*?/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n", Pattern.DOTALL).matcher(s);
            while (m.find()) {
                int[] d = new int[4];
                for (int i = 0; i < 4; i++) d[i] = Integer.parseInt(m.group(i + 1));
                byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(b, m.end(), Integer.parseInt(m.group(5)))).readNBytes(d[2] * d[3] * 3);
                if (rgb.length < d[2] * d[3] * 3) throw new IOException("image cut short");
                int[] px = new int[d[2] * d[3]];
                for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | (rgb[3 * i] & 255) << 16 | (rgb[3 * i + 1] & 255) << 8 | rgb[3 * i + 2] & 255;
                size.add(d); image.add(px);
            }
        }

        @Implementation protected int getPageCount() { return size.size(); }
        @Implementation protected PdfRenderer.Page openPage(int index) {
            if (index < 0 || index >= size.size()) throw new IllegalArgumentException("Invalid page index");
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        /** Like the platform's, closing the renderer closes its input. */
        @Implementation protected void close() { try { in.close(); } catch (IOException ignored) {} }
    }

    @Implements(PdfRenderer.Page.class)
    public static final class Page {
        private int[] size, image;
        private int index;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
            Renderer r = Shadow.extract(renderer);
            size = r.size.get(index); image = r.image.get(index); this.index = index;
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        @Implementation protected void close() {}

        /** Each target pixel in clip takes the page image's pixel under it, mapped back through the transform. */
        @Implementation protected void render(Bitmap dst, Rect clip, Matrix transform, int mode) {
            int w = dst.getWidth(), h = dst.getHeight();
            Matrix t = new Matrix(), back = new Matrix();
            if (transform != null) t.set(transform); else t.setScale(w / (float) size[0], h / (float) size[1]);
            float[] v = new float[9]; t.invert(back); back.getValues(v);
            Rect r = clip != null ? clip : new Rect(0, 0, w, h);
            int[] px = new int[w * h]; dst.getPixels(px, 0, w, 0, 0, w, h);
            for (int y = r.top; y < r.bottom; y++) for (int x = r.left; x < r.right; x++) {
                float u = v[0] * (x + .5f) + v[1] * (y + .5f) + v[2], q = v[3] * (x + .5f) + v[4] * (y + .5f) + v[5];
                if (u >= 0 && q >= 0 && u < size[0] && q < size[1]) px[y * w + x] = image[(int) (q * size[3] / size[1]) * size[2] + (int) (u * size[2] / size[0])];
            }
            dst.setPixels(px, 0, w, 0, 0, w, h);
        }
    }
}
