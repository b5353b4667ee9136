/*
 * Checks the Jsr310Past constraint on a LocalDateTime by converting it through TimeUtil to a SQL
 * timestamp and requiring its epoch milliseconds to be below the current clock.
 */
package com.el.core.web.validation;

import com.el.core.util.TimeUtil;

import java.time.LocalDateTime;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.util.IgnoreJava6Requirement;

@IgnoreJava6Requirement
public class PastValidatorForLocalDateTime implements ConstraintValidator<Jsr310Past, LocalDateTime> {

    @Override
    public void initialize(Jsr310Past constraintAnnotation) {}

    @Override
    public boolean isValid(LocalDateTime value, ConstraintValidatorContext context) {
        // Null is valid; the strict comparison rejects a value equal to the current millisecond.
        return value == null || TimeUtil.toSqlTimestamp(value).getTime() < System.currentTimeMillis();
    }

}
