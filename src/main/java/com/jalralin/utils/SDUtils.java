/*
 * Reads file-system capacity through StatFs and turns it into bytes or megabytes, and copies an
 * asset into a file. The block helpers use the long-returning StatFs accessors from API 18 and the
 * int ones below it. If the long call throws, they fall back to the int accessor. The space
 * methods multiply block size by a block count taken from those helpers. The megabyte methods
 * return 100 when the reading fails or is not positive. The save-space check measures the folder
 * that Utils.getSavePath prepares.
 */
package com.jalralin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDUtils {

    public static boolean isMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /***
     * 获取可用存储块数
     */
    @SuppressLint("NewApi")
    public static long getFreeBlocksLong(StatFs stats){
        long availableSpace = 0 ;
        // getAvailableBlocksLong exists only from API 18, so older devices read the int count
        // widened to long. The result is the same as getAvailableBlocksLong.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSpace=stats.getAvailableBlocks();
        } else {
            try{
                availableSpace=stats.getAvailableBlocksLong();
            }catch (Throwable e) {
                e.printStackTrace();
                availableSpace=stats.getAvailableBlocks();
            }
        }
        return availableSpace;
    }

    /***
     * 获取存储块总数
     */
    @SuppressLint("NewApi")
    public static long getBlockCountLong(StatFs stats){
        long blockCount = 0 ;
        // Same version split as the other block helpers, applied to the total block count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount=stats.getBlockCount();
        } else {
            try{
                blockCount = stats.getBlockCountLong();
            }catch (Throwable e){
                e.printStackTrace();
                blockCount=stats.getBlockCount();
            }
        }
        return blockCount;
    }



    /***
     * 获取可用存储块数
     */
    @SuppressLint("NewApi")
    public static long getAvailableBlocksLong(StatFs stats){
        long availableSpace = 0 ;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSpace=stats.getAvailableBlocks();
        } else {
            try{
                availableSpace=stats.getAvailableBlocksLong();
            }catch (Throwable e) {
                e.printStackTrace();
                availableSpace=stats.getAvailableBlocks();
            }
        }
        return availableSpace;
    }

    /***
     * 获取存储块大小
     */
    @SuppressLint("NewApi")
    public static long getBlockSizeLong(StatFs stats){
        long blockSize = 0 ;
        // Block size in bytes. Multiplied by a block count it gives bytes, e.g. 4096 × 1000 =
        // 4,096,000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize=stats.getBlockSize();
        } else {
            try{
                blockSize = stats.getBlockSizeLong();
            }catch (Throwable e){
                e.printStackTrace();
                blockSize=stats.getBlockSize();
            }
        }
        return blockSize;
    }

    /***
     * 获取文件的可用存储空间
     */
    public static long getAvailableSpaceForSaving(String filePath) {
        long availableSpace = 0L;
        // A path that FileUtils.isFileExists rejects yields 0 bytes. A StatFs constructor failure
        // (IllegalArgumentException) also yields 0, so callers cannot tell either case from a full
        // volume.
        if(FileUtils.isFileExists(filePath)) {
            try {
                StatFs stats = new StatFs(filePath);
                long blockSize = SDUtils.getBlockSizeLong(stats);
                availableSpace = blockSize * SDUtils.getAvailableBlocksLong(stats);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        return availableSpace;
    }

    public static boolean isAvailableSpaceEnough(Context context, long requestSize) {
        // getSavePath creates the app folder as a side effect. If it cannot, it falls back to the
        // storage root.
        long availableSpace = getAvailableSpaceForSaving(Utils.getSavePath());
        // requestSize is in megabytes. The integer division rounds down, so 1,572,864 bytes counts
        // as 1 MB.
        long sizeMB = availableSpace / (1024 * 1024);
        // Exactly requestSize MB free counts as enough. With 0 bytes measured, any positive
        // request fails.
        if (sizeMB < requestSize) {
            return false;
        } else {
            return true;
        }
    }

    /***
     * 获取可用内部存储空间
     */
    public static float getAvailableInternalMemorySize() {
        // The result is 100 MB when StatFs fails or reports zero, so a real 100 MB reading and a
        // failure look the same.
        float sz = 100;
        try
        {
            File path = android.os.Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = SDUtils.getBlockSizeLong(stat);
            long availableBlocks = SDUtils.getAvailableBlocksLong(stat);
            // Integer division by 1024L truncates to whole KiB before the float division. For
            // example, 4096 blocks × 4096 bytes = 16,777,216 bytes → 16384 KiB → 16.0 MB.
            sz = availableBlocks * blockSize / 1024L / 1024.0f;
            if (!(sz > 0.0f))
            {
                sz = 100;
            }
        }
        catch (VerifyError e)
        {
            // VerifyError must be caught before Error because it is a subclass. All three handlers
            // only log, which leaves sz at 100.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        return sz;
    }

    /***
     * 获取总的内部存储空间
     */
    public static float getTotalInternalMemorySize() {
        float sz = 100;
        try
        {
            File path = android.os.Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = SDUtils.getBlockSizeLong(stat);
            long totalBlocks = SDUtils.getBlockCountLong(stat);
            // Same steps as the available-space method but with the total block count, so the
            // result is the volume's capacity in MB.
            sz = totalBlocks * blockSize / 1024L / 1024.0f;
            if (!(sz > 0.0f))
            {
                sz = 100;
            }
        }
        catch (VerifyError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        return sz;
    }

    public static float getAvailableExternalMemorySize() {
        float sz = 100;
        try
        {
            File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = SDUtils.getBlockSizeLong(stat);
            long availableBlocks = SDUtils.getAvailableBlocksLong(stat);
            // Same computation on the external storage root. Any failure leaves the 100 default.
            sz = availableBlocks * blockSize / 1024L / 1024.0f;
            if (!(sz > 0.0f))
            {
                sz = 100;
            }
        }
        catch (VerifyError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        return sz;
    }

    /***
     * 获取总的外部存储空间
     */
    public static float getTotalExternalMemorySize() {
        float sz = 100;
        try
        {
            File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = SDUtils.getBlockSizeLong(stat);
            long totalBlocks = SDUtils.getBlockCountLong(stat);
            // Total capacity of the external storage root in MB, or 100 on failure.
            sz = totalBlocks * blockSize / 1024L / 1024.0f;
            if (!(sz > 0.0f))
            {
                sz = 100;
            }
        }
        catch (VerifyError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        return sz;
    }

    /**
     * 复制文件到SD卡
     * @param asset_manager
     * @param to_dir
     * @param fileName
     * @return true only when the whole asset was written
     */
    public static boolean copyAssetFileToSD(AssetManager asset_manager, File to_dir, String fileName) {
        InputStream from = null;
        FileOutputStream to = null;
        try {
            from = asset_manager.open(fileName);
            // to_dir names the target file. createNewFile does nothing if the file already exists,
            // and the FileOutputStream then truncates it, so an existing file is overwritten.
            to_dir.createNewFile();
            // A directory or read-only target becomes an IOException, so it takes the same false
            // path as a missing asset.
            if (!to_dir.isFile() || !to_dir.canWrite()) {
                throw new IOException();
            }
            to = new FileOutputStream(to_dir);
            byte[] buffer = new byte[2048];
            int c;
            // A failure is logged and returns false. Bytes already written stay in the target.
            while ((c = from.read(buffer)) != -1){
                to.write(buffer, 0, c);
            }
            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here on success and on failure. The return value set in try
            // or catch is kept, and close errors are only logged.
            try {
                if (from != null)
                    from.close();
                if (to != null)
                    to.close();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
