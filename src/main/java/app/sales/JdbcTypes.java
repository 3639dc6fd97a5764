package app.sales;

import java.sql.Types;

// @formatter:off
/**
 * Los tipos y constantes definidos en JDBC en la clase java.sql.Types.
 *
 * <pre>
 *    public final static int BIT                   = -7;
 *    public final static int TINYINT               = -6;
 *    public final static int SMALLINT              = 5;
 *    public final static int INTEGER               = 4;
 *    public final static int BIGINT                = -5;
 *    public final static int FLOAT                 = 6;
 *    public final static int REAL                  = 7;
 *    public final static int DOUBLE                = 8;
 *    public final static int NUMERIC               = 2;
 *    public final static int DECIMAL               = 3;
 *    public final static int CHAR                  = 1;
 *    public final static int VARCHAR               = 12;
 *    public final static int LONGVARCHAR           = -1;
 *    public final static int DATE                  = 91;
 *    public final static int TIME                  = 92;
 *    public final static int TIMESTAMP             = 93;
 *    public final static int BINARY                = -2;
 *    public final static int VARBINARY             = -3;
 *    public final static int LONGVARBINARY         = -4;
 *    public final static int NULL                  = 0;
 *    public final static int OTHER                 = 1111;
 *    public final static int JAVA_OBJECT           = 2000;
 *    public final static int DISTINCT              = 2001;
 *    public final static int STRUCT                = 2002;
 *    public final static int ARRAY                 = 2003;
 *    public final static int BLOB                  = 2004;
 *    public final static int CLOB                  = 2005;
 *    public final static int REF                   = 2006;
 *    public final static int DATALINK              = 70;
 *    public final static int BOOLEAN               = 16;
 *    /* JDBC 4.0
 *    public final static int ROWID                 = -8;
 *    public final static int NCHAR                 = -15;
 *    public final static int NVARCHAR              = -9;
 *    public final static int NLONGVARCHAR          = -16;
 *    public final static int NCLOB                 = 2011;
 *    public final static int SQLXML                = 2009;
 * </pre>
 */
//@formatter:on
public final class JdbcTypes {

  /**
   * Each constant is the value internalTypeFor gives for the type's default scale. Since
   * toInternalType(type, scale) returns these constants for that scale, both paths agree.
   */
  public static final int NCHAR = internalTypeFor(Types.NCHAR, 0);

  public static final int BIT = internalTypeFor(Types.BIT, 0);

  public static final int TINYINT = internalTypeFor(Types.TINYINT, 0);

  public static final int BIGINT = internalTypeFor(Types.BIGINT, 0);

  public static final int BINARY = internalTypeFor(Types.BINARY, 0);

  /**
   * CHAR y VARCHAR no se distinguen internamente, se usa una indicación de la
   * longitud máxima aunque almacenen datos de longitud variable.
   */
  public static final int CHAR = internalTypeFor(Types.CHAR, 0);

  public static final int LONG_CHAR = internalTypeFor(Types.LONGVARCHAR, 0);

  public static final int DECIMAL = internalTypeFor(Types.DECIMAL, -1);

  public static final int INTEGER = internalTypeFor(Types.INTEGER, 0);

  public static final int SMALLINT = internalTypeFor(Types.SMALLINT, 0);

  public static final int DATE = internalTypeFor(Types.DATE, 0);

  public static final int TIME = internalTypeFor(Types.TIME, 0);

  public static final int STRUCT = internalTypeFor(Types.STRUCT, 0);

  public static final int ARRAY = internalTypeFor(Types.ARRAY, 0);

  public static final int BLOB = internalTypeFor(Types.BLOB, 0);

  /**
   * Maps a JDBC type at its default scale. Types without a case, such as FLOAT, DOUBLE or
   * TIMESTAMP, throw AssertionError.
   */
  public static int toInternalType(int typeJdbc) {
    switch (typeJdbc) {
      case Types.NCHAR:
        return NCHAR;

      case Types.BIT:
        return BIT;

      case Types.TINYINT:
        return TINYINT;

      case Types.SMALLINT:
        return SMALLINT;

      case Types.INTEGER:
        return INTEGER;

      case Types.BIGINT:
        return BIGINT;

      case Types.NUMERIC:
      case Types.DECIMAL:
        return DECIMAL;

      case Types.LONGVARCHAR:
        return LONG_CHAR;

      /* Se usan juntos para simplificar la implementación. */
      case Types.VARCHAR:
      case Types.CHAR:
        return CHAR;

      case Types.DATE:
        return DATE;

      case Types.TIME:
        return TIME;

      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return BINARY;

      case Types.STRUCT:
        return STRUCT;

      case Types.ARRAY:
        return ARRAY;

      case Types.BLOB:
        return BLOB;

      default:
        throw new AssertionError("Tipo err\u00f3neo: " + typeJdbc);
    }
  }

  /**
   * Only DECIMAL and NUMERIC default to scale -1; every other type defaults to 0. At the default
   * scale the shared constant is returned. Any other scale is encoded, so CHAR with scale 20 gets
   * its own value.
   */
  public static int toInternalType(int typeJdbc, int scale) {
    boolean decimal = (typeJdbc == Types.DECIMAL) || (typeJdbc == Types.NUMERIC);

    if (((0 == scale) && !decimal) || ((-1 == scale) && decimal)) {
      return toInternalType(typeJdbc);
    } else {
      return internalTypeFor(typeJdbc, scale);
    }
  }

  /**
   * The codes passed to encode must match the cases in toJdbcType, or a type read back would map
   * to a different JDBC type.
   */
  private static int internalTypeFor(int typeJdbc, int scale) {
    switch (typeJdbc) {
      case Types.NCHAR:
        assert (0 <= scale);
        return NullSentinel.encode(9, scale);

      case Types.BIT:
        assert (scale == 0);
        return NullSentinel.encode(6, scale);

      case Types.TINYINT:
        assert (scale == 0);
        return NullSentinel.encode(1, scale);

      case Types.BIGINT:
        assert (scale == 0);
        return NullSentinel.encode(4, scale);

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        // Binary types ignore the scale and always encode 0.
        return NullSentinel.encode(13, 0);

      case Types.LONGVARCHAR:
        return NullSentinel.encode(10, 0);

      /* Se usan juntos para simplificar la implementación. */
      case Types.CHAR:
      case Types.VARCHAR:
        // Lengths run from 0 to 2047. Length 1 uses a separate code, but toJdbcType maps both
        // codes back to CHAR.
        assert ((0 <= scale) && (scale < 2048));

        if (scale == 1) {
          return NullSentinel.encode(7, scale);
        } else {
          return NullSentinel.encode(8, scale);
        }

      case Types.NUMERIC:
      case Types.DECIMAL:
        // Scale -1 is the default for decimals, so -1 is allowed here.
        assert (scale >= -1);
        return NullSentinel.encode(5, scale);

      case Types.INTEGER:
        assert (scale == 0);
        return NullSentinel.encode(3, scale);

      case Types.SMALLINT:
        assert (scale == 0);
        return NullSentinel.encode(2, scale);

      case Types.DATE:
        assert (scale == 0);
        return NullSentinel.encode(11, scale);

      case Types.TIME:
        assert (scale == 0);
        return NullSentinel.encode(12, scale);

      case Types.STRUCT:
        assert (scale == 0);
        return NullSentinel.encode(15, scale);

      case Types.ARRAY:
        assert (scale == 0);
        return NullSentinel.encode(14, scale);

      case Types.BLOB:
        assert (scale == 0);
        return NullSentinel.encode(16, scale);

      default:
        throw new AssertionError("Tipo err\u00f3neo: " + typeJdbc);
    }
  }

  public static int defaultScale(int typeJdbc) {
    return ((typeJdbc == Types.DECIMAL) || (typeJdbc == Types.NUMERIC)) ? -1 : 0;
  }

  /**
   * Only the code part of the value selects the case, so any scale encoded with it is ignored
   * here.
   */
  public static int toJdbcType(int typeInternal) {
    switch (NullSentinel.decode(typeInternal)) {
      case 1:
        return Types.TINYINT;

      case 2:
        return Types.SMALLINT;

      case 3:
        return Types.INTEGER;

      case 4:
        return Types.BIGINT;

      case 5:
        return Types.DECIMAL;

      case 6:
        return Types.BIT;

      case 7:
        return Types.CHAR;

      case 8: // TODO ¿VARCHAR?
        return Types.CHAR;

      case 9:
        return Types.NCHAR;

      case 10:
        return Types.LONGVARCHAR;

      case 11:
        return Types.DATE;

      case 12:
        return Types.TIME;

      case 13:
        return Types.BINARY;

      case 14:
        return Types.ARRAY;

      case 15:
        return Types.STRUCT;

      case 16:
        return Types.BLOB;

      default:
        throw new AssertionError("Tipo err\u00f3neo: " + typeInternal);
    }
  }

  /**
   * VARCHAR and NUMERIC are never returned by toJdbcType, so only CHAR and DECIMAL names appear in
   * practice.
   */
  public static String typeName(int typeInternal) {
    switch (toJdbcType(typeInternal)) {
      case Types.NCHAR:
        return "NCHAR" + typeParams(typeInternal, 1);

      case Types.BIT:
        return "BIT";

      case Types.TINYINT:
        return "TINYINT";

      case Types.SMALLINT:
        return "SMALLINT";

      case Types.INTEGER:
        return "INTEGER";

      case Types.BIGINT:
        return "BIGINT";

      case Types.NUMERIC:
      case Types.DECIMAL:
        return "DECIMAL" + typeParams(typeInternal, -1);

      case Types.VARCHAR:
      case Types.CHAR:
        return "CHAR" + typeParams(typeInternal, 1);

      case Types.DATE:
        return "DATE";

      case Types.TIME:
        return "TIME";

      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return "LONG BINARY";

      case Types.STRUCT:
        return "STRUCT";

      case Types.ARRAY:
        return "ARRAY";

      case Types.BLOB:
        return "BLOB";

      case Types.LONGVARCHAR:
        return "LONG CHAR";

      default:
        throw new AssertionError();
    }
  }

  /**
   * Appends "(n)" only when scaleOf differs from the default given, for example "CHAR(20)".
   * DECIMAL at -1 and CHAR at 1 get no suffix.
   */
  private static String typeParams(int typeInternal, int defaultScale) {
    int scale = NullSentinel.scaleOf(typeInternal);

    if (scale != defaultScale) {
      return "(" + scale + ")";
    } else {
      return "";
    }
  }
}
