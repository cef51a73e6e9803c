/** Stand-in for the host program (Confluence): a blog post (content with a body). */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class BlogPost extends ContentEntityObject {
}
