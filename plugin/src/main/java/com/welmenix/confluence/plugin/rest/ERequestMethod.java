/*
 * Names the HTTP methods that IRESTClient requests are sent with.
 */
package com.welmenix.confluence.plugin.rest;

public enum ERequestMethod {
  GET,
  POST,
  DELETE,
  PUT;
}
