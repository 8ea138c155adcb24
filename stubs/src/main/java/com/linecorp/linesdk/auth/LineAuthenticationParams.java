/*
 * Stand-in for the LINE SDK (auth.LineAuthenticationParams): the scopes a login asks for.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    List<Scope> mScopes;

    public static class Builder {
        private final LineAuthenticationParams mParams = new LineAuthenticationParams();

        public Builder scopes(List<Scope> scopes) {
            mParams.mScopes = scopes;
            return this;
        }

        public LineAuthenticationParams build() {
            return mParams;
        }
    }
}
