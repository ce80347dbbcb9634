/*
 * Exposes the list of issues gathered by one validation run.
 */
package oracle.ml.validate;

import java.util.List;

public interface ValidationResult {
  List<ValidationIssue> getIssues();
}
