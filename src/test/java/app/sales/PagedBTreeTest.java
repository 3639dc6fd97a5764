/*
 * Exercises a paged B-tree stored in a page file that has a map file beside it, read through a
 * cursor that adds, replaces, deletes, finds and walks records by numeric id. Each test writes
 * records, closes the cursor, merges or only flushes the file, closes it, then reopens both files
 * and rebuilds the tree from the header page it was given at creation. The rebuilt tree must hold
 * exactly what was merged, with ids still in order and records of any length intact.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PagedBTreeTest {
  @TempDir
  Path dir;

  /**
   * Builds exactly length bytes by repeating the id and a semicolon and cutting the end, so
   * value(12, 7) is "12;12;1"; the same id and length always give the same bytes, which lets a
   * read-back be checked against a fresh call.
   */
  private static byte[] value(int id, int length) {
    StringBuilder text = new StringBuilder();
    while (text.length() < length) {
      text.append(id).append(';');
    }
    return text.substring(0, length).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Both paths are the same on every call, so a reopened file sees what an earlier one wrote in
   * this test's directory.
   */
  private PageFile openFile() throws Exception {
    return new PageFile(new File(dir.toFile(), "PAGES.dat"), 512,
        new File(dir.toFile(), "PAGES.map"));
  }

  /** Splits on insert and growth, merges on delete, and keeps ids in order across leaves. */
  @Test
  void recordsSurviveSplitsMergesAndReopen() throws Exception {
    PageFile file = openFile();
    // Header 0 starts a new tree; the reopen below passes the page number getHeaderPage returned
    // instead.
    PagedBTree tree = new PagedBTree(file, 0, new CacheFactory(4), false);
    int header = tree.getHeaderPage();
    BTreeCursor cursor = tree.openCursor();
    for (int i = 1; i <= 400; i++) {
      // Ids come back as 1 to 400 in order, with lengths between 20 and 49 bytes.
      assertEquals(i, cursor.add(value(i, 20 + i % 30)));
    }
    // Ids 1, 4, 7 and so on (id % 3 == 1) grow to 150 bytes.
    for (int i = 1; i <= 400; i += 3) {
      cursor.set(i, value(i, 150));
    }
    // Deleting every even id leaves the 200 odd ones.
    for (int i = 2; i <= 400; i += 2) {
      cursor.delete(i);
    }
    cursor.close();
    // Merging before close is what makes the records survive the reopen; the second test shows
    // what is lost without it.
    file.merge();
    file.close();

    file = openFile();
    tree = new PagedBTree(file, header, new CacheFactory(4), false);
    cursor = tree.openCursor();
    assertEquals(200, cursor.getEntryCount());
    int count = 0;
    // first gives the lowest id and next the following one, with 0 ending the walk.
    for (int id = cursor.first(); id != 0; id = cursor.next(id)) {
      assertEquals(1, id % 2);
      // Id 7 has 7 % 3 == 1, so it was rewritten to 150 bytes; id 5 keeps its first length, 20 + 5
      // = 25.
      assertArrayEquals(value(id, id % 3 == 1 ? 150 : 20 + id % 30), cursor.find(id));
      count++;
    }
    assertEquals(200, count);
    assertNull(cursor.find(2));
    // A freed id is handed out again.
    assertEquals(0, cursor.add(value(2, 10)) % 2);
    cursor.close();
  }

  /** Pages written after the last merge live only in the map: dropping it goes back. */
  @Test
  void droppingTheMapReturnsToTheLastMerge() throws Exception {
    PageFile file = openFile();
    PagedBTree tree = new PagedBTree(file, 0, new CacheFactory(4), false);
    int header = tree.getHeaderPage();
    BTreeCursor cursor = tree.openCursor();
    cursor.add(value(1, 30));
    cursor.close();
    file.merge();
    cursor = tree.openCursor();
    for (int i = 0; i < 100; i++) {
      // These hundred records are only flushed, never merged.
      cursor.add(value(2, 30));
    }
    cursor.close();
    file.flush();
    file.close();
    assertEquals(true, new File(dir.toFile(), "PAGES.map").delete());

    file = openFile();
    cursor = new PagedBTree(file, header, new CacheFactory(4), false).openCursor();
    // With the map deleted, only the merged first record is left.
    assertEquals(1, cursor.getEntryCount());
    assertEquals(1, cursor.first());
    assertEquals(0, cursor.next(1));
    cursor.close();
  }

  /** A record larger than a page is kept whole, beside small ones, and shrinks back in place. */
  @Test
  void recordsLargerThanAPage() throws Exception {
    PageFile file = openFile();
    PagedBTree tree = new PagedBTree(file, 0, new CacheFactory(4), false);
    BTreeCursor cursor = tree.openCursor();
    // Its id is kept because the 20 small records added after it take the next ids.
    int big = cursor.add(value(1, 5000));
    for (int i = 0; i < 20; i++) {
      cursor.add(value(i, 40));
    }
    cursor.set(5, value(5, 3000));
    cursor.close();
    file.merge();
    // The page count after this merge is the baseline the end of the test compares against.
    int pages = file.getPageCount();
    file.close();

    file = openFile();
    cursor = new PagedBTree(file, tree.getHeaderPage(), new CacheFactory(4), false).openCursor();
    assertArrayEquals(value(1, 5000), cursor.find(big));
    assertArrayEquals(value(5, 3000), cursor.find(5));
    cursor.set(big, value(1, 10));
    // Shrinking the big record and growing it back, then merging, must leave the page count
    // unchanged.
    cursor.set(big, value(1, 5000));
    // Expecting value(2, 40) at id 4 depends on the small records taking ids from 2 upward, after
    // the big one.
    assertArrayEquals(value(2, 40), cursor.find(4));
    cursor.close();
    file.merge();
    assertEquals(pages, file.getPageCount());
  }
}
