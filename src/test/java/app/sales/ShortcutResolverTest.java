/*
 * Builds minimal .lnk files in a JUnit temporary folder and checks that ShortcutResolver.resolve
 * returns the local path stored in the LinkInfo block, and throws IOException for a file without
 * the shortcut header.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .lnk shortcuts through which the backup (BackupJob) reaches databases kept elsewhere.
 */
class ShortcutResolverTest {
    @TempDir
    Path dir;

    @Test
    void resolvesTheLocalPathOfAShortcut() throws IOException {
        String target = "D:\\Datos\\VENTAS";
        // The local path is stored NUL-terminated in ISO-8859-1, so the terminator is appended
        // before encoding.
        byte[] path = (target + "\0").getBytes(StandardCharsets.ISO_8859_1);
        // Header with an item list (flag 1) and a LinkInfo block (flag 2); the local path follows
        // LinkInfo's 28-byte header.
        ByteBuffer lnk = ByteBuffer.allocate(0x4C + 2 + 6 + 0x1C + path.length).order(ByteOrder.LITTLE_ENDIAN);
        lnk.putInt(0, 0x4C).putInt(0x14, 0x1 | 0x2);
        // The item list begins with its own 2-byte size, 6 here, so LinkInfo starts at 0x4C+2+6 =
        // 0x54.
        lnk.putShort(0x4C, (short)6);
        int info = 0x4C + 2 + 6;
        // LinkInfo fields: total size, header size 0x1C, flag 1 for a local path, and at offset 16
        // the local path's offset, 0x1C.
        lnk.putInt(info, 0x1C + path.length).putInt(info + 4, 0x1C).putInt(info + 8, 1).putInt(info + 16, 0x1C);
        lnk.position(info + 0x1C);
        lnk.put(path);
        File link = dir.resolve("VENTAS.lnk").toFile();
        Files.write(link.toPath(), lnk.array());
        assertEquals(target, ShortcutResolver.resolve(link));
    }

    @Test
    void refusesAFileThatIsNoShortcut() throws IOException {
        File other = dir.resolve("NOTAS.lnk").toFile();
        Files.writeString(other.toPath(), "no es un acceso directo");
        assertThrows(IOException.class, () -> ShortcutResolver.resolve(other));
    }
}
