/*
 * Defines int tags that identify protocol message types for check, upload, download and list. Each
 * result tag is its request tag plus 0x80, so TAG_CHECK 0x00EEAA01 gives TAG_CHECK_RESULT
 * 0x00EEAA81.
 */
package com.fenlevex.upload.utils;

public class Operation
{
    //校验
    public final static int TAG_CHECK = 0x00EEAA01;

    //校验返回结果
    public final static int TAG_CHECK_RESULT = Operation.TAG_CHECK+0x80;

    //上传
    public final static int TAG_UPLOAD = 0x00EEAA02;

    //上传结果
    public final static int TAG_UPLOAD_RESULT = Operation.TAG_UPLOAD+0x80;

    /**
     * Unlike the other tags, this one has no derived result tag.
     */
    public final static int TAG_HTTP = 0x47455420;

    //下载
    public final static int TAG_DOWNLOAD = 0x00EEAA03;

    //下载结果
    public final static int TAG_DOWNLOAD_RESULT = Operation.TAG_DOWNLOAD+0x80;

    //列表
    public final static int TAG_LIST = 0x00EEAA04;

    //列表结果
    public final static int TAG_LIST_RESULT = Operation.TAG_LIST+0x80;
}
