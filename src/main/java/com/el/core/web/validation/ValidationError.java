/*
 * Flattens Spring validation errors into read-only beans for responses. The single-error factory
 * copies the object name, error code and default message, and adds the field name and rejected
 * value for field-level errors. The collection overload maps each error the same way into a list.
 * With no setters, fields are filled only by the factory.
 */
package com.el.core.web.validation;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

public class ValidationError {

  private String name;
  private String type;
  private String code;

  private String field;
  private Object value;

  public static ValidationError of(ObjectError error) {
    ValidationError e = new ValidationError();
    // The error code goes into type while the default message text goes into code.
    e.type = error.getCode();
    e.name = error.getObjectName();
    e.code = error.getDefaultMessage();

    // Object-level errors leave field and value null.
    if (error instanceof FieldError) {
      FieldError fieldError = (FieldError) error;
      e.field = fieldError.getField();
      e.value = fieldError.getRejectedValue();
    }

    return e;
  }

  public static List<ValidationError> of(Collection<ObjectError> errors) {
    return errors.stream().map(ValidationError::of).collect(Collectors.toList());
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getCode() {
    return code;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "ValidationError(name=" + this.getName() + ", type=" + this.getType() + ", code=" + this.getCode()
        + ", field=" + this.getField() + ", value=" + this.getValue() + ")";
  }
}
