/*
 * Stand-in for the Fyber SDK's RequestError (an ad service: not rebuilt).
 */
package com.fyber.requesters;

public interface RequestError {
    String getDescription();
}
