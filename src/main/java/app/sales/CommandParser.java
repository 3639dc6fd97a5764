package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Analizador de las sentencias SQL que envían los clientes.
 *
 * <p>Convierte el texto en un bloque de tokens: el primer token es la orden y lo siguen las palabras,
 * nombres y valores que la definen. Las partes compuestas van en un {@link XArray} anidado:
 * <ul>
 * <li>Una expresión o condición (WHERE, valores de SET y VALUES, columnas del SELECT, condiciones de
 *  INDEX) va en notación postfija: <code>A=? AND NOT B</code> da <code>[A ? = B NOT AND]</code>. Una
 *  llamada a función es un XArray con su nombre y un XArray por argumento.
 * <li>Una lista entre paréntesis de DDL (columnas de una clave, tamaño de un tipo) es un XArray con un
 *  token por elemento, o un XArray de tokens si el elemento tiene varios.
 * </ul>
 * Formas que produce (entre corchetes lo opcional):
 * <pre>
 * SELECT [EXCLUSIVE] [columnas] FROM [tablas] [WHERE [cond]] [ORDER [orden]] [INDEX [condiciones]]
 *   tablas: [nombre [argumentos] [alias]] por tabla; orden: [columna [DESC]] por columna
 * INSERT tabla [columnas] [valores] [INDEX [columnas]]...
 * UPDATE [CASCADE] tabla [SET [[columna [expr]]...]] [WHERE [cond]]
 * DELETE FROM tabla [WHERE [cond]]            DELETE SAVEPOINT nombre
 * LOCK TABLE tabla|* EXCLUSIVE|SHARED          CALL nombre [[argumentos]]
 * CREATE TABLE nombre [elemento]...            ALTER TABLE nombre [cláusula]...
 * CREATE VIEW nombre [columnas] tabla [condición en texto]
 * CREATE|ALTER USER nombre [valor] SET [columna valor]...
 * CREATE|ALTER PROCEDURE nombre ?              CREATE DATABASE nombre
 * DROP DATABASE|PROCEDURE|TABLE|USER|VIEW nombre
 * GRANT|REVOKE [privilegios] tabla usuario     COMMENT nombre valor
 * GET DATABASE SCHEMA|SCRIPT | GET PROCEDURE|TABLE nombre
 * SET SAVEPOINT nombre | SET CHECKPOINT|EXCLUSIVE|SHARED MODE
 * COMMIT | ROLLBACK [nombre] | CHECKPOINT
 * </pre>
 */
public final class CommandParser {
    private final String sql;
    private final ArrayList tokens = new ArrayList();
    /** Posición en el texto del final de cada token. */
    private final ArrayList ends = new ArrayList();
    private int pos;

    CommandParser(String sql) {
        this.sql = sql;
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput(sql);
        Token t;
        do {
            try {
                t = tokenizer.nextToken();
            } catch (NumberFormatException e) {
                throw new DuplicateAliasException("Número erróneo en la sentencia SQL: " + sql);
            }
            if (t.getType() == 0) throw new DuplicateAliasException("Error de sintaxis en la sentencia SQL: " + sql);
            this.tokens.add(t);
            this.ends.add(Integer.valueOf(tokenizer.getPosition()));
        } while (t.getType() != 103);
    }

    /**
     * Lee del canal el texto de una sentencia y la analiza.
     */
    public static XArray parse(DataInput2 spec) throws IOException {
        return parse(spec.readString());
    }

    public static XArray parse(String sql) {
        CommandParser p = new CommandParser(sql);
        XArray out = new XArray();
        p.statement(out);
        p.expect(103);
        return out;
    }

    private Token peek() {
        return (Token)this.tokens.get(this.pos);
    }

    private int peekType() {
        return peek().getType();
    }

    private Token next() {
        Token t = peek();
        if (t.getType() != 103) this.pos++;
        return t;
    }

    private boolean accept(int type) {
        if (peekType() != type) return false;
        this.pos++;
        return true;
    }

    Token expect(int type) {
        if (peekType() != type) throw syntaxError();
        return next();
    }

    private DuplicateAliasException syntaxError() {
        Token t = peek();
        return new DuplicateAliasException("Error de sintaxis en la sentencia SQL, "
                + (t.getType() == 103 ? "al final" : "cerca de '" + t + "'") + ": " + this.sql);
    }

    /**
     * Un nombre: un identificador, o una palabra reservada usada como nombre.
     */
    private Token name() {
        Token t = next();
        if (t.getType() == 60) return t;
        String s = t.toString();
        if (s.length() > 0 && Character.isLetter(s.charAt(0)) && t.getObject() == null && isWord(s)) return Token.of(60, s);
        if (t.getType() != 103) this.pos--;
        throw syntaxError();
    }

    private static boolean isWord(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isLetter(s.charAt(i))) return false;
        return true;
    }

    /** Un valor simple: literal, parámetro, NULL, TRUE, FALSE o número con signo. */
    private Token value() {
        Token t = next();
        switch (t.getType()) {
        case 15: case 35: case 62: case 63: case 64: case 68: case 91:
            return t;
        case 85: {
            Token n = next();
            if (n.getType() == 63 || n.getType() == 64) return signed(t, n);
            break;
        }
        default:
        }
        this.pos--;
        throw syntaxError();
    }

    private static Token signed(Token sign, Token number) {
        if (sign.toString().equals("+")) return number;
        if (number.getType() == 63) return Token.of(63, Integer.valueOf(-((Integer)number.getObject()).intValue()));
        return Token.of(64, ((BigDecimal)number.getObject()).negate());
    }

    private void statement(XArray out) {
        Token cmd = next();
        out.add(cmd);
        switch (cmd.getType()) {
        case 81: select(out); break;
        case 46: insert(out); break;
        case 98: update(out); break;
        case 29: delete(out); break;
        case 53:
            out.add(expect(89));
            out.add(peekType() == 86 && peek().toString().equals("*") ? next() : name());
            expect(43);
            if (peekType() != 34 && peekType() != 84) throw syntaxError();
            out.add(next());
            expect(57);
            break;
        case 16:
            out.add(name());
            if (accept(49)) {
                XArray args = new XArray();
                if (!accept(32)) {
                    do args.add(value()); while (accept(20));
                    expect(32);
                }
                out.add(args);
            }
            break;
        case 24: create(out); break;
        case 3: alter(out); break;
        case 33: {
            int kind = peekType();
            if (kind != 25 && kind != 71 && kind != 89 && kind != 99 && kind != 101) throw syntaxError();
            out.add(next());
            out.add(name());
            break;
        }
        case 39:
        case 76: grant(out, cmd.getType() == 39 ? 90 : 37); break;
        case 21:
            expect(65);
            out.add(name());
            expect(48);
            out.add(value());
            break;
        case 38:
            if (peekType() == 25) {
                out.add(next());
                if (peekType() != 79 && peekType() != 80) throw syntaxError();
                out.add(next());
            } else {
                while (peekType() != 103) out.add(next());
            }
            break;
        case 83: {
            Token kind = next();
            out.add(kind);
            if (kind.getType() == 78) out.add(name());
            else if (kind.getType() == 19 || kind.getType() == 34 || kind.getType() == 84) out.add(expect(57));
            else {
                this.pos--;
                throw syntaxError();
            }
            break;
        }
        case 77:
            if (peekType() != 103) out.add(name());
            break;
        case 19:
        case 22:
            break;
        default:
            if (cmd.getType() != 103) this.pos--;
            throw syntaxError();
        }
    }

    private void select(XArray out) {
        if (peekType() == 34) out.add(next());
        XArray items = new XArray();
        do {
            if (peekType() == 86 && peek().toString().equals("*")) items.add(XArray.valueOf(next()));
            else items.add(expression());
        } while (accept(20));
        out.add(items);
        out.add(expect(37));
        XArray tables = new XArray();
        do {
            XArray table = new XArray();
            table.add(name());
            if (accept(49)) {
                XArray args = new XArray();
                if (!accept(32)) {
                    do args.add(expression()); while (accept(20));
                    expect(32);
                }
                table.add(args);
            }
            accept(5);
            if (peekType() == 60) table.add(next());
            tables.add(table);
        } while (accept(20));
        out.add(tables);
        while (true) {
            if (peekType() == 102) {
                out.add(next());
                out.add(expression());
            } else if (peekType() == 67) {
                out.add(next());
                expect(7);
                XArray order = new XArray();
                do {
                    XArray item = XArray.valueOf(name());
                    if (peekType() == 30) item.add(next());
                    else accept(6);
                    order.add(item);
                } while (accept(20));
                out.add(order);
            } else if (peekType() == 45) {
                out.add(next());
                XArray conds = new XArray();
                do conds.add(comparison()); while (accept(20));
                out.add(conds);
            } else break;
        }
    }

    private void insert(XArray out) {
        expect(47);
        out.add(name());
        XArray columns = new XArray();
        expect(49);
        do columns.add(name()); while (accept(20));
        expect(32);
        out.add(columns);
        expect(100);
        XArray values = new XArray();
        expect(49);
        do values.add(expression()); while (accept(20));
        expect(32);
        if (values.size() != columns.size())
            throw new DuplicateAliasException("El número de valores no coincide con el de columnas: " + this.sql);
        out.add(values);
        while (peekType() == 45) {
            out.add(next());
            XArray index = new XArray();
            expect(49);
            do index.add(name()); while (accept(20));
            expect(32);
            out.add(index);
        }
    }

    private void update(XArray out) {
        if (peekType() == 17) out.add(next());
        out.add(name());
        if (peekType() == 83) {
            out.add(next());
            XArray sets = new XArray();
            do {
                Token column = name();
                Token op = expect(23);
                if (!op.toString().equals("=")) throw syntaxError();
                sets.add(XArray.valueOf(column, expression()));
            } while (accept(20));
            out.add(sets);
        }
        if (peekType() == 102) {
            out.add(next());
            out.add(expression());
        }
    }

    private void delete(XArray out) {
        if (peekType() == 78) {
            out.add(next());
            out.add(name());
            return;
        }
        out.add(expect(37));
        out.add(name());
        if (peekType() == 102) {
            out.add(next());
            out.add(expression());
        }
    }

    private void create(XArray out) {
        Token kind = next();
        out.add(kind);
        switch (kind.getType()) {
        case 25:
            out.add(name());
            while (peekType() != 103) out.add(next());
            break;
        case 89:
            out.add(name());
            expect(49);
            do out.add(ddlItem(true)); while (accept(20));
            expect(32);
            break;
        case 101: {
            out.add(name());
            expect(5);
            expect(81);
            XArray columns = new XArray();
            if (peekType() == 86 && peek().toString().equals("*")) columns.add(next());
            else {
                do columns.add(name()); while (accept(20));
            }
            out.add(columns);
            expect(37);
            out.add(name());
            if (peekType() == 102) {
                int where = this.pos;
                next();
                expression();
                out.add(Token.of(15, this.sql.substring(((Integer)this.ends.get(where)).intValue()).trim()));
            }
            break;
        }
        case 99: user(out); break;
        case 71: procedure(out); break;
        default:
            this.pos--;
            throw syntaxError();
        }
    }

    private void alter(XArray out) {
        Token kind = next();
        out.add(kind);
        switch (kind.getType()) {
        case 89:
            out.add(name());
            if (accept(49)) {
                do out.add(ddlItem(true)); while (accept(20));
                expect(32);
            } else if (peekType() != 103) {
                do out.add(ddlItem(true)); while (accept(20));
            }
            break;
        case 99: user(out); break;
        case 71: procedure(out); break;
        default:
            this.pos--;
            throw syntaxError();
        }
    }

    /** nombre[,valor] SET col=valor,... */
    private void user(XArray out) {
        out.add(name());
        if (accept(20) || peekType() != 83) out.add(value());
        out.add(expect(83));
        do {
            Token column = name();
            Token op = expect(23);
            if (!op.toString().equals("=")) throw syntaxError();
            out.add(XArray.valueOf(column, value()));
        } while (accept(20));
    }

    /** nombre,? */
    private void procedure(XArray out) {
        out.add(name());
        accept(20);
        out.add(expect(68));
    }

    /** privilegio[(columnas)],... ON tabla TO|FROM usuario */
    private void grant(XArray out, int preposition) {
        XArray privileges = new XArray();
        do {
            int type = peekType();
            if (type != 81 && type != 46 && type != 98 && type != 29) throw syntaxError();
            Token privilege = next();
            if (accept(49)) {
                XArray columns = new XArray();
                do columns.add(name()); while (accept(20));
                expect(32);
                privileges.add(XArray.valueOf(privilege, columns));
            } else privileges.add(privilege);
        } while (accept(20));
        out.add(privileges);
        expect(65);
        out.add(name());
        expect(preposition);
        out.add(name());
    }

    /**
     * Un elemento de una lista de DDL: sus tokens hasta la coma o el paréntesis que la cierra, con
     * las listas entre paréntesis anidadas.
     */
    private Object ddlItem(boolean asArray) {
        XArray item = new XArray();
        while (peekType() != 20 && peekType() != 32 && peekType() != 103) {
            if (accept(49)) {
                XArray group = new XArray();
                if (!accept(32)) {
                    do group.add(ddlItem(false)); while (accept(20));
                    expect(32);
                }
                item.add(group);
            } else if (peekType() == 85) {
                Token sign = next();
                if (peekType() != 63 && peekType() != 64) throw syntaxError();
                item.add(signed(sign, next()));
            } else item.add(next());
        }
        if (item.isEmpty()) throw syntaxError();
        return !asArray && item.size() == 1 ? item.get(0) : item;
    }

    XArray expression() {
        XArray out = new XArray();
        or(out);
        return out;
    }

    private void or(XArray out) {
        and(out);
        while (peekType() == 66) {
            Token op = next();
            and(out);
            out.add(op);
        }
    }

    private void and(XArray out) {
        not(out);
        while (peekType() == 4) {
            Token op = next();
            not(out);
            out.add(op);
        }
    }

    private void not(XArray out) {
        if (peekType() == 61) {
            Token op = next();
            not(out);
            out.add(op);
        } else compare(out);
    }

    /** Una comparación sola, como las condiciones de INDEX. */
    private XArray comparison() {
        XArray out = new XArray();
        compare(out);
        return out;
    }

    private void compare(XArray out) {
        additive(out);
        if (peekType() == 23) {
            Token op = next();
            additive(out);
            out.add(op);
        } else if (peekType() == 48) {
            // IS [NOT] NULL se guarda como comparación con NULL.
            next();
            boolean negated = accept(61);
            expect(62);
            out.add(Token.of("NULL"));
            out.add(Token.ofComparison(negated ? "<>" : "="));
        }
    }

    private void additive(XArray out) {
        term(out);
        while (peekType() == 85) {
            Token op = next();
            term(out);
            out.add(op);
        }
    }

    private void term(XArray out) {
        primary(out);
        while (peekType() == 86) {
            Token op = next();
            primary(out);
            out.add(op);
        }
    }

    private void primary(XArray out) {
        Token t = peek();
        switch (t.getType()) {
        case 15: case 35: case 62: case 63: case 64: case 68: case 91:
            out.add(next());
            return;
        case 85: {
            Token sign = next();
            if (peekType() == 63 || peekType() == 64) {
                out.add(signed(sign, next()));
                return;
            }
            // Signo delante de una expresión: 0 - expresión.
            out.add(Token.of(63, Integer.valueOf(0)));
            primary(out);
            out.add(sign);
            return;
        }
        case 49:
            next();
            or(out);
            expect(32);
            return;
        case 60: {
            next();
            if (accept(49)) {
                XArray call = XArray.valueOf(t);
                if (!accept(32)) {
                    do call.add(expression()); while (accept(20));
                    expect(32);
                }
                out.add(call);
            } else out.add(t);
            return;
        }
        default:
            throw syntaxError();
        }
    }
}
