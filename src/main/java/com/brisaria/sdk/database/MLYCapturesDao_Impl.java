/*
 * Persists capture records and the image records that belong to them in two SQLite tables,
 * mlyCaptures and mlyImages, using the androidx Room runtime. Writes go either through insert,
 * delete and update adapters built once in the constructor or through one-off SQL statements.
 * Every suspending write runs inside a transaction opened by DBUtil.performSuspending, while reads
 * use a read-only connection with no transaction. Each query maps its result rows back into
 * entities by looking up column indexes by name and copying every column, and the capture state
 * passes through one shared converter in both directions. The three compound operations run the
 * superclass body inside a single transaction, and the Flow variants re-run their query whenever
 * their table changes.
 */
package com.brisaria.sdk.database;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.brisaria.sdk.database.entity.MLYCaptureEntity;
import com.brisaria.sdk.database.entity.MLYImageEntity;
import com.brisaria.sdk.sequence.MLYCaptureState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Concrete data-access class for the abstract MLYCapturesDao. Each override either binds entity
 * fields to a prepared statement or steps a SELECT and rebuilds entities from its rows. All
 * methods share one database handle and the adapter instances built in the constructor, and those
 * adapters carry no per-call state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MLYCapturesDao_Impl extends MLYCapturesDao {
  // Database handle passed to every DBUtil and FlowUtil call. It supplies the connection each
  // lambda receives, so nothing here opens or closes connections; code here closes only the
  // statements it prepares itself.
  private final RoomDatabase __db;

  // Writes a whole capture row with INSERT OR REPLACE, so inserting an entity that clashes with a
  // stored row replaces that row instead of failing.
  private final EntityInsertAdapter<MLYCaptureEntity> __insertAdapterOfMLYCaptureEntity;

  // Replace-on-conflict insert for image rows, shared by the single-image insert and the list
  // insert.
  private final EntityInsertAdapter<MLYImageEntity> __insertAdapterOfMLYImageEntity;

  // Turns a capture state into the text stored in the state column, and turns that text back into
  // a state. The same instance serves both capture write adapters and every capture read, so any
  // change to its mapping must still read the text already stored.
  private final MLYCapturesConverter __mLYCapturesConverter = new MLYCapturesConverter();

  // Deletes one capture row chosen only by the entity's id. Every other field of the passed entity
  // is ignored.
  private final EntityDeleteOrUpdateAdapter<MLYCaptureEntity> __deleteAdapterOfMLYCaptureEntity;

  // Deletes one image row chosen only by the entity's id.
  private final EntityDeleteOrUpdateAdapter<MLYImageEntity> __deleteAdapterOfMLYImageEntity;

  // Rewrites every column of the capture row whose id matches. On a constraint conflict the
  // statement is aborted rather than replacing anything (UPDATE OR ABORT).
  private final EntityDeleteOrUpdateAdapter<MLYCaptureEntity> __updateAdapterOfMLYCaptureEntity;

  // Rewrites every column of the image row whose id matches, with the same abort-on-conflict rule.
  private final EntityDeleteOrUpdateAdapter<MLYImageEntity> __updateAdapterOfMLYImageEntity;

  // Builds all six adapters once. Each one pairs a SQL string with a bind method, and the bind
  // positions must line up one-to-one with the ? markers in that string.
  public MLYCapturesDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMLYCaptureEntity = new EntityInsertAdapter<MLYCaptureEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYCaptureEntity entity) {
        // Parameters 1 to 14 follow the column list in createQuery exactly. Binding is by position
        // alone, so reordering either side would silently store values in the wrong columns.
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getPrivateFolderPath());
        // vrsFolderPath, timezone and previewImagePath are the nullable text fields. A null value
        // is written as SQL NULL through bindNull rather than passed to bindText.
        if (entity.getVrsFolderPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVrsFolderPath());
        }
        // The state column holds whatever string fromCaptureStateToString returns. Every read must
        // therefore use fromStringToCaptureState on that same converter to get the state back.
        final String _tmp = __mLYCapturesConverter.fromCaptureStateToString(entity.getState());
        statement.bindText(5, _tmp);
        // Integer fields are widened to long for bindLong and narrowed back with an int cast on
        // read. The round trip is exact as long as the value started as an int.
        statement.bindLong(6, entity.getUploadRetriesCounter());
        statement.bindLong(7, entity.getCaptureTimestampMillis());
        if (entity.getTimeZone() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getTimeZone());
        }
        if (entity.getPreviewImagePath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPreviewImagePath());
        }
        statement.bindLong(10, entity.getImageCount());
        // distance is bound as a double and cast back to float on read. A value that started as a
        // float round-trips unchanged, because widening a float to a double loses nothing.
        statement.bindDouble(11, entity.getDistance());
        statement.bindLong(12, entity.getSizeInBytes());
        statement.bindText(13, entity.getAppName());
        statement.bindText(14, entity.getAppVersion());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a stored row that clashes on a uniqueness constraint is removed and the
        // new row is inserted. The result holds exactly the passed values, and nothing is kept
        // from the old row.
        return "INSERT OR REPLACE INTO `mlyCaptures` (`id`,`name`,`privateFolderPath`,`vrsFolderPath`,`state`,`uploadRetriesCounter`,`captureTimestampMillis`,`timezone`,`previewImagePath`,`imageCount`,`distance`,`sizeInBytes`,`appName`,`appVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertAdapterOfMLYImageEntity = new EntityInsertAdapter<MLYImageEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYImageEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getCaptureId());
        // Positions 1 to 9 carry the required fields and positions 10 and 11 the optional upload
        // time and handle, in the same order as the column list. Latitude, longitude and heading
        // are bound as doubles.
        statement.bindLong(3, entity.getCaptureTimestampMillis());
        statement.bindText(4, entity.getPath());
        statement.bindLong(5, entity.getSizeInBytes());
        statement.bindDouble(6, entity.getLatitude());
        statement.bindDouble(7, entity.getLongitude());
        statement.bindDouble(8, entity.getHeading());
        statement.bindLong(9, entity.getRotationDegrees());
        // A null upload time or handle is stored as SQL NULL, and getImagesToUpload reads that as
        // not yet uploaded. Re-inserting an image with null upload fields therefore replaces a
        // recorded upload and puts the image back in the upload selection.
        if (entity.getUploadTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getUploadTime());
        }
        if (entity.getUploadHandle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getUploadHandle());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // upload_time and upload_handle use underscores, unlike the other columns. The read
        // methods look them up by these exact names.
        return "INSERT OR REPLACE INTO `mlyImages` (`id`,`captureId`,`captureTimestampMillis`,`path`,`sizeInBytes`,`latitude`,`longitude`,`heading`,`rotationDegrees`,`upload_time`,`upload_handle`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Delete adapter for captures. handle() binds the id, runs the DELETE and returns the number
    // of rows removed.
    this.__deleteAdapterOfMLYCaptureEntity = new EntityDeleteOrUpdateAdapter<MLYCaptureEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYCaptureEntity entity) {
        statement.bindText(1, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Because the match is on id alone, a stale copy of an entity still deletes the current
        // row with that id.
        return "DELETE FROM `mlyCaptures` WHERE `id` = ?";
      }
    };
    // Image delete by id. Its row count is the value that deleteImage(MLYImageEntity) returns.
    this.__deleteAdapterOfMLYImageEntity = new EntityDeleteOrUpdateAdapter<MLYImageEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYImageEntity entity) {
        statement.bindText(1, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `mlyImages` WHERE `id` = ?";
      }
    };
    // Full-row update for captures with 15 parameters: the 14 new column values, followed by the
    // id that selects the row.
    this.__updateAdapterOfMLYCaptureEntity = new EntityDeleteOrUpdateAdapter<MLYCaptureEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYCaptureEntity entity) {
        // Position 1 sets id to the entity's own id, and position 15 binds that same id into the
        // WHERE clause, so the key never changes. For an entity with id c1 the statement sets id =
        // c1 WHERE id = c1.
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getPrivateFolderPath());
        if (entity.getVrsFolderPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVrsFolderPath());
        }
        final String _tmp = __mLYCapturesConverter.fromCaptureStateToString(entity.getState());
        statement.bindText(5, _tmp);
        statement.bindLong(6, entity.getUploadRetriesCounter());
        statement.bindLong(7, entity.getCaptureTimestampMillis());
        if (entity.getTimeZone() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getTimeZone());
        }
        if (entity.getPreviewImagePath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPreviewImagePath());
        }
        statement.bindLong(10, entity.getImageCount());
        statement.bindDouble(11, entity.getDistance());
        statement.bindLong(12, entity.getSizeInBytes());
        statement.bindText(13, entity.getAppName());
        statement.bindText(14, entity.getAppVersion());
        // This second binding of the id fills the WHERE parameter. Left unbound, that parameter
        // would be NULL in SQLite, and id = NULL matches no row.
        statement.bindText(15, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops this statement on a constraint violation and undoes its changes.
        // An id with no stored row simply updates nothing.
        return "UPDATE OR ABORT `mlyCaptures` SET `id` = ?,`name` = ?,`privateFolderPath` = ?,`vrsFolderPath` = ?,`state` = ?,`uploadRetriesCounter` = ?,`captureTimestampMillis` = ?,`timezone` = ?,`previewImagePath` = ?,`imageCount` = ?,`distance` = ?,`sizeInBytes` = ?,`appName` = ?,`appVersion` = ? WHERE `id` = ?";
      }
    };
    // Full-row update for images: 11 new values, plus the id for the WHERE clause at position 12.
    this.__updateAdapterOfMLYImageEntity = new EntityDeleteOrUpdateAdapter<MLYImageEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MLYImageEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getCaptureId());
        statement.bindLong(3, entity.getCaptureTimestampMillis());
        statement.bindText(4, entity.getPath());
        statement.bindLong(5, entity.getSizeInBytes());
        statement.bindDouble(6, entity.getLatitude());
        statement.bindDouble(7, entity.getLongitude());
        statement.bindDouble(8, entity.getHeading());
        statement.bindLong(9, entity.getRotationDegrees());
        if (entity.getUploadTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getUploadTime());
        }
        if (entity.getUploadHandle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getUploadHandle());
        }
        // Same id as position 1; it selects the row to update.
        statement.bindText(12, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // An update never creates a row, so updating an image that was never inserted has no
        // effect.
        return "UPDATE OR ABORT `mlyImages` SET `id` = ?,`captureId` = ?,`captureTimestampMillis` = ?,`path` = ?,`sizeInBytes` = ?,`latitude` = ?,`longitude` = ?,`heading` = ?,`rotationDegrees` = ?,`upload_time` = ?,`upload_handle` = ? WHERE `id` = ?";
      }
    };
  }

  // Suspending insert. The lambda runs on a writable connection inside a transaction (read-only
  // false, in-transaction true). The returned Object is either the coroutine result or a
  // suspension marker, as with any Java call to a Kotlin suspend function.
  @Override
  public Object insertLocalCapture(final MLYCaptureEntity capture,
      final Continuation<? super Unit> $completion) {
    // A null entity is rejected before any database work, so the failure appears at the call site
    // rather than inside a bind call.
    if (capture == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMLYCaptureEntity.insert(_connection, capture);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Single-image form of the replace-on-conflict insert; it runs in its own write transaction.
  @Override
  public Object insertImage(final MLYImageEntity image,
      final Continuation<? super Unit> $completion) {
    if (image == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMLYImageEntity.insert(_connection, image);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Inserts the whole list through one adapter call inside one transaction. If any row's insert
  // throws, the transaction is rolled back and none of the list is kept. An empty list writes
  // nothing.
  @Override
  public Object insertImages(final List<MLYImageEntity> images,
      final Continuation<? super Unit> $completion) {
    if (images == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMLYImageEntity.insert(_connection, images);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Removes the capture row with the entity's id. The adapter's row count is discarded, so a
  // missing row goes unreported.
  @Override
  public Object deleteLocalCapture(final MLYCaptureEntity capture,
      final Continuation<? super Unit> $completion) {
    if (capture == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __deleteAdapterOfMLYCaptureEntity.handle(_connection, capture);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns the number of image rows removed: 0 when no row has the entity's id.
  @Override
  public Object deleteImage(final MLYImageEntity image,
      final Continuation<? super Integer> $completion) {
    if (image == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The count starts at 0 and the adapter's count is added to it, so the lambda returns a
      // plain int that becomes the Integer result.
      int _result = 0;
      _result += __deleteAdapterOfMLYImageEntity.handle(_connection, image);
      return _result;
    }, $completion);
  }

  // Overwrites the stored capture with the entity's values. No row is created when the id is
  // absent.
  @Override
  public Object updateLocalCapture(final MLYCaptureEntity capture,
      final Continuation<? super Unit> $completion) {
    if (capture == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfMLYCaptureEntity.handle(_connection, capture);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Overwrites the image row with the same id, upload fields included. Passing an entity with null
  // upload fields therefore clears a recorded upload.
  @Override
  public Object updateImage(final MLYImageEntity image,
      final Continuation<? super Unit> $completion) {
    if (image == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfMLYImageEntity.handle(_connection, image);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Runs the superclass body inside one transaction opened by performInTransactionSuspending. DAO
  // calls made inside it share that transaction, so they commit together, or roll back together if
  // the body throws.
  @Override
  public Object deleteCaptureWithImages(final String captureId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> super.deleteCaptureWithImages(captureId, __cont), $completion);
  }

  // Runs the superclass body for this capture and image list in one transaction, so whatever
  // writes it makes are committed or rolled back as a unit.
  @Override
  public Object insertCaptureWithImages(final MLYCaptureEntity capture,
      final List<MLYImageEntity> images, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> super.insertCaptureWithImages(capture, images, __cont), $completion);
  }

  // Runs the superclass body for this image and capture in one transaction, so its writes either
  // all persist or none do.
  @Override
  public Object insertImageAndUpdateCapture(final MLYImageEntity image,
      final MLYCaptureEntity capture, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> super.insertImageAndUpdateCapture(image, capture, __cont), $completion);
  }

  // Loads every capture, oldest captureTimestampMillis first, on a read-only connection outside
  // any transaction. An empty table gives an empty list, never null.
  @Override
  public Object getCaptures(final Continuation<? super List<MLYCaptureEntity>> $completion) {
    final String _sql = "SELECT * FROM mlyCaptures ORDER BY captureTimestampMillis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      // The prepared statement belongs to this lambda and is closed in finally. That holds even
      // when a column lookup or a converter call throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are resolved by name once per query, before the row loop.
        // getColumnIndexOrThrow throws if a column the entity needs is missing from the result.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPrivateFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privateFolderPath");
        final int _columnIndexOfVrsFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vrsFolderPath");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfUploadRetriesCounter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadRetriesCounter");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfPreviewImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewImagePath");
        final int _columnIndexOfImageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageCount");
        final int _columnIndexOfDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distance");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfAppName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appName");
        final int _columnIndexOfAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appVersion");
        final List<MLYCaptureEntity> _result = new ArrayList<MLYCaptureEntity>();
        // step() moves to the next row and returns false after the last one. The loop therefore
        // adds one entity per row, in ORDER BY order.
        while (_stmt.step()) {
          final MLYCaptureEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpName;
          _tmpName = _stmt.getText(_columnIndexOfName);
          final String _tmpPrivateFolderPath;
          _tmpPrivateFolderPath = _stmt.getText(_columnIndexOfPrivateFolderPath);
          final String _tmpVrsFolderPath;
          // Nullable columns are checked with isNull first, so that SQL NULL becomes Java null
          // rather than being read as text.
          if (_stmt.isNull(_columnIndexOfVrsFolderPath)) {
            _tmpVrsFolderPath = null;
          } else {
            _tmpVrsFolderPath = _stmt.getText(_columnIndexOfVrsFolderPath);
          }
          final MLYCaptureState _tmpState;
          final String _tmp;
          _tmp = _stmt.getText(_columnIndexOfState);
          // Stored text is turned back into a state by the same converter instance that the write
          // adapters use.
          _tmpState = __mLYCapturesConverter.fromStringToCaptureState(_tmp);
          final int _tmpUploadRetriesCounter;
          // Integer columns come back as long and are narrowed with an int cast. A stored value
          // above Integer.MAX_VALUE would wrap; for example, 2147483648 becomes -2147483648.
          _tmpUploadRetriesCounter = (int) (_stmt.getLong(_columnIndexOfUploadRetriesCounter));
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpTimeZone;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          final String _tmpPreviewImagePath;
          if (_stmt.isNull(_columnIndexOfPreviewImagePath)) {
            _tmpPreviewImagePath = null;
          } else {
            _tmpPreviewImagePath = _stmt.getText(_columnIndexOfPreviewImagePath);
          }
          final int _tmpImageCount;
          _tmpImageCount = (int) (_stmt.getLong(_columnIndexOfImageCount));
          final float _tmpDistance;
          // distance is read as a double and cast to float, which keeps about seven significant
          // digits. Values that were written from a float come back unchanged.
          _tmpDistance = (float) (_stmt.getDouble(_columnIndexOfDistance));
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final String _tmpAppName;
          _tmpAppName = _stmt.getText(_columnIndexOfAppName);
          final String _tmpAppVersion;
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion);
          // Constructor arguments are positional, and several neighbours share a type, for example
          // id, name, privateFolderPath and vrsFolderPath are all String. Their order must match
          // the entity's constructor, because a swap would still compile.
          _item = new MLYCaptureEntity(_tmpId,_tmpName,_tmpPrivateFolderPath,_tmpVrsFolderPath,_tmpState,_tmpUploadRetriesCounter,_tmpCaptureTimestampMillis,_tmpTimeZone,_tmpPreviewImagePath,_tmpImageCount,_tmpDistance,_tmpSizeInBytes,_tmpAppName,_tmpAppVersion);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Loads the captures whose id is in the list, ordered by captureTimestampMillis rather than by
  // list order. Ids with no stored row are simply absent from the result.
  @Override
  public Object getCaptures(final List<String> ids,
      final Continuation<? super List<MLYCaptureEntity>> $completion) {
    // The SQL is built on every call because the number of ? markers depends on the list size.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM mlyCaptures WHERE id IN (");
    final int _inputSize = ids.size();
    // appendPlaceholders writes one ? per id, separated by commas, so 3 ids give IN (?,?,?). A
    // null list throws at ids.size() before any database work.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY captureTimestampMillis ASC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Ids are bound from position 1 in iteration order, one per placeholder. A duplicate id is
        // bound twice, but each matching row still appears only once.
        int _argIndex = 1;
        for (String _item_1 : ids) {
          _stmt.bindText(_argIndex, _item_1);
          _argIndex++;
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPrivateFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privateFolderPath");
        final int _columnIndexOfVrsFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vrsFolderPath");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfUploadRetriesCounter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadRetriesCounter");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfPreviewImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewImagePath");
        final int _columnIndexOfImageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageCount");
        final int _columnIndexOfDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distance");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfAppName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appName");
        final int _columnIndexOfAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appVersion");
        final List<MLYCaptureEntity> _result = new ArrayList<MLYCaptureEntity>();
        while (_stmt.step()) {
          final MLYCaptureEntity _item_2;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpName;
          _tmpName = _stmt.getText(_columnIndexOfName);
          final String _tmpPrivateFolderPath;
          _tmpPrivateFolderPath = _stmt.getText(_columnIndexOfPrivateFolderPath);
          final String _tmpVrsFolderPath;
          if (_stmt.isNull(_columnIndexOfVrsFolderPath)) {
            _tmpVrsFolderPath = null;
          } else {
            _tmpVrsFolderPath = _stmt.getText(_columnIndexOfVrsFolderPath);
          }
          final MLYCaptureState _tmpState;
          final String _tmp;
          _tmp = _stmt.getText(_columnIndexOfState);
          _tmpState = __mLYCapturesConverter.fromStringToCaptureState(_tmp);
          final int _tmpUploadRetriesCounter;
          _tmpUploadRetriesCounter = (int) (_stmt.getLong(_columnIndexOfUploadRetriesCounter));
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpTimeZone;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          final String _tmpPreviewImagePath;
          if (_stmt.isNull(_columnIndexOfPreviewImagePath)) {
            _tmpPreviewImagePath = null;
          } else {
            _tmpPreviewImagePath = _stmt.getText(_columnIndexOfPreviewImagePath);
          }
          final int _tmpImageCount;
          _tmpImageCount = (int) (_stmt.getLong(_columnIndexOfImageCount));
          final float _tmpDistance;
          _tmpDistance = (float) (_stmt.getDouble(_columnIndexOfDistance));
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final String _tmpAppName;
          _tmpAppName = _stmt.getText(_columnIndexOfAppName);
          final String _tmpAppVersion;
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion);
          _item_2 = new MLYCaptureEntity(_tmpId,_tmpName,_tmpPrivateFolderPath,_tmpVrsFolderPath,_tmpState,_tmpUploadRetriesCounter,_tmpCaptureTimestampMillis,_tmpTimeZone,_tmpPreviewImagePath,_tmpImageCount,_tmpDistance,_tmpSizeInBytes,_tmpAppName,_tmpAppVersion);
          _result.add(_item_2);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a Flow that runs the full capture query when collected and again each time mlyCaptures
  // is reported changed. Every run emits the whole list.
  @Override
  public Flow<List<MLYCaptureEntity>> getCapturesAsFlow() {
    final String _sql = "SELECT * FROM mlyCaptures ORDER BY captureTimestampMillis ASC";
    // The table-name array decides which changes cause a re-run. false means the query does not
    // run inside a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"mlyCaptures"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPrivateFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privateFolderPath");
        final int _columnIndexOfVrsFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vrsFolderPath");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfUploadRetriesCounter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadRetriesCounter");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfPreviewImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewImagePath");
        final int _columnIndexOfImageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageCount");
        final int _columnIndexOfDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distance");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfAppName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appName");
        final int _columnIndexOfAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appVersion");
        final List<MLYCaptureEntity> _result = new ArrayList<MLYCaptureEntity>();
        while (_stmt.step()) {
          final MLYCaptureEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpName;
          _tmpName = _stmt.getText(_columnIndexOfName);
          final String _tmpPrivateFolderPath;
          _tmpPrivateFolderPath = _stmt.getText(_columnIndexOfPrivateFolderPath);
          final String _tmpVrsFolderPath;
          if (_stmt.isNull(_columnIndexOfVrsFolderPath)) {
            _tmpVrsFolderPath = null;
          } else {
            _tmpVrsFolderPath = _stmt.getText(_columnIndexOfVrsFolderPath);
          }
          final MLYCaptureState _tmpState;
          final String _tmp;
          _tmp = _stmt.getText(_columnIndexOfState);
          _tmpState = __mLYCapturesConverter.fromStringToCaptureState(_tmp);
          final int _tmpUploadRetriesCounter;
          _tmpUploadRetriesCounter = (int) (_stmt.getLong(_columnIndexOfUploadRetriesCounter));
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpTimeZone;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          final String _tmpPreviewImagePath;
          if (_stmt.isNull(_columnIndexOfPreviewImagePath)) {
            _tmpPreviewImagePath = null;
          } else {
            _tmpPreviewImagePath = _stmt.getText(_columnIndexOfPreviewImagePath);
          }
          final int _tmpImageCount;
          _tmpImageCount = (int) (_stmt.getLong(_columnIndexOfImageCount));
          final float _tmpDistance;
          _tmpDistance = (float) (_stmt.getDouble(_columnIndexOfDistance));
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final String _tmpAppName;
          _tmpAppName = _stmt.getText(_columnIndexOfAppName);
          final String _tmpAppVersion;
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion);
          _item = new MLYCaptureEntity(_tmpId,_tmpName,_tmpPrivateFolderPath,_tmpVrsFolderPath,_tmpState,_tmpUploadRetriesCounter,_tmpCaptureTimestampMillis,_tmpTimeZone,_tmpPreviewImagePath,_tmpImageCount,_tmpDistance,_tmpSizeInBytes,_tmpAppName,_tmpAppVersion);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Single-capture lookup by id. The suspend result is null when no row matches.
  @Override
  public Object getCapture(final String id,
      final Continuation<? super MLYCaptureEntity> $completion) {
    // LIMIT 1 stops at the first match, so at most one entity is built.
    final String _sql = "SELECT * FROM mlyCaptures WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPrivateFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privateFolderPath");
        final int _columnIndexOfVrsFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vrsFolderPath");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfUploadRetriesCounter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadRetriesCounter");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfPreviewImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewImagePath");
        final int _columnIndexOfImageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageCount");
        final int _columnIndexOfDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distance");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfAppName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appName");
        final int _columnIndexOfAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appVersion");
        final MLYCaptureEntity _result;
        // A single step() replaces the loop: true means a row exists and is mapped, and false
        // leaves the result null.
        if (_stmt.step()) {
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpName;
          _tmpName = _stmt.getText(_columnIndexOfName);
          final String _tmpPrivateFolderPath;
          _tmpPrivateFolderPath = _stmt.getText(_columnIndexOfPrivateFolderPath);
          final String _tmpVrsFolderPath;
          if (_stmt.isNull(_columnIndexOfVrsFolderPath)) {
            _tmpVrsFolderPath = null;
          } else {
            _tmpVrsFolderPath = _stmt.getText(_columnIndexOfVrsFolderPath);
          }
          final MLYCaptureState _tmpState;
          final String _tmp;
          _tmp = _stmt.getText(_columnIndexOfState);
          _tmpState = __mLYCapturesConverter.fromStringToCaptureState(_tmp);
          final int _tmpUploadRetriesCounter;
          _tmpUploadRetriesCounter = (int) (_stmt.getLong(_columnIndexOfUploadRetriesCounter));
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpTimeZone;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          final String _tmpPreviewImagePath;
          if (_stmt.isNull(_columnIndexOfPreviewImagePath)) {
            _tmpPreviewImagePath = null;
          } else {
            _tmpPreviewImagePath = _stmt.getText(_columnIndexOfPreviewImagePath);
          }
          final int _tmpImageCount;
          _tmpImageCount = (int) (_stmt.getLong(_columnIndexOfImageCount));
          final float _tmpDistance;
          _tmpDistance = (float) (_stmt.getDouble(_columnIndexOfDistance));
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final String _tmpAppName;
          _tmpAppName = _stmt.getText(_columnIndexOfAppName);
          final String _tmpAppVersion;
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion);
          _result = new MLYCaptureEntity(_tmpId,_tmpName,_tmpPrivateFolderPath,_tmpVrsFolderPath,_tmpState,_tmpUploadRetriesCounter,_tmpCaptureTimestampMillis,_tmpTimeZone,_tmpPreviewImagePath,_tmpImageCount,_tmpDistance,_tmpSizeInBytes,_tmpAppName,_tmpAppVersion);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Observable form of getCapture. It emits the capture, or null while no row has that id, and
  // emits again after any change to mlyCaptures, including changes to other captures.
  @Override
  public Flow<MLYCaptureEntity> getCaptureAsFlow(final String id) {
    final String _sql = "SELECT * FROM mlyCaptures WHERE id = ? LIMIT 1";
    return FlowUtil.createFlow(__db, false, new String[] {"mlyCaptures"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is captured by the lambda, so every re-run queries the id given when the Flow was
        // created.
        _stmt.bindText(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPrivateFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privateFolderPath");
        final int _columnIndexOfVrsFolderPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vrsFolderPath");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfUploadRetriesCounter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadRetriesCounter");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfPreviewImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewImagePath");
        final int _columnIndexOfImageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageCount");
        final int _columnIndexOfDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distance");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfAppName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appName");
        final int _columnIndexOfAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appVersion");
        final MLYCaptureEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpName;
          _tmpName = _stmt.getText(_columnIndexOfName);
          final String _tmpPrivateFolderPath;
          _tmpPrivateFolderPath = _stmt.getText(_columnIndexOfPrivateFolderPath);
          final String _tmpVrsFolderPath;
          if (_stmt.isNull(_columnIndexOfVrsFolderPath)) {
            _tmpVrsFolderPath = null;
          } else {
            _tmpVrsFolderPath = _stmt.getText(_columnIndexOfVrsFolderPath);
          }
          final MLYCaptureState _tmpState;
          final String _tmp;
          _tmp = _stmt.getText(_columnIndexOfState);
          _tmpState = __mLYCapturesConverter.fromStringToCaptureState(_tmp);
          final int _tmpUploadRetriesCounter;
          _tmpUploadRetriesCounter = (int) (_stmt.getLong(_columnIndexOfUploadRetriesCounter));
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpTimeZone;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          final String _tmpPreviewImagePath;
          if (_stmt.isNull(_columnIndexOfPreviewImagePath)) {
            _tmpPreviewImagePath = null;
          } else {
            _tmpPreviewImagePath = _stmt.getText(_columnIndexOfPreviewImagePath);
          }
          final int _tmpImageCount;
          _tmpImageCount = (int) (_stmt.getLong(_columnIndexOfImageCount));
          final float _tmpDistance;
          _tmpDistance = (float) (_stmt.getDouble(_columnIndexOfDistance));
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final String _tmpAppName;
          _tmpAppName = _stmt.getText(_columnIndexOfAppName);
          final String _tmpAppVersion;
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion);
          _result = new MLYCaptureEntity(_tmpId,_tmpName,_tmpPrivateFolderPath,_tmpVrsFolderPath,_tmpState,_tmpUploadRetriesCounter,_tmpCaptureTimestampMillis,_tmpTimeZone,_tmpPreviewImagePath,_tmpImageCount,_tmpDistance,_tmpSizeInBytes,_tmpAppName,_tmpAppVersion);
        } else {
          // A deleted capture shows up as a null emission rather than ending the Flow.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns one image belonging to the capture, or null if the capture has none.
  @Override
  public Object getFirstImageOfCapture(final String captureId,
      final Continuation<? super MLYImageEntity> $completion) {
    // There is no ORDER BY, so SQLite returns whichever matching row it reaches first. This is not
    // necessarily the image with the smallest captureTimestampMillis.
    final String _sql = "SELECT * FROM mlyImages WHERE captureId = ?  LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, captureId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final MLYImageEntity _result;
        // A capture with no images makes step() return false, which leaves the result null.
        if (_stmt.step()) {
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _result = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits every image across all captures, oldest first, and emits again after any change to
  // mlyImages.
  @Override
  public Flow<List<MLYImageEntity>> getImagesAsFlow() {
    final String _sql = "SELECT * FROM mlyImages ORDER BY captureTimestampMillis ASC";
    // Only mlyImages is watched, so changes to mlyCaptures never produce a new list here.
    return FlowUtil.createFlow(__db, false, new String[] {"mlyImages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final List<MLYImageEntity> _result = new ArrayList<MLYImageEntity>();
        while (_stmt.step()) {
          final MLYImageEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _item = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Per-capture image Flow. It still re-runs on any mlyImages change, including changes to other
  // captures' images, because change tracking works per table.
  @Override
  public Flow<List<MLYImageEntity>> getImagesAsFlow(final String captureId) {
    final String _sql = "SELECT * FROM mlyImages WHERE captureId = ?  ORDER BY captureTimestampMillis ASC";
    return FlowUtil.createFlow(__db, false, new String[] {"mlyImages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The capture id is fixed when the Flow is created, and each re-run binds it again.
        _stmt.bindText(_argIndex, captureId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final List<MLYImageEntity> _result = new ArrayList<MLYImageEntity>();
        while (_stmt.step()) {
          final MLYImageEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _item = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot list of a capture's images, oldest first. An unknown capture id gives an empty list.
  @Override
  public Object getImages(final String captureId,
      final Continuation<? super List<MLYImageEntity>> $completion) {
    final String _sql = "SELECT * FROM mlyImages WHERE captureId = ?  ORDER BY captureTimestampMillis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, captureId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final List<MLYImageEntity> _result = new ArrayList<MLYImageEntity>();
        while (_stmt.step()) {
          final MLYImageEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _item = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot list of all images across captures, oldest first, read on a read-only connection.
  @Override
  public Object getImages(final Continuation<? super List<MLYImageEntity>> $completion) {
    final String _sql = "SELECT * FROM mlyImages ORDER BY captureTimestampMillis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final List<MLYImageEntity> _result = new ArrayList<MLYImageEntity>();
        while (_stmt.step()) {
          final MLYImageEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _item = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Selects the capture's images that still need uploading: those with no upload handle, no upload
  // time, or an upload time strictly before uploadExpirationThreshold.
  @Override
  public Object getImagesToUpload(final String captureId, final long uploadExpirationThreshold,
      final Continuation<? super List<MLYImageEntity>> $completion) {
    // Worked example with a threshold of 1000. A null handle is selected whatever the time. A set
    // handle with a NULL time is selected. A set handle with time 900 is selected as expired. A
    // set handle with time 1000 or later is skipped, because the comparison is strict.
    final String _sql = "SELECT * FROM mlyImages WHERE captureId = ? AND (upload_handle IS NULL OR upload_time IS NULL OR upload_time < ?) ORDER BY captureTimestampMillis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, captureId);
        // The threshold fills position 2, the second ? in the SQL. It must use the same time unit
        // as the upload_time values that markUploaded stores.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, uploadExpirationThreshold);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final List<MLYImageEntity> _result = new ArrayList<MLYImageEntity>();
        while (_stmt.step()) {
          final MLYImageEntity _item;
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _item = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Single image by id, or null when no row has that id.
  @Override
  public Object getImage(final String id, final Continuation<? super MLYImageEntity> $completion) {
    final String _sql = "SELECT * FROM mlyImages WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCaptureId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureId");
        final int _columnIndexOfCaptureTimestampMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureTimestampMillis");
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfSizeInBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeInBytes");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfRotationDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationDegrees");
        final int _columnIndexOfUploadTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_time");
        final int _columnIndexOfUploadHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_handle");
        final MLYImageEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          _tmpId = _stmt.getText(_columnIndexOfId);
          final String _tmpCaptureId;
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId);
          final long _tmpCaptureTimestampMillis;
          _tmpCaptureTimestampMillis = _stmt.getLong(_columnIndexOfCaptureTimestampMillis);
          final String _tmpPath;
          _tmpPath = _stmt.getText(_columnIndexOfPath);
          final long _tmpSizeInBytes;
          _tmpSizeInBytes = _stmt.getLong(_columnIndexOfSizeInBytes);
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final float _tmpHeading;
          _tmpHeading = (float) (_stmt.getDouble(_columnIndexOfHeading));
          final int _tmpRotationDegrees;
          _tmpRotationDegrees = (int) (_stmt.getLong(_columnIndexOfRotationDegrees));
          final Long _tmpUploadTime;
          if (_stmt.isNull(_columnIndexOfUploadTime)) {
            _tmpUploadTime = null;
          } else {
            _tmpUploadTime = _stmt.getLong(_columnIndexOfUploadTime);
          }
          final String _tmpUploadHandle;
          if (_stmt.isNull(_columnIndexOfUploadHandle)) {
            _tmpUploadHandle = null;
          } else {
            _tmpUploadHandle = _stmt.getText(_columnIndexOfUploadHandle);
          }
          _result = new MLYImageEntity(_tmpId,_tmpCaptureId,_tmpCaptureTimestampMillis,_tmpPath,_tmpSizeInBytes,_tmpLatitude,_tmpLongitude,_tmpHeading,_tmpRotationDegrees,_tmpUploadTime,_tmpUploadHandle);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes the capture row with this id. An unknown id deletes nothing and is not reported.
  @Override
  public Object deleteCapture(final String captureId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM mlyCaptures WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, captureId);
        // One step() executes the DELETE; there are no rows to read back.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every capture whose stored imageCount is 0, in one write transaction.
  @Override
  public Object deleteCapturesWithoutImages(final Continuation<? super Unit> $completion) {
    // The filter reads the imageCount column, not the mlyImages table. Its result therefore
    // depends on imageCount matching the images actually stored: a capture that has image rows but
    // a count of 0 is still deleted.
    final String _sql = "DELETE FROM mlyCaptures WHERE imageCount = 0";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Records an upload for one image by setting its handle and time. Unlike the other writes it is
  // not suspending, so it blocks the calling thread until the write transaction ends.
  @Override
  public void markUploaded(final String id, final String uploadHandle, final long uploadTime) {
    final String _sql = "UPDATE mlyImages SET upload_handle = ?, upload_time= ? WHERE id=?";
    // performBlocking takes the same read-only and in-transaction flags as performSuspending. The
    // lambda returns null because it has to return a value while this method is void.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Parameter order follows the SQL: handle first, time second, and the id third in the
        // WHERE clause. An unknown id updates nothing and raises no error.
        _stmt.bindText(_argIndex, uploadHandle);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, uploadTime);
        _argIndex = 3;
        _stmt.bindText(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes an image by id and returns how many rows the DELETE removed: 0 for an unknown id.
  @Override
  public Object deleteImage(final String imageId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM mlyImages WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, imageId);
        _stmt.step();
        // The count is read from the connection right after step(), so it reflects this DELETE,
        // the last statement run on that connection.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every image row of one capture. This statement only touches mlyImages.
  @Override
  public Object deleteImages(final String captureId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM mlyImages WHERE captureId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, captureId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists the converters that must be supplied from outside. It is empty because the only
  // converter used here is created by this class's own field initialiser.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
