/*
 * Serializable news article holding a publish date, title and content as strings, set once by the
 * constructor and read through getters.
 */
package com.next.vula.templates;

import java.io.Serializable;

public class VarsityNewsArticle implements Serializable
{
    /**
     * Kept as the text passed in; nothing here parses it, so its format is whatever the caller
     * supplied.
     */
    String publishDate;
    String title;
    String content;

    @Override
    public String toString()
    {
        return "VarsityNewsArticle(" +
                "publishDate=" + getPublishDate() +
                ", title=" + getTitle() +
                ", content=" + getContent() +
                ')';
    }

    public String getPublishDate()
    {
        return publishDate;
    }

    public String getTitle()
    {
        return title;
    }

    public String getContent()
    {
        return content;
    }

    // subtitle is not stored
    public VarsityNewsArticle(String publishDate, String subtitle, String title, String content){
        this.publishDate = publishDate;
        this.title = title;
        this.content = content;
    }
}
