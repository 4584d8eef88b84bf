/*
 * Stands in for the internet the app reaches: the iTunes search (https://itunes.apple.com/search),
 * the podcast directory's search (http://api.digitalpodcast.com/v2r/search/) and a feed host
 * (http://feeds.stubhost.test/) serving the catalogue in stubs/podcasts/, all on 127.0.0.1
 * (names from stubs/hosts, the certificate from the build's keystore).
 */
package com.cyletra.stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class PodcastHost implements HttpHandler
{
	static final String DIR = "stubs/podcasts/";
	static final String FEEDS = "http://feeds.stubhost.test/";

	/**
	 * Starts the servers once per JVM: a system property, unlike a static field, outlives the
	 * test sandboxes' class loaders.
	 */
	public static synchronized void start() throws Exception
	{
		if (System.getProperty("stubhost.started") != null)
			return;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", new PodcastHost());
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", new PodcastHost());
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.setProperty("stubhost.started", "true");
	}

	@Override
	public void handle(HttpExchange x) throws IOException
	{
		try
		{
			String path = x.getRequestURI().getPath();
			Map<String, String> q = query(x);
			if (x instanceof HttpsExchange && path.equals("/search"))
				itunes(x, find("itunes", q.getOrDefault("term", ""), Integer.parseInt(q.getOrDefault("limit", "50"))));
			else if (path.equals("/v2r/search/"))
				directory(x, find("directory", q.getOrDefault("keywords", ""), Integer.parseInt(q.getOrDefault("results", "10"))));
			else
				file(x, new File(DIR + path.substring(1)));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		finally
		{
			x.close();
		}
	}

	static Map<String, String> query(HttpExchange x)
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&"))
			{
				String[] kv = p.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	/**
	 * Catalogue feeds the named search lists whose title or author hold every query word, at most
	 * max of them, each {title, author, feed URL}, read from catalogue.txt and the feeds now.
	 */
	static List<String[]> find(String search, String words, int max) throws Exception
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DIR + "catalogue.txt").toPath()))
		{
			String[] w = line.trim().split("\\s+");
			if (line.startsWith("#") || !Arrays.asList(w).contains(search) || found.size() >= max)
				continue;
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DIR + w[0]));
			String[] feed = {d.getElementsByTagName("title").item(0).getTextContent(),
					d.getElementsByTagName("itunes:author").item(0).getTextContent(), FEEDS + w[0]};
			String text = (feed[0] + " " + feed[1]).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+"))
				all &= text.contains(word);
			if (all)
				found.add(feed);
		}
		return found;
	}

	/** iTunes search JSON: resultCount and results with collectionName, artistName, feedUrl. */
	static void itunes(HttpExchange x, List<String[]> found) throws Exception
	{
		JSONArray results = new JSONArray();
		// Each result gets only collectionName, artistName and feedUrl, while the iTunes Search
		// API also returns fields such as trackName and artwork URLs.
		for (String[] f : found)
			results.put(new JSONObject().put("collectionName", f[0]).put("artistName", f[1]).put("feedUrl", f[2]));
		String json = new JSONObject().put("resultCount", found.size()).put("results", results).toString();
		send(x, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), 0, -1);
	}

	/** The directory's answer: RSS 2.0, an item a podcast with title, author and source url. */
	static void directory(HttpExchange x, List<String[]> found) throws Exception
	{
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		s.append("<title>Search results</title>\n<link>http://api.digitalpodcast.com/</link>\n<description>Podcasts found</description>\n");
		for (String[] f : found)
			s.append("<item>\n<title>").append(esc(f[0])).append("</title>\n<author>").append(esc(f[1]))
					.append("</author>\n<source url=\"").append(esc(f[2])).append("\">").append(esc(f[0])).append("</source>\n</item>\n");
		send(x, 200, "application/rss+xml; charset=utf-8", s.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8), 0, -1);
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A catalogue file, or the byte range asked by "Range: bytes=from-[to]" (206); 404 if missing. */
	static void file(HttpExchange x, File f) throws IOException
	{
		if (!f.isFile())
		{
			x.sendResponseHeaders(404, -1);
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		String name = f.getName();
		String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = x.getRequestHeaders().getFirst("Range");
		if (range == null)
		{
			send(x, 200, type, b, 0, -1);
			return;
		}
		// Only one range of the form from-to or from- is read, so a suffix range such as
		// bytes=-500, which HTTP allows, or several comma-separated ranges make parseInt throw.
		String[] r = range.substring("bytes=".length()).split("-", 2);
		int from = Integer.parseInt(r[0]);
		int to = r[1].isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(r[1]), b.length - 1);
		if (from >= b.length)
		{
			x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			x.sendResponseHeaders(416, -1);
			return;
		}
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(x, 206, type, b, from, to);
	}

	/** Sends b[from..to] (to -1: to the end) with its Content-Length. */
	static void send(HttpExchange x, int code, String type, byte[] b, int from, int to) throws IOException
	{
		int len = (to < 0 ? b.length - 1 : to) - from + 1;
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, len);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(b, from, len);
		}
	}
}
