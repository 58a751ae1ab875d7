#!/usr/bin/env python3
"""Stand-in for the DrareTec API, for local runs and checks of the Android TV app.

This is NOT the real DrareTec service. It serves the endpoints the app calls under
/api/v1/, built from the invented data in catalogue.json next to this file, with all
state (sign-in codes, device codes, tokens, favorites, watch progress) kept in memory
and lost on exit. Sign-in sends no mail: codes are printed on this console.

Memberships can't be bought here: every account answers as unpaid (premium false,
can_watch false), so playback of any title ends in 401 (signed out) or 402 (signed in).

    python3 stubs/api/server.py [--port 8080] [--app-version-code N]

Listens on 127.0.0.1 only; the app's base URL is http://127.0.0.1:PORT/api/v1/.
Other pages: /activate (TV sign-in approval), /plans, /download, /art/<file>.png.
"""
import argparse
import html
import json
import math
import re
import secrets
import threading
import time
import traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

HERE = Path(__file__).resolve().parent
API = "/api/v1/"
PER_PAGE = 4            # small on purpose, so paging shows
CODE_TTL = 600          # seconds a login code or TV device code lives
POLL_INTERVAL = 3       # seconds the TV should wait between polls
MAX_CODE_TRIES = 5      # wrong guesses before an emailed code is thrown away
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
HOST_RE = re.compile(r"^[A-Za-z0-9.-]+(:\d{1,5})?$")
SORTS = {
    "latest": lambda t: (-(t.get("year") or 0), t["title"]),
    "rating": lambda t: (-(t.get("site_score") or 0), t["title"]),
    "title": lambda t: t["title"].lower(),
}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def say(text):
    print(f"{time.strftime('%H:%M:%S')} {text}", flush=True)


def iso_now(hours_ago=0):
    return datetime.fromtimestamp(time.time() - hours_ago * 3600, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


def percent(position, duration):
    return min(100, round(position * 100 / duration)) if duration else None


def ago(days):
    for size, unit in ((365, "year"), (30, "month"), (7, "week"), (1, "day")):
        if days >= size:
            n = days // size
            return f"{n} {unit}{'s' if n > 1 else ''} ago"
    return "today"


def json_reply(status, obj):
    return status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8"


def html_reply(status, title, inner):
    page = (f"<!doctype html><html><head><meta charset='utf-8'><title>{html.escape(title)}</title>"
            "<style>body{font-family:sans-serif;max-width:36em;margin:3em auto;padding:0 1em}"
            "button,select,input{font-size:1.1em;margin:.3em 0}</style></head>"
            f"<body><h1>{html.escape(title)}</h1>{inner}<p><small>DrareTec API stand-in for local "
            "runs and checks, not the real service.</small></p></body></html>")
    return status, page.encode(), "text/html; charset=utf-8"


def paged(items, page):
    last = max(1, math.ceil(len(items) / PER_PAGE))
    start = (page - 1) * PER_PAGE
    return {"data": items[start:start + PER_PAGE],
            "meta": {"current_page": page, "last_page": last, "per_page": PER_PAGE, "total": len(items)}}


class Store:
    """The catalogue (read-only) plus every piece of in-memory state, behind one lock."""

    def __init__(self, data, app_version_code):
        self.lock = threading.Lock()
        self.genres = {g["slug"]: g["name"] for g in data["genres"]}
        self.titles = data["titles"]
        self.by_slug = {t["slug"]: t for t in self.titles}
        self.by_id = {t["id"]: t for t in self.titles}
        self.episodes = {}   # episode id -> (title, season, episode)
        for t in self.titles:
            for s in t.get("seasons", []):
                for e in s["episodes"]:
                    self.episodes[e["id"]] = (t, s, e)
        self.accounts = {a["email"].lower(): a for a in data["accounts"]}
        app = data["app"]
        name = app["version"]
        if app_version_code != app["version_code"]:   # --app-version-code given: a different build
            name = f"{name} (build {app_version_code})"
        self.app = {"version": name, "version_code": app_version_code, "url": app["url"]}
        self.tokens = {}        # token -> {"email", "device"}
        self.login_codes = {}   # email -> {"code", "expires", "tries"}
        self.tv_logins = {}     # device_code -> {"user_code", "device", "expires", "state", "email"}
        self.source_failures = {}
        self.favorites = {e: [] for e in self.accounts}
        for email, slugs in data.get("favorites", {}).items():
            self.favorites[email.lower()] = [self.by_slug[s]["id"] for s in slugs]
        self.progress = {e: {} for e in self.accounts}   # email -> {(title_id, episode_id): record}
        self.next_progress_id = 1
        for p in data.get("progress", []):
            t = self.by_slug[p["title"]]
            ep = None
            if "season" in p:
                season = next(s for s in t["seasons"] if s["number"] == p["season"])
                ep = next(e for e in season["episodes"] if e["number"] == p["episode"])
            duration = (ep or t).get("duration_seconds")
            self.put_progress(p["email"].lower(), t["id"], ep and ep["id"], p["position"], duration,
                              p["completed"], iso_now(p["hours_ago"]))

    # ---- JSON shapes (snake_case of the app's Kotlin models) ----

    @staticmethod
    def absolute(base, path):
        return base + path if path and path.startswith("/") else path

    def card(self, t, base):
        art = lambda name: f"{base}/art/{name}" if name else None
        return {"id": t["id"], "slug": t["slug"], "type": t["type"], "title": t["title"], "year": t.get("year"),
                "poster": art(t.get("poster")), "poster_large": art(t.get("poster")),
                "backdrop": art(t.get("backdrop")), "plot": t.get("plot"),
                "genres": [self.genres[g] for g in t.get("genres", [])],
                "imdb_score": t.get("imdb_score"), "site_score": t.get("site_score"),
                "stream": t["stream"], "coming_soon": t["coming_soon"], "air_status": t.get("air_status")}

    def details(self, t, base):
        d = self.card(t, base)
        for key in ("year_end", "age", "duration_seconds", "imdb_votes", "metacritic_score",
                    "rottentomatoes_score", "myanimelist_score", "web_url"):
            d[key] = t.get(key)
        for key in ("countries", "languages", "networks", "directors", "creators", "writers"):
            d[key] = t.get(key, [])
        d["cast"] = [dict(c, image=c.get("image") and f"{base}/art/{c['image']}") for c in t.get("cast", [])]
        d["playable"] = self.playable(t)
        return d

    @staticmethod
    def playable(t):
        return t["stream"] and not t["coming_soon"]

    def user(self, email, base):
        # The billing side of the real service is not here: nobody has a membership.
        a = self.accounts[email]
        return {"name": a["name"], "email": a["email"], "premium": False, "premium_until": None,
                "can_watch": False, "plans_url": self.absolute(base, a.get("plans_url"))}

    def episode_ref(self, episode_id):
        _, s, e = self.episodes[episode_id]
        return {"id": e["id"], "label": f"S{s['number']} E{e['number']}", "name": e.get("name")}

    def watch_item(self, rec, base, episode_id=None, up_next=False):
        episode_id = episode_id or rec["episode_id"]
        return {"id": rec["id"], "title": self.card(self.by_id[rec["title_id"]], base),
                "episode": self.episode_ref(episode_id) if episode_id else None, "up_next": up_next,
                "position": 0 if up_next else rec["position"],
                "duration": self.episodes[episode_id][2].get("duration_seconds") if up_next else rec["duration"],
                "percent": 0 if up_next else percent(rec["position"], rec["duration"]),
                "completed": False if up_next else rec["completed"], "watched_at": rec["watched_at"]}

    # ---- watch progress ----

    def put_progress(self, email, title_id, episode_id, position, duration, completed, watched_at):
        recs = self.progress[email]
        rec = recs.get((title_id, episode_id))
        if rec is None:
            rec = recs[(title_id, episode_id)] = {"id": self.next_progress_id, "title_id": title_id,
                                                  "episode_id": episode_id}
            self.next_progress_id += 1
        rec.update(position=position, duration=duration, completed=completed, watched_at=watched_at)
        return rec

    def latest(self, email, title_id):
        recs = [r for (tid, _), r in self.progress.get(email, {}).items() if tid == title_id]
        return max(recs, key=lambda r: (r["watched_at"], r["id"]), default=None)

    def next_episode(self, episode_id):
        t = self.episodes[episode_id][0]
        order = [e["id"] for s in t["seasons"] for e in s["episodes"]]
        i = order.index(episode_id)
        return order[i + 1] if i + 1 < len(order) else None

    def continue_watching(self, email, base):
        items = []
        for title_id in {tid for tid, _ in self.progress.get(email, {})}:
            rec = self.latest(email, title_id)
            when = (rec["watched_at"], rec["id"])   # newest first; a later record wins a tie
            if not rec["completed"]:
                items.append((when, self.watch_item(rec, base)))
            elif rec["episode_id"] and (nxt := self.next_episode(rec["episode_id"])):
                started = self.progress[email].get((title_id, nxt))
                items.append((when, self.watch_item(started, base) if started
                              else self.watch_item(rec, base, episode_id=nxt, up_next=True)))
        return [item for _, item in sorted(items, key=lambda x: x[0], reverse=True)]

    # ---- accounts, codes, tokens ----

    def sign_in(self, email, device, base):
        """The shared end of both sign-in flows: a TvLoginPoll body."""
        account = self.accounts[email]
        if account.get("suspended"):
            say(f"[auth] {email} is suspended; no token")
            return {"status": "banned", "token": None, "user": None}
        active = sum(1 for s in self.tokens.values() if s["email"] == email)
        if active >= account["device_limit"]:
            say(f"[auth] {email} is at its device limit ({active}/{account['device_limit']})")
            return {"status": "limit", "token": None, "user": None}
        token = secrets.token_urlsafe(32)
        self.tokens[token] = {"email": email, "device": device}
        say(f"[auth] token issued to {email} on {device!r} ({active + 1}/{account['device_limit']} devices)")
        return {"status": "signed_in", "token": token, "user": self.user(email, base)}

    def sweep(self):
        t = time.time()
        for table in (self.login_codes, self.tv_logins):
            for key in [k for k, v in table.items() if v["expires"] < t]:
                del table[key]

    def new_user_code(self):
        while True:
            code = "".join(secrets.choice("BCDFGHJKLMNPQRSTVWXZ") for _ in range(4)) + "-" + \
                   "".join(secrets.choice("0123456789") for _ in range(4))
            if all(v["user_code"] != code for v in self.tv_logins.values()):
                return code

    def find_user_code(self, raw):
        norm = re.sub(r"[^A-Z0-9]", "", (raw or "").upper())
        return next((v for v in self.tv_logins.values() if v["user_code"].replace("-", "") == norm), None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "DrareTecStandIn/1.0"
    store: Store = None
    port = 8080

    # ---- plumbing ----

    def log_request(self, code="-", size="-"):
        say(f'{self.client_address[0]} "{self.requestline}" {code}')

    def log_message(self, fmt, *args):
        say(fmt % args)

    def send(self, status, body=b"", ctype=None, headers=()):
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if status != 204:
            self.wfile.write(body)

    def base(self):
        host = self.headers.get("Host", "")
        return f"http://{host if HOST_RE.match(host) else f'127.0.0.1:{self.port}'}"

    def json_body(self):
        try:
            body = json.loads(self.raw_body or b"{}")
        except ValueError:
            raise ApiError(400, "The request body is not valid JSON.")
        if not isinstance(body, dict):
            raise ApiError(400, "The request body must be a JSON object.")
        return body

    def query_int(self, name, default=None, minimum=1):
        raw = self.query.get(name, [None])[0]
        if raw is None or raw == "":
            return default
        if not re.fullmatch(r"-?\d+", raw) or int(raw) < minimum:
            raise ApiError(422, f"The {name} field must be a whole number of at least {minimum}.")
        return int(raw)

    def auth_email(self, required):
        header = self.headers.get("Authorization", "")
        session = self.store.tokens.get(header[7:].strip()) if header.startswith("Bearer ") else None
        if session is None and required:
            raise ApiError(401, "Unauthenticated.")
        return session and session["email"]

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        """Reads the request, builds the reply while holding the store's lock, then sends it."""
        length = self.headers.get("Content-Length") or "0"
        self.raw_body = self.rfile.read(int(length)) if length.isdigit() else b""
        self.close_connection = self.close_connection or not length.isdigit()   # unread bytes: drop the link
        url = urlsplit(self.path)
        self.query = parse_qs(url.query)
        try:
            with self.store.lock:
                self.store.sweep()
                reply = self.route(url.path)
        except ApiError as e:
            reply = json_reply(e.status, {"message": e.message})
        except Exception as e:   # a bug in the stand-in: say so on the console and to the client
            say(f"[error] {traceback.format_exc()}")
            reply = json_reply(500, {"message": f"Stand-in error: {type(e).__name__}"})
        self.send(*reply)

    def route(self, path):
        if path.startswith(API):
            return self.api(path[len(API):].rstrip("/"))
        page = {"/activate": self.activate, "/plans": self.plans, "/download": self.download}.get(path)
        if page:
            return page()
        file = HERE / "art" / path[5:]
        if path.startswith("/art/") and re.fullmatch(r"[a-z0-9-]+\.png", path[5:]) and file.is_file():
            return 200, file.read_bytes(), "image/png", [("Cache-Control", "max-age=3600")]
        raise ApiError(404, "Not found.")

    def api(self, path):
        for method, pattern, handler in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and method == self.command:
                status, obj = handler(self, **m.groupdict())
                return (204,) if status == 204 else json_reply(status, obj)
        if any(re.fullmatch(p, path) for _, p, _ in ROUTES):
            raise ApiError(405, "Method not allowed.")
        raise ApiError(404, "Not found.")

    def title_or_404(self, slug):
        t = self.store.by_slug.get(slug)
        if t is None:
            raise ApiError(404, "Title not found.")
        return t

    # ---- catalogue ----

    def h_home(self):
        s, base, email = self.store, self.base(), self.auth_email(False)
        cards = lambda ts: [s.card(t, base) for t in ts]
        out_now = [t for t in s.titles if not t["coming_soon"]]
        rows = [("trending", "Trending now", sorted([t for t in out_now if s.playable(t)], key=SORTS["rating"])[:8]),
                ("new", "New on DrareTec", sorted(out_now, key=SORTS["latest"])[:8])]
        if email and s.favorites[email]:
            rows.insert(0, ("my-list", "My List", [s.by_id[i] for i in s.favorites[email]]))
        rows += [(kind, label, [t for t in out_now if t["type"] == kind])
                 for kind, label in (("series", "Series"), ("movie", "Movies"), ("anime", "Anime"))]
        rows.append(("coming-soon", "Coming soon", [t for t in s.titles if t["coming_soon"]]))
        return 200, {"hero": cards(t for t in s.titles if t.get("featured")),
                     "continue": s.continue_watching(email, base) if email else [],
                     "rows": [{"id": i, "title": label, "items": cards(ts)} for i, label, ts in rows if ts]}

    def h_app(self):
        app = self.store.app
        return 200, dict(app, url=self.store.absolute(self.base(), app["url"]))

    def h_titles(self):
        kind, genre = self.query.get("type", [None])[0], self.query.get("genre", [None])[0]
        stream, year = self.query_int("stream", minimum=0), self.query_int("year")
        sort = self.query.get("sort", ["latest"])[0]
        if sort not in SORTS:
            raise ApiError(422, f"Unknown sort; use one of: {', '.join(SORTS)}.")
        found = [t for t in self.store.titles
                 if (not kind or t["type"] == kind) and (not genre or genre in t.get("genres", []))
                 and (stream is None or t["stream"] == bool(stream)) and (year is None or t.get("year") == year)]
        found.sort(key=SORTS[sort])
        return 200, paged([self.store.card(t, self.base()) for t in found], self.query_int("page", 1))

    def h_search(self):
        q = (self.query.get("q", [""])[0]).strip().casefold()
        if not q:
            raise ApiError(422, "The q field is required.")
        kind = self.query.get("type", [None])[0]

        def rank(t):
            if q in t["title"].casefold():
                return 0
            people = [c.get("name") or "" for c in t.get("cast", [])] + t.get("directors", []) + t.get("creators", [])
            return 1 if any(q in p.casefold() for p in people) else None
        hits = [(rank(t), t) for t in self.store.titles if not kind or t["type"] == kind]
        hits = [t for r, t in sorted((h for h in hits if h[0] is not None), key=lambda h: h[0])]
        return 200, paged([self.store.card(t, self.base()) for t in hits], self.query_int("page", 1))

    def h_genres(self):
        genres = sorted(self.store.genres.items(), key=lambda g: g[1])
        return 200, {"genres": [{"slug": slug, "name": name} for slug, name in genres]}

    def h_title(self, slug):
        s, base, email, t = self.store, self.base(), self.auth_email(False), self.title_or_404(slug)
        recs = s.progress.get(email, {}) if email else {}
        seasons = []
        for season in t.get("seasons", []):
            eps = []
            for e in season["episodes"]:
                rec = recs.get((t["id"], e["id"]))
                eps.append({"id": e["id"], "number": e["number"], "name": e.get("name"),
                            "label": f"S{season['number']} E{e['number']}", "overview": e.get("overview"),
                            "image": None, "duration_seconds": e.get("duration_seconds"),
                            "position": rec["position"] if rec else 0,
                            "percent": percent(rec["position"], rec["duration"]) if rec else None,
                            "completed": rec["completed"] if rec else False})
            seasons.append({"id": season["id"], "number": season["number"], "name": season.get("name"),
                            "episodes": eps})
        latest = s.latest(email, t["id"]) if email else None
        shared = lambda o: len(set(o.get("genres", [])) & set(t.get("genres", []))) + (o["type"] == t["type"]) * 0.5
        related = sorted((o for o in s.titles if o is not t and shared(o) >= 1), key=shared, reverse=True)[:6]
        comments = [{"id": c["id"], "name": c["name"], "rating": c.get("rating"), "body": c["body"],
                     "ago": ago(c["days_ago"])} for c in t.get("comments", [])]
        return 200, {"title": s.details(t, base), "seasons": seasons,
                     "favorite": bool(email) and t["id"] in s.favorites[email],
                     "progress": s.watch_item(latest, base) if latest else None,
                     "comments": comments, "comments_count": len(comments),
                     "related": [s.card(o, base) for o in related]}

    # ---- signed-in only ----

    def h_favorites(self):
        email = self.auth_email(True)
        cards = [self.store.card(self.store.by_id[i], self.base()) for i in self.store.favorites[email]]
        return 200, paged(cards, self.query_int("page", 1))

    def h_favorite(self, slug):
        email, t = self.auth_email(True), self.title_or_404(slug)
        favs = self.store.favorites[email]
        if t["id"] in favs:
            favs.remove(t["id"])
        else:
            favs.insert(0, t["id"])
        return 200, {"favorite": t["id"] in favs}

    def h_me(self):
        return 200, {"user": self.store.user(self.auth_email(True), self.base())}

    def h_logout(self):
        email = self.auth_email(True)
        token = self.headers["Authorization"][7:].strip()
        say(f"[auth] token revoked for {email} on {self.store.tokens.pop(token)['device']!r}")
        return 204, None

    def h_progress(self):
        email, body, s = self.auth_email(True), self.json_body(), self.store
        title_id, episode_id, position = body.get("title_id"), body.get("episode_id"), body.get("position")
        t = s.by_id.get(title_id) if is_int(title_id) else None
        if t is None:
            raise ApiError(422, "The selected title_id is invalid.")
        if not s.playable(t):
            raise ApiError(422, "This title can't be played.")
        if t.get("seasons"):
            if not is_int(episode_id) or s.episodes.get(episode_id, (None,))[0] is not t:
                raise ApiError(422, "The selected episode_id is invalid for this title.")
        elif episode_id is not None:
            raise ApiError(422, "A movie has no episodes.")
        if not is_int(position) or position < 0:
            raise ApiError(422, "The position field must be a whole number of seconds.")
        duration = body.get("duration")
        if not is_int(duration) or duration <= 0:
            duration = (s.episodes[episode_id][2] if episode_id else t).get("duration_seconds")
        completed = body.get("completed")
        if not isinstance(completed, bool):
            completed = bool(duration) and position >= duration * 0.9
        rec = s.put_progress(email, t["id"], episode_id, position, duration, completed, iso_now())
        return 200, {"ok": True, "id": rec["id"], "completed": rec["completed"]}

    def h_playback(self, slug):
        email = self.auth_email(True)
        self.title_or_404(slug)
        # Memberships can't be bought on this stand-in: every account is unpaid (can_watch false),
        # so 402 is the whole answer for a signed-in user. There is deliberately no Playback body.
        raise ApiError(402, f"An active membership is needed to watch. {email} has none, and "
                            "memberships can't be bought on this stand-in.")

    def h_source_failed(self, id):
        email = self.auth_email(False)
        n = self.store.source_failures[int(id)] = self.store.source_failures.get(int(id), 0) + 1
        say(f"[player] video source {id} reported failed by {email or 'a signed-out viewer'} ({n} reports)")
        return 204, None

    # ---- sign-in ----

    def h_login_code(self):
        email = self.json_body().get("email")
        if not isinstance(email, str) or not email.strip():
            raise ApiError(422, "The email field is required.")
        email = email.strip().lower()
        if len(email) > 100 or not EMAIL_RE.match(email):
            raise ApiError(422, "Please enter a valid email address.")
        if email in self.store.accounts:
            code = f"{secrets.randbelow(10 ** 6):06d}"
            self.store.login_codes[email] = {"code": code, "expires": time.time() + CODE_TTL, "tries": 0}
            say(f"[login] code for {email}: {code} (valid {CODE_TTL // 60} min)")
        else:
            # Same answer as for a real account, so the address isn't revealed; no code exists.
            say(f"[login] code requested for {email}: no such account, nothing sent")
        return 200, {"expires_in": CODE_TTL}

    def h_login_verify(self):
        body, s = self.json_body(), self.store
        email, code = str(body.get("email") or "").strip().lower(), str(body.get("code") or "").strip()
        if not email or not code:
            raise ApiError(422, "The email and code fields are required.")
        pending = s.login_codes.get(email)
        if pending is None or not secrets.compare_digest(pending["code"], code):
            if pending is not None:
                pending["tries"] += 1
                if pending["tries"] >= MAX_CODE_TRIES:
                    del s.login_codes[email]
            return 200, {"status": "invalid", "token": None, "user": None}
        del s.login_codes[email]   # one use, whatever the outcome
        return 200, s.sign_in(email, str(body.get("device_name") or "unnamed device")[:80], self.base())

    def h_tv_login(self):
        device = str(self.json_body().get("device_name") or "unnamed device")[:80]
        device_code, user_code = secrets.token_urlsafe(32), self.store.new_user_code()
        self.store.tv_logins[device_code] = {"user_code": user_code, "device": device, "state": "pending",
                                             "email": None, "expires": time.time() + CODE_TTL}
        url = f"{self.base()}/activate"
        say(f"[tv-login] {device!r} is waiting with code {user_code}: approve at {url}?code={user_code}")
        say("[tv-login] pending codes: " + ", ".join(v["user_code"] for v in self.store.tv_logins.values()
                                                     if v["state"] == "pending"))
        return 200, {"device_code": device_code, "user_code": user_code, "verification_url": url,
                     "verification_url_complete": f"{url}?code={user_code}", "interval": POLL_INTERVAL,
                     "expires_in": CODE_TTL}

    def h_tv_poll(self):
        s, device_code = self.store, str(self.json_body().get("device_code") or "")
        login = s.tv_logins.get(device_code)
        if login is None:   # unknown, or swept after expiring
            return 200, {"status": "expired", "token": None, "user": None}
        if login["state"] == "pending":
            return 200, {"status": "pending", "token": None, "user": None}
        del s.tv_logins[device_code]   # a decision is answered once
        if login["state"] == "denied":
            return 200, {"status": "denied", "token": None, "user": None}
        return 200, s.sign_in(login["email"], login["device"], self.base())

    # ---- plain HTML pages ----

    def activate(self):
        s = self.store
        if self.command == "POST":
            form = {k: v[0] for k, v in parse_qs(self.raw_body.decode("utf-8", "replace")).items()}
            login, action = s.find_user_code(form.get("code")), form.get("action")
            email = form.get("email", "").lower()
            if login is None:
                return html_reply(404, "Code not found",
                                  "<p>That code is wrong or has expired. <a href='/activate'>Try again</a>.</p>")
            if login["state"] != "pending":
                return html_reply(409, "Already answered", "<p>This code was already approved or denied.</p>")
            if action not in ("approve", "deny") or (action == "approve" and email not in s.accounts):
                return html_reply(400, "Pick an account", "<p>Choose an account, then Approve or Deny. "
                                  f"<a href='/activate?code={login['user_code']}'>Back</a>.</p>")
            login["state"], login["email"] = ("approved", email) if action == "approve" else ("denied", None)
            who = f" for {login['email']}" if login["email"] else ""
            say(f"[tv-login] {login['user_code']} {login['state']}{who}")
            return html_reply(200, f"Request {login['state']}",
                              f"<p>Code {login['user_code']} {login['state']}{html.escape(who)}. The TV will know "
                              "within a few seconds.</p><p><a href='/activate'>Another code</a></p>")
        code = self.query.get("code", [""])[0]
        login = s.find_user_code(code)
        shown = login["user_code"] if login else code.upper()
        options = "".join(f"<option value='{html.escape(a['email'])}'>{html.escape(a['email'])}"
                          f"{' (suspended)' if a.get('suspended') else ''}</option>" for a in s.accounts.values())
        pending = ", ".join(f"{v['user_code']} ({html.escape(v['device'])})"
                            for v in s.tv_logins.values() if v["state"] == "pending") or "none"
        heading = (f"<p>Code shown on the TV: <b style='font-size:1.6em'>{shown}</b></p>" if login else
                   "<p>That code is wrong or has expired.</p>" if code else "")
        return html_reply(200, "Sign in a TV", heading +
                          "<form method='post' action='/activate'>"
                          f"<p><label>Code<br><input name='code' value='{html.escape(shown)}' required></label></p>"
                          f"<p><label>Account<br><select name='email'>{options}</select></label></p>"
                          "<p><button name='action' value='approve'>Approve</button> "
                          "<button name='action' value='deny'>Deny</button></p></form>"
                          f"<p>Pending codes: {pending}</p>")

    def plans(self):
        return html_reply(200, "DrareTec plans",
                          "<p>Plans can't be bought on this stand-in. It takes no payment, and every account on "
                          "it stays without a membership, so watching always answers 402 here.</p>")

    def download(self):
        a = self.store.app
        return html_reply(200, "DrareTec for Android TV",
                          f"<p>The current version is {html.escape(a['version'])} (version code "
                          f"{a['version_code']}). No app builds are offered by this stand-in.</p>")


ROUTES = [
    ("GET", r"home", Handler.h_home),
    ("GET", r"app", Handler.h_app),
    ("GET", r"titles", Handler.h_titles),
    ("GET", r"titles/(?P<slug>[^/]+)", Handler.h_title),
    ("GET", r"titles/(?P<slug>[^/]+)/playback", Handler.h_playback),
    ("POST", r"titles/(?P<slug>[^/]+)/favorite", Handler.h_favorite),
    ("GET", r"search", Handler.h_search),
    ("GET", r"genres", Handler.h_genres),
    ("GET", r"favorites", Handler.h_favorites),
    ("GET", r"me", Handler.h_me),
    ("POST", r"logout", Handler.h_logout),
    ("POST", r"progress", Handler.h_progress),
    ("POST", r"video-sources/(?P<id>\d+)/failed", Handler.h_source_failed),
    ("POST", r"login/code", Handler.h_login_code),
    ("POST", r"login/code/verify", Handler.h_login_verify),
    ("POST", r"tv-login", Handler.h_tv_login),
    ("POST", r"tv-login/poll", Handler.h_tv_poll),
]


def main():
    data = json.loads((HERE / "catalogue.json").read_text(encoding="utf-8"))
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--app-version-code", type=int, default=data["app"]["version_code"],
                        help="version code GET app reports (the app shows its update dialog above 3)")
    args = parser.parse_args()
    Handler.store, Handler.port = Store(data, args.app_version_code), args.port
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    say(f"DrareTec API stand-in (not the real service) on http://127.0.0.1:{args.port}{API}")
    say(f"TV sign-in page: http://127.0.0.1:{args.port}/activate  accounts: {', '.join(Handler.store.accounts)}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
