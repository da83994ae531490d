package com.talmevex.adsdk.base.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public final class FileUtils
{
    /**
     * 转换文件单位，以字节为基本单位
     */
    public static final int KB = 2;
    /**
     * Unit codes for bytesToUnit. Any other value, such as 1, leaves the size in bytes.
     */
    public static final int MB = 3;
    public static final int GB = 4;

    /**
     * 格式化下载速率
     *
     * @param speed 以bytes/s为单位
     * @return 返回格式化之后的字符串
     */
    public static String formatSpeed(float speed)
    {
        String flag = "b/s";
        // Binary thresholds, e.g. 1536 bytes/s gives "1.50kb/s". The decimal separator follows the
        // default locale.
        if (speed >= 1024 * 1024)
        {
            speed /= 1024 * 1024;
            flag = "mb/s";
        }
        else if (speed >= 1024)
        {
            speed /= 1024;
            flag = "kb/s";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(speed) + flag;
    }

    /**
     * 转换文件单位
     *
     * @param fileSize 文件大小，以Bytes为单位
     * @param unit     转换单位，如KB、MB、GB等
     * @return
     */
    public static long bytesToUnit(long fileSize, int unit)
    {
        long size = 0;
        switch (unit)
        {
            case GB:
                // Shifts truncate toward zero, e.g. 1048575 bytes gives 0 MB. Negative input stays
                // negative.
                size = fileSize >> 30;
                break;
            case MB:
                size = fileSize >> 20;
                break;
            case KB:
                size = fileSize >> 10;
                break;
            default:
                size = fileSize;
                break;
        }
        return size;
    }

    /**
     * 返回制定路径文件大小（指定转换单位）
     *
     * @param filePath 文件路径
     * @param unit     文件大小单位
     * @return 文件大小
     */
    public static long getFileSizeInUnit(final String filePath, final int unit)
    {
        final File file = new File(filePath);
        if (!file.exists())
        {
            // A missing file reports 0 in every unit.
            return 0;
        }

        final long l = file.length();
        return bytesToUnit(l, unit);
    }

    /**
     * 删除指定的文件
     *
     * @param file
     * @return
     */
    public static boolean deleteFile(final File file)
    {
        // True when there is nothing to delete, so a null or absent file counts as success.
        return file == null || !file.exists() || file.delete();
    }

    /**
     * 判断文件是否为MP4文件
     *
     * @param path 文件路径
     * @return 判断文件的MP4文件
     */
    public static boolean isMp4File(final String path)
    {
        File videoFile = new File(path);
        FileInputStream inputStream = null;
        byte[] buf = new byte[1024];
        boolean isMp4Type = false;
        try
        {
            inputStream = new FileInputStream(videoFile);
            // Only the first read, at most 1024 bytes, is checked. Both "ftyp" and "moov" must
            // fall within it, so files with the moov box later are reported as not MP4.
            inputStream.read(buf);
            String str = new String(buf);
            if (str.contains("ftyp") && str.contains("moov"))
            {
                isMp4Type = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {

                }
            }
        }
        return isMp4Type;
    }

    public static boolean ensureFileExists(String path, String fileName)
    {
        File dirFile = new File(path);
        File localFile = new File(path, fileName);
        try
        {
            boolean isExist = true;
            // Creates the directory first, because createNewFile fails when the parent is missing.
            if (!(dirFile.exists()))
            {
                isExist = dirFile.mkdirs();
            }
            boolean isCreated = true;
            if (isExist && !(localFile.exists()))
            {
                isCreated = localFile.createNewFile();
            }
            // True also when both already exist.
            return isExist && isCreated;
        }
        catch (IOException ex)
        {
            return false;

        }
    }

    /**
     * Deletes the folder with all its contents
     */
    public static void deleteRecursively(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            // Children are deleted before the directory, because File.delete fails on a directory
            // that is not empty.
            for (File child : fileOrDirectory.listFiles())
            {
                if (child != null)
                {
                    if (child.isDirectory())
                    {
                        deleteRecursively(child);
                    }
                    else
                    {
                        deleteFile(child);
                    }
                }
            }
        }
        // Runs for plain files too, so a file path is deleted directly.
        deleteFile(fileOrDirectory);
    }

    /**
     * Check if the pathname specified exists
     */
    public static boolean fileExists(String path)
    {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Check if a file exists in the path and directory name specified.
     */
    public static boolean fileExistsIn(String directoryName, String fileName)
    {
        return !(StringUtils.isEmpty(directoryName) || StringUtils.isEmpty(fileName)) &&
                new File(directoryName, fileName).exists();
    }

    /**
     * Appends a suffix, .tmp, to the path specified and returns the result
     */
    public static String getTempPath(String path)
    {
        return path + ".tmp";
    }

    /**
     * Touch a file just so that its last modified date is updated. Does nothing on error.
     */
    public static void touchFile(String directoryPath, String fileName)
    {
        if (!(StringUtils.isEmpty(directoryPath) || StringUtils.isEmpty(fileName)))
        {
            File file = new File(directoryPath, fileName);
            if (file.exists())
            {
                // Missing files are not created, only existing ones get a new timestamp.
                file.setLastModified(System.currentTimeMillis());
            }
        }
    }

    /**
     * Creates the directory specified (including parent directories) and the file specified
     */
    public static boolean createFileWithParents(final File localFile)
    {
        try
        {
            File dirFile = localFile.getParentFile();
            boolean isExist = true;
            // Same order as ensureFileExists: the parent directory is created before the file.
            if (!(dirFile.exists()))
            {
                isExist = dirFile.mkdirs();
            }
            boolean isCreated = true;
            if (isExist && !(localFile.exists()))
            {
                isCreated = localFile.createNewFile();
            }
            return isExist && isCreated;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Appends a suffix, .tmp, to the name specified and returns the result
     */
    public static String getTempFileName(String name)
    {
        return name + ".tmp";
    }

    /** The name a cached file is stored under: the MD5 of its plain name, in hex. */
    public static String toEncodedName(String name)
    {
        try
        {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            return name;
        }
    }
}
