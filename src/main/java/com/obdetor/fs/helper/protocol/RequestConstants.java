/*
 * Gathers the tag names, protocol version value and service path shared by the code that builds
 * requests; interface fields are implicitly public, static and final.
 */
package com.obdetor.fs.helper.protocol;

/**
 * Constants used in request creation.
 */
public interface RequestConstants
{

    String requestTag = "request";

    String requestHeaderTag = "request-header";

    String requestDetailsTag = "request-details";

    String protocolVersionTag = "protocol-version";

    String protocolVersionValue = "2";

    String fileDetailsTag = "file-details";

    String fileIdTag = "file-id";

    String fileNameTag = "file-name";

    String psIdTag = "ps-id";

    String servicePath = "/services/filesecure";

    String typeTag = "type";

    String activityCommentsTag = "activity-comments";

}
