/** Stand-in for the host program (Confluence): stored content with id, title, body, version and properties. */
package com.atlassian.confluence.core;

import java.util.Date;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.user.ConfluenceUser;

public abstract class ContentEntityObject implements Cloneable {
    private long id;
    private String title;
    private String body = "";
    private int version;
    private ConfluenceUser creator;
    private Date creationDate;
    private Date lastModificationDate;
    private ContentProperties properties = new ContentProperties();
    private boolean historical;
    private ContentEntityObject originalVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public ContentEntityObject getEntity() {
        return this;
    }

    public ContentProperties getProperties() {
        return properties;
    }

    public boolean isCurrent() {
        return !historical;
    }

    public void convertToHistoricalVersion() {
        historical = true;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    /** A shallow copy with its own properties. */
    @Override
    public Object clone() {
        try {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            copy.properties = properties.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", title=" + title + ", version=" + version + "]";
    }
}
