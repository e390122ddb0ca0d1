/*
 * Returns an id that stays the same for this install. The first call creates a file in the public
 * directory holding a random UUID. Every later call, in this process or a later one, returns that
 * file's content, which is cached in a static field after the first successful read. The method is
 * synchronized so that two threads cannot both create the file.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 为每一个app安装生成唯一id
 *
 */
public final class InstallationId {

    /**
     * Null until the first successful read. A failed read leaves it null, so the next call tries
     * again.
     */
    private static String installationId = null;

    /**
     * 读取安装id, 不存在时生成并保存到INSTALLATION文件
     *
     * @param ctx
     * @return
     */
    public synchronized static String getInstallationId(Context ctx) {
        if (installationId == null) {
            File installation = new File(CacheDirs.getPublicDir(ctx), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes());
                    } finally {
                        out.close();
                    }
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                try {
                    f.readFully(bytes);
                } finally {
                    f.close();
                }
                // The bytes are read back even right after writing, so the returned id is always
                // what is on disk; a new UUID gives a 36-byte file.
                installationId = new String(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }
}
