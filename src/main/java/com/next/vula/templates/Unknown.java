/*
 * ToolAPI implementation that carries only a URL, fixed at construction.
 */
package com.next.vula.templates;

public class Unknown implements ToolAPI {

    private String url;

    public String getUrl() {
        return url;
    }

    public Unknown(String url) {
        this.url = url;
    }
}
