package com.sydedex.constant;

import java.util.HashMap;
import java.util.Map;

public interface FuguAppConstant {

    // Call push types; the name is the "video_call_type" value on the wire.
    enum JitsiCallType {
        START_CONFERENCE, HUNGUP_CONFERENCE, REJECT_CONFERENCE, START_GROUP_CALL, USER_BUSY_CONFERENCE,
        OFFER_CONFERENCE
    }

    enum DocumentType {
        IMAGE("image"), FILE("file"), VIDEO("video");

        private final String type;

        DocumentType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    // Local folder for each document type.
    Map<String, String> FOLDER_TYPE = new HashMap<String, String>() {{
        put("image", "Images");
        put("file", "Documents");
        put("video", "Videos");
    }};
}
