/*
 * Holds one public key as an encoded string together with its SHA-256 and SHA-1 digest strings,
 * and compares and hashes instances by all three values. The values are stored exactly as given
 * through the constructor or setters, and nothing here checks that they agree.
 */
package com.meldatix.core.model.dto;

public class PublicKeyModel {
    private String encoded;
    private String sha256;
    private String sha1;

    public String getEncoded() {
        return this.encoded;
    }

    public String getSha256() {
        return this.sha256;
    }

    public String getSha1() {
        return this.sha1;
    }

    /**
     * The setters change fields used by equals and hashCode, which changes the hash, so don't
     * mutate an instance held in a HashSet or used as a HashMap key.
     */
    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PublicKeyModel)) {
            return false;
        } else {
            PublicKeyModel other = (PublicKeyModel) o;
            // Requiring other.canEqual(this) keeps equality symmetric if a subclass narrows
            // canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // Fields are compared in the order encoded, sha256, sha1, stopping at the first
                // mismatch. For each field two nulls match, but a null against a non-null does
                // not.
                encodedEqual:
                {
                    Object this$encoded = this.getEncoded();
                    Object other$encoded = other.getEncoded();
                    if (this$encoded == null) {
                        if (other$encoded == null) {
                            break encodedEqual;
                        }
                    } else if (this$encoded.equals(other$encoded)) {
                        break encodedEqual;
                    }

                    // Reached only when the encoded values differ.
                    return false;
                }

                sha256Equal:
                {
                    Object this$sha256 = this.getSha256();
                    Object other$sha256 = other.getSha256();
                    if (this$sha256 == null) {
                        if (other$sha256 == null) {
                            break sha256Equal;
                        }
                    } else if (this$sha256.equals(other$sha256)) {
                        break sha256Equal;
                    }

                    return false;
                }

                // The last field returns false directly on a mismatch instead of using a label,
                // with the same null rules.
                Object this$sha1 = this.getSha1();
                Object other$sha1 = other.getSha1();
                if (this$sha1 == null) {
                    if (other$sha1 != null) {
                        return false;
                    }
                } else if (!this$sha1.equals(other$sha1)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof PublicKeyModel;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $encoded = this.getEncoded();
        // Each null field adds 43, so with all three null the hash is ((1*59+43)*59+43)*59+43 =
        // 357642.
        result = result * PRIME + ($encoded == null ? 43 : $encoded.hashCode());
        Object $sha256 = this.getSha256();
        result = result * PRIME + ($sha256 == null ? 43 : $sha256.hashCode());
        Object $sha1 = this.getSha1();
        result = result * PRIME + ($sha1 == null ? 43 : $sha1.hashCode());
        return result;
    }

    public String toString() {
        // Prints the encoded key in full alongside both digests.
        return "PublicKeyModel(encoded=" + this.getEncoded() + ", sha256=" + this.getSha256() + ", sha1=" + this.getSha1() + ")";
    }

    public PublicKeyModel(String encoded, String sha256, String sha1) {
        this.encoded = encoded;
        this.sha256 = sha256;
        this.sha1 = sha1;
    }

    /**
     * Leaves all three fields null to be filled later through the setters.
     */
    public PublicKeyModel() {
    }
}
