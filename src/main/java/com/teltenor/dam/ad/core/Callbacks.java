/*
 * Declares a generic callback that takes an int code and an untyped result.
 */
package com.teltenor.dam.ad.core;

public interface Callbacks
{
  public interface Callback
  {
    void onResult(int resultCode, Object resultData);
  }
}
