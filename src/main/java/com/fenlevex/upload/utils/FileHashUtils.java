/*
 * Computes a quick file fingerprint by building a buffer and digesting it with MD5. The buffer
 * holds the file length as an 8-byte big-endian long. For files under 1024 bytes the length is
 * followed by the whole content. Larger files contribute only three 16-byte samples: the start,
 * the middle and near the end. getHash builds this buffer and passes it to md5.
 */
package com.fenlevex.upload.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtils
{
    /**
     * Returns null instead of throwing if the MD5 algorithm is unavailable, so callers of getHash
     * can also receive null this way.
     */
    public static byte[] md5(byte[] source) {
        byte[] digest = null;
         try {
             MessageDigest md = MessageDigest.getInstance("MD5");
              md.update(source);
              digest = md.digest();
         } catch (NoSuchAlgorithmException e) {
              e.printStackTrace();
         }
         return digest;
    }

     /**
     * 获取文件的hash值
     */
    public static byte[] getHash(File file){
        RandomAccessFile r = null;
        byte[] buf = null;
        try {
            r = new RandomAccessFile(file, "r");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            // Prefixing the length separates files whose sampled bytes match but whose sizes
            // differ.
            os.writeLong(file.length());
            if(file.length()<1024)
            {
                byte[] data = new byte[(int)file.length()];
                r.read(data);
                os.write(data);
            }
            else
            {
                // For a 2048-byte file this reads bytes 0–15, then 1024–1039 (seek to 2048/2),
                // then 2031–2046 (seek to 2048-16-1).
                byte[] data = new byte[16];
                //将文件的前16个字节加入
                r.read(data);
                os.write(data);
                //将文件中间的16个字节加入
                r.seek(file.length()/2);
                r.read(data);
                os.write(data);
                //将文件末尾附近的16个字节加入hash
                r.seek(file.length()-16-1);
                r.read(data);
                os.write(data);
            }
            buf = bos.toByteArray();
            r.close();
            bos.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (r != null) r.close();
            } catch (IOException e1) {
            }
            return null;
        }

        return FileHashUtils.md5(buf);
    }
}
