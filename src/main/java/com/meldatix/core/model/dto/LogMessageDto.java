/*
 * Pairs a fixed log message with an optional, settable database-side message and gives both
 * value-based equality, hashing and a text form.
 */
package com.meldatix.core.model.dto;

public class LogMessageDto {
    /**
     * Set only through a constructor. The one-argument constructor leaves databaseMessage null
     * until setDatabaseMessage is called.
     */
    private final String message;
    private String databaseMessage;

    public String getMessage() {
        return this.message;
    }

    public String getDatabaseMessage() {
        return this.databaseMessage;
    }

    /**
     * Changing this field alters equals and hashCode, so don't call it while the object sits in a
     * hash-based collection.
     */
    public void setDatabaseMessage(String databaseMessage) {
        this.databaseMessage = databaseMessage;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LogMessageDto)) {
            return false;
        } else {
            LogMessageDto other = (LogMessageDto) o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                // In this labeled block, matching messages (both null or equal) break out past the
                // return false, and any mismatch falls through to it.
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

                // The second field uses the inverted form and returns false directly on a
                // mismatch; two null database messages count as equal.
                Object this$databaseMessage = this.getDatabaseMessage();
                Object other$databaseMessage = other.getDatabaseMessage();
                if (this$databaseMessage == null) {
                    if (other$databaseMessage != null) {
                        return false;
                    }
                } else if (!this$databaseMessage.equals(other$databaseMessage)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof LogMessageDto;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $message = this.getMessage();
        // A null field adds 43, so an object with both fields null hashes to (1*59+43)*59+43 =
        // 6061.
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        Object $databaseMessage = this.getDatabaseMessage();
        result = result * PRIME + ($databaseMessage == null ? 43 : $databaseMessage.hashCode());
        return result;
    }

    /**
     * Null fields appear as the text null, e.g. LogMessageDto(message=Done, databaseMessage=null).
     */
    public String toString() {
        return "LogMessageDto(message=" + this.getMessage() + ", databaseMessage=" + this.getDatabaseMessage() + ")";
    }

    public LogMessageDto(String message) {
        this.message = message;
    }

    public LogMessageDto(String message, String databaseMessage) {
        this.message = message;
        this.databaseMessage = databaseMessage;
    }
}
