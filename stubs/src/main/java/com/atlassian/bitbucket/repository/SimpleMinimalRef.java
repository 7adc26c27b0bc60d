// Stand-in for the host server's API: a plain ref value, made with its builder.
package com.atlassian.bitbucket.repository;

public class SimpleMinimalRef implements MinimalRef {
    private final String id;
    private final String displayId;
    private final StandardRefType type;

    private SimpleMinimalRef(Builder builder) {
        id = builder.id;
        displayId = builder.displayId;
        type = builder.type;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public StandardRefType getType() {
        return type;
    }

    public static class Builder {
        private String id;
        private String displayId;
        private StandardRefType type;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder displayId(String displayId) {
            this.displayId = displayId;
            return this;
        }

        public Builder type(StandardRefType type) {
            this.type = type;
            return this;
        }

        public SimpleMinimalRef build() {
            return new SimpleMinimalRef(this);
        }
    }
}
