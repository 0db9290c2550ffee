/*
 * Holds the ticket form's prefill values. Builder sets fields on a single instance and build()
 * returns that instance, so any setter called after build() still changes it. Nothing is
 * validated; unset fields stay null.
 */
package com.sydedex;

import com.sydedex.model.Attachment;

import java.util.List;

/**
 * Prefill values of the ticket form, stored through CommonData.
 */
public class HippoTicketAttribute {

    private String name;
    private String email;
    private String subject;
    private String description;
    private List<String> tags;
    private List<Attachment> attachments;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public static class Builder {
        /**
         * Every setter writes into this one object, which build() returns.
         */
        private final HippoTicketAttribute attribute = new HippoTicketAttribute();

        public Builder setName(String name) {
            attribute.name = name;
            return this;
        }

        public Builder setEmail(String email) {
            attribute.email = email;
            return this;
        }

        public Builder setSubject(String subject) {
            attribute.subject = subject;
            return this;
        }

        public Builder setDescription(String description) {
            attribute.description = description;
            return this;
        }

        public Builder setTags(List<String> tags) {
            attribute.tags = tags;
            return this;
        }

        public Builder setAttachments(List<Attachment> attachments) {
            // The list object given here is kept as it is.
            attribute.attachments = attachments;
            return this;
        }

        public HippoTicketAttribute build() {
            return attribute;
        }
    }
}
