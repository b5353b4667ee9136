/*
 * Bean Validation constraint requiring a LocalDate or LocalDateTime to lie in the future. The
 * validator that runs is chosen by the annotated element's type. It reuses the standard Future
 * message key, so its default message matches that of @Future.
 */
package com.el.core.web.validation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * {@link javax.validation.constraints.Future} of {@link java.time.LocalDate} and {@link java.time.LocalDateTime}.
 */
@Documented
@Constraint(validatedBy = {FutureValidatorForLocalDate.class, FutureValidatorForLocalDateTime.class})
@Target({FIELD, METHOD, PARAMETER})
@Retention(RUNTIME)
public @interface Jsr310Future {

  String message() default "{javax.validation.constraints.Future.message}";

  // message, groups and payload are the three attributes that Bean Validation requires of every
  // constraint annotation.
  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
