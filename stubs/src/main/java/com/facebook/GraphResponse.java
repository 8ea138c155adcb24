/*
 * Stand-in for Facebook's Android SDK (GraphResponse): the answer to a GraphRequest.
 */
package com.facebook;

public class GraphResponse {
}
