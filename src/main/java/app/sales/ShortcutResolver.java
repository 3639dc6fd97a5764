/*
 * Reads a Windows shell link file as little-endian bytes and returns its target's local base path.
 * It checks the header, skips the optional target ID list, then follows an offset inside LinkInfo
 * to a NUL-terminated string. A read past the end of the file is reported as a damaged link.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Resuelve un acceso directo de Windows (.lnk) que apunta a la carpeta de una base de datos:
 * devuelve la ruta local de su destino (LocalBasePath del bloque LinkInfo).
 */
final class ShortcutResolver {
    private static final int HAS_TARGET_ID_LIST = 0x1;
    private static final int HAS_LINK_INFO = 0x2;

    private ShortcutResolver() {
    }

    static String resolve(File link) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(link.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // The header's first 4-byte field must equal 0x4C, the same offset that parsing
            // continues from.
            if (data.getInt(0) != 0x4C) {
                throw new IOException("'" + link + "' no es un acceso directo.");
            }
            int flags = data.getInt(0x14);
            int position = 0x4C;
            if ((flags & HAS_TARGET_ID_LIST) != 0) {
                // The ID list starts with its 2-byte size, read unsigned, so a size of 20 moves
                // position from 76 to 98.
                position += 2 + (data.getShort(position) & 0xFFFF);
            }
            if ((flags & HAS_LINK_INFO) == 0) {
                throw new IOException("El acceso directo '" + link + "' no tiene ruta local.");
            }
            // The 4-byte value 16 bytes into LinkInfo is an offset from that block's start.
            int start = position + data.getInt(position + 16);
            int end = start;
            while (data.get(end) != 0) {
                end++;
            }
            return new String(data.array(), start, end - start, StandardCharsets.ISO_8859_1);
        } catch (IndexOutOfBoundsException ex) {
            throw new IOException("El acceso directo '" + link + "' está dañado.", ex);
        }
    }
}
