/*
 * A Gson-mapped description of one extension and the asset it belongs to, whose identity is
 * decided by the extension id alone.
 */
package com.evvivan.smartfleet.dbobjects;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ExtensionInfo {
    @SerializedName("extensionId")
    private String extensionId;
    @SerializedName("extensionName")
    private String extensionName;
    @SerializedName("assetId")
    private String assetId;
    @SerializedName("assetName")
    private String assetName;
    @SerializedName("extensionType")
    private Integer extensionType;
    @SerializedName("make")
    private String make;
    @SerializedName("model")
    private String model;
    @SerializedName("year")
    private String year;

    public String getExtensionId()
    {
        return extensionId;
    }

    public String getExtensionName()
    {
        return extensionName;
    }

    public void setExtensionId(String extensionId)
    {
        this.extensionId = extensionId;
    }

    public void setExtensionName(String extensionName)
    {
        this.extensionName = extensionName;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two objects are equal when their extension ids match, whatever their names or asset
        // data; two null ids also count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionInfo extensionInfo = (ExtensionInfo) o;
        return Objects.equals(extensionId, extensionInfo.extensionId);
    }

    @Override
    public int hashCode()
    {
        // Kept in line with equals: built only from the id, with 0 for a null id, so equal objects
        // hash alike in sets and maps.
        return extensionId != null ? extensionId.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        // Returns the name alone, which is null when no name was set.
        return extensionName;
    }

    // The asset screens read the extension under these names.

    public String getId() {
        return extensionId;
    }

    public void setId(String id) {
        this.extensionId = id;
    }

    public String getName() {
        return extensionName;
    }

    public void setName(String name) {
        this.extensionName = name;
    }
}
