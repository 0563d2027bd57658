// Stand-in for the Umeng update SDK (the maker's update service, which cannot be had here):
// the update details type; the stand-in never offers an update, so it carries nothing.
package com.umeng.update;

/**
 * Details of an offered update.
 */
public class UpdateResponse {
}
