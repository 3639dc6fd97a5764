/*
 * Kinds of tokens in the script language. They are the keywords, identifiers and literals
 * (boolean, integer, string), operator and punctuation groups, a statement end and end of input.
 * copyValues gives callers their own array of all kinds, so changing it does not affect other
 * callers.
 */
package app.sales;

public enum TokenType {

	BREAK,
	CASE,
	CATCH,
	CONST,
	CONTINUE,
	DEFAULT,
	ELSE,
	FINALLY,
	FOR,
	FUNCTION,
	IF,
	NEW,
	NULL,
	RETURN,
	SWITCH,
	THROW,
	TRY,
	VAR,
	WHILE,
	ID,
	BOOLEAN,
	INTEGER,
	STRING,
	TIF,
	COLON,
	OR,
	AND,
	NEG,
	REL,
	ASSIGN,
	SUM,
	SUM2,
	MUL,
	OPASSIGN,
	LCB,
	RCB,
	LSB,
	RSB,
	LPAR,
	RPAR,
	DOT,
	COMMA,
	END,
	EOF;

	public static TokenType[] copyValues() {
		return TokenType.values().clone();
	}

}
