/*
 * Holds one university's full name, short name, location and airport code as a serializable value.
 * Equality and hashing both use all four fields. The constructor upper-cases the short name, so
 * two objects built from "abc" and "ABC" compare equal on that field. Utils looks entries up by
 * exact full name in Constants.ALL_Universities.
 */
package com.next.vula;

import java.io.Serializable;

public class University implements Serializable {

    //University Name
    private String universityName;

    //University Name short-version
    private String universityNameShort;

    //University location
    private String targetLocation;

    //University aiport Code
    private String aiportCode;

    /**
     * Accepts any University, including subclasses. equals calls this on the other object, so a
     * subclass that narrows it can refuse equality with a plain University.
     */
    public boolean canEqual(Object other) {
        return other instanceof University;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof University)) return false;
        University other = (University) o;
        // Asking the other side as well keeps equals symmetric when one of the two objects is a
        // subclass that overrides canEqual.
        if (!other.canEqual(this)) return false;

        Object thisUniversityName = this.getUniversityName();
        Object otherUniversityName = other.getUniversityName();
        // Two nulls count as a match, while a null on only one side makes the objects unequal; the
        // three checks below follow the same rule.
        if (thisUniversityName == null ? otherUniversityName != null : !thisUniversityName.equals(otherUniversityName))
            return false;

        Object thisUniversityNameShort = this.getUniversityNameShort();
        Object otherUniversityNameShort = other.getUniversityNameShort();
        if (thisUniversityNameShort == null ? otherUniversityNameShort != null : !thisUniversityNameShort.equals(otherUniversityNameShort))
            return false;

        Object thisTargetLocation = this.getTargetLocation();
        Object otherTargetLocation = other.getTargetLocation();
        if (thisTargetLocation == null ? otherTargetLocation != null : !thisTargetLocation.equals(otherTargetLocation))
            return false;

        Object thisAiportCode = this.getAiportCode();
        Object otherAiportCode = other.getAiportCode();
        if (thisAiportCode == null ? otherAiportCode != null : !thisAiportCode.equals(otherAiportCode))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 plus its hash, with null counting as 0, so equal
        // objects get equal hashes. With all four fields null the steps give 59, 3481, 205379 and
        // then 12117361.
        final int PRIME = 59;
        int result = 1;

        Object universityName = this.getUniversityName();
        result = result * PRIME + (universityName == null ? 0 : universityName.hashCode());

        Object universityNameShort = this.getUniversityNameShort();
        result = result * PRIME + (universityNameShort == null ? 0 : universityNameShort.hashCode());

        Object targetLocation = this.getTargetLocation();
        result = result * PRIME + (targetLocation == null ? 0 : targetLocation.hashCode());

        Object aiportCode = this.getAiportCode();
        result = result * PRIME + (aiportCode == null ? 0 : aiportCode.hashCode());

        return result;
    }

    public String getUniversityName() {
        return this.universityName;
    }

    public String getUniversityNameShort() {
        return this.universityNameShort;
    }

    public String getTargetLocation() {
        return this.targetLocation;
    }

    public String getAiportCode() {
        return this.aiportCode;
    }

    public University(String universityName, String universityNameShort, String targetLocation, String aiportCode) {
        this.universityName = universityName;
        // The short name must not be null, since toUpperCase is called on it. The other three
        // values are stored exactly as given and may be null.
        this.universityNameShort = universityNameShort.toUpperCase();
        this.targetLocation = targetLocation;
        this.aiportCode = aiportCode;
    }
}
