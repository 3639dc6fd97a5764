package app.sales;

/**
 * States keep no fields; all token text lives in the shared buffer.
 */
interface TokenState {
    // Returns the next TokenState, or the finished Token.
    Object next(StringBuilder sb, char ch);
}
