/* Stand-in core: the network part (Session, Folder, folder_send). This is NOT the real core: it
 * is a small replacement that speaks plain HTTP/1.1 over POSIX sockets to the stand-in storage
 * server, stubs/server/StandInServer.java, and answers the app in UniFFI's wire format.
 *
 * The protocol is the stand-in server's (see the top of StandInServer.java): one request per
 * connection ("Connection: close"), "Authorization: Bearer TOKEN" on each; query values and the
 * fields of answer lines are percent-encoded UTF-8; answers are lines of tab-separated fields;
 * a 4xx/5xx answer's body is the reason.
 *   GET /me, GET /list?folder=&dir=, GET /item?folder=&object=, POST /mkdir?folder=&parent=&name=,
 *   GET /content?folder=&object=&revision= (bytes), PUT /upload?folder=&dir=&name= (bytes).
 * Only plain http:// is spoken. Sessions and folders are kept for the process (clone returns the
 * same handle, free does nothing). */
#define _GNU_SOURCE
#include "core.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/types.h>
#include <unistd.h>

#define CONNECT_SECONDS 10
#define IO_SECONDS 60
#define CHUNK (64 * 1024)

/* ---- small strings ------------------------------------------------------------------------ */

typedef struct { char *p; size_t n, cap; } Sb;

static void sb_add(Sb *b, const char *s, size_t n) {
  if (b->n + n + 1 > b->cap) {
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->n + n + 1) cap *= 2;
    char *p = realloc(b->p, cap);
    if (!p) abort();
    b->p = p;
    b->cap = cap;
  }
  memcpy(b->p + b->n, s, n);
  b->n += n;
  b->p[b->n] = 0;
}

static void sb_s(Sb *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_f(Sb *b, const char *fmt, ...) {
  char tmp[1024];
  va_list ap;
  va_start(ap, fmt);
  int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
  va_end(ap);
  if (n < 0) return;
  if ((size_t)n < sizeof tmp) { sb_add(b, tmp, (size_t)n); return; }
  char *big = malloc((size_t)n + 1);
  if (!big) abort();
  va_start(ap, fmt);
  vsnprintf(big, (size_t)n + 1, fmt, ap);
  va_end(ap);
  sb_add(b, big, (size_t)n);
  free(big);
}

static char *sb_take(Sb *b) {
  if (!b->p) sb_add(b, "", 0);
  char *p = b->p;
  b->p = NULL;
  b->n = b->cap = 0;
  return p;
}

static char *sdup(const char *s) {
  char *d = strdup(s ? s : "");
  if (!d) abort();
  return d;
}

/* Percent-encoding: everything but A-Z a-z 0-9 - . _ ~ / becomes %XX (the server's rule). */
static void sb_enc(Sb *b, const char *s) {
  static const char hex[] = "0123456789ABCDEF";
  for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
    unsigned c = *p;
    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' ||
        c == '.' || c == '_' || c == '~' || c == '/') {
      char ch = (char)c;
      sb_add(b, &ch, 1);
    } else {
      char e[3] = {'%', hex[c >> 4], hex[c & 15]};
      sb_add(b, e, 3);
    }
  }
}

static int hexval(int c) {
  if (c >= '0' && c <= '9') return c - '0';
  if (c >= 'a' && c <= 'f') return c - 'a' + 10;
  if (c >= 'A' && c <= 'F') return c - 'A' + 10;
  return -1;
}

/* Decodes %XX in place. */
static void dec(char *s) {
  char *w = s;
  for (char *r = s; *r; r++) {
    int h, l;
    if (r[0] == '%' && (h = hexval((unsigned char)r[1])) >= 0 && (l = hexval((unsigned char)r[2])) >= 0) {
      *w++ = (char)(h * 16 + l);
      r += 2;
    } else {
      *w++ = *r;
    }
  }
  *w = 0;
}

/* ---- the server's address ----------------------------------------------------------------- */

typedef struct { char host[256], port[16], base[1024]; } Where;

/* Splits "http://host[:port][/base]". 0, or -1 with a reason in err. */
static int where_of(const char *server, Where *w, char *err, size_t errn) {
  memset(w, 0, sizeof *w);
  if (strncasecmp(server, "http://", 7) != 0) {
    snprintf(err, errn, "this stand-in core speaks plain http:// only, not %s", server);
    return -1;
  }
  const char *h = server + 7;
  const char *slash = strchr(h, '/');
  size_t hostport = slash ? (size_t)(slash - h) : strlen(h);
  if (hostport == 0 || hostport >= sizeof w->host) {
    snprintf(err, errn, "not a server address: %s", server);
    return -1;
  }
  char hp[256];
  memcpy(hp, h, hostport);
  hp[hostport] = 0;
  char *colon;
  if (hp[0] == '[') { /* [v6]:port */
    char *close = strchr(hp, ']');
    if (!close) { snprintf(err, errn, "not a server address: %s", server); return -1; }
    *close = 0;
    snprintf(w->host, sizeof w->host, "%s", hp + 1);
    colon = close[1] == ':' ? close + 1 : NULL;
  } else {
    colon = strrchr(hp, ':');
    if (colon) *colon = 0;
    snprintf(w->host, sizeof w->host, "%s", hp);
  }
  snprintf(w->port, sizeof w->port, "%s", colon && colon[1] ? colon + 1 : "80");
  if (slash) snprintf(w->base, sizeof w->base, "%s", slash);
  size_t n = strlen(w->base);
  while (n > 0 && w->base[n - 1] == '/') w->base[--n] = 0;
  if (!w->host[0]) { snprintf(err, errn, "not a server address: %s", server); return -1; }
  return 0;
}

/* ---- a connection ------------------------------------------------------------------------- */

typedef struct { int fd; char buf[16384]; size_t pos, end; } Conn;

static int dial(const Where *w, char *err, size_t errn) {
  struct addrinfo hints, *res = NULL;
  memset(&hints, 0, sizeof hints);
  hints.ai_family = AF_UNSPEC;
  hints.ai_socktype = SOCK_STREAM;
  int rc = getaddrinfo(w->host, w->port, &hints, &res);
  if (rc != 0) {
    snprintf(err, errn, "cannot find %s: %s", w->host, gai_strerror(rc));
    return -1;
  }
  int fd = -1, why = 0;
  for (struct addrinfo *a = res; a; a = a->ai_next) {
    fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
    if (fd < 0) { why = errno; continue; }
    int fl = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, fl | O_NONBLOCK);
    if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) {
      fcntl(fd, F_SETFL, fl);
      break;
    }
    if (errno == EINPROGRESS) {
      struct pollfd p = {fd, POLLOUT, 0};
      int n;
      do n = poll(&p, 1, CONNECT_SECONDS * 1000); while (n < 0 && errno == EINTR);
      int soerr = 0;
      socklen_t sl = sizeof soerr;
      if (n == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &sl) == 0 && soerr == 0) {
        fcntl(fd, F_SETFL, fl);
        break;
      }
      why = n == 0 ? ETIMEDOUT : soerr ? soerr : errno;
    } else {
      why = errno;
    }
    close(fd);
    fd = -1;
  }
  freeaddrinfo(res);
  if (fd < 0) {
    snprintf(err, errn, "cannot reach %s:%s: %s", w->host, w->port, strerror(why ? why : ECONNREFUSED));
    return -1;
  }
  struct timeval tv = {IO_SECONDS, 0};
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
  setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
  return fd;
}

static int send_all(int fd, const void *p, size_t n) {
  const char *c = p;
  while (n > 0) {
    ssize_t k = send(fd, c, n, MSG_NOSIGNAL);
    if (k < 0) {
      if (errno == EINTR) continue;
      return -1;
    }
    c += k;
    n -= (size_t)k;
  }
  return 0;
}

/* Buffered reading: bytes available (refilling when empty), 0 at the end, -1 on error. */
static ssize_t fill(Conn *c) {
  if (c->pos < c->end) return (ssize_t)(c->end - c->pos);
  for (;;) {
    ssize_t k = recv(c->fd, c->buf, sizeof c->buf, 0);
    if (k < 0 && errno == EINTR) continue;
    if (k < 0) return -1;
    c->pos = 0;
    c->end = (size_t)k;
    return k;
  }
}

/* A line without its CR LF into out (cut at n-1); 0, or -1 at the end / on error. */
static int read_line(Conn *c, char *out, size_t n) {
  size_t len = 0;
  for (;;) {
    ssize_t k = fill(c);
    if (k <= 0) return -1;
    char ch = c->buf[c->pos++];
    if (ch == '\n') break;
    if (len + 1 < n) out[len++] = ch;
  }
  if (len > 0 && out[len - 1] == '\r') len--;
  out[len] = 0;
  return 0;
}

/* ---- requests ----------------------------------------------------------------------------- */

typedef struct { int status; char *body; size_t len; } Resp;

static void resp_free(Resp *r) {
  free(r->body);
  r->body = NULL;
  r->len = 0;
}

/* What a request sends and where its answer goes. */
typedef struct {
  const char *method;
  const char *target;    /* path and query, below the server's base */
  int upfd;              /* body from this file, or -1 */
  uint64_t uplen;
  Progress *up;          /* progress while sending, or NULL */
  FILE *sink;            /* a 2xx body goes here instead of memory, or NULL */
  Progress *down;        /* progress while receiving into sink, or NULL */
  uint64_t down_total;   /* total to report when the answer has no length */
  uint64_t got;          /* out: bytes written to sink */
} Req;

/* 0 with r filled (any status), or -1 with st set (UNREACHABLE, CANCELLED, FAILED). */
static int request(Session *s, Req *q, Resp *r, CallStatus *st) {
  char err[512];
  Where w;
  memset(r, 0, sizeof *r);
  if (where_of(s->server, &w, err, sizeof err) < 0) { fail(st, E_FAILED, 0, err); return -1; }
  int fd = dial(&w, err, sizeof err);
  if (fd < 0) { fail(st, E_UNREACHABLE, 0, err); return -1; }

  Sb h = {0};
  sb_f(&h, "%s %s%s HTTP/1.1\r\n", q->method, w.base, q->target);
  if (strchr(w.host, ':')) sb_f(&h, "Host: [%s]:%s\r\n", w.host, w.port);
  else sb_f(&h, "Host: %s:%s\r\n", w.host, w.port);
  sb_f(&h, "Authorization: Bearer %s\r\n", s->token ? s->token : "");
  sb_f(&h, "User-Agent: cairn-stand-in-core (%s)\r\n", s->device ? s->device : "");
  sb_s(&h, "Connection: close\r\n");
  if (q->upfd >= 0) {
    sb_f(&h, "Content-Type: application/octet-stream\r\nContent-Length: %llu\r\n",
         (unsigned long long)q->uplen);
  } else if (strcmp(q->method, "GET") != 0 && strcmp(q->method, "HEAD") != 0) {
    sb_s(&h, "Content-Length: 0\r\n");
  }
  sb_s(&h, "\r\n");
  int sent_ok = send_all(fd, h.p, h.n) == 0;
  free(h.p);

  Conn *c = calloc(1, sizeof *c);
  if (!c) abort();
  c->fd = fd;

  if (sent_ok && q->upfd >= 0) {
    char *buf = malloc(CHUNK);
    if (!buf) abort();
    uint64_t done = 0;
    int stopped = q->up && !progress_go(q->up, 0, q->uplen);
    const char *broke = NULL;
    while (!stopped && done < q->uplen) {
      size_t want = q->uplen - done < CHUNK ? (size_t)(q->uplen - done) : CHUNK;
      ssize_t k = read(q->upfd, buf, want);
      if (k < 0 && errno == EINTR) continue;
      if (k <= 0) { broke = k < 0 ? strerror(errno) : "it became shorter"; break; }
      if (send_all(fd, buf, (size_t)k) < 0) { sent_ok = 0; break; }
      done += (uint64_t)k;
      stopped = q->up && !progress_go(q->up, done, q->uplen);
    }
    free(buf);
    if (stopped || broke) {
      close(fd);
      free(c);
      if (stopped) {
        fail(st, E_CANCELLED, 0, "cancelled");
      } else {
        snprintf(err, sizeof err, "could not read the file to send: %s", broke);
        fail(st, E_FAILED, 0, err);
      }
      return -1;
    }
  }
  /* Even when sending failed the server may have answered (a refusal); read what is there. */

  char line[8192];
  if (read_line(c, line, sizeof line) < 0) {
    close(fd);
    free(c);
    snprintf(err, sizeof err, "%s:%s %s", w.host, w.port,
             sent_ok ? "closed the connection without answering" : "went away while we were sending");
    fail(st, E_UNREACHABLE, 0, err);
    return -1;
  }
  int status = 0;
  if (sscanf(line, "HTTP/%*d.%*d %d", &status) != 1) {
    close(fd);
    free(c);
    snprintf(err, sizeof err, "not an HTTP answer: %.200s", line);
    fail(st, E_FAILED, 0, err);
    return -1;
  }
  long long length = -1;
  int chunked = 0;
  for (;;) {
    if (read_line(c, line, sizeof line) < 0) {
      close(fd);
      free(c);
      fail(st, E_UNREACHABLE, 0, "the connection was cut while reading the answer");
      return -1;
    }
    if (!line[0]) {
      if (status >= 100 && status < 200) { /* 100 Continue and the like: the real one follows */
        if (read_line(c, line, sizeof line) < 0 || sscanf(line, "HTTP/%*d.%*d %d", &status) != 1) {
          close(fd);
          free(c);
          fail(st, E_UNREACHABLE, 0, "the connection was cut while reading the answer");
          return -1;
        }
        continue;
      }
      break;
    }
    if (strncasecmp(line, "Content-Length:", 15) == 0) length = atoll(line + 15);
    else if (strncasecmp(line, "Transfer-Encoding:", 18) == 0 && strcasestr(line + 18, "chunked")) chunked = 1;
  }
  if (chunked) {
    close(fd);
    free(c);
    fail(st, E_FAILED, 0, "the stand-in core does not read chunked answers");
    return -1;
  }
  r->status = status;

  int to_sink = q->sink && status >= 200 && status < 300;
  uint64_t total = length >= 0 ? (uint64_t)length : q->down_total;
  Sb body = {0};
  uint64_t got = 0, told = 0;
  if (to_sink && q->down && !progress_go(q->down, 0, total)) goto cancelled_down;
  for (;;) {
    if (length >= 0 && got >= (uint64_t)length) break;
    ssize_t k = fill(c);
    if (k < 0) {
      free(body.p);
      close(fd);
      free(c);
      fail(st, E_UNREACHABLE, 0, "the connection was cut while reading the answer");
      return -1;
    }
    if (k == 0) {
      if (length >= 0) {
        free(body.p);
        close(fd);
        free(c);
        fail(st, E_UNREACHABLE, 0, "the connection ended before the whole answer came");
        return -1;
      }
      break;
    }
    size_t n = (size_t)k;
    if (length >= 0 && (uint64_t)n > (uint64_t)length - got) n = (size_t)((uint64_t)length - got);
    if (to_sink) {
      if (fwrite(c->buf + c->pos, 1, n, q->sink) != n) {
        close(fd);
        free(c);
        snprintf(err, sizeof err, "could not write the download: %s", strerror(errno));
        fail(st, E_FAILED, 0, err);
        return -1;
      }
    } else {
      sb_add(&body, c->buf + c->pos, n);
    }
    c->pos += n;
    got += n;
    if (to_sink && q->down && (got - told >= CHUNK || (length >= 0 && got == (uint64_t)length))) {
      told = got;
      if (!progress_go(q->down, got, total)) goto cancelled_down;
    }
  }
  close(fd);
  free(c);
  q->got = got;
  r->len = body.n;
  r->body = sb_take(&body);
  return 0;

cancelled_down:
  free(body.p);
  close(fd);
  free(c);
  fail(st, E_CANCELLED, 0, "cancelled");
  return -1;
}

/* The reason in a refusal's body, without trailing line ends. */
static char *reason_of(Resp *r) {
  char *s = sdup(r->body);
  size_t n = strlen(s);
  while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ')) s[--n] = 0;
  if (!n) {
    free(s);
    char t[64];
    snprintf(t, sizeof t, "the server answered %d", r->status);
    s = sdup(t);
  }
  return s;
}

/* Sets st from a non-2xx answer: 404 NOT_FOUND (unless refuse_404), other 4xx REFUSED,
 * anything else FAILED. */
static void answer_error(Resp *r, CallStatus *st, int refuse_404) {
  char *why = reason_of(r);
  if (r->status == 404 && !refuse_404) {
    fail(st, E_NOT_FOUND, 0, why);
  } else if (r->status >= 400 && r->status < 500) {
    fail(st, E_REFUSED, (uint16_t)r->status, why);
  } else {
    Sb b = {0};
    sb_f(&b, "the server answered %d: %s", r->status, why);
    fail(st, E_FAILED, 0, b.p);
    free(b.p);
  }
  free(why);
}

static int ok(const Resp *r) { return r->status >= 200 && r->status < 300; }

/* A GET (or body-less POST) into memory. 0 and r filled (any status), or -1 with st set. */
static int call(Session *s, const char *method, const char *target, Resp *r, CallStatus *st) {
  Req q = {0};
  q.method = method;
  q.target = target;
  q.upfd = -1;
  return request(s, &q, r, st);
}

/* ---- answer lines ------------------------------------------------------------------------- */

typedef struct { int n; char **f; } Line;
typedef struct { int n; Line *l; } Lines;

/* Splits a body into lines of decoded tab-separated fields (in place). */
static Lines lines_of(char *body) {
  Lines ls = {0, NULL};
  char *save = NULL;
  int cap = 0;
  for (char *ln = strtok_r(body, "\n", &save); ln; ln = strtok_r(NULL, "\n", &save)) {
    size_t len = strlen(ln);
    if (len && ln[len - 1] == '\r') ln[--len] = 0;
    if (!len) continue;
    if (ls.n == cap) {
      cap = cap ? cap * 2 : 16;
      ls.l = realloc(ls.l, (size_t)cap * sizeof *ls.l);
      if (!ls.l) abort();
    }
    Line L = {0, NULL};
    int fc = 1;
    for (char *p = ln; *p; p++) if (*p == '\t') fc++;
    L.f = calloc((size_t)fc, sizeof *L.f);
    if (!L.f) abort();
    char *p = ln;
    for (;;) {
      char *tab = strchr(p, '\t');
      if (tab) *tab = 0;
      dec(p);
      L.f[L.n++] = p;
      if (!tab) break;
      p = tab + 1;
    }
    ls.l[ls.n++] = L;
  }
  return ls;
}

static void lines_free(Lines *ls) {
  for (int i = 0; i < ls->n; i++) free(ls->l[i].f);
  free(ls->l);
  ls->l = NULL;
  ls->n = 0;
}

static const char *field(const Line *l, int i) { return i < l->n ? l->f[i] : ""; }

static int is(const Line *l, const char *head) { return l->n > 0 && strcmp(l->f[0], head) == 0; }

static int count(const Lines *ls, const char *head) {
  int n = 0;
  for (int i = 0; i < ls->n; i++) n += is(&ls->l[i], head);
  return n;
}

static const Line *first(const Lines *ls, const char *head) {
  for (int i = 0; i < ls->n; i++) if (is(&ls->l[i], head)) return &ls->l[i];
  return NULL;
}

/* An ENTRY's fields, from field 1 of a line on. */
enum { F_OBJ = 1, F_REV, F_KIND, F_NAME, F_SIZE, F_SEC, F_NSEC, F_MODE, F_TARGET };

static uint32_t kind_of(const Line *l) {
  const char *k = field(l, F_KIND);
  if (strcmp(k, "dir") == 0) return 2;
  if (strcmp(k, "symlink") == 0) return 3;
  return 1;
}

/* Entry: object, revision, kind, name (bytes), display, utf8, size?, mtime_sec, mtime_nsec, mode,
 * target?. */
static void out_entry(Out *o, const Line *l) {
  const char *name = field(l, F_NAME);
  const char *size = field(l, F_SIZE);
  const char *target = field(l, F_TARGET);
  out_str(o, field(l, F_OBJ));
  out_str(o, field(l, F_REV));
  out_u32(o, kind_of(l));
  out_bytes(o, name, (int32_t)strlen(name));
  out_str(o, name);
  out_u8(o, 1);
  if (size[0]) { out_u8(o, 1); out_u64(o, strtoull(size, NULL, 10)); }
  else out_u8(o, 0);
  out_u64(o, (uint64_t)strtoll(field(l, F_SEC), NULL, 10));
  out_u32(o, (uint32_t)strtoul(field(l, F_NSEC), NULL, 10));
  out_u32(o, (uint32_t)strtoul(field(l, F_MODE), NULL, 10));
  out_opt_str(o, target[0] ? target : NULL);
}

static void out_steps(Out *o, const Lines *ls) {
  out_u32(o, (uint32_t)count(ls, "step"));
  for (int i = 0; i < ls->n; i++) {
    if (!is(&ls->l[i], "step")) continue;
    out_str(o, field(&ls->l[i], 1));
    out_str(o, field(&ls->l[i], 2));
  }
}

/* The bytes whose hex is s (an odd last digit is dropped); mode, when given, is appended. */
static void out_version(Out *o, const char *s, const char *mode) {
  size_t n = strlen(s) / 2;
  uint8_t *b = malloc(n + 4);
  if (!b) abort();
  size_t k = 0;
  for (size_t i = 0; i < n; i++) {
    int h = hexval((unsigned char)s[2 * i]), l = hexval((unsigned char)s[2 * i + 1]);
    if (h < 0 || l < 0) break;
    b[k++] = (uint8_t)(h * 16 + l);
  }
  if (mode) {
    uint32_t m = (uint32_t)strtoul(mode, NULL, 10);
    b[k++] = (uint8_t)(m >> 24);
    b[k++] = (uint8_t)(m >> 16);
    b[k++] = (uint8_t)(m >> 8);
    b[k++] = (uint8_t)m;
  }
  out_bytes(o, b, (int32_t)k);
  free(b);
}

static int writable(const char *access) {
  return strcmp(access, "write") == 0 || strcmp(access, "manage") == 0;
}

/* FpItem: identifier, parent, filename, is_dir, size, mtime_sec, mtime_nsec, mode,
 * content_version, metadata_version, writable. */
static void out_fp_item(Out *o, const Line *l, const char *parent, const char *access) {
  out_str(o, field(l, F_OBJ));
  out_str(o, parent);
  out_str(o, field(l, F_NAME));
  out_u8(o, kind_of(l) == 2);
  out_u64(o, strtoull(field(l, F_SIZE), NULL, 10));
  out_u64(o, (uint64_t)strtoll(field(l, F_SEC), NULL, 10));
  out_u32(o, (uint32_t)strtoul(field(l, F_NSEC), NULL, 10));
  out_u32(o, (uint32_t)strtoul(field(l, F_MODE), NULL, 10));
  out_version(o, field(l, F_REV), NULL);
  out_version(o, field(l, F_REV), field(l, F_MODE));
  out_u8(o, (uint8_t)writable(access));
}

/* ---- Session ------------------------------------------------------------------------------ */

static RustBuffer empty(void) {
  RustBuffer b = {0, 0, NULL};
  return b;
}

uint64_t uniffi_cairn_mobile_fn_constructor_session_new(RustBuffer server, RustBuffer token,
                                                        RustBuffer device, RustBuffer device_name,
                                                        int8_t allow_http, CallStatus *st) {
  char *srv = str_of(server), *tok = str_of(token), *dev = str_of(device);
  rb_free(device_name);
  char err[512];
  Where w;
  const char *why = NULL;
  if (strncasecmp(srv, "https://", 8) == 0) {
    snprintf(err, sizeof err, "this stand-in core speaks plain HTTP only, not %s", srv);
    why = err;
  } else if (strncasecmp(srv, "http://", 7) != 0) {
    snprintf(err, sizeof err, "not a server address (http://HOST:PORT): %s", srv);
    why = err;
  } else if (!allow_http) {
    snprintf(err, sizeof err, "%s is plain HTTP, which is not allowed for this session", srv);
    why = err;
  } else if (where_of(srv, &w, err, sizeof err) < 0) {
    why = err;
  }
  if (why) {
    fail(st, E_FAILED, 0, why);
    free(srv); free(tok); free(dev);
    return 0;
  }
  Session *s = calloc(1, sizeof *s);
  if (!s) abort();
  s->server = srv;
  s->token = tok;
  s->device = dev;
  return HANDLE(s);
}

uint64_t uniffi_cairn_mobile_fn_clone_session(uint64_t handle, CallStatus *st) {
  (void)st;
  return handle;
}

void uniffi_cairn_mobile_fn_free_session(uint64_t handle, CallStatus *st) {
  (void)handle; (void)st; /* kept for the process: clones share the one object */
}

RustBuffer uniffi_cairn_mobile_fn_method_session_server(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return empty();
}

RustBuffer uniffi_cairn_mobile_fn_method_session_device_name(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return empty();
}

RustBuffer uniffi_cairn_mobile_fn_method_session_session_cookie(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return empty();
}

/* GET /me as lines, or -1 with st set. */
static int me_lines(Session *s, Resp *r, Lines *ls, CallStatus *st) {
  if (call(s, "GET", "/me", r, st) < 0) return -1;
  if (!ok(r)) {
    answer_error(r, st, 1);
    resp_free(r);
    return -1;
  }
  *ls = lines_of(r->body);
  return 0;
}

RustBuffer uniffi_cairn_mobile_fn_method_session_me(uint64_t ptr, CallStatus *st) {
  Session *s = OBJ(Session, ptr);
  Resp r;
  Lines ls;
  if (me_lines(s, &r, &ls, st) < 0) return empty();
  const Line *u = first(&ls, "user");
  Out o = {0};
  out_str(&o, u ? field(u, 1) : "");
  out_u32(&o, (uint32_t)count(&ls, "folder"));
  for (int i = 0; i < ls.n; i++) {
    const Line *l = &ls.l[i];
    if (!is(l, "folder")) continue;
    out_str(&o, field(l, 1));
    out_opt_str(&o, field(l, 2)[0] ? field(l, 2) : NULL);
    out_str(&o, field(l, 3));
  }
  lines_free(&ls);
  resp_free(&r);
  return out_done(&o);
}

uint64_t uniffi_cairn_mobile_fn_method_session_folder(uint64_t ptr, RustBuffer folder, CallStatus *st) {
  Session *s = OBJ(Session, ptr);
  char *id = str_of(folder);
  Resp r;
  Lines ls;
  if (me_lines(s, &r, &ls, st) < 0) { free(id); return 0; }
  const Line *found = NULL;
  for (int i = 0; i < ls.n && !found; i++)
    if (is(&ls.l[i], "folder") && strcmp(field(&ls.l[i], 1), id) == 0) found = &ls.l[i];
  if (!found) {
    Sb b = {0};
    sb_f(&b, "no folder %s on %s", id, s->server);
    fail(st, E_NOT_FOUND, 0, b.p);
    free(b.p);
    free(id);
    lines_free(&ls);
    resp_free(&r);
    return 0;
  }
  Folder *f = calloc(1, sizeof *f);
  if (!f) abort();
  f->session = s;
  f->id = id;
  f->access = sdup(field(found, 3));
  lines_free(&ls);
  resp_free(&r);
  return HANDLE(f);
}

/* ---- Folder ------------------------------------------------------------------------------- */

uint64_t uniffi_cairn_mobile_fn_clone_folder(uint64_t handle, CallStatus *st) {
  (void)st;
  return handle;
}

void uniffi_cairn_mobile_fn_free_folder(uint64_t handle, CallStatus *st) {
  (void)handle; (void)st; /* kept for the process: clones share the one object */
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_name(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return empty();
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_access(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return empty();
}

/* GET /list or /item for one object. 0 with lines; 1 when the server says 404 (r freed, st
 * untouched); -1 with st set. */
static int fetch(Folder *f, const char *what, const char *key, const char *obj, Resp *r, Lines *ls,
                 CallStatus *st) {
  Sb t = {0};
  sb_f(&t, "/%s?folder=", what);
  sb_enc(&t, f->id);
  sb_f(&t, "&%s=", key);
  sb_enc(&t, obj);
  int rc = call(f->session, "GET", t.p, r, st);
  free(t.p);
  if (rc < 0) return -1;
  if (r->status == 404) return 1;
  if (!ok(r)) {
    answer_error(r, st, 0);
    resp_free(r);
    return -1;
  }
  *ls = lines_of(r->body);
  return 0;
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_list(uint64_t ptr, RustBuffer dir, CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *d = str_of(dir);
  Resp r;
  Lines ls;
  int rc = fetch(f, "list", "dir", d, &r, &ls, st);
  free(d);
  if (rc == 1) { answer_error(&r, st, 0); resp_free(&r); }
  if (rc != 0) return empty();
  const Line *dl = first(&ls, "dir");
  const Line *al = first(&ls, "access");
  if (!dl) {
    fail(st, E_FAILED, 0, "the server's listing has no dir line");
    lines_free(&ls);
    resp_free(&r);
    return empty();
  }
  Out o = {0};
  out_entry(&o, dl);
  out_steps(&o, &ls);
  out_u32(&o, (uint32_t)count(&ls, "entry"));
  for (int i = 0; i < ls.n; i++) if (is(&ls.l[i], "entry")) out_entry(&o, &ls.l[i]);
  out_str(&o, al ? field(al, 1) : f->access);
  lines_free(&ls);
  resp_free(&r);
  return out_done(&o);
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_item(uint64_t ptr, RustBuffer object, CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *obj = str_of(object);
  Resp r;
  Lines ls;
  int rc = fetch(f, "item", "object", obj, &r, &ls, st);
  free(obj);
  Out o = {0};
  if (rc == 1) { resp_free(&r); out_u8(&o, 0); return out_done(&o); }
  if (rc < 0) return empty();
  const Line *il = first(&ls, "item");
  const Line *al = first(&ls, "access");
  if (!il) {
    out_u8(&o, 0);
  } else {
    out_u8(&o, 1);
    out_entry(&o, il);
    out_steps(&o, &ls);
    out_str(&o, al ? field(al, 1) : f->access);
  }
  lines_free(&ls);
  resp_free(&r);
  return out_done(&o);
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_fp_list(uint64_t ptr, RustBuffer dir, CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *d = str_of(dir);
  Resp r;
  Lines ls;
  int rc = fetch(f, "list", "dir", d, &r, &ls, st);
  free(d);
  if (rc == 1) { answer_error(&r, st, 0); resp_free(&r); }
  if (rc != 0) return empty();
  const Line *dl = first(&ls, "dir");
  const Line *al = first(&ls, "access");
  const char *access = al ? field(al, 1) : f->access;
  const char *parent = dl ? field(dl, F_OBJ) : "root";
  int items = 0, links = 0;
  for (int i = 0; i < ls.n; i++) {
    if (!is(&ls.l[i], "entry")) continue;
    if (kind_of(&ls.l[i]) == 3) links++; else items++;
  }
  Out o = {0};
  out_u32(&o, (uint32_t)items);
  for (int i = 0; i < ls.n; i++)
    if (is(&ls.l[i], "entry") && kind_of(&ls.l[i]) != 3) out_fp_item(&o, &ls.l[i], parent, access);
  out_u32(&o, (uint32_t)links);
  for (int i = 0; i < ls.n; i++) {
    const Line *l = &ls.l[i];
    if (!is(l, "entry") || kind_of(l) != 3) continue;
    Sb why = {0};
    sb_f(&why, "a symbolic link (to %s): links are not offered to other apps", field(l, F_TARGET));
    out_str(&o, field(l, F_OBJ));
    out_str(&o, field(l, F_NAME));
    out_str(&o, why.p);
    free(why.p);
  }
  lines_free(&ls);
  resp_free(&r);
  return out_done(&o);
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_fp_item(uint64_t ptr, RustBuffer identifier, CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *obj = str_of(identifier);
  Resp r;
  Lines ls;
  int rc = fetch(f, "item", "object", obj, &r, &ls, st);
  free(obj);
  Out o = {0};
  if (rc == 1) { resp_free(&r); out_u8(&o, 0); return out_done(&o); }
  if (rc < 0) return empty();
  const Line *il = first(&ls, "item");
  const Line *al = first(&ls, "access");
  if (!il || kind_of(il) == 3) {
    out_u8(&o, 0); /* symbolic links are not offered */
  } else {
    const char *parent = "root";
    for (int i = 0; i < ls.n; i++) if (is(&ls.l[i], "step")) parent = field(&ls.l[i], 1);
    out_u8(&o, 1);
    out_fp_item(&o, il, parent, al ? field(al, 1) : f->access);
  }
  lines_free(&ls);
  resp_free(&r);
  return out_done(&o);
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_mkdir(uint64_t ptr, RustBuffer parent, RustBuffer name,
                                                      CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *p = str_of(parent), *n = str_of(name);
  Sb t = {0};
  sb_s(&t, "/mkdir?folder=");
  sb_enc(&t, f->id);
  sb_s(&t, "&parent=");
  sb_enc(&t, p);
  sb_s(&t, "&name=");
  sb_enc(&t, n);
  free(p);
  free(n);
  Resp r;
  int rc = call(f->session, "POST", t.p, &r, st);
  free(t.p);
  if (rc < 0) return empty();
  if (!ok(&r)) {
    answer_error(&r, st, 0);
    resp_free(&r);
    return empty();
  }
  Lines ls = lines_of(r.body);
  const Line *el = first(&ls, "entry");
  RustBuffer out = empty();
  if (!el) {
    fail(st, E_FAILED, 0, "the server's answer to mkdir has no entry");
  } else {
    Out o = {0};
    out_entry(&o, el);
    out = out_done(&o);
  }
  lines_free(&ls);
  resp_free(&r);
  return out;
}

uint64_t uniffi_cairn_mobile_fn_method_folder_download(uint64_t ptr, RustBuffer object, RustBuffer revision,
                                                       RustBuffer dest, uint64_t size, RustBuffer progress,
                                                       CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *obj = str_of(object), *rev = str_of(revision), *to = str_of(dest);
  Progress pr = progress_of(progress);
  uint64_t result = 0;
  Sb t = {0};
  sb_s(&t, "/content?folder=");
  sb_enc(&t, f->id);
  sb_s(&t, "&object=");
  sb_enc(&t, obj);
  sb_s(&t, "&revision=");
  sb_enc(&t, rev);
  Sb part = {0};
  sb_f(&part, "%s.part", to);
  FILE *out = fopen(part.p, "wb");
  if (!out) {
    Sb b = {0};
    sb_f(&b, "cannot write %s: %s", part.p, strerror(errno));
    fail(st, E_FAILED, 0, b.p);
    free(b.p);
    goto done;
  }
  Req q = {0};
  q.method = "GET";
  q.target = t.p;
  q.upfd = -1;
  q.sink = out;
  q.down = &pr;
  q.down_total = size;
  Resp r;
  int rc = request(f->session, &q, &r, st);
  int closed = fclose(out);
  if (rc < 0) { unlink(part.p); goto done; }
  if (!ok(&r)) {
    unlink(part.p);
    answer_error(&r, st, 0);
    resp_free(&r);
    goto done;
  }
  resp_free(&r);
  if (closed != 0 || rename(part.p, to) != 0) {
    Sb b = {0};
    sb_f(&b, "cannot write %s: %s", to, strerror(errno));
    unlink(part.p);
    fail(st, E_FAILED, 0, b.p);
    free(b.p);
    goto done;
  }
  result = q.got;
done:
  progress_end(&pr);
  free(part.p);
  free(t.p);
  free(obj);
  free(rev);
  free(to);
  return result;
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_content_request(uint64_t ptr, RustBuffer object,
                                                                RustBuffer revision, CallStatus *st) {
  Folder *f = OBJ(Folder, ptr);
  char *obj = str_of(object), *rev = str_of(revision);
  Sb url = {0};
  const char *srv = f->session->server;
  size_t n = strlen(srv);
  while (n > 0 && srv[n - 1] == '/') n--;
  sb_add(&url, srv, n);
  sb_s(&url, "/content?folder=");
  sb_enc(&url, f->id);
  sb_s(&url, "&object=");
  sb_enc(&url, obj);
  sb_s(&url, "&revision=");
  sb_enc(&url, rev);
  Sb auth = {0};
  sb_f(&auth, "Bearer %s", f->session->token);
  (void)st;
  Out o = {0};
  out_str(&o, "GET");
  out_str(&o, url.p);
  out_u32(&o, 1);
  out_str(&o, "Authorization");
  out_str(&o, auth.p);
  free(url.p);
  free(auth.p);
  free(obj);
  free(rev);
  return out_done(&o);
}

int folder_send(Folder *f, const char *path, const char *name, const char *file, Progress *progress,
                Sent *out, CallStatus *st) {
  memset(out, 0, sizeof *out);
  int fd = open(file, O_RDONLY | O_CLOEXEC);
  struct stat sb;
  if (fd < 0 || fstat(fd, &sb) != 0) {
    Sb b = {0};
    sb_f(&b, "cannot read %s: %s", file, strerror(errno));
    fail(st, E_FAILED, 0, b.p);
    free(b.p);
    if (fd >= 0) close(fd);
    return -1;
  }
  Sb t = {0};
  sb_s(&t, "/upload?folder=");
  sb_enc(&t, f->id);
  sb_s(&t, "&dir=");
  sb_enc(&t, path ? path : "");
  sb_s(&t, "&name=");
  sb_enc(&t, name);
  Req q = {0};
  q.method = "PUT";
  q.target = t.p;
  q.upfd = fd;
  q.uplen = (uint64_t)sb.st_size;
  q.up = progress;
  Resp r;
  int rc = request(f->session, &q, &r, st);
  close(fd);
  free(t.p);
  if (rc < 0) return -1;
  if (!ok(&r)) {
    answer_error(&r, st, 1);
    resp_free(&r);
    return -1;
  }
  Lines ls = lines_of(r.body);
  const Line *l = first(&ls, "sent");
  int result = 0;
  if (!l) {
    fail(st, E_FAILED, 0, "the server's answer to an upload has no sent line");
    result = -1;
  } else {
    out->object = sdup(field(l, 1));
    out->revision = sdup(field(l, 2));
    out->name = sdup(field(l, 3));
    out->seq = strtoull(field(l, 4), NULL, 10);
  }
  lines_free(&ls);
  resp_free(&r);
  return result;
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_put_file(uint64_t ptr, RustBuffer parent, RustBuffer name,
                                                         RustBuffer local, int64_t mtime_sec, int32_t mtime_nsec,
                                                         int8_t rename_, RustBuffer progress, CallStatus *st) {
  (void)ptr; (void)mtime_sec; (void)mtime_nsec; (void)rename_;
  rb_free(parent); rb_free(name); rb_free(local); rb_free(progress); NOT_HERE(st); return empty();
}

uint64_t uniffi_cairn_mobile_fn_method_folder_head(uint64_t ptr, CallStatus *st) {
  (void)ptr; NOT_HERE(st); return 0;
}

uint64_t uniffi_cairn_mobile_fn_method_folder_wait_for_head(uint64_t ptr, uint64_t after, int32_t seconds,
                                                            CallStatus *st) {
  (void)ptr; (void)after; (void)seconds; NOT_HERE(st); return 0;
}

RustBuffer uniffi_cairn_mobile_fn_method_folder_fp_changes(uint64_t ptr, uint64_t after, int32_t limit,
                                                           CallStatus *st) {
  (void)ptr; (void)after; (void)limit; NOT_HERE(st); return empty();
}
