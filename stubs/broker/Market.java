// Stand-in for the broker's server, used for runs and tests; not the real server.
// This part is the market: scrips, indices, holdings, the order book, trades, logs, exposure and
// the feeds. Its opening state comes from the files in stubs/data; after that everything lives in
// memory, and every reply is computed from that state and the request.
//
// Orders fill at once at the scrip's last price when they are market orders, or Limit/FOK orders
// at or through the last price; a FOK that cannot fill is cancelled; the rest stand in the book.
// Tests close the market with Market.setStatus("Closed") once the server has started.
package broker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Market {

	/** One of Open, Closed, Pre-Open, OHO, OHP, RDY. Orders are taken only while it is Open. */
	private static volatile String status = "Open";

	public static void setStatus(String s) {
		status = s;
	}

	static void install(Server s) {
		Market m = new Market(s);
		status = "Open";
		s.on("ScripServlet", m::scripList);
		s.on("feed", m::feed);
		s.on("singlefeed", m::singleFeed);
		s.on("ExStatsFeed", m::exStats);
		s.on("TopMoversServlet", m::topMovers);
		s.on("ETF_indicesServlet", m::etf);
		s.on("OrderPlain", m::order);
		s.on("CancelOrderInfoPlain", m::cancelInfo);
		s.on("cancelOrder", m::cancel);
		s.on("LogsServletAndroidPlain", m::logs);
		s.on("LogsServletPlain", m::logs);
		s.on("ExposurePlain", m::exposure);
	}

	static final class Scrip {
		final String symbol, name, sector, market;
		final double close, haircut;
		final boolean listed; // false for the ODL twin of a REG scrip, which ScripServlet does not list
		double last, open, high, low, value;
		long volume, trades, lastVolume;
		String lastTime = "", direction = "";

		Scrip(String symbol, String name, String sector, String market, double close, double haircut, boolean listed) {
			this.symbol = symbol;
			this.name = name;
			this.sector = sector;
			this.market = market;
			this.close = close;
			this.haircut = haircut;
			this.listed = listed;
			this.last = close;
		}

		String key() {
			return symbol + ":" + market;
		}

		double change() {
			return trades == 0 ? 0 : last - close;
		}

		double lower() {
			return Math.ceil(close * 0.925 * 100 - 1e-6) / 100;
		}

		double upper() {
			return Math.floor(close * 1.075 * 100 + 1e-6) / 100;
		}

		void trade(long qty, double price, String time) {
			direction = trades == 0 || price == last ? "=" : price > last ? "+" : "-";
			if (trades == 0) {
				open = high = low = price;
			}
			high = Math.max(high, price);
			low = Math.min(low, price);
			last = price;
			volume += qty;
			value += qty * price;
			trades++;
			lastVolume = qty;
			lastTime = time;
		}
	}

	static final class Order {
		final long no;
		final String client, user, account, side, type, time;
		final Scrip scrip;
		final long volume;
		final double price, limit;
		long filled;
		String state = "Outstanding"; // Outstanding, Executed, Cancelled

		Order(long no, String client, String user, String account, String side, String type, Scrip scrip, long volume,
				double price, double limit, String time) {
			this.no = no;
			this.client = client;
			this.user = user;
			this.account = account;
			this.side = side;
			this.type = type;
			this.scrip = scrip;
			this.volume = volume;
			this.price = price;
			this.limit = limit;
			this.time = time;
		}

		boolean buy() {
			return side.equals("BUY");
		}

		boolean open() {
			return state.equals("Outstanding");
		}

		long remaining() {
			return open() ? volume - filled : 0;
		}

		/** Plain limit orders show in the depth; stop-loss and MIT orders wait unseen. */
		boolean inDepth() {
			return open() && type.equals("Limit");
		}

		String sideWord() {
			return buy() ? "Buy" : "Sell";
		}
	}

	record Trade(Order order, long qty, double price, String time) {
	}

	/** One line of the activity log; price is the order's, or the fill's for an execution. */
	record Event(Order order, String time, String action, double price, long traded, long remaining) {
	}

	static final class Index {
		final String code, name;
		final double base;
		final List<String> members;
		double high, low;

		Index(String code, String name, double base, List<String> members) {
			this.code = code;
			this.name = name;
			this.base = base;
			this.members = members;
		}
	}

	static final class Subs {
		List<String> mkt = new ArrayList<>();
		String mbo = "", mbp = "";
	}

	private static final List<String> INDEX_ORDER = List.of("ALLSHR", "KSE100", "KSE30", "KMI30");
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final Server server;
	private final Map<String, Scrip> scrips = new LinkedHashMap<>();
	private final Map<String, Index> indices = new LinkedHashMap<>();
	private final List<String[]> holdings = new ArrayList<>(); // account, symbol, quantity, average cost
	private final List<String[]> etfs = new ArrayList<>(); // code, index, NAV at the last close
	private final List<Order> orders = new ArrayList<>();
	private final List<Trade> trades = new ArrayList<>();
	private final List<Event> events = new ArrayList<>();
	private final Map<String, Subs> subs = new HashMap<>();
	private long nextOrderNo = 100001;

	private Market(Server server) {
		this.server = server;
		Path dir = server.dataDir();
		String start = now();
		for (String[] f : rows(dir.resolve("scrips.txt"))) {
			double haircut = f.length > 7 && !f[7].isEmpty() ? num(f[7]) : 0;
			Scrip c = new Scrip(f[0], f[1], f[2], f[3], num(f[4]), haircut, true);
			long volume = Long.parseLong(f[5]);
			if (volume > 0) {
				c.trade(volume, f.length > 6 && !f[6].isEmpty() ? num(f[6]) : c.close, start);
			}
			scrips.put(c.key(), c);
			if (c.market.equals("REG")) {
				Scrip odd = new Scrip(c.symbol, c.name, c.sector, "ODL", c.close, haircut, false);
				scrips.put(odd.key(), odd);
			}
		}
		for (String[] f : rows(dir.resolve("indices.txt"))) {
			Index ix = new Index(f[0], f[1], num(f[2]), Arrays.asList(f[3].split("\\s*,\\s*")));
			double level = level(ix);
			ix.high = Math.max(ix.base, level);
			ix.low = Math.min(ix.base, level);
			indices.put(ix.code, ix);
		}
		holdings.addAll(rows(dir.resolve("holdings.txt")));
		etfs.addAll(rows(dir.resolve("etf.txt")));
		seedBook(start);
	}

	/** A few resting orders of other participants around each scrip's last price. */
	private void seedBook(String time) {
		for (Scrip c : scrips.values()) {
			double step = Math.max(0.01, round2(c.last * 0.001));
			long unit = c.market.equals("ODL") ? 10 : 500;
			for (int level = 1; level <= 3; level++) {
				for (int j = 1; j <= level; j++) {
					orders.add(new Order(nextOrderNo++, "", "", "HOUSE", "BUY", "Limit", c, unit * (level + j),
							round2(c.last - level * step), 0, time));
					orders.add(new Order(nextOrderNo++, "", "", "HOUSE", "SEL", "Limit", c, unit * (2 * j + level - 1),
							round2(c.last + level * step), 0, time));
				}
			}
		}
	}

	// ---------------------------------------------------------------- scrips and feeds

	synchronized String scripList(Request r) {
		List<String> rows = new ArrayList<>();
		for (Scrip c : scrips.values()) {
			if (c.listed) {
				rows.add("{\"market\":" + q(c.market) + ",\"symbol\":" + q(c.symbol) + ",\"symbolName\":" + q(c.name)
						+ ",\"sectorName\":" + q(c.sector) + "}");
			}
		}
		return "[" + String.join(",", rows) + "]";
	}

	synchronized String feed(Request r) {
		Subs s = subs.computeIfAbsent(r.session().id, k -> new Subs());
		if (r.raw("Type").equalsIgnoreCase("Subscribe")) {
			String action = r.raw("Action");
			int bar = action.indexOf('|');
			String kind = bar < 0 ? action.trim() : action.substring(0, bar).trim();
			List<String> keys = new ArrayList<>();
			String list = bar < 0 ? "" : action.substring(bar + 1);
			for (String k : list.replace("[", "").replace("]", "").split("[;,]")) {
				if (!k.trim().isEmpty() && !keys.contains(k.trim().toUpperCase())) {
					keys.add(k.trim().toUpperCase());
				}
			}
			switch (kind) {
			case "MKT-FEED" -> s.mkt = keys;
			case "MBO-FEED" -> s.mbo = keys.isEmpty() ? "" : keys.get(0);
			case "MBP-FEED" -> s.mbp = keys.isEmpty() ? "" : keys.get(0);
			}
			return kind + " subscribed " + keys.size() + "|" + status;
		}
		StringBuilder b = new StringBuilder();
		List<String> rows = new ArrayList<>();
		for (String k : s.mkt) {
			if (scrips.containsKey(k)) {
				rows.add(feedRow(scrips.get(k)));
			}
		}
		if (!rows.isEmpty()) {
			b.append("MKT-FEED*").append(String.join("||", rows)).append('%');
		}
		b.append(status).append('%');
		if (scrips.containsKey(s.mbo)) {
			b.append(depthSegment("MBO-FEED", scrips.get(s.mbo), true, r.session().user)).append('%');
		}
		if (scrips.containsKey(s.mbp)) {
			b.append(depthSegment("MBP-FEED", scrips.get(s.mbp), false, r.session().user)).append('%');
		}
		return b.toString();
	}

	/** scrip;market;buyVol;buy;sell;sellVol;state;direction;change;lastTradeTime;lastTradePrice;flag;
	 *  average;high;low;totalTrade;totalTradeVolume;lastTradeVolume;close;open */
	private String feedRow(Scrip c) {
		List<Order> bids = depth(c, true), asks = depth(c, false);
		double buy = bids.isEmpty() ? 0 : bids.get(0).price, sell = asks.isEmpty() ? 0 : asks.get(0).price;
		return String.join(";", c.symbol, c.market, "" + volumeAt(bids, buy), f2(buy), f2(sell), "" + volumeAt(asks, sell),
				status, c.direction, f2(c.change()), c.lastTime, f2(c.last), "", f2(average(c)), f2(c.high), f2(c.low),
				"" + c.trades, "" + c.volume, "" + c.lastVolume, f2(c.close), f2(c.open));
	}

	/** MBO rows price,volume,flag,orderNo (flag Y marks the asking user's own order; not "*", on which the app
	 *  splits the segment); MBP rows count,volume,price. */
	private String depthSegment(String kind, Scrip c, boolean byOrder, User asker) {
		String[] sides = new String[2];
		for (int i = 0; i < 2; i++) {
			List<String> rows = new ArrayList<>();
			if (byOrder) {
				for (Order o : depth(c, i == 0)) {
					if (rows.size() < 10) {
						boolean own = !o.user.isEmpty() && o.user.equals(asker.name);
						rows.add(f2(o.price) + "," + o.remaining() + "," + (own ? "Y" : "") + "," + o.no);
					}
				}
			} else {
				Map<Double, long[]> levels = new LinkedHashMap<>();
				for (Order o : depth(c, i == 0)) {
					long[] l = levels.computeIfAbsent(o.price, p -> new long[2]);
					l[0]++;
					l[1] += o.remaining();
				}
				levels.forEach((p, l) -> {
					if (rows.size() < 10) {
						rows.add(l[0] + "," + l[1] + "," + f2(p));
					}
				});
			}
			sides[i] = String.join("$", rows);
		}
		return kind + "*" + c.symbol + ";" + c.market + ";" + c.name + ";" + sides[0] + ";" + sides[1] + "|";
	}

	/** Orders in the depth of one side, best price first, then oldest first. */
	private List<Order> depth(Scrip c, boolean buy) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders) {
			if (o.scrip == c && o.buy() == buy && o.inDepth()) {
				list.add(o);
			}
		}
		Comparator<Order> byPrice = Comparator.comparingDouble(o -> o.price);
		list.sort((buy ? byPrice.reversed() : byPrice).thenComparingLong(o -> o.no));
		return list;
	}

	private static long volumeAt(List<Order> side, double price) {
		long v = 0;
		for (Order o : side) {
			if (o.price == price) {
				v += o.remaining();
			}
		}
		return v;
	}

	private static double average(Scrip c) {
		return c.volume == 0 ? 0 : c.value / c.volume;
	}

	synchronized String singleFeed(Request r) {
		String key = r.raw("symbollist").split("\\|")[0].trim().toUpperCase();
		Scrip c = scrips.get(key);
		String feed, caps;
		if (c == null) {
			feed = key + ";0;0.00;0;0.00;0.00;;0.00;0.00;0.00;0.00;0.00;0;0";
			caps = "{}";
		} else {
			List<Order> bids = depth(c, true), asks = depth(c, false);
			double buy = bids.isEmpty() ? 0 : bids.get(0).price, sell = asks.isEmpty() ? 0 : asks.get(0).price;
			feed = String.join(";", c.key(), "" + volumeAt(bids, buy), f2(buy), "" + volumeAt(asks, sell), f2(sell),
					f2(c.last), c.lastTime, f2(c.close), f2(average(c)), f2(c.high), f2(c.low), f2(c.change()),
					"" + c.volume, "" + c.lastVolume);
			caps = "{\"lowerLocked\":" + q(f2(c.lower())) + ",\"upperCapped\":" + q(f2(c.upper())) + "}";
		}
		return "{\"feedString\":" + q(feed + ";MKTSTATUS" + status) + ",\"capObject\":" + q(caps) + "}";
	}

	// ---------------------------------------------------------------- indices, movers, ETF

	/** base × Σ last / Σ close over the members' REG scrips. */
	private double level(Index ix) {
		double last = 0, close = 0;
		for (String m : ix.members) {
			Scrip c = scrips.get(m + ":REG");
			if (c != null) {
				last += c.last;
				close += c.close;
			}
		}
		return close == 0 ? ix.base : ix.base * last / close;
	}

	/** name^code;level;change;high;highChange;low;lowChange;previousLevel;percentChange;members;volume;value */
	synchronized String exStats(Request r) {
		List<String> blocks = new ArrayList<>();
		for (String code : INDEX_ORDER) {
			Index ix = indices.get(code);
			if (ix == null) {
				continue;
			}
			double level = level(ix), volume = 0, value = 0;
			for (String m : ix.members) {
				Scrip c = scrips.get(m + ":REG");
				if (c != null) {
					volume += c.volume;
					value += c.value;
				}
			}
			blocks.add(ix.name + "^" + String.join(";", ix.code, f2(level), f2(level - ix.base), f2(ix.high),
					f2(ix.high - ix.base), f2(ix.low), f2(ix.low - ix.base), f2(ix.base),
					f2((level - ix.base) / ix.base * 100), "" + ix.members.size(), String.format(Locale.ROOT, "%.0f", volume),
					f2(value)));
		}
		return String.join("$", blocks);
	}

	/** symbol;lastTradePrice;change;totalTradeVolume;lastTradeVolume, the count most traded first (type VolumeLeaders). */
	synchronized String topMovers(Request r) {
		if (!r.raw("type").equalsIgnoreCase("VolumeLeaders")) {
			return "";
		}
		int count = (int) parseOr(r.raw("count"), 0);
		List<Scrip> list = new ArrayList<>();
		for (Scrip c : scrips.values()) {
			if (c.listed && c.volume > 0) {
				list.add(c);
			}
		}
		list.sort(Comparator.comparingLong((Scrip c) -> -c.volume).thenComparing(c -> c.symbol));
		List<String> rows = new ArrayList<>();
		for (Scrip c : list.subList(0, Math.min(Math.max(count, 0), list.size()))) {
			rows.add(String.join(";", c.symbol, f2(c.last), f2(c.change()), "" + c.volume, "" + c.lastVolume));
		}
		return String.join("|", rows);
	}

	/** code;tradedVolume;lastTradePrice;INAV;INAVTime, the INAV being the NAV moved with its index. */
	synchronized String etf(Request r) {
		List<String> rows = new ArrayList<>();
		for (String[] e : etfs) {
			Scrip c = scrips.get(e[0] + ":REG");
			Index ix = indices.get(e[1]);
			if (c != null && ix != null) {
				double inav = num(e[2]) * level(ix) / ix.base;
				rows.add(String.join(";", c.symbol, "" + c.volume, f2(c.last), String.format(Locale.ROOT, "%.4f", inav), now()));
			}
		}
		return rows.isEmpty() ? "No Record" : String.join("|", rows);
	}

	// ---------------------------------------------------------------- orders

	synchronized String order(Request r) {
		User u = r.session().user;
		noteClientNo(u, r.dec("orderno"));
		String account = r.raw("account");
		if (!owns(u, account)) {
			return reject(u, "Invalid account " + account);
		}
		if (u.pin == null || !u.pin.equals(r.dec("pin"))) {
			return reject(u, "Invalid PIN");
		}
		if (!status.equals("Open")) {
			return reject(u, status.equals("Closed") || status.equals("RDY") ? "Market is closed"
					: "Orders are not accepted while the market is " + status);
		}
		String market = r.raw("market").equals("LB") ? "LB" : r.dec("market");
		String symbol = r.dec("scrip");
		Scrip c = scrips.get(symbol + ":" + market);
		if (c == null) {
			return reject(u, "Invalid scrip " + symbol + " in market " + market);
		}
		String side = r.dec("buysell"), type = r.dec("order");
		long volume = parseOr(r.dec("volume"), 0);
		if (volume <= 0) {
			return reject(u, "Invalid volume");
		}
		double price = numOr(r.dec("price")), limit = numOr(r.dec("limitprice"));
		boolean market_ = type.equals("mktorder"), triggered = type.equals("StopLoss") || type.equals("MIT");
		String range = " must be within " + f2(c.lower()) + " and " + f2(c.upper());
		if (!market_ && (price < c.lower() || price > c.upper())) {
			return reject(u, "Price" + range);
		}
		if (triggered && (limit < c.lower() || limit > c.upper())) {
			return reject(u, "Limit price" + range);
		}
		Order o = new Order(nextOrderNo++, r.dec("orderno"), u.name, account, side, type, c, volume,
				market_ ? c.last : round2(price), triggered ? round2(limit) : 0, now());
		orders.add(o);
		events.add(new Event(o, o.time, "New", o.price, 0, volume));
		server.log("order " + o.no + " " + side + " " + type + " " + volume + " " + c.key() + " @ " + f2(o.price) + " for " + account);
		boolean through = market_ || (type.equals("Limit") || type.equals("FOK")) && (o.buy() ? price >= c.last : price <= c.last);
		if (through) {
			fill(o, c.last);
		} else if (type.equals("FOK")) {
			o.state = "Cancelled";
			events.add(new Event(o, now(), "Cancelled", o.price, 0, 0));
			server.message(o.user, "CXL", "FOK order " + o.no + " " + what(o) + " cancelled: it could not fill at once");
		} else {
			server.message(o.user, o.buy() ? "BUYQ" : "SELLQ", o.sideWord() + " order " + o.no + " " + what(o) + " queued");
		}
		return "Order has been sent to Trade Server.";
	}

	private String what(Order o) {
		return o.volume + " " + o.scrip.symbol + " (" + o.scrip.market + ") @ " + f2(o.price);
	}

	private void fill(Order o, double price) {
		String time = now();
		o.filled = o.volume;
		o.state = "Executed";
		o.scrip.trade(o.volume, price, time);
		trades.add(new Trade(o, o.volume, price, time));
		events.add(new Event(o, time, "Executed", price, o.volume, 0));
		for (Index ix : indices.values()) {
			double level = level(ix);
			ix.high = Math.max(ix.high, level);
			ix.low = Math.min(ix.low, level);
		}
		server.message(o.user, o.buy() ? "BUYC" : "SELC", (o.buy() ? "Bought " : "Sold ") + o.volume + " "
				+ o.scrip.symbol + " (" + o.scrip.market + ") @ " + f2(price) + ", order " + o.no + ", account " + o.account);
	}

	private String reject(User u, String reason) {
		server.message(u.name, "REJ", "Order rejected: " + reason);
		server.log("order rejected for " + u.name + ": " + reason);
		return reason;
	}

	/** The user's own order with that number, or null. */
	private Order find(User u, String no) {
		for (Order o : orders) {
			if (String.valueOf(o.no).equals(no.trim()) && owns(u, o.account)) {
				return o;
			}
		}
		return null;
	}

	/** side|market|type|scrip|volume|price|account|Encrypt(orderNo) */
	synchronized String cancelInfo(Request r) {
		String no = r.dec("orderNo");
		Order o = find(r.session().user, no);
		if (o == null) {
			return "Order " + no + " not found";
		}
		String type = switch (o.type) {
		case "StopLoss" -> "Stop Loss";
		case "mktorder" -> "Market";
		default -> o.type;
		};
		String side = o.side.equals("SHS") ? "Short Sell" : o.sideWord();
		return String.join("|", side, o.scrip.market, type, o.scrip.symbol, "" + o.remaining(), f2(o.price), o.account,
				r.encrypt(String.valueOf(o.no)));
	}

	synchronized String cancel(Request r) {
		User u = r.session().user;
		noteClientNo(u, r.dec("orderno"));
		String no = r.dec("origorderno");
		Order o = find(u, no);
		String refusal = o == null ? "Order " + no + " not found"
				: !o.open() ? "Order " + no + " is already " + o.state.toLowerCase()
				: !status.equals("Open") ? "Market is closed" : null;
		if (refusal != null) {
			server.message(u.name, "CXLREJ", "Cancel refused: " + refusal);
			return refusal;
		}
		long left = o.remaining();
		o.state = "Cancelled";
		events.add(new Event(o, now(), "Cancelled", o.price, 0, left));
		server.message(o.user, "CXL", o.sideWord() + " order " + o.no + " " + what(o) + " cancelled");
		return "Order " + no + " has been cancelled.";
	}

	// ---------------------------------------------------------------- logs, positions, exposure

	/** ^"total"^|row|row..., only the rows of page pageNo (from 1) of recordSize rows. */
	synchronized String logs(Request r) {
		String account = r.raw("acc");
		List<String> rows = new ArrayList<>();
		if (owns(r.session().user, account)) {
			switch (r.raw("logname")) {
			case "trade" -> {
				for (int i = trades.size() - 1; i >= 0; i--) {
					Trade t = trades.get(i);
					Order o = t.order();
					if (o.account.equals(account)) {
						rows.add(String.join(";", o.scrip.symbol, o.scrip.market, "" + o.no, t.time(), o.sideWord(),
								f2(t.price()), f2(t.qty() * t.price()), "" + t.qty(), "" + o.volume, "" + o.remaining()));
					}
				}
			}
			case "outstanding" -> {
				for (int i = orders.size() - 1; i >= 0; i--) {
					Order o = orders.get(i);
					if (o.account.equals(account) && o.open()) {
						rows.add(String.join(";", o.scrip.symbol, o.scrip.market, "" + o.no, o.time, o.sideWord(),
								f2(o.price), "" + o.remaining(), o.client));
					}
				}
			}
			case "activity" -> {
				for (int i = events.size() - 1; i >= 0; i--) {
					Event e = events.get(i);
					Order o = e.order();
					if (o.account.equals(account)) {
						rows.add(String.join(";", o.scrip.symbol, o.scrip.market, e.time(), o.sideWord(), "" + o.no,
								o.client, e.action(), f2(e.price()), "" + o.volume, "" + e.traded(), "" + e.remaining()));
					}
				}
			}
			case "OpenPosition" -> {
				for (Position p : positions(account).values()) {
					rows.add(String.join(";", p.symbol, "" + p.net(), "" + p.bought, f2(p.buyAverage()), "" + p.buyPending,
							"" + p.sold, f2(p.sellAverage()), "" + p.sellPending, f2(p.mtm), f2(p.net() * p.mtm),
							f2(p.buyValue + p.sellValue), f2(p.settled()), f2(p.unsettled())));
				}
			}
			case "Collateral" -> {
				for (Collateral k : collateral(account)) {
					rows.add(String.join(";", k.symbol, "" + k.pendingSell, "" + k.total, "" + k.sold, f2(k.buyAverage()),
							f2(k.sellAverage()), f2(k.haircut), f2(k.marginized()), f2(k.mtm), f2(k.held() * k.mtm),
							f2(k.settled()), f2(k.unsettled())));
				}
			}
			default -> {
			}
			}
		}
		int size = (int) parseOr(r.raw("recordSize"), 15);
		size = size > 0 ? size : 15;
		int page = (int) Math.max(1, parseOr(r.raw("pageNo"), 1));
		StringBuilder b = new StringBuilder("^\"" + rows.size() + "\"^");
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
			b.append('|').append(rows.get(i));
		}
		return b.toString();
	}

	static final class Position {
		String symbol;
		long bought, sold, buyPending, sellPending;
		double buyValue, sellValue, mtm;

		long net() {
			return bought - sold;
		}

		double buyAverage() {
			return bought == 0 ? 0 : buyValue / bought;
		}

		double sellAverage() {
			return sold == 0 ? 0 : sellValue / sold;
		}

		double settled() {
			return Math.min(bought, sold) * (sellAverage() - buyAverage());
		}

		double unsettled() {
			return net() > 0 ? net() * (mtm - buyAverage()) : net() < 0 ? -net() * (sellAverage() - mtm) : 0;
		}
	}

	/** Today's trades and outstanding orders of the account, by symbol (REG and ODL are one security). */
	private Map<String, Position> positions(String account) {
		Map<String, Position> map = new TreeMap<>();
		for (Trade t : trades) {
			if (t.order().account.equals(account)) {
				Position p = position(map, t.order().scrip.symbol);
				if (t.order().buy()) {
					p.bought += t.qty();
					p.buyValue += t.qty() * t.price();
				} else {
					p.sold += t.qty();
					p.sellValue += t.qty() * t.price();
				}
			}
		}
		for (Order o : orders) {
			if (o.account.equals(account) && o.open()) {
				Position p = position(map, o.scrip.symbol);
				if (o.buy()) {
					p.buyPending += o.remaining();
				} else {
					p.sellPending += o.remaining();
				}
			}
		}
		return map;
	}

	private Position position(Map<String, Position> map, String symbol) {
		return map.computeIfAbsent(symbol, s -> {
			Position p = new Position();
			p.symbol = s;
			p.mtm = reference(s).last;
			return p;
		});
	}

	/** The scrip a symbol is valued at: its REG scrip, else its own (FUT) scrip. */
	private Scrip reference(String symbol) {
		Scrip c = scrips.get(symbol + ":REG");
		if (c != null) {
			return c;
		}
		for (Scrip s : scrips.values()) {
			if (s.symbol.equals(symbol)) {
				return s;
			}
		}
		return new Scrip(symbol, symbol, "", "", 0, 0, false);
	}

	static final class Collateral {
		String symbol;
		long total, sold, pendingSell;
		double cost, sellValue, haircut, mtm;

		long held() {
			return total - sold;
		}

		double buyAverage() {
			return total == 0 ? 0 : cost / total;
		}

		double sellAverage() {
			return sold == 0 ? 0 : sellValue / sold;
		}

		double marginized() {
			return held() * mtm * (1 - haircut / 100);
		}

		double settled() {
			return sold * (sellAverage() - buyAverage());
		}

		double unsettled() {
			return held() * (mtm - buyAverage());
		}
	}

	/** Holdings plus today's REG and ODL trades, valued at the last price less the scrip's haircut. */
	private List<Collateral> collateral(String account) {
		Map<String, Collateral> map = new TreeMap<>();
		for (String[] h : holdings) {
			if (h[0].equals(account)) {
				Collateral k = collateral(map, h[1]);
				long qty = parseOr(h[2], 0);
				k.total += qty;
				k.cost += qty * num(h[3]);
			}
		}
		for (Trade t : trades) {
			Order o = t.order();
			if (o.account.equals(account) && !o.scrip.market.equals("FUT")) {
				Collateral k = collateral(map, o.scrip.symbol);
				if (o.buy()) {
					k.total += t.qty();
					k.cost += t.qty() * t.price();
				} else {
					k.sold += t.qty();
					k.sellValue += t.qty() * t.price();
				}
			}
		}
		for (Order o : orders) {
			if (o.account.equals(account) && o.open() && !o.buy() && !o.scrip.market.equals("FUT")) {
				collateral(map, o.scrip.symbol).pendingSell += o.remaining();
			}
		}
		return new ArrayList<>(map.values());
	}

	private Collateral collateral(Map<String, Collateral> map, String symbol) {
		return map.computeIfAbsent(symbol, s -> {
			Collateral k = new Collateral();
			k.symbol = s;
			Scrip c = reference(s);
			k.haircut = c.haircut;
			k.mtm = c.last;
			return k;
		});
	}

	/** Groups of [titles, values]: the cash side, then collateral and profit / loss. */
	synchronized String exposure(Request r) {
		String account = r.raw("account");
		User u = r.session().user;
		if (!owns(u, account)) {
			return "[]";
		}
		double bought = 0, sold = 0, pendingBuy = 0, profit = 0, collateral = 0;
		for (Trade t : trades) {
			if (t.order().account.equals(account)) {
				if (t.order().buy()) {
					bought += t.qty() * t.price();
				} else {
					sold += t.qty() * t.price();
				}
			}
		}
		for (Order o : orders) {
			if (o.account.equals(account) && o.open() && o.buy()) {
				pendingBuy += o.remaining() * o.price;
			}
		}
		for (Position p : positions(account).values()) {
			profit += p.settled() + p.unsettled();
		}
		for (Collateral k : collateral(account)) {
			collateral += k.marginized();
		}
		double cash = u.cash(account);
		return "[" + group(List.of("Cash Balance", "Buy Value", "Sell Value", "Pending Buy Value", "Available Cash"),
				List.of(cash, bought, sold, pendingBuy, cash - bought + sold - pendingBuy)) + ","
				+ group(List.of("Collateral Value", "Profit / Loss"), List.of(collateral, profit)) + "]";
	}

	private static String group(List<String> titles, List<Double> values) {
		DecimalFormat money = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		List<String> t = new ArrayList<>(), v = new ArrayList<>();
		for (int i = 0; i < titles.size(); i++) {
			t.add(q(titles.get(i)));
			v.add(q(money.format(round2(values.get(i)) + 0.0)));
		}
		return "[[" + String.join(",", t) + "],[" + String.join(",", v) + "]]";
	}

	// ---------------------------------------------------------------- the user's side (see User)

	private static boolean owns(User u, String account) {
		return u.account(account) != null;
	}

	/** Counts a client order number as used, so the next login's maxOrder is above it. */
	private static void noteClientNo(User u, String no) {
		long n = parseOr(no, 0);
		if (n > 0) {
			u.noteOrderNo(n);
		}
	}

	// ---------------------------------------------------------------- small helpers

	private static List<String[]> rows(Path file) {
		List<String[]> out = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].trim();
				}
				out.add(f);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	private static String now() {
		return LocalTime.now().format(HMS);
	}

	private static double num(String s) {
		return Double.parseDouble(s.replace(",", "").trim());
	}

	private static double numOr(String s) {
		try {
			return num(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long parseOr(String s, long otherwise) {
		try {
			return Long.parseLong(s.replace(",", "").trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** Two decimals, no grouping, never "-0.00". */
	private static String f2(double v) {
		String s = String.format(Locale.ROOT, "%.2f", v);
		return s.equals("-0.00") ? "0.00" : s;
	}

	private static String q(String s) {
		return Server.json(s);
	}
}
