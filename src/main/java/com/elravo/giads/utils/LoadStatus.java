package com.elravo.giads.utils;

/**
 * Current status of ads loading
 */
public enum LoadStatus {
  NONE,
  INITING,
  NO_FILL,
  ERROR_LOAD,
  LOADING,
  HAS_VIDEO,
  FAILED_TO_INIT
}
