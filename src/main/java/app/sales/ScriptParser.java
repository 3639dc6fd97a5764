/*
 * Turns a script's text into runnable code in two passes. The constructor reads the whole Reader
 * and scans it into a token list that always ends in one EOF token. The parse methods then walk
 * that list through pos with peek, at, accept and expect. Parsing builds no syntax tree: each
 * statement or expression becomes a Stmt or Expr lambda that captures its already parsed parts and
 * runs against a Scope when executed. Expressions descend by precedence from assignment through
 * ternary, or, and, equality, relation, additive, multiplicative and unary to postfix and primary.
 */
package app.sales;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sales.ScriptInterpreter.Expr;
import app.sales.ScriptInterpreter.Stmt;
import app.sales.ScriptInterpreter.Target;
import lib.util.Errors;

/**
 * Reads a script of the procedures' language: a small JavaScript-like language (var, function,
 * if, while, for, switch, try, throw, new) whose values are Java objects, with integer and text
 * literals. {@link #parse()} turns the whole text into the {@link ScriptInterpreter} that runs it.
 */
final class ScriptParser implements AutoCloseable {

    /**
     * Maps the text of each reserved word to its token type; the static block fills it before any
     * scan runs.
     */
    private static final Map<String, TokenType> KEYWORDS = new HashMap<>();
    static {
        // Every TokenType declared up to and including WHILE becomes a keyword under its
        // lower-case name, so a new keyword must be declared in that part of the enum.
        for (TokenType t : TokenType.values()) {
            if (t.ordinal() <= TokenType.WHILE.ordinal()) KEYWORDS.put(t.name().toLowerCase(), t);
        }
        // Both words share BOOLEAN; primary tells them apart by their text.
        KEYWORDS.put("true", TokenType.BOOLEAN);
        KEYWORDS.put("false", TokenType.BOOLEAN);
    }

    /**
     * Kept only so close can close it, because the constructor has already read it to the end.
     */
    private final Reader reader;
    /**
     * All of the script's tokens, with the EOF token last, so peek has a token to return at the
     * end of input.
     */
    private final List<ScriptToken> tokens = new ArrayList<>();
    /**
     * Index of the next token not yet consumed.
     */
    private int pos;

    /**
     * The whole text is read and scanned here, so read failures and lexical errors surface when
     * the parser is built, before parse is called.
     */
    ScriptParser(Reader reader) {
        this.reader = reader;
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[4096];
            // The loop ends when read returns -1 at the end of input.
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        } catch (IOException e) {
            throw Errors.unchecked(e);
        }
        scan(sb.toString());
    }

    // ------------------------------------------------------------------ tokens

    private void scan(String s) {
        int line = 1, lineStart = 0, i = 0, n = s.length();
        // Each pass skips whitespace and comments, then emits one token; the loop ends only
        // through the EOF return or a thrown error.
        while (true) {
            while (i < n) {
                char c = s.charAt(i);
                if (c == '\n') { line++; lineStart = i + 1; i++; }
                else if (Character.isWhitespace(c)) i++;
                else if (s.startsWith("//", i)) { while (i < n && s.charAt(i) != '\n') i++; }
                else if (s.startsWith("/*", i)) {
                    int end = s.indexOf("*/", i + 2);
                    // An unclosed block comment runs to the end of the text.
                    end = end < 0 ? n : end + 2;
                    // Newlines inside the comment are counted so that later tokens keep correct
                    // positions.
                    for (int k = i; k < end; k++) if (s.charAt(k) == '\n') { line++; lineStart = k + 1; }
                    i = end;
                }
                else break;
            }
            // Computed after skipping, so it points at the token's first character.
            int col = i - lineStart + 1;
            if (i >= n) {
                tokens.add(new ScriptToken(TokenType.EOF, "", line, col));
                return;
            }
            char c = s.charAt(i);
            int start = i;
            TokenType type;
            String text;
            // The whole word is read before the keyword lookup, so "iffy" is an ID and not IF
            // followed by more text.
            if (Character.isJavaIdentifierStart(c)) {
                while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) i++;
                text = s.substring(start, i);
                type = KEYWORDS.getOrDefault(text, TokenType.ID);
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(s.charAt(i))) i++;
                text = s.substring(start, i);
                type = TokenType.INTEGER;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    // The error carries the line and column of the opening quote.
                    if (i >= n || s.charAt(i) == '\n') throw error("Texto sin terminar", new ScriptToken(TokenType.STRING, "", line, col));
                    char d = s.charAt(i++);
                    if (d == c) break;
                    // A backslash keeps the next character as it is unless it is n, t, r or u, so
                    // \" gives a quote and \\ gives a backslash.
                    if (d == '\\' && i < n) {
                        d = s.charAt(i++);
                        switch (d) {
                            case 'n': d = '\n'; break;
                            case 't': d = '\t'; break;
                            case 'r': d = '\r'; break;
                            // The four characters after u are read as a hex number; 00e9 gives
                            // char 233.
                            case 'u': d = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                            default: break;
                        }
                    }
                    sb.append(d);
                }
                text = sb.toString();
                type = TokenType.STRING;
            } else {
                // Both lookaheads are empty near the end of the text, so longer operators are
                // tried first and a lone last character falls through to the single-character
                // switch.
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String three = i + 2 < n ? s.substring(i, i + 3) : "";
                // Recorded with the two-character texts, so equality handles === and !== exactly
                // as == and !=.
                if (three.equals("===") || three.equals("!==")) { type = TokenType.REL; text = three.substring(0, 2); i += 3; }
                else if (two.equals("||")) { type = TokenType.OR; text = two; i += 2; }
                else if (two.equals("&&")) { type = TokenType.AND; text = two; i += 2; }
                else if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")) { type = TokenType.REL; text = two; i += 2; }
                else if (two.equals("++") || two.equals("--")) { type = TokenType.SUM2; text = two; i += 2; }
                else if (two.equals("+=") || two.equals("-=") || two.equals("*=") || two.equals("/=") || two.equals("%=")) { type = TokenType.OPASSIGN; text = two; i += 2; }
                else {
                    i++;
                    text = String.valueOf(c);
                    switch (c) {
                        case '<': case '>': type = TokenType.REL; break;
                        case '!': type = TokenType.NEG; break;
                        case '=': type = TokenType.ASSIGN; break;
                        case '+': case '-': type = TokenType.SUM; break;
                        case '*': case '/': case '%': type = TokenType.MUL; break;
                        case '?': type = TokenType.TIF; break;
                        case ':': type = TokenType.COLON; break;
                        case '{': type = TokenType.LCB; break;
                        case '}': type = TokenType.RCB; break;
                        case '[': type = TokenType.LSB; break;
                        case ']': type = TokenType.RSB; break;
                        case '(': type = TokenType.LPAR; break;
                        case ')': type = TokenType.RPAR; break;
                        case '.': type = TokenType.DOT; break;
                        case ',': type = TokenType.COMMA; break;
                        case ';': type = TokenType.END; break;
                        // The error token's text is the offending character, which location
                        // appends to the message.
                        default: throw error("Carácter no válido", new ScriptToken(TokenType.EOF, text, line, col));
                    }
                }
            }
            tokens.add(new ScriptToken(type, text, line, col));
        }
    }

    private ScriptToken peek() {
        return tokens.get(pos);
    }

    private boolean at(TokenType type) {
        return peek().type == type;
    }

    private boolean at(TokenType type, String text) {
        return peek().type == type && peek().text.equals(text);
    }

    private boolean accept(TokenType type) {
        if (!at(type)) return false;
        pos++;
        return true;
    }

    /**
     * Returns the consumed token so callers can read its text.
     */
    private ScriptToken expect(TokenType type) {
        if (!at(type)) throw error("Se esperaba " + type, peek());
        return tokens.get(pos++);
    }

    /**
     * Builds a message such as "Error de sintaxis: Se esperaba RPAR (3:14): x". It returns the
     * exception instead of throwing it, so callers write throw error(...).
     */
    private static RuntimeException error(String message, ScriptToken token) {
        return new RuntimeException("Error de sintaxis: " + message + token.location());
    }

    // ------------------------------------------------------------------ statements

    /** The whole script, as the interpreter that runs it. */
    ScriptInterpreter parse() {
        // statement always consumes at least one token or throws, so the loop reaches EOF.
        List<Stmt> program = new ArrayList<>();
        while (!at(TokenType.EOF)) program.add(statement());
        return new ScriptInterpreter(program);
    }

    /** Fails unless the whole text has been read. */
    void expectEnd() {
        expect(TokenType.EOF);
    }

    private void endOfStatement() {
        // A semicolon may be left out before } or the end of the script; those are not consumed,
        // so "{ x = 1 }" is accepted.
        if (!accept(TokenType.END) && !at(TokenType.RCB) && !at(TokenType.EOF)) throw error("Se esperaba ;", peek());
    }

    private List<Stmt> block() {
        expect(TokenType.LCB);
        List<Stmt> list = new ArrayList<>();
        while (!accept(TokenType.RCB)) list.add(statement());
        return list;
    }

    private Stmt statement() {
        ScriptToken t = peek();
        switch (t.type) {
            case LCB: {
                List<Stmt> list = block();
                // A bare block runs its statements in a new Scope built from the current one. An
                // object literal cannot start a statement because { is read here as a block.
                return s -> ScriptInterpreter.execBlock(list, new ScriptInterpreter.Scope(s));
            }
            case END:
                pos++;
                return s -> { };
            case VAR:
            // var and const are parsed identically and both simply declare.
            case CONST: {
                pos++;
                Stmt st = declarations();
                endOfStatement();
                return st;
            }
            case FUNCTION: {
                pos++;
                String name = expect(TokenType.ID).text;
                Expr fn = functionRest();
                return new ScriptInterpreter.FunctionDecl(name, fn);
            }
            case IF: {
                pos++;
                Expr cond = condition();
                Stmt then = statement();
                // The inner statement takes an else first, so an else binds to the nearest if.
                Stmt other = accept(TokenType.ELSE) ? statement() : null;
                return s -> {
                    if (ScriptInterpreter.truth(cond.eval(s))) then.exec(s);
                    else if (other != null) other.exec(s);
                };
            }
            case WHILE: {
                pos++;
                Expr cond = condition();
                Stmt body = statement();
                return s -> {
                    while (ScriptInterpreter.truth(cond.eval(s))) {
                        // The loop stops when loopBody returns true.
                        if (ScriptInterpreter.loopBody(body, s)) break;
                    }
                };
            }
            case FOR:
                pos++;
                return forStatement();
            case SWITCH:
                pos++;
                return switchStatement();
            case TRY:
                pos++;
                return tryStatement();
            case THROW: {
                pos++;
                Expr e = expression();
                endOfStatement();
                return s -> { throw ScriptInterpreter.thrown(e.eval(s)); };
            }
            case RETURN: {
                pos++;
                // The value may be left out when return is directly followed by ; or }.
                Expr e = at(TokenType.END) || at(TokenType.RCB) ? null : expression();
                endOfStatement();
                // return, break and continue are raised as Jump exceptions that carry their kind
                // and value, for the enclosing construct to catch.
                return s -> { throw new ScriptInterpreter.Jump(ScriptInterpreter.Jump.RETURN, e == null ? null : e.eval(s)); };
            }
            case BREAK:
                pos++;
                endOfStatement();
                return s -> { throw new ScriptInterpreter.Jump(ScriptInterpreter.Jump.BREAK, null); };
            case CONTINUE:
                pos++;
                endOfStatement();
                return s -> { throw new ScriptInterpreter.Jump(ScriptInterpreter.Jump.CONTINUE, null); };
            default: {
                Expr e = expression();
                endOfStatement();
                return s -> e.eval(s);
            }
        }
    }

    private Expr condition() {
        expect(TokenType.LPAR);
        Expr e = expression();
        expect(TokenType.RPAR);
        return e;
    }

    private Stmt declarations() {
        List<String> names = new ArrayList<>();
        List<Expr> values = new ArrayList<>();
        do {
            names.add(expect(TokenType.ID).text);
            // Initializers are parsed with assignment, not expression, so a comma starts the next
            // declaration.
            values.add(accept(TokenType.ASSIGN) ? assignment() : null);
        } while (accept(TokenType.COMMA));
        return s -> {
            // Declarations run in order, so "var a = 1, b = a + 1" can use a; a name with no
            // initializer is declared with null.
            for (int i = 0; i < names.size(); i++) s.declare(names.get(i), values.get(i) == null ? null : values.get(i).eval(s));
        };
    }

    private Stmt forStatement() {
        expect(TokenType.LPAR);
        // Two tokens of lookahead pick the for-each form: var or const, a name, then a colon two
        // tokens on, as in "for (var x : items)".
        if ((at(TokenType.VAR) || at(TokenType.CONST)) && tokens.get(pos + 2).type == TokenType.COLON) {
            pos++;
            String name = expect(TokenType.ID).text;
            expect(TokenType.COLON);
            Expr items = expression();
            expect(TokenType.RPAR);
            Stmt body = statement();
            return s -> {
                for (Object item : ScriptInterpreter.iterable(items.eval(s))) {
                    // Each item gets its own Scope, so closures made in the body capture that
                    // item's binding.
                    ScriptInterpreter.Scope inner = new ScriptInterpreter.Scope(s);
                    inner.declare(name, item);
                    if (ScriptInterpreter.loopBody(body, inner)) break;
                }
            };
        }
        Stmt init = null;
        // In the three-part form, each part may be left out; without a condition the loop runs
        // until the body breaks.
        if (accept(TokenType.VAR) || accept(TokenType.CONST)) init = declarations();
        else if (!at(TokenType.END)) { Expr e = expression(); init = s -> e.eval(s); }
        expect(TokenType.END);
        Expr cond = at(TokenType.END) ? null : expression();
        expect(TokenType.END);
        Expr update = at(TokenType.RPAR) ? null : expression();
        expect(TokenType.RPAR);
        Stmt body = statement();
        // A final copy of init, because init is assigned more than once and a lambda can capture
        // only effectively final locals.
        Stmt first = init;
        return outer -> {
            // Variables declared in the init part live in this loop Scope, which is created anew
            // on each execution of the statement.
            ScriptInterpreter.Scope s = new ScriptInterpreter.Scope(outer);
            if (first != null) first.exec(s);
            while (cond == null || ScriptInterpreter.truth(cond.eval(s))) {
                if (ScriptInterpreter.loopBody(body, s)) break;
                // The update is skipped when loopBody stops the loop.
                if (update != null) update.eval(s);
            }
        };
    }

    private Stmt switchStatement() {
        Expr value = condition();
        expect(TokenType.LCB);
        // labels and starts are parallel lists, and body holds all statements of the switch in one
        // flat list, so fall-through is just running on through body. For "case 1: a; case 2: b;",
        // starts is [0, 1] and body is [a, b], so a match on 1 runs a and then b.
        List<Expr> labels = new ArrayList<>();   // null for default
        List<Integer> starts = new ArrayList<>();
        List<Stmt> body = new ArrayList<>();
        while (!accept(TokenType.RCB)) {
            if (accept(TokenType.CASE)) {
                labels.add(expression());
                starts.add(body.size());
                expect(TokenType.COLON);
            } else if (accept(TokenType.DEFAULT)) {
                labels.add(null);
                starts.add(body.size());
                expect(TokenType.COLON);
            } else {
                body.add(statement());
            }
        }
        return outer -> {
            ScriptInterpreter.Scope s = new ScriptInterpreter.Scope(outer);
            Object v = value.eval(s);
            int from = -1;
            // Case labels are evaluated in source order only until the first match under
            // ScriptInterpreter.same.
            for (int i = 0; i < labels.size() && from < 0; i++) {
                if (labels.get(i) != null && ScriptInterpreter.same(v, labels.get(i).eval(s))) from = starts.get(i);
            }
            // default is used only when no case matches, wherever it appears among the cases.
            for (int i = 0; i < labels.size() && from < 0; i++) if (labels.get(i) == null) from = starts.get(i);
            // With no match and no default, nothing runs.
            if (from < 0) return;
            try {
                for (int i = from; i < body.size(); i++) body.get(i).exec(s);
            } catch (ScriptInterpreter.Jump j) {
                // A break ends the switch; continue and return pass outward.
                if (j.kind != ScriptInterpreter.Jump.BREAK) throw j;
            }
        };
    }

    private Stmt tryStatement() {
        List<Stmt> body = block();
        String name = null;
        List<Stmt> handler = null;
        if (accept(TokenType.CATCH)) {
            expect(TokenType.LPAR);
            name = expect(TokenType.ID).text;
            expect(TokenType.RPAR);
            handler = block();
        }
        List<Stmt> last = accept(TokenType.FINALLY) ? block() : null;
        // At least one of catch and finally must follow the try block.
        if (handler == null && last == null) throw error("Se esperaba catch o finally", peek());
        // Final copies for the lambda to capture, as with first in forStatement.
        String var = name;
        List<Stmt> onError = handler;
        return s -> {
            try {
                ScriptInterpreter.execBlock(body, new ScriptInterpreter.Scope(s));
            } catch (ScriptInterpreter.Jump j) {
                // Jumps are rethrown before the RuntimeException clause, so return, break and
                // continue inside try are not handled as errors, while finally still runs.
                throw j;
            } catch (RuntimeException e) {
                if (onError == null) throw e;
                ScriptInterpreter.Scope inner = new ScriptInterpreter.Scope(s);
                // The catch name is bound to the Java exception object itself, in a fresh Scope
                // for the handler.
                inner.declare(var, e);
                ScriptInterpreter.execBlock(onError, inner);
            } finally {
                // The finally block runs in its own Scope after the body or the handler, even when
                // they throw.
                if (last != null) ScriptInterpreter.execBlock(last, new ScriptInterpreter.Scope(s));
            }
        };
    }

    /** The parameters and body of a function, after its name. */
    private Expr functionRest() {
        expect(TokenType.LPAR);
        List<String> params = new ArrayList<>();
        if (!at(TokenType.RPAR)) {
            // Parameters are zero or more comma-separated names.
            do params.add(expect(TokenType.ID).text); while (accept(TokenType.COMMA));
        }
        expect(TokenType.RPAR);
        List<Stmt> body = block();
        // The closure captures the Scope in which the function expression is evaluated, not the
        // one in which it was parsed.
        return s -> new ScriptInterpreter.Closure(params, body, s);
    }

    // ------------------------------------------------------------------ expressions

    private Expr expression() {
        // The entry point of the precedence chain; there is no comma operator.
        return assignment();
    }

    private Expr assignment() {
        ScriptToken t = peek();
        // The left side is parsed as an ordinary expression first and only then checked for a
        // following = or compound operator.
        Expr left = ternary();
        if (at(TokenType.ASSIGN) || at(TokenType.OPASSIGN)) {
            ScriptToken op = tokens.get(pos++);
            // Only a Target can be assigned; the error points at the first token of the left side.
            if (!(left instanceof Target)) throw error("No se puede asignar", t);
            Target target = (Target) left;
            // Parsing the right side with assignment makes assignment right-associative: a = b = 1
            // assigns 1 to b and then to a.
            Expr right = assignment();
            if (op.type == TokenType.ASSIGN) {
                // The assigned value is also the value of the whole expression.
                return s -> { Object v = right.eval(s); target.assign(s, v); return v; };
            }
            // x -= 2 becomes binary("-", x, 2), and the result is stored and returned; the target
            // is read before the right side is evaluated.
            String operator = op.text.substring(0, 1);
            return s -> {
                Object v = ScriptInterpreter.binary(operator, target.eval(s), right.eval(s));
                target.assign(s, v);
                return v;
            };
        }
        return left;
    }

    private Expr ternary() {
        Expr cond = or();
        if (!accept(TokenType.TIF)) return cond;
        // Branches are parsed with assignment, so "c ? a = 1 : b" is accepted and a ? b : c ? d :
        // e nests to the right.
        Expr a = assignment();
        expect(TokenType.COLON);
        Expr b = assignment();
        return s -> ScriptInterpreter.truth(cond.eval(s)) ? a.eval(s) : b.eval(s);
    }

    private Expr or() {
        Expr left = and();
        while (accept(TokenType.OR)) {
            Expr l = left, r = and();
            // Java's || short-circuits the right side; the result is a Boolean, not an operand, so
            // null || "x" yields true.
            left = s -> ScriptInterpreter.truth(l.eval(s)) || ScriptInterpreter.truth(r.eval(s));
        }
        return left;
    }

    private Expr and() {
        Expr left = equality();
        while (accept(TokenType.AND)) {
            Expr l = left, r = equality();
            // As with or, the right side runs only if the left is true, and the result is a
            // Boolean.
            left = s -> ScriptInterpreter.truth(l.eval(s)) && ScriptInterpreter.truth(r.eval(s));
        }
        return left;
    }

    private Expr equality() {
        Expr left = relation();
        while (at(TokenType.REL, "==") || at(TokenType.REL, "!=")) {
            // The flag records whether the operator was ==, so one lambda serves both == and !=.
            boolean equal = tokens.get(pos++).text.equals("==");
            Expr l = left, r = relation();
            left = s -> ScriptInterpreter.same(l.eval(s), r.eval(s)) == equal;
        }
        return left;
    }

    private Expr relation() {
        Expr left = additive();
        // The REL tokens left after == and != are <, <=, > and >=, and each compares by the sign
        // of ScriptInterpreter.compare.
        while (at(TokenType.REL) && !at(TokenType.REL, "==") && !at(TokenType.REL, "!=")) {
            String op = tokens.get(pos++).text;
            Expr l = left, r = additive();
            left = s -> {
                int c = ScriptInterpreter.compare(l.eval(s), r.eval(s));
                switch (op) {
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    // Only >= remains at this point.
                    default: return c >= 0;
                }
            };
        }
        return left;
    }

    private Expr additive() {
        Expr left = multiplicative();
        while (at(TokenType.SUM)) {
            String op = tokens.get(pos++).text;
            Expr l = left, r = multiplicative();
            // The loop makes the operators left-associative: a - b - c is (a - b) - c.
            left = s -> ScriptInterpreter.binary(op, l.eval(s), r.eval(s));
        }
        return left;
    }

    private Expr multiplicative() {
        Expr left = unary();
        while (at(TokenType.MUL)) {
            String op = tokens.get(pos++).text;
            Expr l = left, r = unary();
            left = s -> ScriptInterpreter.binary(op, l.eval(s), r.eval(s));
        }
        return left;
    }

    private Expr unary() {
        ScriptToken t = peek();
        if (accept(TokenType.NEG)) {
            Expr e = unary();
            // ! yields the Boolean negation of the operand's truth.
            return s -> !ScriptInterpreter.truth(e.eval(s));
        }
        if (at(TokenType.SUM)) {
            String op = tokens.get(pos++).text;
            Expr e = unary();
            // Unary plus returns the operand unchanged; -x becomes binary("-", 0, x).
            return op.equals("-") ? s -> ScriptInterpreter.binary("-", 0, e.eval(s)) : e;
        }
        if (at(TokenType.SUM2)) {
            // Prefix ++ and -- store the new value and return it, as binary(op, value, 1).
            String op = tokens.get(pos++).text.substring(0, 1);
            Expr e = unary();
            if (!(e instanceof Target)) throw error("No se puede asignar", t);
            Target target = (Target) e;
            return s -> {
                Object v = ScriptInterpreter.binary(op, target.eval(s), 1);
                target.assign(s, v);
                return v;
            };
        }
        return postfix();
    }

    private Expr postfix() {
        Expr e = primary();
        // The loop applies suffixes left to right, so a.b(c)[0]() parses as a call on an index of
        // a method result.
        while (true) {
            if (accept(TokenType.DOT)) {
                String name = expect(TokenType.ID).text;
                Expr object = e;
                // A name followed by ( becomes a method call through invoke; otherwise it is a
                // Member, which can be assigned.
                if (at(TokenType.LPAR)) {
                    List<Expr> args = arguments();
                    e = s -> ScriptInterpreter.invoke(object.eval(s), name, ScriptInterpreter.values(args, s));
                } else {
                    e = new ScriptInterpreter.Member(object, name);
                }
            } else if (accept(TokenType.LSB)) {
                Expr index = expression();
                expect(TokenType.RSB);
                e = new ScriptInterpreter.Index(e, index);
            } else if (at(TokenType.LPAR)) {
                Expr function = e;
                List<Expr> args = arguments();
                e = s -> ScriptInterpreter.apply(function.eval(s), ScriptInterpreter.values(args, s));
            } else if (at(TokenType.SUM2) && e instanceof Target) {
                String op = tokens.get(pos++).text.substring(0, 1);
                Target target = (Target) e;
                e = s -> {
                    Object v = target.eval(s);
                    target.assign(s, ScriptInterpreter.binary(op, v, 1));
                    return v;
                };
            } else {
                return e;
            }
        }
    }

    private List<Expr> arguments() {
        expect(TokenType.LPAR);
        List<Expr> args = new ArrayList<>();
        if (!at(TokenType.RPAR)) {
            // Each argument is parsed with assignment, so commas separate arguments.
            do args.add(assignment()); while (accept(TokenType.COMMA));
        }
        expect(TokenType.RPAR);
        return args;
    }

    private Expr primary() {
        // The token is consumed before the switch, and a rejected token is reported in the error.
        ScriptToken t = tokens.get(pos++);
        switch (t.type) {
            case INTEGER: {
                long v = Long.parseLong(t.text);
                // Literals that fit an int become Integer and larger ones become Long: 2147483647
                // stays an Integer, 2147483648 becomes a Long.
                Object value = v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
                return s -> value;
            }
            case STRING: {
                String value = t.text;
                return s -> value;
            }
            case BOOLEAN: {
                Boolean value = t.text.equals("true");
                return s -> value;
            }
            case NULL:
                return s -> null;
            case ID:
                return new ScriptInterpreter.Var(t.text);
            case LPAR: {
                Expr e = expression();
                expect(TokenType.RPAR);
                return e;
            }
            case FUNCTION:
                return functionRest();
            case NEW: {
                // new takes a dotted name such as new a.b.C(x), evaluated as a Member chain to
                // find the value passed to construct; parentheses are required.
                Expr type = new ScriptInterpreter.Var(expect(TokenType.ID).text);
                while (accept(TokenType.DOT)) type = new ScriptInterpreter.Member(type, expect(TokenType.ID).text);
                Expr cls = type;
                List<Expr> args = arguments();
                return s -> ScriptInterpreter.construct(cls.eval(s), ScriptInterpreter.values(args, s));
            }
            case LSB: {
                List<Expr> items = new ArrayList<>();
                if (!at(TokenType.RSB)) {
                    do items.add(assignment()); while (accept(TokenType.COMMA));
                }
                expect(TokenType.RSB);
                // Each evaluation builds a new mutable list.
                return s -> new ArrayList<>(java.util.Arrays.asList(ScriptInterpreter.values(items, s)));
            }
            case LCB: {
                List<String> keys = new ArrayList<>();
                List<Expr> items = new ArrayList<>();
                if (!at(TokenType.RCB)) {
                    do {
                        ScriptToken k = tokens.get(pos++);
                        // Keys may be names or texts.
                        if (k.type != TokenType.ID && k.type != TokenType.STRING) throw error("Se esperaba un nombre", k);
                        keys.add(k.text);
                        expect(TokenType.COLON);
                        items.add(assignment());
                    } while (accept(TokenType.COMMA));
                }
                expect(TokenType.RCB);
                return s -> {
                    // A LinkedHashMap keeps the keys in source order, and with a repeated key the
                    // later value wins; each evaluation builds a new map.
                    Map<String, Object> map = new java.util.LinkedHashMap<>();
                    for (int i = 0; i < keys.size(); i++) map.put(keys.get(i), items.get(i).eval(s));
                    return map;
                };
            }
            default:
                throw error("Expresión no válida", t);
        }
    }

    @Override
    public void close() {
        try {
            // Closing is independent of parsing, which has already read the whole text.
            reader.close();
        } catch (IOException e) {
            throw Errors.unchecked(e);
        }
    }
}
