/* Stand-in core, part of the stand-in for the app's native core library (libcairn_mobile.so); it
 * is NOT the real core. This file: buffers, UniFFI's wire format, errors, the TransferProgress
 * callback, and the library-wide exports (contract version, checksums, buffer calls, futures). */
#include "core.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <time.h>

/* ---- buffers ---- */
RustBuffer rb_alloc(uint64_t len) {
  RustBuffer b = { len, len, malloc(len ? len : 1) };
  if (!b.data) b.capacity = b.len = 0;
  return b;
}

void rb_free(RustBuffer b) { free(b.data); }

RustBuffer rb_str(const char *s) {
  size_t n = s ? strlen(s) : 0;
  RustBuffer b = rb_alloc(n);
  if (n) memcpy(b.data, s, n);
  return b;
}

char *str_of(RustBuffer b) {
  char *s = malloc(b.len + 1);
  if (b.len) memcpy(s, b.data, b.len);
  s[b.len] = 0;
  rb_free(b);
  return s;
}

/* ---- writing ---- */
static void out_raw(Out *o, const void *p, size_t n) {
  if (o->len + n > o->cap) {
    size_t cap = o->cap ? o->cap : 64;
    while (cap < o->len + n) cap *= 2;
    o->data = realloc(o->data, cap);
    o->cap = cap;
  }
  if (n) memcpy(o->data + o->len, p, n);
  o->len += n;
}

void out_u8(Out *o, uint8_t v) { out_raw(o, &v, 1); }
void out_u16(Out *o, uint16_t v) { out_u8(o, v >> 8); out_u8(o, v); }
void out_u32(Out *o, uint32_t v) { out_u16(o, v >> 16); out_u16(o, v); }
void out_u64(Out *o, uint64_t v) { out_u32(o, v >> 32); out_u32(o, v); }
void out_bytes(Out *o, const void *p, int32_t n) { out_u32(o, n); out_raw(o, p, n); }
void out_str(Out *o, const char *s) { out_bytes(o, s ? s : "", s ? (int32_t)strlen(s) : 0); }

void out_opt_str(Out *o, const char *s) {
  out_u8(o, s != NULL);
  if (s) out_str(o, s);
}

RustBuffer out_done(Out *o) {
  if (!o->data) o->data = malloc(1);   /* Kotlin wants a data pointer even when empty */
  RustBuffer b = { o->cap ? o->cap : 1, o->len, o->data };
  o->data = NULL; o->len = o->cap = 0;
  return b;
}

/* ---- reading: a short buffer reads as zeros ---- */
In in_of(RustBuffer b) { In i = { b.data, b.len }; return i; }

static int in_take(In *i, void *dst, size_t n) {
  if (i->left < n) { i->left = 0; memset(dst, 0, n); return 0; }
  memcpy(dst, i->p, n);
  i->p += n; i->left -= n;
  return 1;
}

uint8_t in_u8(In *i) { uint8_t v; in_take(i, &v, 1); return v; }
uint32_t in_u32(In *i) { uint8_t b[4]; in_take(i, b, 4); return (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }
uint64_t in_u64(In *i) { uint64_t hi = in_u32(i); return hi << 32 | in_u32(i); }

uint8_t *in_bytes(In *i, int32_t *n) {
  int32_t len = (int32_t)in_u32(i);
  if (len < 0 || (size_t)len > i->left) len = 0;
  uint8_t *p = malloc(len + 1);
  in_take(i, p, len);
  p[len] = 0;
  if (n) *n = len;
  return p;
}

char *in_str(In *i) { return (char *)in_bytes(i, NULL); }

/* ---- errors: CairnException in the call status, code 1 ---- */
void fail(CallStatus *st, int variant, uint16_t status, const char *reason) {
  if (!st) return;
  if (st->code) rb_free(st->error_buf);
  Out o = {0};
  out_u32(&o, variant);
  if (variant == E_REFUSED) out_u16(&o, status);
  if (variant != E_CANCELLED) out_str(&o, reason ? reason : "");
  st->code = 1;
  st->error_buf = out_done(&o);
}

/* ---- TransferProgress: the Kotlin vtable, kept as given ---- */
typedef struct {
  void (*free)(uint64_t handle);
  uint64_t (*clone)(uint64_t handle);
  void (*progress)(uint64_t handle, uint64_t done, uint64_t total, int8_t *ret, CallStatus *st);
} ProgressVTable;
static const ProgressVTable *vtable;

void uniffi_cairn_mobile_fn_init_callback_vtable_transferprogress(const ProgressVTable *v) { vtable = v; }

Progress progress_of(RustBuffer b) {
  In i = in_of(b);
  Progress p = {0, 0};
  if (in_u8(&i) == 1) { p.has = 1; p.handle = in_u64(&i); }
  rb_free(b);
  return p;
}

int progress_go(Progress *p, uint64_t done, uint64_t total) {
  if (!p || !p->has || !vtable) return 1;
  int8_t ret = 1;
  CallStatus st = {0};
  vtable->progress(p->handle, done, total, &ret, &st);
  if (st.code) { rb_free(st.error_buf); return 0; }   /* the callback threw: stop */
  return ret != 0;
}

void progress_end(Progress *p) {
  if (p && p->has && vtable) vtable->free(p->handle);
  if (p) p->has = 0;
}

uint64_t uniffi_cairn_mobile_fn_clone_transferprogress(uint64_t h, CallStatus *st) { (void)h; NOT_HERE(st); return 0; }
void uniffi_cairn_mobile_fn_free_transferprogress(uint64_t h, CallStatus *st) { (void)h; NOT_HERE(st); }
int8_t uniffi_cairn_mobile_fn_method_transferprogress_progress(uint64_t h, uint64_t done, uint64_t total, CallStatus *st) {
  (void)h; (void)done; (void)total; NOT_HERE(st); return 0;
}

/* ---- top-level functions ---- */
RustBuffer uniffi_cairn_mobile_fn_func_core_version(CallStatus *st) { (void)st; return rb_str("stand-in 0.1"); }

RustBuffer uniffi_cairn_mobile_fn_func_new_device_id(CallStatus *st) {
  unsigned char b[16];
  int fd = open("/dev/urandom", O_RDONLY);
  if (fd < 0 || read(fd, b, sizeof b) != (ssize_t)sizeof b) {
    if (fd >= 0) close(fd);
    fail(st, E_FAILED, 0, "no random bytes");
    return rb_alloc(0);
  }
  close(fd);
  char hex[33];
  for (int k = 0; k < 16; k++) sprintf(hex + 2 * k, "%02x", b[k]);
  return rb_str(hex);
}

/* ---- RustBuffer calls ---- */
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;

RustBuffer ffi_cairn_mobile_rustbuffer_alloc(uint64_t size, CallStatus *st) {
  RustBuffer b = rb_alloc(size);
  if (!b.data) fail(st, E_FAILED, 0, "out of memory");
  return b;
}

void ffi_cairn_mobile_rustbuffer_free(RustBuffer b, CallStatus *st) { (void)st; rb_free(b); }

RustBuffer ffi_cairn_mobile_rustbuffer_from_bytes(ForeignBytes f, CallStatus *st) {
  RustBuffer b = ffi_cairn_mobile_rustbuffer_alloc(f.len > 0 ? f.len : 0, st);
  if (b.data && f.len > 0) memcpy(b.data, f.data, f.len);
  return b;
}

RustBuffer ffi_cairn_mobile_rustbuffer_reserve(RustBuffer b, uint64_t additional, CallStatus *st) {
  if (b.len + additional > b.capacity) {
    uint8_t *d = realloc(b.data, b.len + additional ? b.len + additional : 1);
    if (!d) { fail(st, E_FAILED, 0, "out of memory"); return b; }
    b.data = d;
    b.capacity = b.len + additional;
  }
  return b;
}

/* ---- contract version and checksums ---- */
uint32_t ffi_cairn_mobile_uniffi_contract_version(void) { return 30; }

#define CK(name, v) uint16_t uniffi_cairn_mobile_checksum_##name(void) { return v; }
CK(func_core_version, 52794) CK(func_new_device_id, 17218) CK(method_transferprogress_progress, 30477)
CK(method_folder_access, 15018) CK(method_folder_content_request, 40499) CK(method_folder_download, 8206)
CK(method_folder_head, 58820) CK(method_folder_item, 2937) CK(method_folder_list, 9121)
CK(method_folder_mkdir, 13317) CK(method_folder_name, 10248) CK(method_folder_put_file, 41320)
CK(method_folder_wait_for_head, 4830) CK(method_folder_fp_changes, 21107) CK(method_folder_fp_item, 40251)
CK(method_folder_fp_list, 56524) CK(method_session_device_name, 23448) CK(method_session_folder, 11457)
CK(method_session_me, 35107) CK(method_session_server, 48307) CK(method_session_session_cookie, 3799)
CK(method_store_asset_of, 44498) CK(method_store_by_job, 5356) CK(method_store_by_resource, 54069)
CK(method_store_failed, 6220) CK(method_store_finish, 16961) CK(method_store_forget, 16126)
CK(method_store_forget_all, 35066) CK(method_store_get, 7916) CK(method_store_get_text, 58670)
CK(method_store_mark_sent, 31970) CK(method_store_not_answered, 25059) CK(method_store_note_skipped, 56040)
CK(method_store_pending, 6710) CK(method_store_plan, 42314) CK(method_store_recent, 49916)
CK(method_store_request_for, 33214) CK(method_store_retry, 52468) CK(method_store_set, 48330)
CK(method_store_set_text, 62660) CK(method_store_skip, 50597) CK(method_store_skipped, 14255)
CK(method_store_stats, 46738) CK(method_store_upload, 45453) CK(method_store_upload_now, 13995)
CK(constructor_session_new, 21977) CK(constructor_store_open, 37907)

/* ---- async futures: the app makes no async calls, so these do nothing ---- */
#define FUTURE(T, CT) \
  void ffi_cairn_mobile_rust_future_cancel_##T(int64_t h) { (void)h; } \
  void ffi_cairn_mobile_rust_future_free_##T(int64_t h) { (void)h; } \
  void ffi_cairn_mobile_rust_future_poll_##T(int64_t h, void *cb, int64_t data) { (void)h; (void)cb; (void)data; } \
  CT ffi_cairn_mobile_rust_future_complete_##T(int64_t h, CallStatus *st) { (void)h; (void)st; CT v; memset(&v, 0, sizeof v); return v; }
FUTURE(f32, float) FUTURE(f64, double) FUTURE(i8, int8_t) FUTURE(i16, int16_t) FUTURE(i32, int32_t)
FUTURE(i64, int64_t) FUTURE(u8, uint8_t) FUTURE(u16, uint16_t) FUTURE(u32, uint32_t) FUTURE(u64, uint64_t)
FUTURE(rust_buffer, RustBuffer)

void ffi_cairn_mobile_rust_future_cancel_void(int64_t h) { (void)h; }
void ffi_cairn_mobile_rust_future_free_void(int64_t h) { (void)h; }
void ffi_cairn_mobile_rust_future_poll_void(int64_t h, void *cb, int64_t data) { (void)h; (void)cb; (void)data; }
void ffi_cairn_mobile_rust_future_complete_void(int64_t h, CallStatus *st) { (void)h; (void)st; }
