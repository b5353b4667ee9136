/*
 * Operation result whose code, description and display name all resolve to name(); OK and NG are
 * lambdas that return fixed codes.
 */
package com.el.core.web;

import com.el.core.domain.CodeName;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** 操作结果 */
public interface OpResult extends CodeName {

  /** 返回操作结果的HTTP HEADER属性 */
  String HTTP_HEADER_ATTR = "el-result-code";

  /** 肯定结果编码 */
  String OK_CODE = "OK";

  /** 否定结果编码 */
  String NG_CODE = "NG";

  /** 肯定结果 */
  OpResult OK = () -> OK_CODE;

  /** 否定结果 */
  OpResult NG = () -> NG_CODE;

  /**
   * Hidden from JSON, like getDesc, so the default serialized properties are code and name.
   */
  @JsonIgnore
  String name();

  @JsonIgnore
  default String getDesc() {
    return this.name();
  }

  default String getCode() {
    return this.name();
  }

  default String getName() {
    return this.getDesc();
  }
}
