/*
 * Stand-in for the three map services the layers fetch from, which cannot be had here: the EzMap
 * tile service (/EzMap?Service=getImage...), a WMTS service (GetCapabilities, GetTile) and a WMS
 * service (GetMap). It listens on 127.0.0.1 at a free port, draws every image from its request and
 * records the requests it served per service. A request with gzip=true is answered gzipped, one
 * with delay=MILLIS that many milliseconds after it was recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Every image is a single solid colour drawn from the hash of its request parameters, unlike a
 * real map service, which renders map content.
 */
public final class MapServiceServer implements AutoCloseable {
	public static final String EZMAP = "EzMap", CAPABILITIES = "GetCapabilities", GET_TILE = "GetTile",
			GET_MAP = "GetMap";

	private final HttpServer server;
	private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
	private final String[] wmtsLayers;

	/** wmtsLayers: the layer identifiers GetCapabilities lists, in document order. */
	public MapServiceServer(String... wmtsLayers) throws IOException {
		this.wmtsLayers = wmtsLayers;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	/** The base URL of the services, e.g. http://127.0.0.1:PORT/wmts */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int count(String service) {
		return requests(service).size();
	}

	/** The query parameters, keys in lower case, of each request a service served, in order. */
	public List<Map<String, String>> requests(String service) {
		return requests.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new TreeMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String request = q.getOrDefault("request", "");
		byte[] body;
		String service;
		if (path.endsWith("/EzMap") && "getImage".equals(q.get("service"))) {
			service = EZMAP;
			body = png(256, 256, color(q.get("col") + "/" + q.get("row") + "/" + q.get("zoom")));
		} else if (path.endsWith("/wmts") && "WMTS".equalsIgnoreCase(q.get("service")) && CAPABILITIES.equals(request)) {
			service = CAPABILITIES;
			body = capabilities().getBytes(StandardCharsets.UTF_8);
		} else if (GET_TILE.equals(request)) {
			service = GET_TILE;
			body = png(256, 256, color(q.get("layer") + q.get("tilecol") + q.get("tilerow") + q.get("tilematrix")));
		} else if (GET_MAP.equals(request)) {
			service = GET_MAP;
			body = png(Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")), color(q.get("layers")));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		requests(service).add(q);
		try {
			Thread.sleep(Long.parseLong(q.getOrDefault("delay", "0")));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Compression follows the gzip=true query parameter alone and ignores the Accept-Encoding
		// request header, whereas an HTTP server compresses only when the client asks for it
		// there.
		if ("true".equals(q.get("gzip"))) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Color color(String key) {
		return new Color(key.hashCode() & 0xffffff);
	}

	public static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private String capabilities() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\""
				+ " version=\"1.0.0\"><Contents>\n");
		for (String layer : wmtsLayers) {
			sb.append("<Layer><ows:Identifier>").append(layer).append("</ows:Identifier>")
					.append("<Style isDefault=\"true\"><ows:Identifier>").append(layer).append("-style</ows:Identifier></Style>")
					.append("<Format>image/png</Format>")
					.append("<TileMatrixSetLink><TileMatrixSet>grid</TileMatrixSet></TileMatrixSetLink></Layer>\n");
		}
		sb.append("<TileMatrixSet><ows:Identifier>grid</ows:Identifier><ows:SupportedCRS>EPSG:4326</ows:SupportedCRS>")
				.append("<TileMatrix><ows:Identifier>0</ows:Identifier><ScaleDenominator>2.795E8</ScaleDenominator>")
				.append("<TopLeftCorner>90 -180</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>")
				.append("<MatrixWidth>2</MatrixWidth><MatrixHeight>1</MatrixHeight></TileMatrix></TileMatrixSet>\n")
				.append("</Contents></Capabilities>\n");
		return sb.toString();
	}
}
