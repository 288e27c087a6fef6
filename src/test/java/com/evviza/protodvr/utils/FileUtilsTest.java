/*
 * Exercises the FileUtils helpers on real files made through Fixtures: listing clips while
 * skipping protected names, deleting the oldest clips to free space, sorting and labelling videos,
 * round-tripping grouped VideoFile maps through Parcelables, and copying and deleting folder
 * trees.
 */
package com.evviza.protodvr.utils;

import static com.evviza.protodvr.Fixtures.app;
import static com.evviza.protodvr.Fixtures.dir;
import static com.evviza.protodvr.Fixtures.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import com.evviza.protodvr.Fixtures;
import com.evviza.protodvr.data.VideoFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void clearSpaceDeletesTheOldestUnprotectedClipsUntilTheFolderFits() throws Exception {
        Fixtures.runTasksInline();
        File videos = dir("/videos/");
        // The last two arguments are size in bytes and modification time, so a is oldest at
        // 1000000 and d newest at 4000000.
        File a = file(videos, "a.mp4", 1000, 1000000);
        File b = file(videos, "b.mp4", 1000, 2000000);
        File c = file(videos, "c.mp4", 1000, 3000000);
        File d = file(videos, "d.mp4", 1000, 4000000);
        Set<String> protectedNames = Collections.singleton("b.mp4");
        // With null for the protected names the list comes back empty, so a set is needed for any
        // clip to be listed.
        assertTrue(FileUtils.getLinkedList(videos.getPath(), null).isEmpty());
        LinkedList<File> list = FileUtils.getLinkedList(videos.getPath(), protectedNames);
        assertEquals(Arrays.asList(a, c, d), list);

        // With 0 nothing is deleted; with 2500 only the oldest clip a goes and is also removed
        // from the list, while protected b survives.
        FileUtils.clearSpace(list, protectedNames, app(), 0);
        assertTrue(a.exists());
        FileUtils.clearSpace(list, protectedNames, app(), 2500);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(Arrays.asList(c, d), list);
    }

    @Test
    public void listsAndLabelsFollowTheirRules() throws Exception {
        File videos = dir("/videos/");
        File older = file(videos, "older.mp4", 999, 1000000);
        File newer = file(videos, "newer.mp4", 10, 2000000);
        file(videos, "still.jpg", 10, 3000000);
        // The .jpg must be skipped and the clips returned newest first.
        assertEquals(Arrays.asList(newer, older), FileUtils.fetchVideos(app()));
        assertEquals("999 B", FileUtils.getFileSize(older.getPath()));
        // 3725000 ms is 1 h, 2 min and 5 s, giving 01:02:05.
        assertEquals("01:02:05", FileUtils.getDurationString(3725000));
        assertEquals("2021-03", FileUtils.dateToHumanReadableString("2021-03", app().getResources()));
        assertEquals(app().getFilesDir().getAbsolutePath(), FileUtils.getDCIMPath(app(), 5));

        Map<String, List<VideoFile>> days = new LinkedHashMap<>();
        days.put("03-08-2021", Arrays.asList(new VideoFile("03-08-2021", 1, "/b", "b", true),
                new VideoFile("03-08-2021", 2, "/c", "c", false)));
        days.put("03-07-2021", Collections.singletonList(new VideoFile("03-07-2021", 3, "/a", "a", false)));
        // Flattening to Parcelables and rebuilding must give equal lists, and the key-order check
        // confirms the later day stays first, since map equality ignores order.
        Map<String, List<VideoFile>> back =
                FileUtils.transformToLinkedMap(new ArrayList<Parcelable>(FileUtils.transformToArray(days)));
        assertEquals(days, back);
        assertEquals(new ArrayList<>(days.keySet()), new ArrayList<>(back.keySet()));
    }

    @Test
    public void moveDirCopiesATreeAndDeleteFolderRemovesIt() throws Exception {
        File source = new File(app().getCacheDir(), "source");
        // The file name holds a colon; the copy is expected as 12_30.mp4 with its size and
        // modification time kept.
        file(new File(source, "day"), "12:30.mp4", 10, 5000000);
        File target = new File(app().getCacheDir(), "target");
        assertTrue(FileUtils.moveDir(source, target));
        File copy = new File(target, "day/12_30.mp4");
        assertEquals(10, copy.length());
        assertEquals(5000000, copy.lastModified());
        // Copying onto an existing file path must report failure.
        assertFalse(FileUtils.moveDir(source, copy));
        FileUtils.deleteFolder(source, app());
        assertFalse(source.exists());
    }
}
