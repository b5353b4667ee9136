/*
 * Classifies requests and builds responses. Write requests are POST, PUT, PATCH and DELETE. File
 * requests have a multipart content type, matched in any case. An OpResult becomes an empty
 * response whose status and header come from its code.
 */
package com.el.core.web;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

public abstract class WebUtil {

  /**
   * The method match is exact and case-sensitive, so "post" is not counted as a write.
   */
  private static final List<String> WRITE_METHODS = Arrays.asList("POST", "PUT", "PATCH", "DELETE");

  public static boolean isWriteRequest(HttpServletRequest request) {
    return WRITE_METHODS.contains(request.getMethod());
  }

  public static boolean isFileRequest(HttpServletRequest request) {
    // A null content type gives false.
    return StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
  }

  /**
   * @return response with the result's code in header {@link OpResult#HTTP_HEADER_ATTR}: 200 if OK, else 400
   */
  public static ResponseEntity<Void> toResponseEntity(OpResult result) {
    // For example, the OK code gives 200 and any other code gives 400. The header carries the code
    // either way.
    HttpStatus status = OpResult.OK_CODE.equals(result.getCode()) ? HttpStatus.OK : HttpStatus.BAD_REQUEST;
    return ResponseEntity.status(status).header(OpResult.HTTP_HEADER_ATTR, result.getCode()).build();
  }

  public static ResponseEntity<Void> toResponseEntity() {
    return toResponseEntity(OpResult.OK);
  }
}
