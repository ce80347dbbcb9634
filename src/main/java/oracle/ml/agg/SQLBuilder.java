package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

/**
 * Utility for building a SQL query using a {@link StringBuilder}.
 *
 */
public class SQLBuilder {
  /**
   * Indent unit used by appendNewline; one level is two spaces.
   */
  private static final String TAB = "  ";

  /**
   * Every instance method writes into this single buffer, so callers that take builder() share its
   * state.
   */
  private StringBuilder sql = new StringBuilder();

  /**
   * Constructor
   */
  public SQLBuilder() {
  }

  /**
   * Provides access to the underlying {@link StringBuilder}.
   *
   * @return The {@link StringBuilder}.
   */
  public StringBuilder builder() {
    return sql;
  }

  @Override
  public String toString() {
    return sql.toString();
  }

  public SQLBuilder append(final String value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(final char value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(final int value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(final long value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(final BigDecimal value) {
    sql.append(value);
    return this;
  }

  /**
   * Append a quoted JSON path identifier.
   * @param value The identifier.
   */
  public void appendQuotedPathIdentifier(final String value) {
    appendQuotedPathIdentifier(value, sql);
  }

  /**
   * Append a quoted JSON path identifier.
   * @param value The identifier.
   * @param sql The StringBuilder to append to.
   */
  public static void appendQuotedPathIdentifier(final String value, final StringBuilder sql) {
    sql.append('"');

    // The index moves by code point, not by char, so a surrogate pair is read and escaped as one
    // character.
    for (int i = 0; i < value.length();) {
      final int cp = value.codePointAt(i);
      // Control characters (below 32), quote marks, backslash, backtick and all non-ASCII are
      // escaped, so the quoted identifier holds only printable ASCII.
      if ((cp < 32) || cp == '"' || cp == '\'' || cp == '\\' || cp == '`' || cp > 127) {
        // escape the char as \\uXXXX sequences
        appendEscapedChar(cp, sql);
      } else {
        sql.appendCodePoint(cp);
      }
      // Advances by 2 for a supplementary code point, so the low surrogate is never visited on its
      // own.
      i += Character.charCount(cp);
    }

    sql.append('"');
  }

  /**
   * Append a sequence of field names. The result is of form {@code $."name1"."name2"."name3"}
   * @param path The list of field names
   */
  public void appendPathInLiteral(final String... path) {
    // An empty path yields just "$".
    sql.append("$");
    for (String s: path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Append a sequence of field names. The result is of form {@code $."name1"."name2"."name3"}
   * @param path The list of field names
   */
  public void appendPathInLiteral(final Collection<String> path) {
    sql.append("$");
    for (String s: path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Append a sequence of field names corresponding to a JSON path. The result is of form:
   * <pre>{@code
   * ."name1"."name2"."name3"
   * }</pre>
   *
   * @param path The list of field names.
   */
  public void appendPathIdentifiers(final String... path) {
    for (String s: path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Append a sequence of field names to the given builder. The result is of form
   * {@code $."name1"."name2"."name3"}
   *
   * @param path The list of field names.
   * @param sql The StringBuilder to append to.
   */
  public static void getPathInLiteral(final Collection<String> path,
      final StringBuilder sql) {
    sql.append("$");
    for (String s: path) {
      sql.append(".");
      appendQuotedPathIdentifier(s, sql);
    }
  }

  /**
   * Append a JSON path as a SQL string literal to the instance.
   *
   * @param path The field names.
   */
  public void appendPathAsLiteral(final String... path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }

  /**
   * Append a JSON path as a SQL string literal to the instance.
   *
   * @param path The list of field names.
   */
  public void appendPathAsLiteral(final Collection<String> path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }

  /**
   * Append a character, escaped as one or more {@code \\uXXXX} sequences.
   *
   * @param cp The character.
   * @param sql The StringBuilder to append to.
   */
  public static void appendEscapedChar(final int cp, final StringBuilder sql) {
    for (char c: Character.toChars(cp)) {
      final String hex = Integer.toHexString(c).toUpperCase();
      sql.append("\\u");
      for (int i = 0; i < (4 - hex.length()); i++) {
        sql.append('0');
      }
      sql.append(hex);
    }
  }

  /**
   * Creates a new line and indents it by the given number of tabs.
   *
   * @param indent The number of tabs.
   */
  public SQLBuilder appendNewline(final int indent) {
    sql.append("\n");
    for (int i = 0; i < indent; i++) {
      sql.append(TAB);
    }
    return this;
  }

  /**
   * Append a hint to the instance. The hint should not contain "/*" or "*\/" as substrings.
   * Otherwise, {@link MongoSodaException} with {@code RR_INVALID_AGG_HINT} will be raised.
   *
   * @param hint The hint.
   *
   * @throws MongoSodaException If the hint contains forbidden tokens.
   */
  public SQLBuilder appendHint(final String hint)
      throws MongoSodaException {
    // A null hint is allowed and appends nothing.
    if (hint == null) {
      return this;
    }
    if (hint.indexOf("/*") >= 0 || hint.indexOf("*/") >= 0) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_AGG_HINT, hint);
    }
    // Valid SQL hint is delimeted by /*+ and */ i.e. /*+ my_sql_hint */
    sql.append(" /*+ ").append(hint).append(" */ ");
    return this;
  }

  /**
   * Append a quoted SQL identifier to the instance.
   * For a valid SQL quoted identifier, that is, an identifier enclosed in double
   * quotes, ensure that it does not contain a double-quote or NUL. If it does &mdash; that is,
   * if it would be a bad SQL quoted identifier &mdash; raise an exception.
   *
   * @param identifier The SQL quoted identifier.
   *
   * @return The current instance.
   *
   * @throws MongoSodaException If the given value cannot be a valid SQL quoted identifier.
   */
  public SQLBuilder appendId(final String identifier)
      throws MongoSodaException {
    // The check runs before anything is appended, so a rejected identifier leaves the buffer
    // unchanged.
    if (!isValidSqlQuotedIdentifier(identifier)) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_QUOT_ID.get());
    }
    appendIdNoCheck(identifier);
    return this;
  }

  /**
   * Throws for non-ASCII input because this calls the overload that never returns null.
   */
  public SQLBuilder appendLiteral(final String literal)
      throws MongoSodaException {
    sql.append("'").append(escapeSqlStringLiteral(literal)).append("'");
    return this;
  }

  /**
   * Append a qualified SQL name. E.g. {@code "x"."y"}.
   *
   * @param schema The schema.
   * @param object The object.
   *
   * @return The current instance.
   * @throws MongoSodaException If either name is not a valid SQL quoted identifier.
   */
  public SQLBuilder appendQualifiedName(final String schema, final String object)
      throws MongoSodaException {
    // If the schema passes and the object fails, the schema and the dot have already been appended
    // when the exception is thrown.
    appendId(schema);
    append(".");
    appendId(object);
    return this;
  }

  /**
   * Append a quoted SQL identifier without performing any checks on it.
   *
   * @param identifier The SQL quoted identifier.
   */
  public void appendIdNoCheck(final String identifier) {
    // Nothing is escaped here, so the caller must ensure the value has no double quote or NUL.
    sql.append("\"").append(identifier).append("\"");
  }

  /**
   * Returns if the given string is a valid SQL quoted identifier; that is, one where
   * there are no double-quotes and no NUL characters.
   *
   * @param input The given string.
   *
   * @return {@code false} if the given string contains a double-quote or NUL; {@code true} otherwise.
   */
  public static boolean isValidSqlQuotedIdentifier(final String input) {
    // The index steps by char, so for a surrogate pair the low half is also checked alone; neither
    // half can equal 0 or '"', so the result is unaffected.
    for (int i = 0; i < input.length(); i++) {
      final int cp = input.codePointAt(i);
      if (cp == 0 || cp == '"') {
        return false;
      }
    }
    return true;
  }

  /**
   * Escape a user-input string for inclusion in a SQL string literal by doubling
   * each single quote.
   * <p>
   * A NULL String is returned if the supplied String contains a non-ASCII code point
   * and {@code nullOnError} is set.
   *
   * @param userInput The given string.
   * @param nullOnError Whether to return NULL instead of raising the exception if a non-ASCII
   *                    code point is detected.
   *
   * @return The escaped string or NULL if an illegal string is given.
   *
   * @throws MongoSodaException If a non-ASCII code point is detected and {@code nullOnError} is not set.
   */
  public static String escapeSqlStringLiteral(final String userInput, final boolean nullOnError)
      throws MongoSodaException {
    // The builder is created lazily, so input with no single quote is returned as the same String
    // instance without copying.
    StringBuilder result = null;
    for (int i = 0; i < userInput.length();) {
      final int cp = userInput.codePointAt(i);
      if (cp == '\'') {
        if (result == null) {
          // On the first quote, the prefix before it is copied. The +2 is only an initial capacity
          // hint; the buffer grows if there are more quotes.
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput, 0, i);
        }
        // This appends the first quote, and the common append below appends the second, so each '
        // becomes ''. For example, it's becomes it''s.
        result.appendCodePoint(cp);
      } else if (cp > 127) {
        if (nullOnError) {
          return null;
        } else {
          throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
        }
      }
      if (result != null) {
        result.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }

    return (result != null ? result.toString() : userInput);
  }

  /**
   * Escape a user-input string for inclusion in a SQL string literal by doubling
   * each single quote.
   * <p>
   * A non-null String is always returned, or an exception thrown.
   *
   * @param userInput The given string.
   *
   * @return The escaped string.
   *
   * @throws MongoSodaException If a non-ASCII code point is detected.
   */
  public static String escapeSqlStringLiteral(final String userInput)
      throws MongoSodaException {
    return escapeSqlStringLiteral(userInput, false);
  }

  /**
   * Convert a dotted field name to a JSON path expression of form
   * {@code $."name1"."name2"}
   *
   * @param path The dotted field name.
   */
  public static String convertToPathExpr(String path) {
    StringBuilder builder = new StringBuilder();
    // split takes a regex, so the dot is escaped. Trailing empty segments are dropped: "a.b."
    // gives $."a"."b", while "a..b" keeps an empty "" segment.
    getPathInLiteral(Arrays.asList(path.split("\\.")), builder);
    return builder.toString();
  }

  public void appendDoubleQuotedIdentifier(final String value)
      throws MongoSodaException {
    appendDoubleQuotedIdentifier(value, this);
  }

  /**
   * Append a string as a double quoted identifier
   * @param value The string
   * @param sql The SQLBuilder to use
   * @throws MongoSodaException – If the identifier contains invalid character.
   */
  public static void appendDoubleQuotedIdentifier(final String value, final SQLBuilder sql)
      throws MongoSodaException {
    sql.append('"');

    for (int i = 0; i < value.length();) {
      final int cp = value.codePointAt(i);

      // Only ASCII characters from 31 upward, excluding the double quote, are allowed
      if (cp < 31 || cp == '"' || cp > 127) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_IDENTIFIER, value);
      }

      sql.builder().appendCodePoint(cp);
      i += Character.charCount(cp);
    }

    sql.append('"');
  }

  /**
   * Append a string as a single quoted string
   * @param value The quoted string
   * @return the SQLBuilder instance
   */
  public SQLBuilder appendSingleQuotedString(final String value) {
    appendSingleQuotedString(value, this);
    return this;
  }

  public static void appendSingleQuotedString(final String value, final SQLBuilder sql) {
    sql.append("'");

    for (int i = 0; i < value.length();) {
      final int cp = value.codePointAt(i);

      // Only single quotes are doubled; non-ASCII is passed through, unlike
      // escapeSqlStringLiteral, which rejects it.
      if (cp == '\'') {
        sql.append("''");
      } else {
        sql.builder().appendCodePoint(cp);
      }

      i += Character.charCount(cp);
    }

    sql.append("'");
  }
}
