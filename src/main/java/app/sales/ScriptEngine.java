/*
 * Runs a script: it parses it into a ScriptInterpreter, registers built-in functions and class
 * values, and then executes it. Built-ins create common Java objects, such as collections,
 * BigDecimal, tokenizers and CSV readers, from script arguments. Resources opened by built-ins are
 * registered and closed together by close(). run can be used once per engine, and defineFunction,
 * defineValue, call, isDefined and finish work only after run has built the interpreter.
 * Subclasses can override the protected register methods to expose more names.
 */
package app.sales;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeMap;

import lib.io.CsvFileInput;
import lib.io.Json;
import lib.util.Errors;

public class ScriptEngine implements AutoCloseable {

	private ScriptInterpreter interpreter;
	/**
	 * Resources created by scripts, closed and emptied by close(). It stays null until the first
	 * registration.
	 */
	private ArrayList closeables;

	public void evaluate(String script) {
		run(new StringReader(script));
	}

	public void run(Reader reader) {
		assert interpreter == null;
		// Registration happens after parse and before expectEnd, so the names exist on the
		// interpreter before it runs. The parser is closed before execution starts.
		try (ScriptParser parser = new ScriptParser(reader)) {
			interpreter = parser.parse();
			registerFunctions();
			registerClasses();
			parser.expectEnd();
		}
		interpreter.run();
	}

	protected void registerFunctions() {
		// Each entry maps a script name to a lambda that receives the call's arguments as an
		// Object array.
		defineFunction("assert", args -> assertFn(args));
		defineFunction("print", args -> printFn(args));
		defineFunction("newArray", args -> newArray(args));
		defineFunction("newArrayList", args -> newArrayList(args));
		defineFunction("newBigDecimal", args -> newBigDecimal(args));
		defineFunction("newCsvFileInput", args -> newCsvFileInput(args));
		defineFunction("newError", args -> newError(args));
		defineFunction("newGregorianCalendar", args -> new GregorianCalendar());
		defineFunction("newHashMap", args -> new HashMap());
		defineFunction("newHashSet", args -> new HashSet());
		defineFunction("newInteger", args -> newInteger(args));
		defineFunction("newLinkedHashMap", args -> new LinkedHashMap());
		defineFunction("newLinkedHashSet", args -> new LinkedHashSet());
		defineFunction("newLinkedList", args -> new LinkedList());
		defineFunction("newStringBuilder", args -> new StringBuilder());
		defineFunction("newStringTokenizer", args -> newStringTokenizer(args));
		defineFunction("newTreeMap", args -> new TreeMap());
	}

	protected void registerClasses() {
		defineValue("Arrays", Arrays.class);
		defineValue("BigDecimal", BigDecimal.class);
		defineValue("Calendar", Calendar.class);
		defineValue("Character", Character.class);
		defineValue("Collections", Collections.class);
		defineValue("Integer", Integer.class);
		defineValue("Json", Json.class);
		defineValue("Math", Math.class);
		defineValue("RoundingMode", RoundingMode.class);
	}

	public void defineFunction(String name, ScriptFunction function) {
		interpreter.defineFunction(name, function);
	}

	public void defineValue(String name, Object value) {
		interpreter.defineValue(name, value);
	}

	public void finish() {
		interpreter.finish();
	}

	public Object call(String name, Object... args) {
		return interpreter.call(name, args);
	}

	public boolean isDefined(String name) {
		return interpreter.isDefined(name);
	}

	private Object assertFn(Object args[]) {
		// Uses the Java assert statement, so it checks only when the JVM runs with assertions
		// enabled.
		assert (boolean)args[0];
		return null;
	}

	private Object printFn(Object args[]) {
		System.out.println(args[0]);
		return null;
	}

	private Integer newInteger(Object args[]) {
		assert args.length == 1;
		return Integer.valueOf((String)args[0]);
	}

	/**
	 * Accepts an Integer or a String. The values 0, 1 and 10 return BigDecimal's shared constants.
	 * Any other argument type fails at the String cast.
	 */
	private BigDecimal newBigDecimal(Object args[]) {
		assert args.length == 1;
		Object arg = args[0];
		if (arg instanceof Integer)
			switch ((int)arg) {
			case 0: return BigDecimal.ZERO;
			case 1: return BigDecimal.ONE;
			case 10: return BigDecimal.TEN;
			default: return new BigDecimal((int)arg);
			}
		else
			switch ((String)arg) {
			case "0": return BigDecimal.ZERO;
			case "1": return BigDecimal.ONE;
			case "10": return BigDecimal.TEN;
			default: return new BigDecimal((String)arg);
			}
	}

	/**
	 * Builds a rectangular Object array of 1 to 3 dimensions from Integer sizes. For example, (2,
	 * 3) gives two rows of three null slots.
	 */
	private Object[] newArray(Object args[]) {
		switch (args.length) {
		case 1:
			return new Object[(Integer)args[0]];
		case 2:
			return new Object[(Integer)args[0]][(Integer)args[1]];
		case 3:
			return new Object[(Integer)args[0]][(Integer)args[1]][(Integer)args[2]];
		default:
			throw new RuntimeException("El array debe tener entre 1 y 3 dimensiones.");
		}
	}

	private ArrayList newArrayList(Object... args) {
		return args.length == 0 ? new ArrayList() : new ArrayList(Arrays.asList(args));
	}

	/**
	 * Arguments are read in order, as string, delimiters and whether to return delimiters. Only
	 * the first args.length of them are used, which selects the matching StringTokenizer
	 * constructor.
	 */
	private StringTokenizer newStringTokenizer(Object... args) {
		int i = 0;
		String str = i < args.length ? (String)args[i++] : null;
		String delim = i < args.length ? (String)args[i++] : null;
		boolean retDelims = i < args.length ? (boolean)args[i++] : false;
		switch (args.length) {
		case 1: return new StringTokenizer(str);
		case 2: return new StringTokenizer(str, delim);
		case 3: return new StringTokenizer(str, delim, retDelims);
		default: throw new AssertionError();
		}
	}

	/**
	 * Takes either a path alone or a path followed by separator, quote, escape and line
	 * terminator. The reader is registered so close() releases it. I/O failures are rethrown
	 * unchecked.
	 */
	private Object newCsvFileInput(Object... args) {
		try {
			int i = 0;
			String path = (String)args[i++];
			CsvFileInput instance;
			if (args.length == 1)
				instance = new CsvFileInput(path);
			else if (args.length == 5) {
				char separator = toChar(args[i++]);
				char quote = toChar(args[i++]);
				char escape = toChar(args[i++]);
				String terminator = (String)args[i++];
				instance = new CsvFileInput(path, false, separator, quote, escape, terminator);
			} else
				throw new RuntimeException("CsvFileInput acepta 1 ó 5 parámetros.");
			register(instance);
			return instance;
		} catch (IOException e) {
			throw Errors.unchecked(e);
		}
	}

	/**
	 * Script strings stand in for chars, so the value must be exactly one character long.
	 */
	private char toChar(Object value) {
		String string = (String)value;
		assert string.length() == 1;
		return string.charAt(0);
	}

	/**
	 * Returns the exception rather than throwing it, so the script decides when to throw it.
	 */
	private RuntimeException newError(Object... args) {
		switch (args.length) {
		case 0: return new RuntimeException();
		case 1: return new RuntimeException((String)args[0]);
		default: throw new AssertionError();
		}
	}

	protected void register(AutoCloseable closeable) {
		if (closeables == null)
			closeables = new ArrayList();
		closeables.add(closeable);
	}

	/**
	 * Closes every registered resource, ignoring individual failures so the rest still close.
	 * Clearing the list afterwards makes a second close() do nothing.
	 */
	@Override
	public void close() {
		if (closeables == null)
			return;
		try {
			for (Object obj : closeables)
				try {
					((AutoCloseable)obj).close();
				} catch (Exception e) {
					// Los errores al cerrar se ignoran.
				}
		} finally {
			closeables.clear();
		}
	}

}
