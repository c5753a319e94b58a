package standin.http;

/*
 * Stand-in HTTP servers: the captcha of a check-code session of the IM stand-in, drawn as a small
 * grey-scale PNG of its digits in seven-segment form (no fonts needed), and kept as a public file.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import standin.inet.ImServer;

final class Captcha {

    private static final int NOT_FOUND = 404;
    /** one digit's cell and the stroke of its segments, in pixels */
    private static final int CELL_W = 14;
    private static final int CELL_H = 24;
    private static final int STROKE = 2;
    private static final int MARGIN = 4;
    /** the segments a..g (top, top right, bottom right, bottom, bottom left, top left, middle) lit per digit */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private Captcha() {
    }

    /** The captcha of the check session named by userId: {"url": its image, "sessionid": the session}. */
    static void serve(Call c) throws IOException, JSONException {
        String session = c.param("userId");
        String code = session == null ? null : ImServer.checkCode(session);
        if (code == null) {
            c.code(NOT_FOUND, "no such check");
            return;
        }
        Data.StoredFile f = FileApi.storePublic("captcha-" + session + ".png", "image/png", png(code));
        c.data(new JSONObject().put("url", c.url(FileApi.publicPath(f))).put("sessionid", session));
    }

    /** Dark digits on a light ground. */
    static byte[] png(String digits) throws IOException {
        int width = MARGIN * 2 + digits.length() * (CELL_W + MARGIN);
        int height = MARGIN * 2 + CELL_H;
        byte[][] pixels = new byte[height][width];
        for (byte[] row : pixels) {
            java.util.Arrays.fill(row, (byte) 0xf0);
        }
        for (int i = 0; i < digits.length(); i++) {
            int d = Character.digit(digits.charAt(i), 10);
            int lit = d < 0 ? 0x40 : SEGMENTS[d];
            int x = MARGIN + i * (CELL_W + MARGIN);
            int y = MARGIN;
            int mid = y + CELL_H / 2 - STROKE / 2;
            fill(pixels, lit, 0, x, y, CELL_W, STROKE);
            fill(pixels, lit, 1, x + CELL_W - STROKE, y, STROKE, CELL_H / 2);
            fill(pixels, lit, 2, x + CELL_W - STROKE, y + CELL_H / 2, STROKE, CELL_H / 2);
            fill(pixels, lit, 3, x, y + CELL_H - STROKE, CELL_W, STROKE);
            fill(pixels, lit, 4, x, y + CELL_H / 2, STROKE, CELL_H / 2);
            fill(pixels, lit, 5, x, y, STROKE, CELL_H / 2);
            fill(pixels, lit, 6, x, mid, CELL_W, STROKE);
        }
        return encode(pixels, width, height);
    }

    private static void fill(byte[][] pixels, int lit, int segment, int x, int y, int w, int h) {
        if ((lit & (1 << segment)) == 0) {
            return;
        }
        for (int r = y; r < y + h; r++) {
            for (int col = x; col < x + w; col++) {
                pixels[r][col] = (byte) 0x20;
            }
        }
    }

    /** An 8-bit grey-scale PNG, each row unfiltered. */
    private static byte[] encode(byte[][] pixels, int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (byte[] row : pixels) {
            z.write(0);
            z.write(row);
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        header.write(new byte[] {8, 0, 0, 0, 0}); // depth 8, grey, deflate, no filter method, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        int32(out, data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
