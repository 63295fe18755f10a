package com.next.vula.templates;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

//gets the content of a site as a flat list and builds its folder tree

public class Resources {
    public static final String TOOL_STRING_ID = "sakai.resources".toLowerCase();
    private ArrayList<Resource> content_collection;
    @Setter
    private String siteID;

    /**
     * An entry of the content list: a file, a link or (type "collection") a folder. container is
     * the reference of the folder holding it, e.g. "/content/group/SITE/Week 1/".
     */
    @Getter
    public static class Resource implements Serializable {
        private String url;
        private String title;
        private String type;
        private long size;
        private String container;
    }

    @Getter
    public static class Folder implements ToolAPI, Serializable {
        private String folderName;
        private ArrayList<Resource> resources = new ArrayList<>();
        private ArrayList<Folder> folders = new ArrayList<>();

        public Folder(String folderName) {
            this.folderName = folderName;
        }

        public boolean isEmpty() {
            return resources.isEmpty() && folders.isEmpty();
        }
    }

    /**
     * Puts every entry into the folder whose reference is its container. The site's own folder,
     * "/content/group/<siteID>/", is the main folder, as is any container not in the list.
     */
    public Folder getMainFolder() {
        // siteID must be set first. If it is unset, this reads "/content/group/null/".
        String mainReference = "/content/group/" + siteID + "/";
        Folder mainFolder = new Folder(null);
        HashMap<String, Folder> folders = new HashMap<>();
        // All folders are made before anything is placed, so an entry listed ahead of its folder
        // still finds it.
        for (Resource item : content_collection) {
            // Every entry must have a type, because a null one throws.
            if (item.getType().equals("collection") && !getReference(item).equals(mainReference)) {
                folders.put(getReference(item), new Folder(item.getTitle()));
            }
        }
        for (Resource item : content_collection) {
            // Entries keep the list's order within each folder.
            Folder parent = folders.containsKey(item.getContainer()) ? folders.get(item.getContainer()) : mainFolder;
            if (!item.getType().equals("collection")) {
                parent.getResources().add(item);
            } else if (!getReference(item).equals(mainReference)) {
                parent.getFolders().add(folders.get(getReference(item)));
            }
        }
        return mainFolder;
    }

    /**
     * A folder's url ends in its reference, escaped: ".../access/content/group/SITE/Week%201/".
     */
    private static String getReference(Resource folder) {
        // The url must contain "/content/", else substring throws. Decoding turns "Week%201" into
        // "Week 1" so it matches container.
        return Uri.decode(folder.getUrl().substring(folder.getUrl().indexOf("/content/")));
    }
}
