package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Completes typed letters and digits against a word list. binarySearch requires the list to be
 * sorted in natural String order.
 */
class PrefixCompletion extends KeyAdapter
    {
      final TextField field;
      final ArrayList words;
      final VariantForm owner;

      PrefixCompletion (VariantForm owner, TextField field, ArrayList words)
      {
        this.owner = owner;
        this.field = field;
        this.words = words;
      }
      
      public @Override void keyTyped (KeyEvent e)
      {
        // Validate the key:
        char ch = e.getKeyChar();
        if (!Character.isLetterOrDigit(ch))
          return;
        String prev = field.getString();
        // When the whole text is selected, the key replaces it, so the prefix starts empty.
        if (prev == null || prev.equals(field.getSelectedText()))
          prev = "";
        // Check if the prefix already matches a word:
        int prefixLen1 = prev.isEmpty() ? 0 : field.getCaretPosition();
        prev = prev.substring(0, prefixLen1)  +ch;
        // binarySearch returns -(insertion)-1 for a missing key. For ["AZUL","BLANCO"] and "B" it
        // returns -2, giving index 1. An exact match gives a negative index, and the key is left
        // alone.
        int index = -1 - Collections.binarySearch(words, prev);
        if (index < 0 || index >= words.size())
          return;
        String prevWord = (String) words.get(index);
        // Check if the word matches the prefix:
        if (!prevWord.startsWith(prev))
          return;
        // Does the prefix match another word?
        // a) Compute the longest prefix common for both words:
        int len = prevWord.length();
        // Shrinks len to the prefix shared by every following word that starts with prev. For "B"
        // with BLANCO and BLUE, len becomes 2 ("BL").
        for (++index; index < words.size(); ++index) {
          String word = (String) words.get(index);
          if (!word.startsWith(prev)) {
            break;
        }
          int minlen = Math.min(len, word.length());
          int match = prev.length();
          while (match < minlen) {
            char c = prevWord.charAt(match);
            if (c != word.charAt(match))
              break;
            ++match;
          }
          // Count only the longest-prefix found across all pairs found:
          len = Math.min(len, match);
        }
        // Consumed so the typed character is not inserted a second time.
        e.consume();
        // b) Keep the prefix, then select the found (longest-prefix) word:
        String word = prevWord.substring(0, len);
        field.setObject(word);
        field.setCaretPosition(len);
        // Selects from just after the typed character to the end, so the next key overwrites the
        // completed tail.
        field.moveCaretPosition(prefixLen1 +1);
      }
    };
