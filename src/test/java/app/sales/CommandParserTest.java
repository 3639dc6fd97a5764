/*
 * Parses SQL text with CommandParser and compares each resulting block, flattened by dump, against
 * expected strings of type codes and token texts. The tests cover the leading keyword codes,
 * conditions in postfix, SELECT, INSERT and UPDATE forms, DDL and control statements, where
 * parameters sit, and the exception raised on malformed text.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XArray;

class CommandParserTest {

    /** Writes a parsed block as "code:text" tokens, with nested blocks in brackets. */
    private static String dump(Object o) {
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object x : (List)o) {
                // The buffer's length is above 1 only once an element follows the opening bracket,
                // so elements are separated by single spaces with none before the first.
                if (b.length() > 1) b.append(' ');
                b.append(dump(x));
            }
            return b.append(']').toString();
        }
        Token t = (Token)o;
        // A token prints as its type code, a colon and its text; an unbound parameter prints null.
        return t.getType() + ":" + t;
    }

    private static String parse(String sql) {
        return dump(CommandParser.parse(sql));
    }

    @Test
    void leadingKeywordsCarryTheCodesCommandRunnerDispatchesOn() {
        String[][] cases = {
            {"SELECT A FROM T", "81"}, {"INSERT INTO T (A) VALUES (?)", "46"}, {"UPDATE T SET A=1", "98"},
            {"DELETE FROM T", "29"}, {"LOCK TABLE T IN SHARED MODE", "53"}, {"CALL P", "16"},
            {"CREATE DATABASE D", "24"}, {"DROP TABLE T", "33"}, {"ALTER TABLE T", "3"},
            {"GRANT SELECT ON T TO U", "39"}, {"REVOKE SELECT ON T FROM U", "76"},
            {"COMMENT ON T IS 'x'", "21"}, {"GET DATABASE SCRIPT", "38"}, {"SET SAVEPOINT S", "83"},
            {"COMMIT", "22"}, {"ROLLBACK", "77"}, {"CHECKPOINT", "19"},
        };
        // Element 0 of each parsed block is the leading keyword token, and the statement text is
        // the failure message.
        for (String[] c : cases)
            assertEquals(c[1], String.valueOf(((Token)CommandParser.parse(c[0]).get(0)).getType()), c[0]);
    }

    @Test
    void conditionsComeInPostfixWithAndBindingTighterThanOr() {
        // Postfix with AND binding tighter: inside the parentheses FECHA=? AND HORA>? is reduced
        // first, then OR joins it with FECHA>?, and the outer AND comes last.
        assertEquals("[29:DELETE 37:FROM 60:T 102:WHERE [60:FECHA 68:null 23:> 60:FECHA 68:null 23:= 60:HORA 68:null "
                + "23:> 4:AND 66:OR 60:FECHA 68:null 23:< 4:AND]]",
                parse("DELETE FROM T WHERE (FECHA>? OR FECHA=? AND HORA>?) AND FECHA<?"));
        // Lower-case words come out upper-cased; IS NOT NULL becomes a NULL operand with <>, and
        // NOT follows its operand.
        assertEquals("[29:DELETE 37:FROM 60:T 102:WHERE [60:A 62:NULL 23:<> 60:B 61:NOT 4:AND]]",
                parse("delete from t where a is not null and not b"));
    }

    @Test
    void selectKeepsTablesOrderAndIndexClauses() {
        // Each select column, FROM table (with its alias) and ORDER item is its own list; a
        // function's argument nests one level deeper, and each INDEX condition is a separate
        // postfix list.
        assertEquals("[81:SELECT 34:EXCLUSIVE [[60:NOMBRE] [60:P.CLIENTE] [[60:SUM [60:C.TOTAL]]]] 37:FROM "
                + "[[60:LIN] [60:PEDIDOS 60:P] [60:CALCULAR [[60:CODIGO]] 60:C]] 102:WHERE [60:ANYO 60:P.ANYO 23:*=] "
                + "67:ORDER [[60:ANYO 30:DESC] [60:LINEA]] 45:INDEX [[60:ANYO 68:null 23:=] [60:LINEA 63:0 23:>]]]",
                parse("SELECT EXCLUSIVE NOMBRE,P.CLIENTE,SUM(C.TOTAL) FROM LIN,PEDIDOS P,CALCULAR(CODIGO) C "
                        + "WHERE ANYO*=P.ANYO ORDER BY ANYO DESC,LINEA INDEX ANYO=?,LINEA>0"));
        assertEquals("[81:SELECT [[86:*]] 37:FROM [[60:#CARRITO]]]", parse("SELECT * FROM #CARRITO"));
    }

    @Test
    void insertAndUpdateForms() {
        assertEquals("[46:INSERT 60:SEG [60:A 60:B] [[68:null] [15:x]] 45:INDEX [60:A 60:LINEA] 45:INDEX [60:B]]",
                parse("INSERT INTO SEG (A,B) VALUES (?,'x') INDEX (A,LINEA) INDEX (B)"));
        // Two columns against one value fails with DuplicateAliasException, the same type thrown
        // for the syntax errors below.
        assertThrows(DuplicateAliasException.class, () -> CommandParser.parse("INSERT INTO T (A,B) VALUES (?)"));
        assertEquals("[98:UPDATE 17:CASCADE 60:T 83:SET [[60:TOTAL [60:TOTAL 68:null 85:+]] [60:B [62:NULL]]] "
                + "102:WHERE [60:C 63:-1 23:=]]",
                parse("UPDATE CASCADE T SET TOTAL=TOTAL+?,B=NULL WHERE C=-1"));
    }

    @Test
    void parametersAreFoundDepthFirstInTextOrder() {
        // Block element 3 is the SET list, and the path reaches the parameter token inside A's
        // expression. Values set on tokens taken from the block show in the dump, so the block
        // holds those same tokens.
        XArray block = CommandParser.parse("UPDATE T SET A=? WHERE B=? AND C=?");
        ((Token)((XArray)((XArray)((XArray)block.get(3)).get(0)).get(1)).get(0)).setValue("a");
        // Element 5 is the WHERE postfix B ? = C ? = AND, so its parameters sit at 1 and 4.
        XArray where = (XArray)block.get(5);
        ((Token)where.get(1)).setValue("b");
        ((Token)where.get(4)).setValue("c");
        assertEquals("[98:UPDATE 60:T 83:SET [[60:A [68:a]]] 102:WHERE [60:B 68:b 23:= 60:C 68:c 23:= 4:AND]]", dump(block));
    }

    @Test
    void ddlBlocksMatchWhatTheStatementHandlersRead() {
        assertEquals("[24:CREATE 89:TABLE 60:T [60:A 60:CHAR [63:15] 61:NOT 62:NULL] [60:B 60:LONG 60:CHAR] "
                + "[69:PRIMARY 51:KEY [60:A]] [36:FOREIGN 51:KEY [60:B] 74:REFERENCES 60:R 65:ON 29:DELETE 83:SET 62:NULL]]",
                parse("CREATE TABLE T (A CHAR(15) NOT NULL,B LONG CHAR,PRIMARY KEY (A),"
                        + "FOREIGN KEY (B) REFERENCES R ON DELETE SET NULL)"));
        assertEquals("[3:ALTER 89:TABLE 60:T [1:ADD 63:5 60:C 60:BIT] [33:DROP 60:D] [3:ALTER 60:E 60:CHAR [63:80]]]",
                parse("ALTER TABLE T (ADD 5 C BIT,DROP D,ALTER E CHAR(80))"));
        assertEquals("[3:ALTER 99:USER 60:ANA 68:null 83:SET [60:PASSWORD 68:null] [60:USERGROUP 62:NULL]]",
                parse("ALTER USER ANA,? SET PASSWORD=?,USERGROUP=NULL"));
        // The view's WHERE is kept as a single text token of code 15 rather than parsed.
        assertEquals("[24:CREATE 101:VIEW 60:V [60:A 60:B] 60:T 15:A=1 AND B<>'x']",
                parse("CREATE VIEW V AS SELECT A,B FROM T WHERE A=1 AND B<>'x'"));
        // A column-limited privilege nests as a list, and the qualified table name stays one
        // token.
        assertEquals("[39:GRANT [[98:UPDATE [60:PRICE]] 81:SELECT] 60:OWNER.ITEMS 60:ANA]",
                parse("GRANT UPDATE(PRICE),SELECT ON OWNER.ITEMS TO ANA"));
    }

    @Test
    void controlStatements() {
        assertEquals("[53:LOCK 89:TABLE 86:* 34:EXCLUSIVE]", parse("LOCK TABLE * IN EXCLUSIVE MODE"));
        assertEquals("[16:CALL 60:P [15:SELECT 68:null 63:-2 35:FALSE]]", parse("CALL P ('SELECT',?,-2,FALSE)"));
        assertEquals("[83:SET 84:SHARED 57:MODE]", parse("SET SHARED MODE"));
        assertEquals("[29:DELETE 78:SAVEPOINT 60:S1]", parse("DELETE SAVEPOINT S1"));
        assertEquals("[38:GET 25:DATABASE 80:SCRIPT]", parse("GET DATABASE SCRIPT"));
    }

    @Test
    void malformedTextIsASyntaxError() {
        // An unknown keyword, a dangling WHERE, an unclosed quote, an extra token, a missing mode,
        // an unclosed argument list and a number with two points each throw.
        for (String sql : new String[] {"FETCH T", "SELECT A FROM T WHERE", "SELECT 'abc FROM T",
                "DELETE FROM T WHERE A=1 B", "LOCK TABLE T IN MODE", "CALL P (?,", "SELECT A FROM T WHERE A=1.2.3"})
            assertThrows(DuplicateAliasException.class, () -> CommandParser.parse(sql), sql);
    }
}
