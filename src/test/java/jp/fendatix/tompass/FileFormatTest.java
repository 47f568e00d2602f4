package jp.fendatix.tompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class FileFormatTest extends HostTestBase {
    private static final String TEXT = "名前:太郎\nid:x";

    private interface Format {
        void write(String path, String password);

        String read(String path, String password);
    }

    private static final Format CHI = new Format() {
        public void write(String path, String password) {
            ChiFile.Write(null, path, TEXT, password, "Shift_JIS", "\r\n");
        }

        public String read(String path, String password) {
            return ChiFile.Read(null, path, "Shift_JIS", "\r\n", password);
        }
    };
    private static final Format CTA = new Format() {
        public void write(String path, String password) {
            CtaFile.Write(null, path, TEXT, password, "Shift_JIS", "\r\n");
        }

        public String read(String path, String password) {
            return CtaFile.Read(null, path, "Shift_JIS", "\r\n", password);
        }
    };
    private static final Format CTB = new Format() {
        public void write(String path, String password) {
            CtbFile.Write(null, path, TEXT, password, "Shift_JIS", "\r\n", 1000);
        }

        public String read(String path, String password) {
            return CtbFile.Read(null, path, "Shift_JIS", "\r\n", password);
        }
    };

    private String path(String name) {
        return new File(folder, name).getPath();
    }

    @Test
    public void textFileWritesLineEndingsAndCharsetAndReadsThemBack() throws Exception {
        TextFile.Write(null, path("a.txt"), TEXT, "Shift_JIS", "\r\n");
        assertArrayEquals("名前:太郎\r\nid:x".getBytes("Shift_JIS"), Files.readAllBytes(new File(path("a.txt")).toPath()));
        assertEquals(TEXT, TextFile.Read(null, path("a.txt"), "Shift_JIS"));
        assertEquals(TomboFile.OK, TextFile.Status);

        assertEquals("", TextFile.Read(context, uriOf("missing.txt"), "UTF-8"));
        assertEquals(TomboFile.READERR_OPEN, TextFile.Status);
    }

    @Test
    public void encryptedFormatsRoundTripAndReportWrongPasswordsShortAndMissingFiles() throws Exception {
        String[][] magics = {{"BF01", ".chi"}, {"CA01", ".cta"}, {"CB01", ".ctb"}};
        Format[] formats = {CHI, CTA, CTB};
        for (int i = 0; i < formats.length; i++) {
            Format format = formats[i];
            String file = path("a" + magics[i][1]);
            format.write(file, "pw12");
            assertEquals(TomboFile.OK, TomboFile.Status);
            assertEquals(magics[i][0], new String(Files.readAllBytes(new File(file).toPath()), 0, 4, "US-ASCII"));
            assertEquals(TEXT, format.read(file, "pw12"));
            assertEquals(TomboFile.OK, TomboFile.Status);

            assertEquals("", format.read(file, "pw13"));
            assertEquals(TomboFile.READERR_PASSWORD, TomboFile.Status);
            assertEquals("", format.read(file, ""));
            assertEquals(TomboFile.READERR_PASSWORD, TomboFile.Status);

            Files.write(new File(file).toPath(), magics[i][0].getBytes("US-ASCII"));
            assertEquals("", format.read(file, "pw12"));
            assertEquals(TomboFile.READERR_SIZE3, TomboFile.Status);

            assertEquals("", format.read(path("missing" + magics[i][1]), "pw12"));
            assertEquals(TomboFile.READERR_OPEN, TomboFile.Status);
        }
    }

    @Test
    public void ctbRefusesMoreRoundsThanTheDeviceMayRead() throws Exception {
        CTB.write(path("a.ctb"), "pw12");
        byte[] bytes = Files.readAllBytes(new File(path("a.ctb")).toPath());
        ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.MAX_VALUE);
        Files.write(new File(path("a.ctb")).toPath(), bytes);
        assertEquals("", CTB.read(path("a.ctb"), "pw12"));
        assertEquals(TomboFile.READERR_PASSWORD, TomboFile.Status);
    }
}
