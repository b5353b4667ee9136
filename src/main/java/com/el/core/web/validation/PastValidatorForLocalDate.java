/*
 * Checks the Jsr310Past constraint on a LocalDate by plain date comparison with today in the
 * system default zone.
 */
package com.el.core.web.validation;

import java.time.LocalDate;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.util.IgnoreJava6Requirement;

@IgnoreJava6Requirement
public class PastValidatorForLocalDate implements ConstraintValidator<Jsr310Past, LocalDate> {

  @Override
  public void initialize(Jsr310Past constraintAnnotation) {}

  @Override
  public boolean isValid(LocalDate value, ConstraintValidatorContext context) {
    // Null passes; today itself fails, so with today as the 10th the 9th is valid and the 10th is
    // not.
    return value == null || value.isBefore(LocalDate.now());
  }
}
