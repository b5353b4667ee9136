/*
 * Converts java.time values to java.sql types field for field; null input throws rather than
 * giving null.
 */
package com.el.core.util;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

public abstract class TimeUtil {

  public static Date toSqlDate(LocalDate localDate) {
    return Date.valueOf(localDate);
  }

  public static Timestamp toSqlTimestamp(LocalDateTime localDateTime) {
    return Timestamp.valueOf(localDateTime);
  }
}
