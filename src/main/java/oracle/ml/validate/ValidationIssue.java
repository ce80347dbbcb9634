/*
 * One validation finding: its severity and its message text.
 */
package oracle.ml.validate;

public interface ValidationIssue {
  static enum Severity {FAILURE,WARNING}
  public Severity getSeverity();
  public String getMessage();
}
