/*
 * Holds one license check result: a type, a critical flag, an optional date and a message
 * formatted once at construction.
 */
package org.tmatesoft.translator.license;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseViolation {

    @NotNull
    private final LicenseViolationType type;

    @NotNull
    private final String message;

    private final boolean critical;

    @Nullable
    private final Date date;

    public LicenseViolation(@NotNull LicenseViolationType type, @Nullable Date date, boolean critical, @NotNull String format, Object... args) {
        this.type = type;
        this.date = date;
        this.critical = critical;
        // A format string that does not match args makes String.format throw from the constructor.
        this.message = String.format(format, args);
    }

    @NotNull
    public LicenseViolationType getType() {
        return type;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public boolean isCritical() {
        return critical;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    /**
     * Compares type, message and critical flag but ignores date, so the same violation seen at two
     * times is equal. hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LicenseViolation that = (LicenseViolation) o;

        if (!message.equals(that.message)) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (critical != that.critical) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + (critical ? 1 : 0);
        return result;
    }

    /**
     * Produces e.g. 'LicenseViolation[TYPE!: text]', where '!' marks a critical violation.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LicenseViolation[");
        sb.append(type);
        if (critical) {
            sb.append("!");
        }
        sb.append(": ").append(message);
        sb.append(']');

        return sb.toString();
    }

}
