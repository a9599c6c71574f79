package com.jalnedex.edgehvac.hvac.common.utils;

import cn.hutool.core.io.FileUtil;

import java.io.File;

public class HVACFileUtil {

    /**
     * Creates the file and its missing parent folders; an existing file is left as it is. A
     * failure throws IORuntimeException (unchecked).
     */
    public static File createFile(String path) {
        return FileUtil.touch(path);
    }
}
