/*
 * Checks the Jsr310Future and Jsr310Past constraints on java.time fields through the Spring
 * Validator bean. It also checks how ValidationError.of turns binding errors into a field, type,
 * value, name and code. validate binds straight to the public fields of Booking, under the object
 * name "booking".
 */
package com.el.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.el.core.WebTest;
import com.el.core.web.validation.Jsr310Future;
import com.el.core.web.validation.Jsr310Past;
import com.el.core.web.validation.ValidationError;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Validator;

public class ValidationTest extends WebTest {
  @Autowired
  private Validator validator;

  public static class Booking {
    @Jsr310Future
    public LocalDate day;
    @Jsr310Future
    public LocalDateTime start;
    @Jsr310Past
    public LocalDate born;
    @Jsr310Past
    public LocalDateTime seen;
  }

  private List<ValidationError> validate(Booking booking) {
    // Direct field binding is used because Booking has public fields and no getters.
    DirectFieldBindingResult result = new DirectFieldBindingResult(booking, "booking");
    validator.validate(booking, result);
    return ValidationError.of(result.getAllErrors());
  }

  @Test
  public void pastAndFutureOfLocalDatesAndTimes() {
    Booking booking = new Booking();
    // All fields are null here and pass, so both constraints skip null values.
    assertTrue(validate(booking).isEmpty());
    // A day or an hour away from now keeps each value clear of the boundary at the moment of
    // validation.
    booking.day = LocalDate.now().plusDays(1);
    booking.start = LocalDateTime.now().plusHours(1);
    booking.born = LocalDate.now().minusDays(1);
    booking.seen = LocalDateTime.now().minusHours(1);
    assertTrue(validate(booking).isEmpty());

    booking.day = LocalDate.now().minusDays(1);
    booking.start = LocalDateTime.now().minusHours(1);
    booking.born = LocalDate.now().plusDays(1);
    booking.seen = LocalDateTime.now().plusHours(1);
    // toMap throws on a duplicate key, so this also requires at most one error per field.
    Map<String, ValidationError> errors = validate(booking).stream()
        .collect(Collectors.toMap(ValidationError::getField, Function.identity()));
    assertEquals(4, errors.size());
    assertEquals("Jsr310Future", errors.get("day").getType());
    assertEquals("Jsr310Future", errors.get("start").getType());
    assertEquals("Jsr310Past", errors.get("born").getType());
    assertEquals(booking.seen, errors.get("seen").getValue());
    assertEquals("booking", errors.get("seen").getName());
    // The code is required to hold no "{", as an unresolved message template would.
    assertFalse(errors.get("seen").getCode().contains("{"));
  }
}
