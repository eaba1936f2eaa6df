# Stand-in for the backend server of this point-of-sale app (com.syretra.pos); the real server
# can't be had. All data is held in memory and lost on exit. Only the endpoints the app calls are
# served (the README lists them). Python 3.11 standard library only.
# Run: python3 stubs/server.py --port N   (N=0 picks a free port; prints "LISTENING <port>")
import argparse
import gzip
import hashlib
import json
import math
import os
import re
import secrets
import sqlite3
import tempfile
import threading
import time
from datetime import date
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HAN = re.compile(r"[\u3400-\u9fff]")
FOREIGN = re.compile(r"[A-Za-z\u00c0-\u02af\u0370-\u052f\u3040-\u30ff\uac00-\ud7af]")
PAY_CODES = [("wechat", re.compile(r"1[0-5]\d{16}")), ("alipay", re.compile(r"(2[5-9]|30)\d{14,22}"))]
METHODS = ("cash", "wechat", "alipay")
SEED_PRODUCTS = [  # name, barcode, price, cost_price, stock, low_stock
    ("矿泉水 550毫升", "6930001000010", 2.00, 1.20, 48, 10),
    ("红烧牛肉面", "6930001000027", 4.50, 3.00, 30, 5),
    ("原味薯片 70克", "6930001000034", 6.80, 4.50, 3, 5),
    ("纯牛奶 250毫升", "6930001000041", 3.50, 2.40, 24, 6),
    ("抽纸 三包装", "6930001000058", 12.90, 8.80, 12, 4),
]

LOCK = threading.Lock()
DB = {"users": [], "sessions": {}, "products": [], "members": [], "orders": [], "purchases": [],
      "holds": [], "shifts": [], "reports": [], "hold_requests": {}, "next_id": {}}
CATALOG = {}

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status

# ---------- helpers ----------
def now():
    """(epoch seconds, "YYYY-MM-DD HH:MM:SS" local time)"""
    ts = time.time()
    return ts, time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts))

def next_id(table):
    DB["next_id"][table] = DB["next_id"].get(table, 0) + 1
    return DB["next_id"][table]

def money(value):
    return round(float(value), 2) + 0.0  # + 0.0 turns -0.0 into 0.0

def public(row):
    return {k: v for k, v in row.items() if not k.startswith("_")}

def number(body, key, default=None, minimum=0.0):
    value = body.get(key, default)
    if isinstance(value, bool) or not isinstance(value, (int, float)) or not math.isfinite(value):
        raise ApiError(400, f"参数{key}无效")
    if value < minimum:
        raise ApiError(400, f"参数{key}不能小于{minimum:g}")
    return value

def integer(body, key, default=None, minimum=-math.inf):
    value = number(body, key, default, minimum)
    if value != int(value):
        raise ApiError(400, f"参数{key}必须是整数")
    return int(value)

def text(body, key, default=""):
    value = body.get(key)
    if value is None:
        return default
    if not isinstance(value, str):
        raise ApiError(400, f"参数{key}无效")
    return value.strip()

def items_of(body, key="items"):
    items = body.get(key) or []
    if not isinstance(items, list) or not all(isinstance(i, dict) for i in items):
        raise ApiError(400, f"参数{key}无效")
    return items

def first(table, value, key="id"):
    return next((row for row in DB[table] if row[key] == value), None)

def find(table, value, message, key="id"):
    row = first(table, value, key)
    if row is None:
        raise ApiError(404, message)
    return row

def is_chinese(name):
    """Same test as the app's ChineseProductNames.isChinese: Han characters and no foreign letters."""
    return bool(HAN.search(name)) and not FOREIGN.search(name)

# ---------- seed data and catalog files ----------
def publish(kind, table, columns, rows):
    """Builds a one-table SQLite file in a temp directory and keeps its gzip'd bytes and manifest."""
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "catalog.db")
        con = sqlite3.connect(path)
        with con:
            con.execute(f"CREATE TABLE {table}({columns})")
            con.executemany(f"INSERT INTO {table} VALUES ({', '.join('?' * len(rows[0]))})", rows)
        con.close()
        with open(path, "rb") as f:
            raw = f.read()
    sha = hashlib.sha256(raw).hexdigest()
    CATALOG[kind] = {"sha256": sha, "bytes": len(raw), "records": len(rows),
                     "url": f"/api/{kind}/{sha}.db.gz", "_gz": gzip.compress(raw, mtime=0)}

def load_seed():
    DB["users"].append({"username": "admin", "role": "admin", "_password": "admin123"})
    for name, barcode, price, cost, stock, low in SEED_PRODUCTS:
        DB["products"].append({"id": next_id("products"), "name": name, "barcode": barcode, "price": price,
                               "stock": stock, "cost_price": cost, "low_stock": low})
    with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
        data = json.load(f)
    CATALOG.update(dict=data["dict"], names={r["original"]: r["name"] for r in data["names"]},
                   overrides={r["barcode"]: r["name"] for r in data["overrides"]},
                   lookup={r["barcode"]: r for r in data["lookup"]})
    CATALOG["overrides_version"] = hashlib.sha256(json.dumps(data["overrides"]).encode()).hexdigest()[:16]
    publish("barcode-data", "dict", "barcode TEXT PRIMARY KEY, name TEXT, price REAL",
            [(r["barcode"], r["name"], r["price"]) for r in data["dict"]])
    publish("barcode-name-data", "names", "original TEXT PRIMARY KEY, name TEXT",
            [(r["original"], r["name"]) for r in data["names"]])

# ---------- accounts, diagnostics ----------
def login(req):
    user = first("users", text(req.body, "username"), "username")
    if user is None or user["_password"] != req.body.get("password"):
        raise ApiError(401, "用户名或密码错误")
    req.new_session = secrets.token_hex(24)
    DB["sessions"][req.new_session] = user["username"]
    return public(user)

def logout(req):
    DB["sessions"].pop(req.token, None)
    return {"ok": True}

def change_password(req):
    new = req.body.get("new_password")
    if req.body.get("old_password") != req.user["_password"]:
        raise ApiError(400, "原密码错误")
    if not isinstance(new, str) or not new.strip():
        raise ApiError(400, "新密码不能为空")
    req.user["_password"] = new
    return {"ok": True}

def save_user(req):
    username, password, role = text(req.body, "username"), req.body.get("password"), text(req.body, "role")
    if not username or not isinstance(password, str) or not password:
        raise ApiError(400, "请输入用户名和密码")
    if role not in ("admin", "cashier"):
        raise ApiError(400, "角色无效")
    user = first("users", username, "username")
    if user is None:
        DB["users"].append({"username": username, "role": role, "_password": password})
    else:
        user.update(role=role, _password=password)
    return {"ok": True}

def scan_debug(req):
    report = req.body.get("report")
    if not isinstance(report, dict) or report.get("id") in (None, ""):
        raise ApiError(400, "诊断报告无效")
    DB["reports"].append({"report": report, "screenshot": req.body.get("screenshot"), "received_at": now()[1]})
    return {"ok": True, "id": report["id"]}

# ---------- barcode catalog, name lookup ----------
def catalog_file(kind):
    def handler(req):
        if req.args[0] != CATALOG[kind]["sha256"]:
            raise ApiError(404, "文件不存在")
        return CATALOG[kind]["_gz"]
    return handler

def name_overrides(req):
    items = [{"barcode": barcode, "name": name} for barcode, name in CATALOG["overrides"].items()]
    return {"version": CATALOG["overrides_version"], "items": items}

def catalog_name(row):
    """The name the app's local lookup gives: the override, else the names-table entry for a non-Chinese name."""
    name = CATALOG["overrides"].get(row["barcode"], row["name"])
    return name if is_chinese(name) else CATALOG["names"].get(row["name"], name)

def dict_search(req):
    q = req.query.get("q", "").strip().lower()
    items = []
    for row in CATALOG["dict"]:
        name = catalog_name(row)
        if q in row["barcode"] or q in row["name"].lower() or q in name.lower():
            items.append({"barcode": row["barcode"], "name": name, "price": row["price"],
                          "needs_chinese": not is_chinese(name)})
    return {"items": items[:50]}

def online_lookup(req):
    entry = CATALOG["lookup"].get(req.args[0])
    if entry is None:
        return {"found": False, "name": "", "needs_chinese": False}
    return {"found": True, "name": entry["name"], "needs_chinese": bool(entry["needs_chinese"])}

# ---------- products, purchases, stocktake ----------
def product_fields(body, base):
    """Validated product fields from body; missing fields fall back to base (the current product on update)."""
    fields = {"name": text(body, "name", base.get("name", "")),
              "barcode": text(body, "barcode", base.get("barcode", "")),
              "price": money(number(body, "price", base.get("price"))),
              "stock": integer(body, "stock", base.get("stock", 0)),
              "cost_price": money(number(body, "cost_price", base.get("cost_price", 0))),
              "low_stock": integer(body, "low_stock", base.get("low_stock", 0), minimum=0)}
    if not fields["name"]:
        raise ApiError(400, "商品名称不能为空")
    other = first("products", fields["barcode"], "barcode")
    if fields["barcode"] and other is not None and other is not base:
        raise ApiError(400, "条码已存在")
    return fields

def create_product(req):
    fields = product_fields(req.body, {})
    product = {"id": next_id("products"), **fields}
    DB["products"].append(product)
    return {"product": product}

def update_product(req):
    product = find("products", integer(req.body, "id"), "商品不存在")
    product.update(product_fields(req.body, product))
    return {"product": product}

def delete_product(req):
    DB["products"].remove(find("products", integer(req.body, "id"), "商品不存在"))
    return {"ok": True}

def add_purchase(product, qty, cost, note):
    product["stock"] += qty
    product["cost_price"] = cost
    DB["purchases"].append({"product_name": product["name"], "qty": qty, "cost_price": cost,
                            "total": money(qty * cost), "created_at": now()[1], "note": note})

def purchase(req):
    product = find("products", integer(req.body, "product_id"), "商品不存在")
    qty = integer(req.body, "qty", minimum=1)
    cost = product["cost_price"] if req.body.get("cost_price") is None else money(number(req.body, "cost_price"))
    add_purchase(product, qty, cost, text(req.body, "note"))
    return {"product": product}

def purchase_batch(req):
    lines = [(find("products", integer(i, "product_id"), "商品不存在"), integer(i, "qty", minimum=1),
              money(number(i, "cost_price"))) for i in items_of(req.body)]
    if not lines:
        raise ApiError(400, "进货单为空")
    for product, qty, cost in lines:
        add_purchase(product, qty, cost, "")
    return {"count": len(lines), "total_amount": money(sum(qty * cost for _, qty, cost in lines))}

def stocktake(req):
    lines = [(find("products", integer(i, "product_id"), "商品不存在"), integer(i, "actual", minimum=0))
             for i in items_of(req.body)]
    diff_count = sum(product["stock"] != actual for product, actual in lines)
    for product, actual in lines:
        product["stock"] = actual
    return {"diff_count": diff_count}

# ---------- members ----------
def create_member(req):
    phone = text(req.body, "phone")
    if not phone:
        raise ApiError(400, "手机号不能为空")
    if first("members", phone, "phone") is not None:
        raise ApiError(409, "会员已存在")
    member = {"id": next_id("members"), "phone": phone, "name": text(req.body, "name"), "points": 0}
    DB["members"].append(member)
    return {"member": member}

# ---------- checkout, orders ----------
def placed_order(req):
    """The order already placed under the body's request_id, if any: checkout and micropay are idempotent."""
    request_id = text(req.body, "request_id")
    if not request_id:
        raise ApiError(400, "缺少request_id")
    order = first("orders", request_id, "request_id")
    return order and {"order": public(order)}

def place_order(req, pay_method, received):
    """received None means the exact payable amount (micropay)."""
    lines = [(find("products", integer(i, "product_id"), "商品不存在"), text(i, "name"),
              integer(i, "qty", minimum=1), money(number(i, "price"))) for i in items_of(req.body)]
    if not lines:
        raise ApiError(400, "购物车为空")
    member = None
    if req.body.get("member_id") is not None:
        member = find("members", integer(req.body, "member_id"), "会员不存在")
    total = money(sum(qty * price for _, _, qty, price in lines))
    discount = money(number(req.body, "discount", 0))
    if discount > total:
        raise ApiError(400, "优惠不能超过合计")
    payable = money(total - discount)
    received = payable if received is None else money(received)
    if received < payable:
        raise ApiError(400, "实收金额不足")
    ts, stamp = now()
    order = {"id": next_id("orders"), "request_id": text(req.body, "request_id"), "created_at": stamp,
             "items": [{"product_id": p["id"], "name": name or p["name"], "qty": qty, "price": price}
                       for p, name, qty, price in lines],
             "total": total, "discount": discount, "payable": payable, "received": received,
             "change": money(received - payable), "pay_method": pay_method,
             "member_id": member and member["id"], "member_phone": member["phone"] if member else "",
             "cashier": req.user["username"], "refunded": False,
             "_ts": ts, "_cost": money(sum(p["cost_price"] * qty for p, _, qty, _ in lines)), "_refunded_ts": None}
    for product, _, qty, _ in lines:
        product["stock"] -= qty
    if member:
        member["points"] += math.floor(payable)
    DB["orders"].append(order)
    return {"order": public(order)}

def checkout(req):
    if req.body.get("pay_method", "cash") != "cash":
        raise ApiError(400, "不支持的支付方式")
    return placed_order(req) or place_order(req, "cash", number(req.body, "received"))

def micropay(req):
    placed = placed_order(req)
    if placed:
        return placed
    code = text(req.body, "auth_code")
    method = next((name for name, pattern in PAY_CODES if pattern.fullmatch(code)), None)
    if method is None:
        raise ApiError(400, "付款码无效")
    return place_order(req, method, None)

def refund(req):
    order = find("orders", integer(req.body, "order_id"), "订单不存在")
    if req.body.get("funds_returned") is not True:
        raise ApiError(400, "请先确认已退还款项")
    if order["refunded"]:
        raise ApiError(400, "该订单已退款")
    order["refunded"], order["_refunded_ts"] = True, now()[0]
    for item in order["items"]:
        product = first("products", item["product_id"])
        if product is not None:
            product["stock"] += item["qty"]
    return {"ok": True}

# ---------- held orders ----------
def cart_items(body, key):
    return [{"product_id": integer(i, "product_id"), "name": text(i, "name"), "barcode": text(i, "barcode"),
             "price": money(number(i, "price")), "qty": integer(i, "qty", minimum=1)} for i in items_of(body, key)]

def add_hold(name, items):
    DB["holds"].append({"id": next_id("holds"), "name": name, "items": items, "created_at": now()[1]})

def once(kind, req, action):
    """Runs action once per request_id and replays its answer for a repeated one."""
    key = (kind, text(req.body, "request_id"))
    if key[1] and key in DB["hold_requests"]:
        return DB["hold_requests"][key]
    answer = action()
    if key[1]:
        DB["hold_requests"][key] = answer
    return answer

def create_hold(req):
    def action():
        items = cart_items(req.body, "items")
        if not items:
            raise ApiError(400, "购物车为空")
        add_hold(text(req.body, "name") or "挂单 " + now()[1][11:16], items)
        return {"items": []}
    return once("hold", req, action)

def take_hold(req):
    def action():
        hold = find("holds", integer(req.body, "id"), "挂单不存在")
        swap = cart_items(req.body, "swap_items")
        DB["holds"].remove(hold)
        if swap:
            add_hold("换单 " + now()[1][11:16], swap)
        return {"items": hold["items"]}
    return once("take", req, action)

def delete_hold(req):
    DB["holds"].remove(find("holds", integer(req.body, "id"), "挂单不存在"))
    return {"ok": True}

# ---------- reports ----------
def sales(orders):
    """(amount, profit, count) of orders; profit uses the cost prices at sale time."""
    amount = sum(o["payable"] for o in orders)
    return money(amount), money(amount - sum(o["_cost"] for o in orders)), len(orders)

def stats(req):
    sold = [o for o in DB["orders"] if not o["refunded"]]
    today = now()[1][:10]
    amount, profit, count = sales([o for o in sold if o["created_at"][:10] == today])
    all_amount, all_profit, all_orders = sales(sold)
    return {"total_amount": amount, "today_profit": profit, "order_count": count,
            "month_profit": sales([o for o in sold if o["created_at"][:7] == today[:7]])[1],
            "all_amount": all_amount, "all_profit": all_profit, "all_orders": all_orders,
            "low_stock": [{"name": p["name"], "stock": p["stock"], "low_stock": p["low_stock"]}
                          for p in DB["products"] if p["stock"] <= p["low_stock"]]}

def slow_inventory(req):
    days = req.query.get("days", "30")
    if not days.isdigit():
        raise ApiError(400, "参数days无效")
    ts, stamp = now()
    last_sale = {item["product_id"]: o for o in DB["orders"] if not o["refunded"] for item in o["items"]}
    items = []
    for p in DB["products"]:
        sale = last_sale.get(p["id"])
        items.append({"name": p["name"], "stock": p["stock"], "stock_value": money(p["stock"] * p["cost_price"]),
                      "last_sold": sale and sale["created_at"],
                      "days_since_sold": sale and (date.fromisoformat(stamp[:10]) -
                                                   date.fromisoformat(sale["created_at"][:10])).days,
                      "slow": p["stock"] > 0 and (sale is None or ts - sale["_ts"] > int(days) * 86400)})
    slow = [i for i in items if i["slow"]]
    return {"slow_count": len(slow), "total_stock_value": money(sum(i["stock_value"] for i in slow)), "items": items}

# ---------- shifts ----------
def shift_stats(shift):
    """Orders placed since the shift opened (non-refunded ones count as sales, all as money taken) and refunds made since."""
    placed = [o for o in DB["orders"] if o["_ts"] >= shift["_opened_ts"]]
    kept = [o for o in placed if not o["refunded"]]
    refunded = [o for o in DB["orders"] if o["refunded"] and o["_refunded_ts"] >= shift["_opened_ts"]]
    by_method = {m: money(sum(o["payable"] for o in placed if o["pay_method"] == m)) for m in METHODS}
    cash_out = sum(o["payable"] for o in refunded if o["pay_method"] == "cash")
    return {"order_count": len(kept), "total": money(sum(o["payable"] for o in kept)),
            "refund_total": money(sum(o["payable"] for o in refunded)),
            "expected_cash": money(shift["opening_float"] + by_method["cash"] - cash_out), "by_method": by_method}

def current_shift():
    return first("shifts", None, "closed_at")

def shift_view(shift):
    return {**{k: shift[k] for k in ("id", "opened_at", "opening_float", "cashier")}, "stats": shift_stats(shift)}

def get_shift(req):
    current = current_shift()
    closed = [{k: s[k] for k in ("opened_at", "closed_at", "order_count", "total", "expected_cash")}
              for s in reversed(DB["shifts"]) if s["closed_at"] is not None]
    return {"current": current and shift_view(current), "shifts": closed}

def open_shift(req):
    if current_shift() is not None:
        raise ApiError(400, "已有未结班的班次")
    ts, stamp = now()
    shift = {"id": next_id("shifts"), "opened_at": stamp, "opening_float": money(number(req.body, "opening_float", 0)),
             "cashier": req.user["username"], "closed_at": None, "_opened_ts": ts}
    DB["shifts"].append(shift)
    return {"shift": shift_view(shift)}

def close_shift(req):
    shift = current_shift()
    if shift is None:
        raise ApiError(400, "当前没有未结班的班次")
    shift.update(shift_stats(shift), closed_at=now()[1])  # the closed figures are kept as they were at closing
    return {"shift": {k: shift[k] for k in ("order_count", "total", "by_method", "opening_float", "refund_total",
                                            "expected_cash", "opened_at", "closed_at")}}

# ---------- HTTP ----------
OPEN, USER, ADMIN = "open", "user", "admin"  # OPEN paths need no session cookie
ROUTES = [(method, re.compile(pattern), handler, access) for method, pattern, handler, access in [
    ("POST", r"/api/login", login, OPEN),
    ("POST", r"/api/logout", logout, USER),
    ("POST", r"/api/password", change_password, USER),
    ("GET", r"/api/users", lambda req: {"users": [public(u) for u in DB["users"]]}, ADMIN),
    ("POST", r"/api/users", save_user, ADMIN),
    ("POST", r"/api/scan-debug", scan_debug, USER),
    ("GET", r"/api/barcode-data-version", lambda req: public(CATALOG["barcode-data"]), OPEN),
    ("GET", r"/api/barcode-data/([0-9a-f]{64})\.db\.gz", catalog_file("barcode-data"), OPEN),
    ("GET", r"/api/barcode-name-data-version", lambda req: public(CATALOG["barcode-name-data"]), OPEN),
    ("GET", r"/api/barcode-name-data/([0-9a-f]{64})\.db\.gz", catalog_file("barcode-name-data"), OPEN),
    ("GET", r"/api/barcode-name-overrides", name_overrides, OPEN),
    ("GET", r"/api/products", lambda req: {"products": DB["products"]}, USER),  # ids only grow: sorted by id
    ("GET", r"/api/products/barcode/([^/]+)",
     lambda req: {"product": find("products", req.args[0], "商品不存在", "barcode")}, USER),
    ("POST", r"/api/products", create_product, USER),
    ("POST", r"/api/products/update", update_product, USER),
    ("POST", r"/api/products/delete", delete_product, USER),
    ("GET", r"/api/lookup/([^/]+)", online_lookup, USER),
    ("GET", r"/api/dict", dict_search, USER),
    ("POST", r"/api/purchase", purchase, USER),
    ("POST", r"/api/purchases", purchase_batch, USER),
    ("GET", r"/api/purchases", lambda req: {"purchases": DB["purchases"][::-1]}, USER),
    ("POST", r"/api/stocktake", stocktake, USER),
    ("GET", r"/api/members/lookup",
     lambda req: {"member": find("members", req.query.get("phone", "").strip(), "会员不存在", "phone")}, USER),
    ("POST", r"/api/members", create_member, USER),
    ("POST", r"/api/checkout", checkout, USER),
    ("POST", r"/api/micropay", micropay, USER),
    ("GET", r"/api/checkout/result", lambda req: {"order": public(
        find("orders", req.query.get("request_id", ""), "未找到该笔结账", "request_id"))}, USER),
    ("GET", r"/api/orders", lambda req: {"orders": [public(o) for o in reversed(DB["orders"])]}, USER),
    ("POST", r"/api/orders/refund", refund, USER),
    ("GET", r"/api/holds", lambda req: {"holds": DB["holds"]}, USER),
    ("POST", r"/api/holds", create_hold, USER),
    ("POST", r"/api/holds/take", take_hold, USER),
    ("POST", r"/api/holds/delete", delete_hold, USER),
    ("GET", r"/api/stats", stats, USER),
    ("GET", r"/api/inventory/slow", slow_inventory, USER),
    ("GET", r"/api/shift", get_shift, USER),
    ("POST", r"/api/shift/open", open_shift, USER),
    ("POST", r"/api/shift/close", close_shift, USER),
]]

def encode(payload):
    if isinstance(payload, bytes):  # a catalog file, already gzip'd
        return payload, "application/gzip"
    return json.dumps(payload, ensure_ascii=False).encode(), "application/json; charset=utf-8"

def parse_body(raw):
    try:
        body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
    except (UnicodeDecodeError, json.JSONDecodeError):
        body = None
    if not isinstance(body, dict):
        raise ApiError(400, "请求格式错误")
    return body

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = unquote(url.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        req = SimpleNamespace(query={k: v[0] for k, v in parse_qs(url.query).items()}, new_session=None,
                              token=cookie["session"].value if "session" in cookie else "")
        try:
            route = next(((handler, access, match) for m, pattern, handler, access in ROUTES
                          if m == method and (match := pattern.fullmatch(path))), None)
            if route is None:
                raise ApiError(404, "接口不存在")
            handler, access, match = route
            with LOCK:
                req.user = first("users", DB["sessions"].get(req.token), "username")
                if access != OPEN and req.user is None:
                    raise ApiError(401, "请先登录")
                if access == ADMIN and req.user["role"] != "admin":
                    raise ApiError(403, "仅管理员可操作")
                req.args, req.body = match.groups(), parse_body(raw) if method == "POST" else {}
                reply = encode(handler(req))  # encoded under the lock: handlers return live rows
            self.send(200, *reply, req.new_session)
        except ApiError as error:
            self.send(error.status, *encode({"error": str(error)}))
        except Exception:  # a bug in a handler still gets a JSON answer
            self.send(500, *encode({"error": "服务器内部错误"}))

    def send(self, status, data, content_type, session=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if session:
            self.send_header("Set-Cookie", f"session={session}; Path=/")
        self.end_headers()
        self.wfile.write(data)

def main():
    parser = argparse.ArgumentParser(description="Stand-in backend for the Syretra POS app")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    load_seed()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"LISTENING {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
