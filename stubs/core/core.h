/* Stand-in core: what the C files of the stand-in for the app's native core library share.
 * It is not the real core: a small working replacement over SQLite (the Store) and plain HTTP
 * to stubs/server/StandInServer.java (Session, Folder), speaking UniFFI's wire format. */
#ifndef CORE_H
#define CORE_H
#include <stdint.h>
#include <stddef.h>
#include <sqlite3.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } CallStatus;

/* Buffers: malloc'd; an argument buffer belongs to the callee, which frees it with rb_free. */
RustBuffer rb_alloc(uint64_t len);
void rb_free(RustBuffer b);
RustBuffer rb_str(const char *s);      /* a String result: its UTF-8 bytes */
char *str_of(RustBuffer b);            /* a String argument as a malloc'd C string; frees b */

/* Writing a buffer (big-endian). */
typedef struct { uint8_t *data; size_t len, cap; } Out;
void out_u8(Out *o, uint8_t v);
void out_u16(Out *o, uint16_t v);
void out_u32(Out *o, uint32_t v);
void out_u64(Out *o, uint64_t v);
void out_bytes(Out *o, const void *p, int32_t n);   /* i32 length + bytes */
void out_str(Out *o, const char *s);                /* i32 length + UTF-8 */
void out_opt_str(Out *o, const char *s);            /* NULL is None */
RustBuffer out_done(Out *o);                        /* hands the bytes over */

/* Reading a buffer. */
typedef struct { const uint8_t *p; size_t left; } In;
In in_of(RustBuffer b);
uint8_t in_u8(In *i);
uint32_t in_u32(In *i);
uint64_t in_u64(In *i);
char *in_str(In *i);                 /* malloc'd */
uint8_t *in_bytes(In *i, int32_t *n);/* malloc'd */

/* Errors (CairnException): variant, and for REFUSED the HTTP status. */
enum { E_REFUSED = 1, E_NOT_FOUND = 2, E_UNREACHABLE = 3, E_CANCELLED = 4, E_FAILED = 5 };
void fail(CallStatus *st, int variant, uint16_t status, const char *reason);
#define NOT_HERE(st) fail(st, E_FAILED, 0, "not in this stand-in")

/* TransferProgress: an Option<handle> argument. */
typedef struct { int has; uint64_t handle; } Progress;
Progress progress_of(RustBuffer b);               /* frees b */
int progress_go(Progress *p, uint64_t done, uint64_t total); /* 1 go on, 0 stop */
void progress_end(Progress *p);                   /* frees the Kotlin handle */

/* Objects cross as handles: the pointer itself, kept alive for the process. */
#define HANDLE(p) ((uint64_t)(uintptr_t)(p))
#define OBJ(T, h) ((T *)(uintptr_t)(h))

typedef struct { sqlite3 *db; } Store;
typedef struct Session { char *server, *token, *device; } Session;
typedef struct Folder { Session *session; char *id; char *access; } Folder;

/* What Folder offers Store.upload_now (net.c): sends the file at local path `file` into the
 * folder under directory `path` ("" is the root) as `name`; a taken name gets "name (2).ext".
 * Returns 0 and fills the out fields (malloc'd), or -1 with the error set in st
 * (REFUSED with the server's status and reason, UNREACHABLE, CANCELLED). */
typedef struct { char *object, *revision, *name; uint64_t seq; } Sent;
int folder_send(Folder *f, const char *path, const char *name, const char *file,
                Progress *progress, Sent *out, CallStatus *st);
#endif
