/*
 * Builds request fields with chained add calls into a HashMap of the kind the body-taking
 * ApiInterface calls expect.
 */
package com.sydedex.retrofit;

import java.util.HashMap;

public class CommonParams {

    private final HashMap<String, Object> map;

    private CommonParams(HashMap<String, Object> map) {
        this.map = map;
    }

    public HashMap<String, Object> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, Object> map = new HashMap<>();

        /**
         * A repeated key keeps its last value. build shares this map rather than copying it, so
         * any later add also changes params already built.
         */
        public Builder add(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public CommonParams build() {
            return new CommonParams(map);
        }
    }
}
