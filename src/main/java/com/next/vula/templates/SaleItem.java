/*
 * Holds one sale listing as a Serializable record: seller identity and contact, title, category,
 * description, price, creation epoch, picture URL, view count and status, plus a transient View.
 * Setters store their argument as given, while each String getter returns the stored field passed
 * through AppUtils.safeDecode, so a value read back need not equal the one that was set. toString
 * builds its text from the getters, so it shows the passed-through strings rather than the raw
 * fields.
 */
package com.next.vula.templates;

import android.view.View;

import com.next.vula.AppUtils;

import java.io.Serializable;

public class SaleItem implements Serializable
{
    /**
     * Boxed, so an unset id is null; getId returns it unchanged, unlike the String getters.
     */
    Integer id;

    String saleID;
    String ownerLocID;
    String ownerName;
    String ownerEmail;
    String ownerContact;
    String title;
    String category;
    String description;
    /**
     * price, createEpoch, viewCount and saleStatus are boxed and stay null until set; unboxing a
     * null one into a primitive throws NullPointerException.
     */
    Integer price;
    Long createEpoch;
    String pictureURL;
    Integer viewCount;
    Integer saleStatus;

    //Internal Use
    transient View parent;

    /**
     * Calls every getter on each invocation, so each String field goes through safeDecode again,
     * and it appends the parent View's own toString, or null once serialization has dropped the
     * View.
     */
    @Override
    public String toString()
    {
        return "SaleItem(" +
                "id=" + getId() +
                ", saleID=" + getSaleID() +
                ", ownerLocID=" + getOwnerLocID() +
                ", ownerName=" + getOwnerName() +
                ", ownerEmail=" + getOwnerEmail() +
                ", ownerContact=" + getOwnerContact() +
                ", title=" + getTitle() +
                ", category=" + getCategory() +
                ", description=" + getDescription() +
                ", price=" + getPrice() +
                ", createEpoch=" + getCreateEpoch() +
                ", pictureURL=" + getPictureURL() +
                ", viewCount=" + getViewCount() +
                ", saleStatus=" + getSaleStatus() +
                ", parent=" + getParent() +
                ')';
    }

    public void setId(Integer id)
    {
        this.id = id;
    }
    public void setSaleID(String saleID)
    {
        this.saleID = saleID;
    }

    public void setOwnerLocID(String ownerLocID)
    {
        this.ownerLocID = ownerLocID;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public void setOwnerEmail(String ownerEmail)
    {
        this.ownerEmail = ownerEmail;
    }

    public void setOwnerContact(String ownerContact)
    {
        this.ownerContact = ownerContact;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Integer getPrice() {
        return price;
    }
    public void setPrice(Integer price)
    {
        this.price = price;
    }

    public Long getCreateEpoch() {
        return createEpoch;
    }

    public void setCreateEpoch(Long createEpoch)
    {
        this.createEpoch = createEpoch;
    }

    public void setPictureURL(String pictureURL)
    {
        this.pictureURL = pictureURL;
    }

    public Integer getViewCount() {
        return viewCount;
    }
    public void setViewCount(Integer viewCount){this.viewCount = viewCount;}

    public Integer getSaleStatus() {
        return saleStatus;
    }

    public void setSaleStatus(Integer saleStatus)
    {
        this.saleStatus = saleStatus;
    }

    /**
     * Returns null after the object is deserialized, because parent is transient and is not
     * restored.
     */
    public View getParent() {
        return parent;
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Decodes on every call instead of caching, so repeated reads repeat the work; the raw saleID
     * is reachable only through the field itself.
     */
    public String getSaleID() {
        return AppUtils.safeDecode(saleID);
    }

    public String getOwnerLocID() {
        return AppUtils.safeDecode(ownerLocID);
    }

    public String getOwnerName() {
        return AppUtils.safeDecode(ownerName);
    }

    public String getOwnerEmail() {
        return AppUtils.safeDecode(ownerEmail);
    }

    public String getOwnerContact() {
        return AppUtils.safeDecode(ownerContact);
    }

    public String getTitle() {
        return AppUtils.safeDecode(title);
    }

    public String getDescription() {
        return AppUtils.safeDecode(description);
    }

    public String getCategory() {
        return AppUtils.safeDecode(category);
    }

    public String getPictureURL() {
        return AppUtils.safeDecode(pictureURL);
    }

}
