/*
 * Holds one record of an item: numeric and string identifiers, title, poster file, brand, format
 * and category references, and creation and update dates. It also carries two public fields, an
 * ImageView and a loaded flag, that no constructor sets. Apart from those two fields, access goes
 * through plain getters and setters with no validation.
 */
package com.norsalix.sqlite.models;

import android.widget.ImageView;

import java.util.Date;

public class Item {
    int id;
    String sid;
    String title;
    String posterFile;
    int brandId;
    String brandName;
    String formatName;
    int categoryId;
    int formatId;
    /**
     * Both constructors and the setters store the given Date references as they are, so changing a
     * caller's Date also changes this item.
     */
    Date dateCreated;
    Date dateUpdated;

    /**
     * Not set by either constructor; they start as null and false and are changed only through
     * direct field access.
     */
    public ImageView adImage=null;
    public boolean imgLoaded=false;

    public Item() {
    }

    /**
     * The parameter order differs from the field order: brandName and formatName come before sid,
     * so callers must pass the strings in this order.
     */
    public Item(int id, String title, String posterFile, String brandName,String formatName, String sid, int brandId, int categoryId, int formatId,
                Date dateCreated, Date dateUpdated) {
        this.id = id;
        this.title = title;
        this.posterFile = posterFile;
        this.sid = sid;
        this.brandId = brandId;
        this.categoryId = categoryId;
        this.formatId = formatId;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;
        this.brandName = brandName;
        this.formatName = formatName;
    }

    /**
     * Leaves id at its default of 0 until setId is called.
     */
    public Item(String title, String posterFile, String brandName,String formatName, String sid, int brandId, int categoryId, int formatId,
                Date dateCreated, Date dateUpdated) {
        this.title = title;
        this.posterFile = posterFile;
        this.sid = sid;
        this.brandId = brandId;
        this.categoryId = categoryId;
        this.formatId = formatId;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;
        this.brandName = brandName;
        this.formatName = formatName;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPosterFile() {
        return posterFile;
    }

    public void setPosterFile(String posterFile) {
        this.posterFile = posterFile;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }
}
