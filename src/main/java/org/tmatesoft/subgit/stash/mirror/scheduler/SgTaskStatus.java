/*
 * Immutable snapshot of one task's progress: its id, name, state, percentage, completed and
 * scheduled counters, a cancellable flag and an optional message. Instances are made only through
 * the nested Builder, whose fields the package-private constructor copies one by one. fromStatus
 * seeds a builder from an existing status, so a caller can change a few fields and build a new
 * value instead of mutating the old one. equals and hashCode cover all eight fields, so two
 * statuses built from the same values compare equal. The class is Serializable and travels inside
 * SgTaskCompletedMessage.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;

public class SgTaskStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    final long id;
    final int percentage;
    final long completed;
    final boolean cancellable;

    @NotNull
    final SgTaskState state;
    @NotNull
    final String name;

    @Nullable
    final String message;
    final long scheduled;

    /**
     * Copies the builder's fields without any checks, so the builder must have a name set before
     * build: hashCode and equals call methods on name directly.
     */
    SgTaskStatus(Builder builder) {
        this.id = builder.id;
        this.message = builder.message;
        this.name = builder.name;
        this.state = builder.state;
        this.percentage = builder.percentage;
        this.cancellable = builder.cancellable;
        this.completed = builder.completed;
        this.scheduled = builder.scheduled;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NotNull
    public SgTaskState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, with booleans mapped to 1231 or 1237; for
        // example, cancellable true gives 31*1+1231 = 1262 as the first step. The long fields are
        // added in long arithmetic and then narrowed to int, which keeps only the low 32 bits of
        // each sum.
        final int prime = 31;
        int result = 1;
        result = prime * result + (cancellable ? 1231 : 1237);
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = (int) (prime * result + id);
        result = prime * result + percentage;
        result = (int) (prime * result + completed);
        result = (int) (prime * result + scheduled);
        result = prime * result + state.hashCode();

        result = prime * result + name.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SgTaskStatus other = (SgTaskStatus) obj;
        // Checks the same fields that hashCode uses, so statuses that are equal also hash alike;
        // message is the one field compared null-safely.
        if (id != other.id)
            return false;
        if (cancellable != other.cancellable)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (percentage != other.percentage)
            return false;
        if (completed != other.completed)
            return false;
        if (scheduled != other.scheduled)
            return false;
        if (state != other.state)
            return false;
        if (!name.equals(other.name))
            return false;

        return true;
    }

    @Override
    public String toString() {
        return SgTextUtil.formatString("%s (%s)", name, state);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, chainable builder in which each setter returns this.
     */
    public static class Builder {

        String message;
        int percentage;
        String name;
        long id;
        long scheduled;
        long completed;
        boolean cancellable;
        SgTaskState state;

        /**
         * A fresh builder starts in PENDING, with all numbers zero, cancellable false, and name
         * and message null.
         */
        Builder() {
            setState(SgTaskState.PENDING);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setScheduled(long scheduled) {
            this.scheduled = scheduled;
            return this;
        }

        public Builder setState(SgTaskState state) {
            this.state = state;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPercentage(int percentage) {
            this.percentage = percentage;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setCompleted(long completed) {
            this.completed = completed;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * Copies all eight fields of an existing status, so calling build() right after returns a
         * status equal to it; setters called afterwards override single fields.
         */
        public Builder fromStatus(SgTaskStatus status) {
            setMessage(status.message);
            setState(status.state);
            setPercentage(status.percentage);
            setCancellable(status.cancellable);
            setName(status.name);
            setId(status.id);
            setCompleted(status.completed);
            setScheduled(status.scheduled);

            return this;
        }

        /**
         * Each call creates a new status from the builder's current values, so one builder can
         * yield several statuses, and later setter calls don't change statuses already built.
         */
        public SgTaskStatus build() {
            return new SgTaskStatus(this);
        }

    }

}
