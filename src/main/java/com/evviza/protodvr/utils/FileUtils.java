/*
 * Static helpers for recording storage. They locate the photo and video folders on the chosen
 * storage volume, list and size recordings, trim old videos to respect size and free-space limits,
 * and migrate files from an older public DCIM folder; they also format names, dates, durations and
 * sizes for display. getDCIMPath picks the volume from the DvrSettings storage index, getFullPath
 * appends a subfolder such as "/videos/", and most other helpers build on that. getLinkedList
 * builds an oldest-first queue of the kind clearSpace drains from its head. transformToArray and
 * transformToLinkedMap convert grouped video lists to and from flat pairs.
 */
package com.evviza.protodvr.utils;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.CameraActivity;
import com.evviza.protodvr.data.VideoFile;
import com.evviza.protodvr.data.VideoKeyValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess","unused"})
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    // Compared with free bytes on the storage volume: while free space is below this value,
    // clearSpace keeps deleting even when the size limit is met.
    private static final long FREE_SPACE_THRESHOLD = 300000000L;

    private FileUtils() {

    }

    // Sums only files directly in the folder; subfolders are not descended into, and files whose
    // names are in protectFiles are left out. A missing folder sums to 0.
    public static long getFolderSize(String path, Set<String> protectFiles) {
        long length = 0;
        for (File file : getDirectoryFiles(path)) {
            if (!protectFiles.contains(file.getName()) && !file.isDirectory()) {
                length += file.length();
            }
        }
        return length;
    }

    public static ArrayList<VideoKeyValuePair> transformToArray(Map<String, List<VideoFile>> linkedMap) {
        ArrayList<VideoKeyValuePair> dataTransformed = new ArrayList<>();
        if (linkedMap == null) return dataTransformed;

        // Each pair repeats its group key, so a group of three videos becomes three consecutive
        // pairs with the same key; group and video order follow the map's iteration order.
        for (Map.Entry<String, List<VideoFile>> date : linkedMap.entrySet()) {
            for (VideoFile videoFile : date.getValue()) {
                dataTransformed.add(new VideoKeyValuePair(date.getKey(), videoFile));
            }
        }
        return dataTransformed;
    }

    public static LinkedHashMap<String, List<VideoFile>> transformToLinkedMap(List<Parcelable> linkedArray) {
        LinkedHashMap<String, List<VideoFile>> dataTransformed = new LinkedHashMap<>();
        if (linkedArray == null) return dataTransformed;

        // Every element must be a VideoKeyValuePair or the cast throws. A pair whose key was
        // already seen is appended to that key's list even if other keys came between, and keys
        // keep the order of their first appearance, which reverses transformToArray.
        for (Parcelable pair : linkedArray) {
            VideoKeyValuePair keyValuePair = (VideoKeyValuePair) pair;
            if (dataTransformed.get(keyValuePair.getKey()) != null) {
                dataTransformed.get(keyValuePair.getKey()).add(keyValuePair.getValue());
            } else {
                ArrayList<VideoFile> videos = new ArrayList<>();
                videos.add(keyValuePair.getValue());
                dataTransformed.put(keyValuePair.getKey(), videos);
            }
        }
        return dataTransformed;
    }

    public static LinkedList<File> getLinkedList(String videosPath, Set<String> protectedNames) {
        File[] folderContent = getDirectoryFiles(videosPath);
        if (folderContent.length == 0) return new LinkedList<>();
        LinkedList<File> linkedList = new LinkedList<>();

        for (File file : folderContent) {
            // Skips names in protectedNames; when the set is null no file passes, so the result is
            // empty.
            if (protectedNames != null && !protectedNames.contains(file.getName())) {
                linkedList.add(file);
            }
        }

        // Sorted oldest first by modification time, so removing from the head yields the oldest
        // recording.
        Collections.sort(linkedList, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
            }
        });

        return linkedList;
    }

    private static File[] getDirectoryFiles(String path) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            return folder.listFiles();
        } else {
            return new File[0];
        }
    }

    public static String getFilenameWithoutExtension() {
        Calendar mCal = Calendar.getInstance();
        // The pattern has no colons and sorts by time; a recording started at 14:05:09 gets a name
        // ending in _14_05_09.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
        return simpleDataFormat.format(mCal.getTime());
    }

    public static String getDateTakenString(long dateTaken) {
        // Produces the month-day-year text that dateToHumanReadableString splits on dashes.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        return simpleDataFormat.format(dateTaken);
    }

    public static String getDurationString(long duration) {
        // Each field subtracts the larger units already shown: 3725000 ms gives 1 hour, 62 - 60 =
        // 2 minutes and 3725 - 3720 = 5 seconds, formatted as 01:02:05. Hours are not capped at
        // 24.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    public static String getFileSize(String path){
        File file = new File(path);
        long fileSize = file.length();
        if(fileSize < 1000)
            return fileSize + " B";
        // exp is the power of 1000 that the size reaches, and it picks the unit letter; 1500000
        // bytes gives a log ratio of about 2.06, so exp is 2, the letter is M and the text is 1.5
        // MB.
        int exp = (int) (Math.log(fileSize) / Math.log(1000));
        String pre = ("kMGTPE").charAt(exp-1) + "";
        return String.format("%.1f %sB", fileSize / Math.pow(1000, exp), pre);
    }

    public static void createDirsIfMissing(DVRApplication context) {
        File photoDir = new File(getFullPath("/photos/", context));
        File videoDir = new File(getFullPath("/videos/", context));

        // mkdirs returns false both when the folder already exists and when it cannot be made; the
        // log then shows the result of a second attempt.
        if (!photoDir.mkdirs()) {
            Log.d(TAG, "Photos directory created: " + photoDir.mkdirs());
        }

        if (!videoDir.mkdirs()) {
            Log.d(TAG, "Videos directory created: " + videoDir.mkdirs());
        }
    }

    public static String dateToHumanReadableString(String date, Resources resources) {
        String[] dateArray = date.split("-");
        // Text that does not split into exactly three parts is returned unchanged; otherwise the
        // first part is the month number, as in getDateTakenString's output.
        if (dateArray.length != 3) return date;
        return getTranslatableMonth(dateArray[0], resources) + " "
                + dateArray[1] + ", " + dateArray[2];
    }

    private static String getTranslatableMonth(String month, Resources resources) {
        @StringRes int monId;
        // Calendar months start at 0, so adding 1 matches the 1-based month text: "03" parses to 3
        // and selects mon_march. A number outside 1..12 yields an empty string, and non-numeric
        // text throws NumberFormatException.
        switch (Integer.valueOf(month)) {
            default:
                return "";
            case Calendar.JANUARY + 1:
                monId = R.string.mon_jan;
                break;
            case Calendar.FEBRUARY + 1:
                monId = R.string.mon_feb;
                break;
            case Calendar.MARCH + 1:
                monId = R.string.mon_march;
                break;
            case Calendar.APRIL + 1:
                monId = R.string.mon_apr;
                break;
            case Calendar.MAY + 1:
                monId = R.string.mon_may;
                break;
            case Calendar.JUNE + 1:
                monId = R.string.mon_june;
                break;
            case Calendar.JULY + 1:
                monId = R.string.mon_july;
                break;
            case Calendar.AUGUST + 1:
                monId = R.string.mon_aug;
                break;
            case Calendar.SEPTEMBER + 1:
                monId = R.string.mon_sept;
                break;
            case Calendar.OCTOBER + 1:
                monId = R.string.mon_oct;
                break;
            case Calendar.NOVEMBER + 1:
                monId = R.string.mon_nov;
                break;
            case Calendar.DECEMBER + 1:
                monId = R.string.mon_dec;
                break;
        }
        return resources.getString(monId);
    }

    public static List<File> fetchImages(DVRApplication application) {
        List<File> images = new ArrayList<>();

        File imageFolder = new File(FileUtils.getFullPath("/photos/", application));
        // Only names ending exactly in .jpg are kept, and the check is case sensitive.
        if (imageFolder.exists() && imageFolder.isDirectory()) {
            for (File image : imageFolder.listFiles()) {
                if (image.getName().endsWith(".jpg")) {
                    images.add(image);
                }
            }
        }

        // Negating the comparison puts the newest image first, the reverse of getLinkedList's
        // order.
        Collections.sort(images, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return -Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
            }
        });

        return images;
    }

    public static List<File> fetchVideos(DVRApplication application) {
        List<File> videos = new ArrayList<>();

        File videoFolder = new File(FileUtils.getFullPath("/videos/", application));
        if (videoFolder.exists() && videoFolder.isDirectory()) {
            for (File video : videoFolder.listFiles()) {
                // Same filtering and newest-first order as fetchImages, applied to .mp4 files in
                // the videos folder.
                if (video.getName().endsWith(".mp4")) {
                    videos.add(video);
                }
            }
        }

        Collections.sort(videos, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return -Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
            }
        });

        return videos;
    }

    public static void clearSpace(LinkedList<File> videosList, Set<String> protectedFilenames,
                                  DVRApplication application, long folderSizeLimit) {
        // Nothing is deleted when there is no queue or no protected-name set; the head of
        // videosList is deleted first.
        if (videosList == null || videosList.isEmpty() || protectedFilenames == null) return;

        // Free space is read from the parent of the chosen storage folder, which sits on the same
        // volume as the videos.
        File dcim = new File(getDCIMPath(
                application,
                application.getDvrSettings().getStorageDir()
        )).getParentFile();

        long freeSpace = 0;
        if (dcim != null) {
            freeSpace = dcim.getFreeSpace();
        }

        // Protected files are excluded from the measured size, so they do not count toward the
        // limit.
        long videosFolderSize = getFolderSize(getFullPath("/videos/", application), protectedFilenames);

        // Loops while the folder is over a nonzero limit or free space is under the threshold, and
        // stops when the queue or the measured size runs out. Example: with a limit of 1000, a
        // size of 1500, oldest files of 400 and 400 bytes and ample free space, the size goes from
        // 1500 to 1100, then to 700, and two files are deleted.
        while (((videosFolderSize > folderSizeLimit && folderSizeLimit != 0) || freeSpace < FREE_SPACE_THRESHOLD)
                && !videosList.isEmpty() && videosFolderSize != 0) {
            File file = videosList.remove();
            long length = file.length();
            videosFolderSize = videosFolderSize - length;
            Log.w(TAG, "Deleting: " + file.getName());
            // Deletion happens asynchronously, so the running totals are updated from the
            // length read before the file is actually gone.
            new CameraActivity.DeleteAsyncTask(file).execute();
            freeSpace = freeSpace + length;
        }
    }

    public static String getDCIMPath(Context context, int dir) {
        File[] dcimArray = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary external volume; an index past the array, or a null entry for an
        // unavailable volume, falls back to internal app storage.
        if (dir < dcimArray.length && dcimArray[dir] != null) {
            return dcimArray[dir].getAbsolutePath();
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }

    public static String getFullPath(String path, DVRApplication context) {
        // Concatenates without a separator, so callers pass paths starting with a slash such as
        // "/videos/".
        return getDCIMPath(context, context.getDvrSettings().getStorageDir()) + path;
    }

    public static void moveFilesFromOldDir(Context context) {
        File videosFolderOld = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ProtoDVR/videos/");
        File photosFolderOld = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ProtoDVR/photos/");

        File videosFolderNew = context.getExternalFilesDir("/videos/");
        File photosFolderNew = context.getExternalFilesDir("/photos/");

        // The non-short-circuit &= still runs the photos copy after a failed videos copy.
        boolean moved = moveDir(videosFolderOld, videosFolderNew);
        moved &= moveDir(photosFolderOld, photosFolderNew);

        // Removes the whole old ProtoDVR folder, including anything else in it, once both folders
        // are copied whole.
        if (moved) {
            deleteFolder(videosFolderOld.getParentFile(), context);
        }
    }

    public static void deleteFolder(File folder, Context context) {
        if (folder == null || !folder.exists()) return;
        // Depth-first: children are removed before their folder, since delete on a non-empty
        // directory fails. Each removed file is passed to the media scanner so media indexes drop
        // it.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                deleteFolder(file, context);
            } else {
                file.delete();
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            }
        }
        folder.delete();
    }

    // Recursively copies a directory tree. Colons in child names become underscores. The source is
    // not deleted here, and each copy keeps its source's timestamp. Returns whether everything was
    // copied; an absent source has nothing to copy.
    public static boolean moveDir(File inputPath, File outputPath) {

        if (inputPath == null || outputPath == null) return false;
        if (!inputPath.exists()) return true;

        InputStream in = null;
        OutputStream out = null;

        if (inputPath.isDirectory()) {
            // A folder that cannot be made is only logged, and copying goes on into it.
            if (!outputPath.exists() && !outputPath.mkdirs()) {
                try {
                    throw new IOException("Directory not creating " + outputPath.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String[] children = inputPath.list();
            boolean moved = true;
            // Failure of one child does not stop the rest; the result is true only if every child
            // copy succeeded.
            for (int i = 0; i < children.length; i++) {
                moved &= moveDir(new File(inputPath, children[i]), new File(outputPath, children[i].replaceAll(":", "_")));
            }
            return moved;
        } else {
            File parentFolder = outputPath.getParentFile();
            if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
                try {
                    throw new IOException("Directory not creating " + parentFolder.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                in = new FileInputStream(inputPath);
                out = new FileOutputStream(outputPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (in != null && out != null) {
                byte[] buf = new byte[1024];
                int len;
                try {
                    // read returns -1 at end of stream, which ends the loop; data moves through a
                    // 1024-byte buffer.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                    outputPath.setLastModified(inputPath.lastModified());
                    // Returning here skips the cleanup block below, which these already closed
                    // streams no longer need.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Closes what a failed open, read or write left open.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
