package com.pririrex.libs.commons.utils;

import android.text.TextUtils;

/**
 * Utilities for jobs and tasks.
 *
 */
public class JobUtils {

    private JobUtils() {
    }

    /**
     * Builds a tag for a job.
     *
     * @param tag any tag.
     * @return job tag.
     */
    public static String createTag(String tag) {
        return createTag(tag, null, null);
    }

    /**
     * Builds a tag for a job.
     *
     * @param tag      any tag.
     * @param entityId list of entity ID (or not relying).
     * @return job tag.
     */
    public static String createTag(String tag, int[] entityId) {
        return createTag(tag, entityId, null);
    }

    /**
     * Builds a tag for a job.
     *
     * @param tag    any tag.
     * @param suffix any suffix, for example <i>entity ID</i>, etc.
     * @return job tag.
     */
    public static String createTag(String tag, String suffix) {
        return createTag(tag, null, suffix);
    }

    /**
     * Builds a tag for a job. The tag keeps at most the last 50 characters of {@code tag}, and the suffix is cut so
     * that the whole tag stays within 100 characters.
     *
     * @param tag      any tag.
     * @param entityId list of 32-bit integers (can be entities' ID, or any integers).
     * @param suffix   any suffix, for example package name.
     * @return job tag.
     */
    public static String createTag(String tag, int[] entityId, String suffix) {
        // The tag is reversed so the first 50 characters kept are the last 50 of the original; the
        // whole builder is reversed back at the end.
        final StringBuilder builder = new StringBuilder(new StringBuilder(tag).reverse().toString()
                .substring(0, Math.min(50, tag.length())));

        // The IDs are also written in reverse, so [1, 23] comes out as ",32,1,"; multi-digit IDs
        // appear with their digits reversed in the tag.
        if (entityId != null) {
            for (int id : entityId)
                builder.append(",").append(id);
            builder.append(",");
        }

        // Only the last characters of the suffix that fit within 100 in total are kept; Math.max
        // keeps the count at zero or more.
        if (!TextUtils.isEmpty(suffix))
            builder.append(new StringBuilder(suffix).reverse().toString()
                    .substring(0, Math.max(0, Math.min(100 - builder.length(), suffix.length()))));

        return builder.reverse().toString();
    }
}
