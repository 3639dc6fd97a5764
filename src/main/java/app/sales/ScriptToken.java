/*
 * Immutable token produced by the script lexer. It records the token kind, its source text and the
 * line and column where it starts. location formats the position and text as a suffix, such as "
 * (3:7): foo", and toString gives kind and text.
 */
package app.sales;

class ScriptToken {

	protected final TokenType type;
	protected final String text;
	protected final int line;
	protected final int column;

	protected ScriptToken(TokenType type, String text, int line, int column) {
		this.type = type;
		this.text = text;
		this.line = line;
		this.column = column;
	}

	protected String location() {
		return " (" + line + ":" + column + "): " + text;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Token ");
		sb.append(type);
		sb.append(": ");
		sb.append(text);
		return sb.toString();
	}
}
