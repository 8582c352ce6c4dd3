/*
 * Runs one of three MediaStore queries chosen by kind and turns the cursor rows into a plain map
 * or list. The result is then posted through MapResultTask or ObjectResultTask, so the callback is
 * answered on the UI thread. The activity supplies both the content resolver and the UI-thread
 * dispatch. Because each catch around a query is empty and the post comes after it, the callback
 * still gets one reply when the query throws an Exception.
 */
package app.media;

import kotlin.io.CloseableKt;

import kotlin.collections.CollectionsKt;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import channel.ResultCallback;

import kotlin.ranges.IntRange;

import kotlin.collections.IntIterator;

import kotlin.ranges.RangesKt;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import me.veltelor.video_player_app.MainActivity;

// Runnable wrappers that query MediaStore on a background thread and hand
// the result back to the callback via runOnUiThread. Query failures are
// ignored and whatever was collected is delivered.
//   - kind 0: video sizes by id
//   - kind 1: audio metadata by id
//   - other:  trashed videos (API 30 and later)
public final class MediaQueryTask implements Runnable {
  public final MainActivity activity;
  public final ResultCallback callback;
  public final int kind;

  public MediaQueryTask(MainActivity activity, ResultCallback callback, int i) {
    kind = i;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public final void run() {
    int i = kind;
    ResultCallback resultCallback = callback;
    MainActivity mainActivity = activity;
    switch (i) {
      case 0:
        // Dereferences the activity, so a null activity fails here before any query runs.
        mainActivity.getClass();
        // Keys are row ids as decimal strings and values are sizes as Long. The map stays empty
        // when the query returns null or no rows.
        HashMap linkedHashMap = new HashMap();
        try {
          Cursor cursorQuery = mainActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_size"}, null, null, null);
          if (cursorQuery != null) {
            try {
              while (cursorQuery.moveToNext()) {
                linkedHashMap.put(String.valueOf(cursorQuery.getLong(0)), Long.valueOf(cursorQuery.getLong(1)));
              }
            } catch (Throwable th) {
              // If reading rows fails, the cursor is closed while keeping the original error,
              // which is then rethrown to the outer catch and dropped.
              try {
                throw th;
              } catch (Throwable th2) {
                CloseableKt.closeFinally(cursorQuery, th);
                throw th2;
              }
            }
            cursorQuery.close();
          }
        } catch (Exception e) {
        }
        // Rows read before a failure are still delivered, so the map may be partial.
        mainActivity.runOnUiThread(new MapResultTask(resultCallback, linkedHashMap, 1));
        return;
      case 1:
        mainActivity.getClass();
        HashMap linkedHashMap2 = new HashMap();
        try {
          // Fixed projection positions are 0 to 7 for id through title, then 8 to 10 for the three
          // is_* flag columns.
          ArrayList mutableListOf = CollectionsKt.arrayListOf(new String[]{"_id", "artist", "album", "album_id", "track", "date_added", "_data", "title", "is_ringtone", "is_alarm", "is_notification"});
          int i2 = Build.VERSION.SDK_INT;
          // On API 31 and later, is_recording becomes index 11 and so joins the flag range.
          if (i2 >= 31) mutableListOf.add("is_recording");
          // size is both the end of the flag columns and the index genre gets if it is added: 11
          // below API 31, 12 on API 31 and later.
          int size = mutableListOf.size();
          boolean z = i2 >= 30;
          // The same z flag gates both adding genre here and reading index size for each row.
          if (z) mutableListOf.add("genre");
          // Columns added from here on are looked up by name, because their positions shift with
          // the API level.
          mutableListOf.add("duration");
          mutableListOf.add("_display_name");
          mutableListOf.add("mime_type");
          boolean z2 = i2 >= 29;
          if (z2) mutableListOf.add("relative_path");
          Cursor cursorQuery2 = mainActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (String[]) mutableListOf.toArray(new String[0]), null, null, null);
          if (cursorQuery2 != null) {
            try {
              int columnIndex = cursorQuery2.getColumnIndex("duration");
              int columnIndex2 = cursorQuery2.getColumnIndex("_display_name");
              int columnIndex3 = cursorQuery2.getColumnIndex("mime_type");
              // A value of -1 below API 29 makes relative_path come out as null.
              int columnIndex4 = z2 ? cursorQuery2.getColumnIndex("relative_path") : -1;
              while (cursorQuery2.moveToNext()) {
                // The range is 8 to size-1: 8..10 on API 30 and 8..11 on API 31. The loop below
                // stops at the first nonzero flag.
                IntRange intRangeRange = RangesKt.until(8, size);
                // "1" when any of the is_* flag columns is set.
                boolean z3 = false;
                if (!((Object) intRangeRange instanceof Collection) || !((Collection) (Object) intRangeRange).isEmpty()) {
                  Iterator it = intRangeRange.iterator();
                  while (true) {
                    IntIterator intRangeIterator = (IntIterator) it;
                    if (!intRangeIterator.hasNext()) break;
                    if (cursorQuery2.getInt(intRangeIterator.nextInt()) != 0) {
                      z3 = true;
                      break;
                    }
                  }
                }
                // Keyed by id, each row becomes a 13-entry list in fixed order: artist, album,
                // album_id, track, date_added, flag, _data, title, genre or null, duration,
                // display name, relative path or null, mime type.
                linkedHashMap2.put(String.valueOf(cursorQuery2.getLong(0)), CollectionsKt.listOf(new String[]{cursorQuery2.getString(1), cursorQuery2.getString(2), String.valueOf(cursorQuery2.getLong(3)), String.valueOf(cursorQuery2.getInt(4)), String.valueOf(cursorQuery2.getLong(5)), z3 ? "1" : "0", cursorQuery2.getString(6), cursorQuery2.getString(7), z ? cursorQuery2.getString(size) : null, String.valueOf(cursorQuery2.getLong(columnIndex)), cursorQuery2.getString(columnIndex2), columnIndex4 >= 0 ? cursorQuery2.getString(columnIndex4) : null, cursorQuery2.getString(columnIndex3)}));
              }
            } catch (Throwable th3) {
              try {
                throw th3;
              } catch (Throwable th4) {
                CloseableKt.closeFinally(cursorQuery2, th3);
                throw th4;
              }
            }
            cursorQuery2.close();
          }
        } catch (Exception e2) {
        }
        mainActivity.runOnUiThread(new MapResultTask(resultCallback, linkedHashMap2, 0));
        return;
      default:
        mainActivity.getClass();
        ArrayList arrayList = new ArrayList();
        // Below API 30 the query is skipped and an empty list is delivered.
        if (Build.VERSION.SDK_INT >= 30) {
          try {
            Bundle bundle = new Bundle();
            // The match-trashed argument travels in a Bundle, which is why queryVideos uses the
            // Bundle form of query.
            bundle.putInt("android:query-arg-match-trashed", 3);
            Cursor cursorQueryVideos = MediaUtils.queryVideos(mainActivity.getContentResolver(), new String[]{"_id", "_display_name", "_size", "date_expires"}, bundle);
            if (cursorQueryVideos != null) {
              try {
                while (cursorQueryVideos.moveToNext()) {
                  // Each row becomes a map of id as a string, name, size as Long and expires
                  // holding the date_expires column as Long.
                  Pair[] pairArr = new Pair[4];
                  pairArr[0] = new Pair("id", String.valueOf(cursorQueryVideos.getLong(0)));
                  pairArr[1] = new Pair("name", cursorQueryVideos.getString(1));
                  pairArr[2] = new Pair("size", Long.valueOf(cursorQueryVideos.getLong(2)));
                  pairArr[3] = new Pair("expires", Long.valueOf(cursorQueryVideos.getLong(3)));
                  arrayList.add(MapsKt.mapOf(pairArr));
                }
              } catch (Throwable th5) {
                try {
                  throw th5;
                } catch (Throwable th6) {
                  CloseableKt.closeFinally(cursorQueryVideos, th5);
                  throw th6;
                }
              }
              cursorQueryVideos.close();
            }
          } catch (Exception e3) {
          }
        }
        // ObjectResultTask kind 0 treats the second argument as the ArrayList and answers the
        // callback on the UI thread.
        mainActivity.runOnUiThread(new ObjectResultTask(0, resultCallback, arrayList));
        return;
    }
  }
}
