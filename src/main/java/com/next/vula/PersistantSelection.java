/*
 * Serializable record of a selected site, tool and item, or of a menu feature, with NONE standing
 * for no feature. Every constructor except the feature one sets the feature to NONE, and only the
 * item ID can change after construction.
 */
package com.next.vula;

import com.next.vula.AppConstants.MENU_FEATURE;

import java.io.Serializable;

public class PersistantSelection implements Serializable
{

    @Override
    public String toString() {
        return "PersistantSelection(siteID=" + this.getSiteID() + ", toolID=" + this.getToolID() + ", itemID=" + this.getItemID() + ", menuFeature=" + this.getMenuFeature() + ")";
    }

    private String siteID;
    private String toolID;
    private String itemID;
    private MENU_FEATURE menuFeature;

    public String getSiteID() {
        return siteID;
    }

    public String getToolID() {
        return toolID;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public MENU_FEATURE getMenuFeature() {
        return menuFeature;
    }

    public PersistantSelection(String siteID)
    {
        this.siteID = siteID;
        this.menuFeature = MENU_FEATURE.NONE;
    }

    public PersistantSelection(String siteID, String toolID)
    {
        this.siteID = siteID;
        this.toolID = toolID;
        this.menuFeature = MENU_FEATURE.NONE;
    }

    public PersistantSelection(String siteID, String toolID, String itemID)
    {
        this.siteID = siteID;
        this.toolID = toolID;
        this.itemID = itemID;
        this.menuFeature = MENU_FEATURE.NONE;
    }

    /**
     * Site and tool stay null here; passing null leaves the feature null, which hasState counts as
     * state because null differs from NONE.
     */
    public PersistantSelection(MENU_FEATURE menuFeature)
    {
        this.menuFeature = menuFeature;
    }

    public PersistantSelection()
    {
        this.menuFeature = MENU_FEATURE.NONE;
    }

    public boolean hasState()
    {
        // The item ID is not checked, so a selection holding only an item reports no state.
        return siteID != null || toolID != null || menuFeature != MENU_FEATURE.NONE;
    }

}
