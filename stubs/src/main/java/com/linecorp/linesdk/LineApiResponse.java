/*
 * Stand-in for the LINE SDK (LineApiResponse): the answer of a LINE API call.
 */
package com.linecorp.linesdk;

public class LineApiResponse<R> {
}
