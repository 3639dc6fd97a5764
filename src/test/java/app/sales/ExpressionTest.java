/*
 * Checks the row-expression evaluator. Condition text is parsed by FilterBuilder into a postfix
 * token list, its parameter tokens are given values, and an Expression over the TICKETS schema
 * evaluates it against single rows built by ticket(). The outer-join case instead evaluates over a
 * FromClause of two aliased tables, passing an array with one row per table. JUnit makes a new
 * instance for each test, so the schemas filled in by the constructor are never shared between
 * tests.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import lib.util.XArray;

class ExpressionTest {
    private final TableSchema tickets = new TableSchema("DBA", "TICKETS", null);
    private final TableSchema lines = new TableSchema("DBA", "LINEAS", null);

    /**
     * Column order sets the positions that ticket() fills: 0 is the code, 1 the name and 2 the
     * amount.
     */
    ExpressionTest() {
        tickets.addColumn("CODIGO", Types.INTEGER, 0, false);
        tickets.addColumn("NOMBRE", Types.CHAR, 20, true);
        tickets.addColumn("IMPORTE", Types.DECIMAL, 2, true);
        lines.addColumn("TICKET", Types.INTEGER, 0, false);
        lines.addColumn("LINEA", Types.SMALLINT, 0, false);
    }

    private Row ticket(int code, String name, String amount) {
        Row row = new Row(tickets);
        row.setValue(0, Integer.valueOf(code));
        row.setValue(1, name);
        // A null amount leaves IMPORTE null. Otherwise the text keeps its scale, so "2.50" has
        // scale 2.
        row.setValue(2, amount == null ? null : new BigDecimal(amount));
        return row;
    }

    /** Parses a condition as a view keeps it and binds its parameters in order. */
    private Expression condition(String text, Object... params) {
        XArray rpn = new FilterBuilder().parseConditions(text);
        int p = 0;
        // Each token of type 68 takes the next parameter in turn. Postfix order keeps operands
        // left to right, so the parameters bind in the order of the marks in the text.
        for (Object node : rpn)
            if (node instanceof Token && ((Token)node).getType() == 68) ((Token)node).setValue(params[p++]);
        return new Expression(tickets, rpn);
    }

    @Test
    void conditionsEvaluateWithAndBeforeOr() {
        // AND binds first. So 11 passes through CODIGO>10, 5 with 'A' passes through the AND
        // branch, and 5 with 'B' fails both. Grouping the OR first would reject the row 11, 'B'.
        Expression e = condition("CODIGO>? OR CODIGO=? AND NOMBRE='A'", 10, 5);
        assertEquals(Boolean.TRUE, e.evaluate(ticket(11, "B", null)));
        assertEquals(Boolean.TRUE, e.evaluate(ticket(5, "A", null)));
        assertEquals(Boolean.FALSE, e.evaluate(ticket(5, "B", null)));
        assertEquals(Boolean.TRUE, condition("NOT (CODIGO<=3)").evaluate(ticket(4, null, null)));
    }

    @Test
    void nullIsOnlyEqualToNull() {
        Row row = ticket(1, null, null);
        // NULL compares equal only to a null value, and an ordering against null gives FALSE
        // rather than null.
        assertEquals(Boolean.TRUE, condition("NOMBRE=NULL").evaluate(row));
        assertEquals(Boolean.FALSE, condition("NOMBRE<>NULL").evaluate(row));
        assertEquals(Boolean.FALSE, condition("NOMBRE>'A'").evaluate(row));
        assertEquals(Boolean.TRUE, condition("NOMBRE IS NULL AND IMPORTE IS NULL").evaluate(row));
    }

    @Test
    void numbersCompareAndAddAcrossTheirClasses() {
        Row row = ticket(7, "X", "2.50");
        assertEquals(Boolean.TRUE, condition("IMPORTE=2.5 AND CODIGO=7.0").evaluate(row));
        // 2.50 plus the Integer 1 stays a BigDecimal with scale 2, giving 3.50. The Integer 7
        // minus 1 stays an Integer.
        assertEquals(new BigDecimal("3.50"), condition("IMPORTE+?", 1).evaluate(row));
        assertEquals(Integer.valueOf(6), condition("CODIGO-1").evaluate(row));
        // A null operand makes the arithmetic result null.
        assertEquals(null, condition("IMPORTE*2").evaluate(ticket(7, "X", null)));
    }

    @Test
    void outerJoinConditionHoldsWhenTheJoinedRowIsMissing() {
        XArray rpn = new FilterBuilder().parseConditions("CODIGO*=L.TICKET AND 1*=L.LINEA");
        FromClause tables = new FromClause();
        tables.add("TICKETS", tickets, null, null);
        tables.add("L", lines, null, null);
        Expression e = new Expression(tables, rpn);
        Row line = new Row(lines);
        line.setValue(0, Integer.valueOf(7));
        line.setValue(1, Short.valueOf((short)1));
        // With the L row missing, both *= terms hold. With it present, 7 matches TICKET 7 and 1
        // matches LINEA 1. Ticket 8 fails the first term.
        assertEquals(Boolean.TRUE, e.eval(new Row[] {ticket(7, null, null), null}));
        assertEquals(Boolean.TRUE, e.eval(new Row[] {ticket(7, null, null), line}));
        assertEquals(Boolean.FALSE, e.eval(new Row[] {ticket(8, null, null), line}));
        // The expected index 1 is the L alias, the second table added to the FromClause.
        assertEquals(1, e.lastTable());
    }

    @Test
    void unknownColumnsAndFunctionsAreRejected() {
        // Names are resolved when the Expression is built, so an unknown column or alias throws
        // from condition() before any row is evaluated.
        assertThrows(ColumnAccessException.class, () -> condition("PRECIO=1"));
        assertThrows(ColumnAccessException.class, () -> condition("X.CODIGO=1"));
        assertThrows(DuplicateAliasException.class, () -> condition("UPPER(NOMBRE)='A'"));
    }
}
