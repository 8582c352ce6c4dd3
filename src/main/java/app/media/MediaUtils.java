/*
 * Static wrappers that let callers use the Bundle-argument form of query and directory creation in
 * one call each.
 */
package app.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

// MediaStore and file-system helpers.
public abstract class MediaUtils {
  // Queries external video media using Bundle query arguments.
  public static Cursor queryVideos(ContentResolver cr, String[] projection, Bundle queryArgs) {
    // Selection, sort and paging all travel in queryArgs; no cancellation signal is passed.
    return cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null);
  }

  /**
   * Also creates missing parents, succeeds when the directory already exists, and throws
   * IOException on failure.
   */
  public static void createDirectories(Path path, FileAttribute[] args) throws IOException {
    Files.createDirectories(path, args);
  }
}
