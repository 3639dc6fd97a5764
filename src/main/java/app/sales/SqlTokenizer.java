/*
 * Splits SQL text into Token objects with a character-driven state machine. Each state is a
 * TokenState function that receives the shared buffer and the current character. It returns either
 * the next state, and then the character counts as consumed, or a finished Token, and then the
 * same character is read again as the start of the next token. The first character picks the first
 * state through charStates, and the character 0, which is also fed once the input runs out, ends
 * whatever token is being read. One instance holds the position and the buffer, so the caller sets
 * an input and then calls nextToken repeatedly.
 */
package app.sales;

import java.math.BigDecimal;

public final class SqlTokenizer {
    /**
     * Index of the next unread character; after a token it points at the character that ended that
     * token.
     */
    private int position;
    private String input;
    /**
     * Reused for every token; onStart clears it at the start of each one.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Starting with empty input makes nextToken before any setInput return the end token
     * Token.of(103) instead of working on a null string.
     */
    public SqlTokenizer() {
        setInput("");
    }

    public void setInput(String input) {
        this.input = input;
        position = 0;
    }

    /**
     * Example "ab,": 'a' and 'b' are consumed in identifierState, then ',' ends that token with
     * Token.of("AB") and position stays at 2. The next call consumes ',' and returns Token.of(20)
     * on the end character. At the end of input onStart returns charStates[0] without advancing,
     * so each further call gives Token.of(103) again.
     */
    public Token nextToken() {
        var state = startState;
        var length = input.length();
        while (true) {
            // Past the end the character is 0, so a NUL inside the input ends tokens just as the
            // end of input does.
            var ch = (position < length) ? input.charAt(position) : 0;
            var result = state.next(buffer, ch);
            if (result instanceof Token) {
                return (Token) result;
            }
            // Only a state result consumes the character; a Token leaves it for the next call.
            position++;
            state = (TokenState) result;
        }
    }

    /**
     * After a trailing line comment the position can be one past the input length, because the
     * comment state consumes the end character.
     */
    public int getPosition() {
        return position;
    }

    private static TokenState appendAndMove(StringBuilder sb, char ch, TokenState state) {
        sb.append(ch);
        return state;
    }

    private static boolean isIdentifierChar(char ch) {
        return Character.isLetterOrDigit(ch) || (ch == '_');
    }

    /**
     * Upper-cases the buffer into Token.of(60, ...). This path serves names containing digits,
     * '_', '#', dots or quotes; names made only of letters go through Token.of(String) in
     * onIdentifierStart instead.
     */
    private static Token keywordToken(StringBuilder sb) {
        return Token.of(60, sb.toString().toUpperCase());
    }

    private static final TokenState startState = SqlTokenizer::onStart;

    /**
     * Clears the buffer for a new token. Quotes and whitespace are never kept, and whitespace maps
     * back to startState, so it is skipped. Characters above 255 dispatch by their kind: letters,
     * digits and whitespace go where their Latin-1 counterparts do; anything else gives Token.of(0).
     */
    private static Object onStart(StringBuilder sb, char ch) {
        sb.setLength(0);
        if (!Character.isWhitespace(ch) && (ch != '\'') && (ch != '\"')) {
            sb.append(ch);
        }
        if (ch > 0xFF) {
            return Character.isLetter(ch) ? identifierState
                    : Character.isDigit(ch) ? numberState
                    : Character.isWhitespace(ch) ? startState : Token.of(0);
        }
        return charStates[ch & 0xFF];
    }

    private static final TokenState lineCommentState = SqlTokenizer::onLineComment;

    /**
     * Entered after "//". It skips everything up to and including the newline, then returns to
     * startState, so the next token starts fresh.
     */
    private static Object onLineComment(StringBuilder sb, char ch) {
        switch (ch) {
            case 0:
            case '\n':
                return startState;
            default:
                return lineCommentState;
        }
    }

    private static final TokenState placeholderState = SqlTokenizer::onPlaceholder;

    private static Object onPlaceholder(StringBuilder sb, char ch) {
        return Token.of(68);
    }

    private static final TokenState stringState = SqlTokenizer::onQuote;

    /**
     * onStart did not keep the opening quote, so the buffer holds only the string's contents. End
     * of input inside a string gives Token.of(0).
     */
    private static Object onQuote(StringBuilder sb, char ch) {
        switch (ch) {
            case '\0':
                return Token.of(0);
            case '\\':
                return stringEscapeState;
            case '\'':
                return stringEndState;
            default:
                return appendAndMove(sb, ch, stringState);
        }
    }

    private static final TokenState stringEndState = SqlTokenizer::onStringEnd;

    /**
     * Reached by consuming the closing quote, this state emits Token.of(15, contents) on whatever
     * character follows; for example 'it\'s' yields it's.
     */
    private static Object onStringEnd(StringBuilder sb, char ch) {
        return Token.of(15, sb.toString());
    }

    private static final TokenState stringEscapeState = SqlTokenizer::onStringEscape;

    /**
     * Only \' and \\ are escapes, and each keeps just its second character; any other character
     * after a backslash gives Token.of(0).
     */
    private static Object onStringEscape(StringBuilder sb, char ch) {
        switch (ch) {
            case '\'':
            case '\\':
                return appendAndMove(sb, ch, stringState);
            default:
                return Token.of(0);
        }
    }

    private static final TokenState commaState = SqlTokenizer::onComma;

    private static Object onComma(StringBuilder sb, char ch) {
        return Token.of(20);
    }

    private static final TokenState openParenState = SqlTokenizer::onOpenParen;

    private static Object onOpenParen(StringBuilder sb, char ch) {
        return Token.of(49);
    }

    private static final TokenState closeParenState = SqlTokenizer::onCloseParen;

    private static Object onCloseParen(StringBuilder sb, char ch) {
        return Token.of(32);
    }

    private static final TokenState starState = SqlTokenizer::onStar;

    private static Object onStar(StringBuilder sb, char ch) {
        // "*=" becomes one comparison token through equalsState, while a lone '*' becomes
        // Token.ofSymbol("*").
        return (ch == '=') ? appendAndMove(sb, ch, equalsState) : Token.ofSymbol(sb.toString());
    }

    private static final TokenState slashState = SqlTokenizer::onSlash;

    private static Object onSlash(StringBuilder sb, char ch) {
        // "//" starts a line comment and yields no token; a lone '/' becomes Token.ofSymbol("/").
        return (ch == '/') ? lineCommentState : Token.ofSymbol(sb.toString());
    }

    private static final TokenState comparisonState = SqlTokenizer::onComparison;

    /**
     * '<' or '>' followed by '=' or '>' makes a two-character comparison such as "<=", "<>" or
     * ">="; otherwise the single character is emitted.
     */
    private static Object onComparison(StringBuilder sb, char ch) {
        switch (ch) {
            case '=':
            case '>':
                return appendAndMove(sb, ch, equalsState);
            default:
                return Token.ofComparison(sb.toString());
        }
    }

    private static final TokenState equalsState = SqlTokenizer::onEquals;

    private static Object onEquals(StringBuilder sb, char ch) {
        // Emits whatever comparison text is buffered: "=" on its own, or a two-character form
        // built in onStar or onComparison.
        return Token.ofComparison(sb.toString());
    }

    private static final TokenState signState = SqlTokenizer::onSign;

    private static Object onSign(StringBuilder sb, char ch) {
        // A sign is always one character, so "-5" comes out as a sign token followed by the number
        // 5.
        return Token.ofSign(sb.toString());
    }

    private static final TokenState identifierState = SqlTokenizer::onIdentifierStart;

    /**
     * Stays here while only letters are read; a digit or '_' moves to identifierPartState and '.'
     * moves to dotState. Example: "abc" gives Token.of("ABC"), while "a1" gives Token.of(60,
     * "A1").
     */
    private static Object onIdentifierStart(StringBuilder sb, char ch) {
        if (Character.isLetter(ch)) {
            return appendAndMove(sb, ch, identifierState);
        }
        if (Character.isDigit(ch) || (ch == '_')) {
            return appendAndMove(sb, ch, identifierPartState);
        }
        if (ch == '.') {
            return appendAndMove(sb, ch, dotState);
        }
        return Token.of(sb.toString().toUpperCase());
    }

    private static final TokenState identifierPartState = SqlTokenizer::onIdentifierPart;

    private static Object onIdentifierPart(StringBuilder sb, char ch) {
        if (isIdentifierChar(ch)) {
            return appendAndMove(sb, ch, identifierPartState);
        }
        if (ch == '.') {
            return appendAndMove(sb, ch, dotState);
        }
        return keywordToken(sb);
    }

    private static final TokenState dotState = SqlTokenizer::onDot;

    /**
     * After a dot, a letter continues the name, so t.x gives Token.of(60, "T.X"), and '*' starts a
     * qualified star. A digit, another dot or end of input gives Token.of(0).
     */
    private static Object onDot(StringBuilder sb, char ch) {
        if (Character.isLetter(ch)) {
            return appendAndMove(sb, ch, identifierPartState);
        }
        if (ch == '*') {
            return appendAndMove(sb, ch, qualifiedStarState);
        }
        return Token.of(0);
    }

    private static final TokenState qualifiedStarState = SqlTokenizer::onQualifiedStar;

    private static Object onQualifiedStar(StringBuilder sb, char ch) {
        // "t.*" must be followed by something that cannot continue a name, so "t.*x" and "t.*.y"
        // give Token.of(0).
        if (isIdentifierChar(ch) || (ch == '.')) {
            return Token.of(0);
        }
        return keywordToken(sb);
    }

    private static final TokenState quotedIdentifierState = SqlTokenizer::onQuotedIdentifier;

    /**
     * There is no escape for '"' inside. The contents are kept as written until the closing quote
     * and are then upper-cased by keywordToken, so a quoted abc gives ABC.
     */
    private static Object onQuotedIdentifier(StringBuilder sb, char ch) {
        switch (ch) {
            case 0:
                return Token.of(0);
            case '\"':
                return quotedIdentifierEndState;
            default:
                return appendAndMove(sb, ch, quotedIdentifierState);
        }
    }

    private static final TokenState quotedIdentifierEndState = SqlTokenizer::onQuotedIdentifierEnd;

    private static Object onQuotedIdentifierEnd(StringBuilder sb, char ch) {
        return keywordToken(sb);
    }

    private static final TokenState numberState = SqlTokenizer::onNumber;

    private static Object onNumber(StringBuilder sb, char ch) {
        if (Character.isDigit(ch)) {
            return appendAndMove(sb, ch, numberState);
        }
        if (ch == '.') {
            return appendAndMove(sb, ch, decimalState);
        }
        // Integer.valueOf throws NumberFormatException when the digits exceed Integer.MAX_VALUE,
        // for example 3000000000.
        return Token.of(63, Integer.valueOf(sb.toString()));
    }

    private static final TokenState decimalState = SqlTokenizer::onDecimal;

    /**
     * Entered from a number on '.', or directly from a leading '.'. ".5" gives a BigDecimal of 0.5
     * and "1." gives 1, while a lone "." makes the BigDecimal constructor throw
     * NumberFormatException. A second dot ends the token, so "1.2.3" reads as 1.2 and then .3.
     */
    private static Object onDecimal(StringBuilder sb, char ch) {
        if (Character.isDigit(ch)) {
            return appendAndMove(sb, ch, decimalState);
        }
        return Token.of(64, new BigDecimal(sb.toString()));
    }

    // Follow-up state (or finished token) for the first character of a token, up to 255
    private static final Object[] charStates;

    static {
        // This block must stay after all the state field declarations, because static initializers
        // run in text order and an earlier block would store nulls. Each Latin-1 code first gets a
        // default by character class, and the punctuation entries below then replace those
        // defaults.
        charStates = new Object[256];
        // Code 0, which is also the end-of-input character, maps straight to a token, so onStart
        // returns it without advancing.
        charStates[0] = Token.of(103);
        for (var i = 1; i < charStates.length; i++) {
            Object state;
            if (Character.isLetter((char) i)) {
                state = identifierState;
            } else if (Character.isDigit((char) i)) {
                state = numberState;
            } else if (Character.isWhitespace((char) i)) {
                state = startState;
            } else {
                state = Token.of(0);
            }
            charStates[i] = state;
        }
        // '#' and '_' start names directly in identifierPartState, so such names always produce a
        // keywordToken.
        charStates['#'] = identifierPartState;
        charStates['_'] = identifierPartState;
        charStates['\"'] = quotedIdentifierState;
        charStates['\''] = stringState;
        charStates[','] = commaState;
        charStates['?'] = placeholderState;
        charStates['.'] = decimalState;
        charStates['('] = openParenState;
        charStates[')'] = closeParenState;
        charStates['*'] = starState;
        charStates['/'] = slashState;
        charStates['<'] = charStates['>'] = comparisonState;
        charStates['='] = equalsState;
        charStates['+'] = charStates['-'] = signState;
    }
}
