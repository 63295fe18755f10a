/*
 * Read-only, Serializable profile of one user: ids, names, email, reference and a creation time,
 * each with a getter, plus a toString that lists all ten fields.
 */
package com.next.vula.templates;

import java.io.Serializable;

public class UserProfile implements Serializable {

    /**
     * No constructor or method here assigns a field, so a plain new UserProfile() yields null from
     * every String getter and 0 from getCreatedDate.
     */
    private long createdDate;
    private String displayId;
    private String displayName;
    private String eid;
    private String email;
    private String firstName;
    private String id;
    private String lastName;
    private String reference;
    private String sortName;

    /**
     * Unset String fields print as "null"; createdDate prints as a number, which is 0 when unset.
     */
    @Override
    public String toString() {
        return "UserProfile(" +
                "createdDate=" + getCreatedDate() +
                ", displayId=" + getDisplayId() +
                ", displayName=" + getDisplayName() +
                ", eid=" + getEid() +
                ", email=" + getEmail() +
                ", firstName=" + getFirstName() +
                ", id=" + getId() +
                ", lastName=" + getLastName() +
                ", reference=" + getReference() +
                ", sortName=" + getSortName() +
                ')';
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEid() {
        return eid;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getReference() {
        return reference;
    }

    public String getSortName() {
        return sortName;
    }

}
