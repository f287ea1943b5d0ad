// Stand-in for the Outbrain SDK's internal OdbResponse (bundled as com.outbrain.OBSDK; no registry serves it), as the
// bundled tracking/ResponseCache uses it: the request and the raw body text of its answer.
package com.outbrain.OBSDK.entities;

import com.outbrain.OBSDK.impl.WidgetRequest;

public class OdbResponse {
    public static class Body {
        String text;

        public String getText() {
            return text;
        }
    }

    public static class Result {
        Body body = new Body();

        public Body getBody() {
            return body;
        }
    }

    WidgetRequest request;
    Result result = new Result();

    public WidgetRequest getRequest() {
        return request;
    }

    public Result getResult() {
        return result;
    }
}
