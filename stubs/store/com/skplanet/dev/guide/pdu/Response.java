// Stand-in for the T store answer model (not the real SDK): only the result code.
package com.skplanet.dev.guide.pdu;

public class Response {
    public static class Result {
        public String code;
    }

    public Result result = new Result();

    @Override public String toString() {
        return "Response{result{code=" + result.code + "}}";
    }
}
