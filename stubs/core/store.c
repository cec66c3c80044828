/* Stand-in core, part of the stand-in for the app's native core library (libcairn_mobile.so); it
 * is NOT the real core. This file: the Store, on SQLite (key/values, the upload queue, skipped
 * entries). One lock serialises the Store calls; it is let go while a file is being sent. */
#include "core.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { PLANNED = 1, SENT, DONE, FAILED, SKIPPED };   /* UploadState, wire values */
enum { NEXTCLOUD = 1, ORIGINAL };                     /* NameStyle */

static const char *SCHEMA =
  "CREATE TABLE IF NOT EXISTS kv(key TEXT PRIMARY KEY, value BLOB NOT NULL);"
  "CREATE TABLE IF NOT EXISTS uploads("
  " id INTEGER PRIMARY KEY AUTOINCREMENT,"
  " asset TEXT NOT NULL, kind INTEGER NOT NULL, idx INTEGER NOT NULL,"
  " original_name TEXT NOT NULL, folder TEXT NOT NULL, path TEXT NOT NULL,"
  " object TEXT NOT NULL DEFAULT '', revision TEXT NOT NULL DEFAULT '',"
  " state INTEGER NOT NULL DEFAULT 1, job TEXT, tries INTEGER NOT NULL DEFAULT 0,"
  " error TEXT, name TEXT, seq INTEGER, done_object TEXT,"
  " done_order INTEGER,"                        /* rises with each upload that is done */
  " UNIQUE(asset, kind, idx));"
  "CREATE TABLE IF NOT EXISTS skipped(folder TEXT NOT NULL, object TEXT NOT NULL,"
  " display TEXT NOT NULL, reason TEXT NOT NULL, PRIMARY KEY(folder, object));";

#define COLS "id, asset, kind, idx, original_name, folder, path, object, revision, state, job," \
             " tries, error, name, seq, done_object"

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define NONE ((RustBuffer){0, 0, NULL})

/* A prepared statement with its parameters bound. fmt: 'i' int64, 't' text (NULL binds NULL),
 * 'b' blob (pointer, int length). NULL with the error set in st when the SQL fails. */
static sqlite3_stmt *query(Store *s, CallStatus *st, const char *sql, const char *fmt, ...) {
  sqlite3_stmt *q;
  if (sqlite3_prepare_v2(s->db, sql, -1, &q, NULL) != SQLITE_OK) {
    fail(st, E_FAILED, 0, sqlite3_errmsg(s->db));
    return NULL;
  }
  va_list a;
  va_start(a, fmt);
  for (int k = 1; fmt[k - 1]; k++) {
    if (fmt[k - 1] == 'i') sqlite3_bind_int64(q, k, va_arg(a, int64_t));
    else if (fmt[k - 1] == 't') sqlite3_bind_text(q, k, va_arg(a, const char *), -1, SQLITE_TRANSIENT);
    else { const void *p = va_arg(a, const void *); sqlite3_bind_blob(q, k, p, va_arg(a, int), SQLITE_TRANSIENT); }
  }
  va_end(a);
  return q;
}

/* Runs a statement to its end: the rows it changed, or -1 with the error set. */
static int done(Store *s, sqlite3_stmt *q, CallStatus *st) {
  if (!q) return -1;
  int rc;
  while ((rc = sqlite3_step(q)) == SQLITE_ROW) {}
  sqlite3_finalize(q);
  if (rc != SQLITE_DONE) { fail(st, E_FAILED, 0, sqlite3_errmsg(s->db)); return -1; }
  return sqlite3_changes(s->db);
}

static const char *col(sqlite3_stmt *q, int k) {
  return sqlite3_column_type(q, k) == SQLITE_NULL ? NULL : (const char *)sqlite3_column_text(q, k);
}

/* One Upload record from a row of COLS, fields in FfiConverterTypeUpload's order. */
static void put_upload(Out *o, sqlite3_stmt *q) {
  out_u64(o, sqlite3_column_int64(q, 0));
  out_str(o, col(q, 1));
  out_u32(o, sqlite3_column_int(q, 2));
  out_u32(o, sqlite3_column_int64(q, 3));
  for (int k = 4; k <= 8; k++) out_str(o, col(q, k));   /* original_name .. revision */
  out_u32(o, sqlite3_column_int(q, 9));
  out_opt_str(o, col(q, 10));
  out_u32(o, sqlite3_column_int64(q, 11));
  out_opt_str(o, col(q, 12));
  out_opt_str(o, col(q, 13));
  out_u8(o, sqlite3_column_type(q, 14) != SQLITE_NULL);
  if (sqlite3_column_type(q, 14) != SQLITE_NULL) out_u64(o, sqlite3_column_int64(q, 14));
  out_opt_str(o, col(q, 15));
}

/* Writes the upload with that id (after an Option flag when opt); 0 when there is none. */
static int put_one(Store *s, Out *o, int64_t id, int opt, CallStatus *st) {
  sqlite3_stmt *q = query(s, st, "SELECT " COLS " FROM uploads WHERE id = ?", "i", id);
  if (!q) return -1;
  int found = sqlite3_step(q) == SQLITE_ROW;
  if (opt) out_u8(o, found);
  if (found) put_upload(o, q);
  sqlite3_finalize(q);
  return found;
}

/* The upload with that id as the result, or NotFound. */
static RustBuffer one(Store *s, int64_t id, CallStatus *st) {
  Out o = {0};
  int found = put_one(s, &o, id, 0, st);
  if (found == 1) return out_done(&o);
  free(o.data);
  if (found == 0) fail(st, E_NOT_FOUND, 0, "no such upload");
  return NONE;
}

/* A list of the uploads a query gives. */
static RustBuffer list(sqlite3_stmt *q) {
  Out o = {0};
  uint32_t n = 0;
  out_u32(&o, 0);
  while (sqlite3_step(q) == SQLITE_ROW) { put_upload(&o, q); n++; }
  sqlite3_finalize(q);
  o.data[0] = n >> 24; o.data[1] = n >> 16; o.data[2] = n >> 8; o.data[3] = n;
  return out_done(&o);
}

static RustBuffer list_of(uint64_t ptr, CallStatus *st, const char *sql, int state, int32_t limit) {
  LOCK;
  sqlite3_stmt *q = query(OBJ(Store, ptr), st, sql, "ii", (int64_t)state, (int64_t)(uint32_t)limit);
  RustBuffer r = q ? list(q) : NONE;
  UNLOCK;
  return r;
}

/* ---- the object ---- */
uint64_t uniffi_cairn_mobile_fn_constructor_store_open(RustBuffer path, CallStatus *st) {
  char *p = str_of(path);
  Store *s = calloc(1, sizeof *s);
  if (sqlite3_open(p, &s->db) != SQLITE_OK || sqlite3_busy_timeout(s->db, 5000) != SQLITE_OK
      || sqlite3_exec(s->db, SCHEMA, NULL, NULL, NULL) != SQLITE_OK) {
    fail(st, E_FAILED, 0, s->db ? sqlite3_errmsg(s->db) : "cannot open the store");
    sqlite3_close(s->db);
    free(s); free(p);
    return 0;
  }
  free(p);
  return HANDLE(s);
}

/* A store lives until the process ends: a clone is the same handle, and free keeps it. */
uint64_t uniffi_cairn_mobile_fn_clone_store(uint64_t h, CallStatus *st) { (void)st; return h; }
void uniffi_cairn_mobile_fn_free_store(uint64_t h, CallStatus *st) { (void)h; (void)st; }

/* ---- key/values: Option<bytes> and Option<String> share one encoding ---- */
static RustBuffer kv_get(uint64_t ptr, RustBuffer key, CallStatus *st) {
  char *k = str_of(key);
  LOCK;
  Store *s = OBJ(Store, ptr);
  RustBuffer r = NONE;
  sqlite3_stmt *q = query(s, st, "SELECT value FROM kv WHERE key = ?", "t", k);
  if (q) {
    Out o = {0};
    int found = sqlite3_step(q) == SQLITE_ROW;
    out_u8(&o, found);
    if (found) out_bytes(&o, sqlite3_column_blob(q, 0), sqlite3_column_bytes(q, 0));
    sqlite3_finalize(q);
    r = out_done(&o);
  }
  UNLOCK;
  free(k);
  return r;
}

static void kv_set(uint64_t ptr, RustBuffer key, RustBuffer value, CallStatus *st) {
  char *k = str_of(key);
  In i = in_of(value);
  int32_t n = 0;
  uint8_t *v = in_u8(&i) ? in_bytes(&i, &n) : NULL;
  LOCK;
  Store *s = OBJ(Store, ptr);
  if (v) done(s, query(s, st, "INSERT OR REPLACE INTO kv(key, value) VALUES(?, ?)", "tb", k, v, (int)n), st);
  else done(s, query(s, st, "DELETE FROM kv WHERE key = ?", "t", k), st);
  UNLOCK;
  free(k); free(v);
  rb_free(value);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_get(uint64_t ptr, RustBuffer key, CallStatus *st) { return kv_get(ptr, key, st); }
RustBuffer uniffi_cairn_mobile_fn_method_store_get_text(uint64_t ptr, RustBuffer key, CallStatus *st) { return kv_get(ptr, key, st); }
void uniffi_cairn_mobile_fn_method_store_set(uint64_t ptr, RustBuffer key, RustBuffer value, CallStatus *st) { kv_set(ptr, key, value, st); }
void uniffi_cairn_mobile_fn_method_store_set_text(uint64_t ptr, RustBuffer key, RustBuffer value, CallStatus *st) { kv_set(ptr, key, value, st); }

/* ---- planning ---- */
RustBuffer uniffi_cairn_mobile_fn_method_store_plan(uint64_t ptr, RustBuffer dest, RustBuffer resources, CallStatus *st) {
  In d = in_of(dest), r = in_of(resources);
  char *folder = in_str(&d), *base = in_str(&d);
  uint32_t style = in_u32(&d);
  int subfolders = in_u8(&d);
  size_t a = strspn(base, "/"), b = strlen(base);           /* trim '/' both ends */
  while (b > a && base[b - 1] == '/') b--;
  base[b] = 0;
  Out o = {0};
  uint32_t made = 0, n = in_u32(&r);
  out_u32(&o, 0);
  LOCK;
  Store *s = OBJ(Store, ptr);
  int ok = done(s, query(s, st, "BEGIN IMMEDIATE", ""), st) >= 0;
  for (uint32_t k = 0; ok && k < n && r.left; k++) {
    char *asset = in_str(&r);
    int64_t kind = (int32_t)in_u32(&r), idx = in_u32(&r);
    char *orig = in_str(&r);
    int64_t sec = (int64_t)in_u64(&r);
    in_u32(&r);                                              /* nanoseconds: not needed */
    int64_t offset = (int32_t)in_u32(&r);
    time_t t = (time_t)(sec + offset);                       /* local time, read as UTC */
    struct tm tm;
    gmtime_r(&t, &tm);
    char path[4096], name[4096], stamp[64];
    if (subfolders) {
      strftime(stamp, sizeof stamp, "%Y/%m", &tm);
      snprintf(path, sizeof path, "%s%s%s", base + a, base[a] ? "/" : "", stamp);
    } else snprintf(path, sizeof path, "%s", base + a);
    if (style == ORIGINAL) snprintf(name, sizeof name, "%s", orig);
    else {                                                   /* as example() in Photos.kt */
      const char *dot = strrchr(orig, '.');
      strftime(stamp, sizeof stamp, "%y-%m-%d %H-%M-%S %Y", &tm);
      snprintf(name, sizeof name, "%s%s", stamp, dot && dot != orig ? dot : "");
    }
    int c = done(s, query(s, st, "INSERT INTO uploads(asset, kind, idx, original_name, folder, path, name)"
                          " SELECT ?1, ?2, ?3, ?4, ?5, ?6, ?7 WHERE NOT EXISTS (SELECT 1 FROM uploads"
                          " WHERE asset = ?1 AND kind = ?2 AND idx = ?3)", "tiitttt",
                          asset, kind, idx, orig, folder, path, name), st);
    free(asset); free(orig);
    ok = c >= 0;
    if (c == 1) { ok = put_one(s, &o, sqlite3_last_insert_rowid(s->db), 0, st) == 1; made++; }
  }
  if (!ok || done(s, query(s, st, "COMMIT", ""), st) < 0) { ok = 0; done(s, query(s, NULL, "ROLLBACK", ""), NULL); }
  UNLOCK;
  free(folder); free(base);
  rb_free(dest); rb_free(resources);
  if (!ok) { free(o.data); return NONE; }
  o.data[0] = made >> 24; o.data[1] = made >> 16; o.data[2] = made >> 8; o.data[3] = made;
  return out_done(&o);
}

/* ---- reading the queue ---- */
RustBuffer uniffi_cairn_mobile_fn_method_store_pending(uint64_t ptr, int32_t limit, CallStatus *st) {
  return list_of(ptr, st, "SELECT " COLS " FROM uploads WHERE state = ? ORDER BY id LIMIT ?", PLANNED, limit);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_failed(uint64_t ptr, int32_t limit, CallStatus *st) {
  return list_of(ptr, st, "SELECT " COLS " FROM uploads WHERE state = ? ORDER BY id LIMIT ?", FAILED, limit);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_recent(uint64_t ptr, int32_t limit, CallStatus *st) {
  return list_of(ptr, st, "SELECT " COLS " FROM uploads WHERE state = ?"
                 " ORDER BY done_order DESC, id DESC LIMIT ?", DONE, limit);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_stats(uint64_t ptr, CallStatus *st) {
  uint64_t count[6] = {0};
  LOCK;
  sqlite3_stmt *q = query(OBJ(Store, ptr), st, "SELECT state, COUNT(*) FROM uploads GROUP BY state", "");
  if (q) {
    while (sqlite3_step(q) == SQLITE_ROW) {
      int state = sqlite3_column_int(q, 0);
      if (state >= PLANNED && state <= SKIPPED) count[state] = sqlite3_column_int64(q, 1);
    }
    sqlite3_finalize(q);
  }
  UNLOCK;
  if (!q) return NONE;
  Out o = {0};
  for (int k = PLANNED; k <= SKIPPED; k++) out_u64(&o, count[k]);
  return out_done(&o);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_by_resource(uint64_t ptr, RustBuffer asset, int32_t kind, int32_t idx, CallStatus *st) {
  char *a = str_of(asset);
  LOCK;
  Store *s = OBJ(Store, ptr);
  RustBuffer r = NONE;
  sqlite3_stmt *q = query(s, st, "SELECT " COLS " FROM uploads WHERE asset = ? AND kind = ? AND idx = ?",
                          "tii", a, (int64_t)kind, (int64_t)(uint32_t)idx);
  if (q) {
    Out o = {0};
    int found = sqlite3_step(q) == SQLITE_ROW;
    out_u8(&o, found);
    if (found) put_upload(&o, q);
    sqlite3_finalize(q);
    r = out_done(&o);
  }
  UNLOCK;
  free(a);
  return r;
}

/* ---- changing one upload: the SQL takes (reason or nothing) then the id; returns it ---- */
static RustBuffer change(uint64_t ptr, int64_t id, char *why, const char *sql, CallStatus *st) {
  LOCK;
  Store *s = OBJ(Store, ptr);
  int c = why ? done(s, query(s, st, sql, "ti", why, id), st) : done(s, query(s, st, sql, "i", id), st);
  RustBuffer r = c >= 0 ? one(s, id, st) : NONE;
  UNLOCK;
  free(why);
  return r;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_skip(uint64_t ptr, int64_t id, RustBuffer reason, CallStatus *st) {
  return change(ptr, id, str_of(reason), "UPDATE uploads SET state = 5, error = ? WHERE id = ?", st);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_not_answered(uint64_t ptr, int64_t id, RustBuffer reason, CallStatus *st) {
  return change(ptr, id, str_of(reason), "UPDATE uploads SET tries = tries + 1, error = ? WHERE id = ?", st);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_retry(uint64_t ptr, int64_t id, CallStatus *st) {
  return change(ptr, id, NULL, "UPDATE uploads SET state = 1, error = NULL WHERE id = ? AND state <> 3", st);
}

int8_t uniffi_cairn_mobile_fn_method_store_forget(uint64_t ptr, int64_t id, CallStatus *st) {
  LOCK;
  Store *s = OBJ(Store, ptr);
  int c = done(s, query(s, st, "DELETE FROM uploads WHERE id = ? AND state <> 3", "i", id), st);
  UNLOCK;
  return c > 0;
}

void uniffi_cairn_mobile_fn_method_store_forget_all(uint64_t ptr, CallStatus *st) {
  LOCK;
  Store *s = OBJ(Store, ptr);
  if (done(s, query(s, st, "DELETE FROM kv", ""), st) >= 0 && done(s, query(s, st, "DELETE FROM uploads", ""), st) >= 0)
    done(s, query(s, st, "DELETE FROM skipped", ""), st);
  UNLOCK;
}

/* ---- skipped entries ---- */
void uniffi_cairn_mobile_fn_method_store_note_skipped(uint64_t ptr, RustBuffer entries, CallStatus *st) {
  In i = in_of(entries);
  uint32_t n = in_u32(&i);
  LOCK;
  Store *s = OBJ(Store, ptr);
  for (uint32_t k = 0; k < n; k++) {
    char *f = in_str(&i), *obj = in_str(&i), *display = in_str(&i), *reason = in_str(&i);
    int c = done(s, query(s, st, "INSERT OR REPLACE INTO skipped(folder, object, display, reason)"
                          " VALUES(?, ?, ?, ?)", "tttt", f, obj, display, reason), st);
    free(f); free(obj); free(display); free(reason);
    if (c < 0) break;
  }
  UNLOCK;
  rb_free(entries);
}

RustBuffer uniffi_cairn_mobile_fn_method_store_skipped(uint64_t ptr, CallStatus *st) {
  LOCK;
  sqlite3_stmt *q = query(OBJ(Store, ptr), st, "SELECT folder, object, display, reason FROM skipped"
                          " ORDER BY folder, object", "");
  RustBuffer r = NONE;
  if (q) {
    Out o = {0};
    uint32_t n = 0;
    out_u32(&o, 0);
    for (; sqlite3_step(q) == SQLITE_ROW; n++)
      for (int k = 0; k < 4; k++) out_str(&o, col(q, k));
    sqlite3_finalize(q);
    o.data[0] = n >> 24; o.data[1] = n >> 16; o.data[2] = n >> 8; o.data[3] = n;
    r = out_done(&o);
  }
  UNLOCK;
  return r;
}

/* ---- sending ---- */
RustBuffer uniffi_cairn_mobile_fn_method_store_upload_now(uint64_t ptr, int64_t id, uint64_t folder,
                                                          RustBuffer file, RustBuffer progress, CallStatus *st) {
  char *local = str_of(file), *path = NULL, *name = NULL;
  Progress p = progress_of(progress);
  Store *s = OBJ(Store, ptr);
  RustBuffer r = NONE;
  LOCK;
  sqlite3_stmt *q = query(s, st, "SELECT path, COALESCE(name, original_name), state FROM uploads WHERE id = ?", "i", id);
  int state = 0;
  if (q && sqlite3_step(q) == SQLITE_ROW) {
    path = strdup(col(q, 0)); name = strdup(col(q, 1)); state = sqlite3_column_int(q, 2);
  } else if (q) fail(st, E_NOT_FOUND, 0, "no such upload");
  if (q) sqlite3_finalize(q);
  if (state == DONE) r = one(s, id, st);                   /* already there: nothing to send */
  UNLOCK;
  if (state && state != DONE) {
    Sent sent = {0};
    int rc = folder_send(OBJ(Folder, folder), path, name, local, &p, &sent, st);
    if (rc != 0 && !st->code) fail(st, E_FAILED, 0, "the upload failed");
    LOCK;
    if (rc == 0) {
      if (done(s, query(s, st, "UPDATE uploads SET state = 3, object = ?, revision = ?, name = ?, seq = ?,"
                        " done_object = ?, error = NULL, done_order = (SELECT COALESCE(MAX(done_order), 0) + 1"
                        " FROM uploads) WHERE id = ?", "tttiti", sent.object, sent.revision, sent.name,
                        (int64_t)sent.seq, sent.object, id), st) >= 0)
        r = one(s, id, st);
    } else {
      In i = in_of(st->error_buf);                          /* the error: variant, fields */
      uint32_t variant = in_u32(&i);
      if (variant == E_REFUSED) { in_u8(&i); in_u8(&i); }    /* the HTTP status */
      char *reason = variant == E_REFUSED || variant == E_UNREACHABLE ? in_str(&i) : NULL;
      if (variant == E_REFUSED) {                            /* the server said no: settled */
        rb_free(st->error_buf);
        st->code = 0;
        st->error_buf = NONE;
        if (done(s, query(s, st, "UPDATE uploads SET state = 4, tries = tries + 1, error = ? WHERE id = ?",
                          "ti", reason, id), st) >= 0)
          r = one(s, id, st);
      } else if (variant == E_UNREACHABLE)                   /* stays queued; the error stands */
        done(s, query(s, NULL, "UPDATE uploads SET tries = tries + 1, error = ? WHERE id = ?", "ti", reason, id), NULL);
      free(reason);
    }
    UNLOCK;
    free(sent.object); free(sent.revision); free(sent.name);
  }
  progress_end(&p);
  free(local); free(path); free(name);
  return r;
}

/* ---- members nothing in the app calls ---- */
RustBuffer uniffi_cairn_mobile_fn_method_store_upload(uint64_t ptr, int64_t id, CallStatus *st) {
  (void)ptr; (void)id; NOT_HERE(st); return NONE;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_asset_of(uint64_t ptr, RustBuffer folder, RustBuffer object, CallStatus *st) {
  (void)ptr; rb_free(folder); rb_free(object); NOT_HERE(st); return NONE;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_by_job(uint64_t ptr, RustBuffer job, CallStatus *st) {
  (void)ptr; rb_free(job); NOT_HERE(st); return NONE;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_mark_sent(uint64_t ptr, int64_t id, RustBuffer job, CallStatus *st) {
  (void)ptr; (void)id; rb_free(job); NOT_HERE(st); return NONE;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_finish(uint64_t ptr, int64_t id, int16_t status, RustBuffer headers, CallStatus *st) {
  (void)ptr; (void)id; (void)status; rb_free(headers); NOT_HERE(st); return NONE;
}

RustBuffer uniffi_cairn_mobile_fn_method_store_request_for(uint64_t ptr, int64_t id, uint64_t folder, CallStatus *st) {
  (void)ptr; (void)id; (void)folder; NOT_HERE(st); return NONE;
}
