/*
 * Compares two entry streams that are each ordered by relative path and brings the target channel
 * up to date with the files under dir. The entries from nextBatch are files read from disk here,
 * and the entries from readBatch are what the target side reports. sync merges the two streams. A
 * path present only on the disk side is copied whole. A path on both sides that differs is sent as
 * a page diff. A path present only on the target side is skipped. The constructor derives relPath
 * from the base directory and creates dir if it is missing. The byte buffer is reused by every
 * whole-file copy.
 */
package app.sales;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import lib.io.ChannelRandomAccessFile;

public final class FileSync {

    // -----------------------------------------------------------------------------------------
    
    private final String             relPath, path;
    
    private final DataInput2         source;
    
    private final Channel            target;
    
    private final File               dir;
    
    private final Set                ignored;
    
    private boolean                  compressed;
    
    private FileCallback             listener;
    
    /**
     * Reused by each copyFile call, which is why chunks are capped at 65536 bytes, the same as the
     * buffer length.
     */
    private final byte[]             buffer = new byte[65536];
    
    // -----------------------------------------------------------------------------------------
    
    public FileSync(DataInput2 source, Channel target, File dir, Set ignored) {
        this.source   = source;
        this.target   = target;
        this.dir      = dir;
        this.path     = this.dir.getPath();
        assert path.startsWith(AppPaths.baseDir());
        // Example: AppPaths.baseDir() "/app" and dir "/app/data/x" give "/data/x".
        this.relPath = path.substring(AppPaths.baseDir().length())
                           .replace(File.separatorChar, '/');
        this.ignored  = ignored;
        if(! dir.exists()) {
            dir.mkdirs();
        }
    }
    
    /**
     * Because && binds tighter than ||, a length mismatch always counts as a change, but a
     * time-only mismatch counts only for non-WAL files. For example, a WAL_*.gz segment with equal
     * lengths and different times is treated as unchanged.
     */
    private boolean changed(WalFile source, WalFile target) {
        assert source.file.equals(target.file);
        return    source.length != target.length   
               || source.modified != target.modified && ! isWalFile(source);
    }
    
    /**
     * relPath already uses '/' separators, so this test behaves the same on every platform.
     */
    private boolean isWalFile(WalFile file) {
        return file.relPath.contains("/wal/WAL_") 
                && file.relPath.endsWith(".gz");
    }
    
    /**
     * The merge advances whichever side has the smaller path, or both sides on a match. The loop
     * runs while at least one side is non-null, so compareEntries never receives two nulls from
     * here.
     */
    public void sync() throws IOException {
        final PageDiffWriter diff = new PageDiffWriter(relPath);
        final WalFileIterator iterator = openIterator();
        WalFile source = iterator.nextBatch();
        WalFile target = iterator.readBatch();
        while(source != null || target != null) {
            final int cmp = compareEntries(source, target);
            // cmp < 0 means the disk entry has no counterpart on the target side, either because
            // it sorts first or because the target stream is exhausted.
            if(cmp < 0) {
                copyFile(source);
                source = iterator.nextBatch();
            }
            else if(cmp > 0) {
                target = iterator.readBatch();
            }
            else {
                assert cmp == 0;
                if(changed(source, target)) {
                    sendChange(diff, source, target);
                }
                source = iterator.nextBatch();
                target = iterator.readBatch();
            }
        }
    }
    
    /**
     * Sends the path followed by exactly source.length bytes, flushing after every chunk. For
     * example, a length of 150000 goes out as 65536, 65536 and 18928 bytes. readFully throws
     * EOFException if the file on disk is shorter than the recorded length.
     */
    private void copyFile(WalFile source) throws IOException {
        try(DataInputStream input = new DataInputStream(Files.newInputStream(source.file.toPath()))) {
            target.writeString(source.relPath);
            long remain = source.length;
            while(remain > 0) {
                final int n = (int) Math.min(remain, 65536L);
                input.readFully(buffer, 0, n);
                target.write(buffer, 0, n);
                target.flush();
                remain -= n;
            }
            if(source.relPath.endsWith("PAGES.dat"))  {
                // The signal goes to the DataInput2 field this.source, not to the WalFile
                // parameter that shadows it.
                this.source.signal(31);
            }
            // The loop only exits once remain is zero or below, so this fires only when the
            // recorded length was negative and no bytes were sent.
            if(remain != 0) {
                throw new IOException("El tamaño no coincide con lo leído.");
            }
        }
    }
    
    /**
     * The path is written before the diff so the receiver knows which file the diff applies to.
     * The local file is opened read-only and is closed even if writeDiff throws.
     */
    private void sendChange(PageDiffWriter diff, WalFile source, WalFile target) throws IOException {
        this.target.writeString(source.relPath);
        try(ChannelRandomAccessFile channel = new ChannelRandomAccessFile(source.file, "r")) {
            diff.writeDiff(this.source, this.target, source, target, channel);
        }
    }   
    
    /**
     * A null entry sorts after any real entry, so the side that still has entries drains:
     * source-only entries return -1 and are copied, and target-only entries return 1 and are
     * skipped.
     */
    private int compareEntries(WalFile source, WalFile target) {
        if(source != null && target != null) {
            return source.relPath.compareTo(target.relPath);
        } else if(source == null && target == null) {
            throw new AssertionError();
        } else if(source == null) {
            return  1;
        } else if(target == null) {
            return -1;
        }
        // Unreachable, because the four branches above cover every null combination.
        throw new AssertionError();
    }
    
    /**
     * compressed and listener are read when sync starts, so setListener has to be called before
     * sync for it to apply.
     */
    private WalFileIterator openIterator() {
        return new WalFileIterator(source, target, dir, ignored, compressed, listener);
    }
    
    public void setListener(FileCallback listener) {
        this.listener = listener;
    }
}
