package com.next.vula.templates;

/**
 * A file or link to open: its name, its url and the folder its download is stored under.
 * isURLConfirmed marks a link that is opened rather than downloaded.
 */
public class GenericAttachment {
    private String name;
    private String url;
    /**
     * Null for announcement and calendar attachments, which toGeneric builds without a folder.
     */
    private String folderName;
    private boolean isURLConfirmed;

    public GenericAttachment(String name, String url, String folderName) {
        // Without the flag, the attachment counts as a file rather than a confirmed link.
        this(name, url, folderName, false);
    }

    public GenericAttachment(String name, String url, String folderName, boolean isURLConfirmed) {
        this.name = name;
        this.url = url;
        this.folderName = folderName;
        this.isURLConfirmed = isURLConfirmed;
    }

    public String getName() {
        return name;
    }

    /**
     * Name and folder may change after creation; url and the flag may not.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getURL() {
        return url;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean getIsURLConfirmed() {
        return isURLConfirmed;
    }
}
