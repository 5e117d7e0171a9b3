/*
 * Bundles a text message with a list of DatabaseInfo entries, with value-based equality, hashing
 * and a text form over both. Instances come from the static message factory or from the
 * no-argument constructor followed by the setters.
 */
package com.meldatix.core.model.dto;

import java.util.List;

public class ResponseWithMessage {
    private String message;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show through
     * getDatabaseInfo.
     */
    private List<DatabaseInfo> databaseInfo;

    public String getMessage() {
        return this.message;
    }

    public List<DatabaseInfo> getDatabaseInfo() {
        return this.databaseInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDatabaseInfo(List<DatabaseInfo> databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ResponseWithMessage)) {
            return false;
        } else {
            ResponseWithMessage other = (ResponseWithMessage) o;
            // other.canEqual(this) lets a subclass opt out of equality with this type.
            if (!other.canEqual(this)) {
                return false;
            } else {
                messageEqual:
                {
                    Object this$message = this.getMessage();
                    Object other$message = other.getMessage();
                    if (this$message == null) {
                        if (other$message == null) {
                            break messageEqual;
                        }
                    } else if (this$message.equals(other$message)) {
                        break messageEqual;
                    }

                    return false;
                }

                // The lists are compared through List.equals, which compares elements with
                // DatabaseInfo.equals. DatabaseInfo inherits Object.equals, so entries match only
                // when they are the same instance.
                Object this$databaseInfo = this.getDatabaseInfo();
                Object other$databaseInfo = other.getDatabaseInfo();
                if (this$databaseInfo == null) {
                    if (other$databaseInfo != null) {
                        return false;
                    }
                } else if (!this$databaseInfo.equals(other$databaseInfo)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof ResponseWithMessage;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        Object $databaseInfo = this.getDatabaseInfo();
        // Hashing the list ties the hash to the list's current contents, so adding to the list
        // after putting this object in a HashSet breaks lookups.
        result = result * PRIME + ($databaseInfo == null ? 43 : $databaseInfo.hashCode());
        return result;
    }

    public String toString() {
        return "ResponseWithMessage(message=" + this.getMessage() + ", databaseInfo=" + this.getDatabaseInfo() + ")";
    }

    /**
     * Private so that callers go through the message factory; it takes the list without copying
     * it.
     */
    private ResponseWithMessage(String message, List<DatabaseInfo> databaseInfo) {
        this.message = message;
        this.databaseInfo = databaseInfo;
    }

    public static ResponseWithMessage message(String message, List<DatabaseInfo> databaseInfo) {
        return new ResponseWithMessage(message, databaseInfo);
    }

    /**
     * Leaves both fields null; callers fill them through setMessage and setDatabaseInfo.
     */
    public ResponseWithMessage() {
    }
}
