/*
 * Holds two independent flags, whether something is importable and whether it is licensed, with
 * value-based equality over both.
 */
package com.meldatix.core.model.dto;

public class LicenseRestrictionsDto {
    /**
     * The fields are package-private, so code in the same package can bypass the setters; both
     * start false.
     */
    boolean importable;
    boolean licensed;

    public boolean isImportable() {
        return this.importable;
    }

    public boolean isLicensed() {
        return this.licensed;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LicenseRestrictionsDto)) {
            return false;
        } else {
            LicenseRestrictionsDto other = (LicenseRestrictionsDto) o;
            // Asking the other object's canEqual lets a subclass that overrides it refuse equality
            // with this type.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isImportable() != other.isImportable()) {
                return false;
            } else {
                return this.isLicensed() == other.isLicensed();
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof LicenseRestrictionsDto;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Each flag adds 79 when true and 97 when false. For importable=true and licensed=false
        // the result is (1*59+79)*59+97 = 8239.
        result = result * PRIME + (this.isImportable() ? 79 : 97);
        result = result * PRIME + (this.isLicensed() ? 79 : 97);
        return result;
    }

    public String toString() {
        return "LicenseRestrictionsDto(importable=" + this.isImportable() + ", licensed=" + this.isLicensed() + ")";
    }
}
