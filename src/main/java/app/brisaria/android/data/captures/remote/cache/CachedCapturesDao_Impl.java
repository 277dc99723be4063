/*
 * Stores and reads CachedCaptureEntity rows in the `captures` table of a Room database. Inserts go
 * through one insert adapter, built in the constructor, that binds fifteen entity fields to
 * fifteen placeholders. getResults pages through the table with LIMIT and rebuilds each entity
 * column by column. deleteAll empties the table. Every method runs its work through
 * DBUtil.performBlocking on the shared __db: writes run in a transaction, and reads run read-only.
 */
package app.brisaria.android.data.captures.remote.cache;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "this-escape"})
public final class CachedCapturesDao_Impl implements CachedCapturesDao {
  // Shared database handle; every query and write in this class opens its connection through it.
  private final RoomDatabase __db;

  // Created once per DAO instance and reused by every insertAll call.
  private final EntityInsertAdapter<CachedCaptureEntity> __insertAdapterOfCachedCaptureEntity;

  public CachedCapturesDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCachedCaptureEntity = new EntityInsertAdapter<CachedCaptureEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // INSERT OR ABORT makes a constraint conflict fail the statement instead of replacing or
        // skipping the row. The fifteen placeholders line up, in order, with the bind indexes 1 to
        // 15 below.
        return "INSERT OR ABORT INTO `captures` (`captureKey`,`createdAtSeconds`,`capturesAtSeconds`,`timezone`,`clusterId`,`type`,`status`,`anonymizationStatus`,`initialProcessingStatus`,`tilerStatus`,`userId`,`itemCount`,`thumbUrl`,`imageId`,`errorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CachedCaptureEntity entity) {
        // Bind indexes are 1-based and follow the column list in the query. Timezone, thumbUrl and
        // imageId are the only fields checked for null; the rest are bound directly.
        statement.bindText(1, entity.getKey());
        statement.bindLong(2, entity.getCreatedAtSeconds());
        statement.bindLong(3, entity.getCapturedAtSeconds());
        // A null timezone is written as SQL NULL, and getResults reads it back as null.
        if (entity.getTimezone() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTimezone());
        }
        statement.bindText(5, entity.getClusterId());
        statement.bindText(6, entity.getType());
        statement.bindText(7, entity.getStatus());
        statement.bindText(8, entity.getAnonymizationStatus());
        statement.bindText(9, entity.getInitialProcessingStatus());
        statement.bindText(10, entity.getTilerStatus());
        statement.bindText(11, entity.getUserId());
        statement.bindLong(12, entity.getItemCount());
        if (entity.getThumbUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getThumbUrl());
        }
        if (entity.getImageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getImageId());
        }
        statement.bindText(15, entity.getErrorCode());
      }
    };
  }

  @Override
  public void insertAll(final List<CachedCaptureEntity> captures) {
    // Rejects a null list before any connection is opened.
    if (captures == null) throw new NullPointerException();
    // The arguments are read-only false and in-transaction true, so the whole list is written as
    // one transaction.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedCaptureEntity.insert(_connection, captures);
      return null;
    });
  }

  @Override
  public List<CachedCaptureEntity> getResults(final int offset, final int amount) {
    // Uses the SQLite "LIMIT a, b" form, where the first value skips rows and the second caps the
    // count. For example, offset 20 and amount 10 return at most ten rows after skipping twenty.
    final String _sql = "SELECT * FROM captures LIMIT (?), (?)";
    // The arguments are read-only true and in-transaction false, because this only reads.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The offset is widened to long for bindLong; amount is widened implicitly on the next
        // bind.
        long _tmpOffset = offset;
        _stmt.bindLong(_argIndex, _tmpOffset);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, amount);
        // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
        // throws if a name is absent from the result. Note that the stored column
        // "capturesAtSeconds" supplies the capturedAtSeconds value.
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureKey");
        final int _columnIndexOfCreatedAtSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtSeconds");
        final int _columnIndexOfCapturedAtSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "capturesAtSeconds");
        final int _columnIndexOfTimezone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timezone");
        final int _columnIndexOfClusterId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clusterId");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfAnonymizationStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anonymizationStatus");
        final int _columnIndexOfInitialProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "initialProcessingStatus");
        final int _columnIndexOfTilerStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tilerStatus");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfItemCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemCount");
        final int _columnIndexOfThumbUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "thumbUrl");
        final int _columnIndexOfImageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageId");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final List<CachedCaptureEntity> _result = new ArrayList<CachedCaptureEntity>();
        // step() moves to the next row and returns false when none is left, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          final CachedCaptureEntity _item;
          final String _tmpKey;
          _tmpKey = _stmt.getText(_columnIndexOfKey);
          final long _tmpCreatedAtSeconds;
          _tmpCreatedAtSeconds = _stmt.getLong(_columnIndexOfCreatedAtSeconds);
          final long _tmpCapturedAtSeconds;
          _tmpCapturedAtSeconds = _stmt.getLong(_columnIndexOfCapturedAtSeconds);
          final String _tmpTimezone;
          // Only the three nullable columns are checked with isNull before reading; the others are
          // read directly.
          if (_stmt.isNull(_columnIndexOfTimezone)) {
            _tmpTimezone = null;
          } else {
            _tmpTimezone = _stmt.getText(_columnIndexOfTimezone);
          }
          final String _tmpClusterId;
          _tmpClusterId = _stmt.getText(_columnIndexOfClusterId);
          final String _tmpType;
          _tmpType = _stmt.getText(_columnIndexOfType);
          final String _tmpStatus;
          _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          final String _tmpAnonymizationStatus;
          _tmpAnonymizationStatus = _stmt.getText(_columnIndexOfAnonymizationStatus);
          final String _tmpInitialProcessingStatus;
          _tmpInitialProcessingStatus = _stmt.getText(_columnIndexOfInitialProcessingStatus);
          final String _tmpTilerStatus;
          _tmpTilerStatus = _stmt.getText(_columnIndexOfTilerStatus);
          final String _tmpUserId;
          _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          final int _tmpItemCount;
          // itemCount is read as a 64-bit integer and narrowed to int, so a stored value outside
          // the int range wraps around.
          _tmpItemCount = (int) (_stmt.getLong(_columnIndexOfItemCount));
          final String _tmpThumbUrl;
          if (_stmt.isNull(_columnIndexOfThumbUrl)) {
            _tmpThumbUrl = null;
          } else {
            _tmpThumbUrl = _stmt.getText(_columnIndexOfThumbUrl);
          }
          final String _tmpImageId;
          if (_stmt.isNull(_columnIndexOfImageId)) {
            _tmpImageId = null;
          } else {
            _tmpImageId = _stmt.getText(_columnIndexOfImageId);
          }
          final String _tmpErrorCode;
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode);
          // The argument order must match the entity constructor, which mirrors the column order
          // used in the insert.
          _item = new CachedCaptureEntity(_tmpKey,_tmpCreatedAtSeconds,_tmpCapturedAtSeconds,_tmpTimezone,_tmpClusterId,_tmpType,_tmpStatus,_tmpAnonymizationStatus,_tmpInitialProcessingStatus,_tmpTilerStatus,_tmpUserId,_tmpItemCount,_tmpThumbUrl,_tmpImageId,_tmpErrorCode);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAll() {
    final String _sql = "DELETE FROM captures";
    // The delete runs as a write inside a transaction, the same as insertAll.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step executes the DELETE; it returns no rows to read.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters, so it returns an empty list.
    return Collections.emptyList();
  }
}
