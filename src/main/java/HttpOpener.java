/*
 * Opens read-only HTTP connections by the route in Settings.networkRoute: a route of magnitude 0
 * or 1 connects directly, and magnitude 2 goes through a fixed gateway. A non-positive route means
 * automatic mode: if the first attempt throws, the other route is tried and the working one is
 * saved back to Settings. A first reply typed as WML is discarded once and requested again, and a
 * single 301, 302 or 307 redirect is followed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpOpener {

	private static boolean firstTry = true;
	
	private HttpOpener() {
	}

	/**
	 * Mode 2 sends the request to the gateway address and names the real host in the X-Online-Host
	 * header.
	 */
	private static HttpConnection openRoute(String file, String site, int route) throws IOException {
		HttpConnection c = null;
		int mode = Math.abs(route);
		if (mode <= 1)
			c = (HttpConnection) Connector.open("http://" + site + "/" + file, Connector.READ, true);
		else if (mode == 2) {
			c = (HttpConnection) Connector.open("http://10.0.0.172:80/" + file, Connector.READ, true);
			c.setRequestProperty("X-Online-Host", site);
			c.setRequestProperty("Accept", "*/*");
		}
		return c;
	}

	public static HttpConnection openConnection(String file, String site) throws IOException {
		HttpConnection hc = null;
		int route = Settings.networkRoute;
		String ct;
		if (route <= 0) {
			try {
				hc = openRoute(file, site, route);
				// Reading a header forces the request to be sent, so a failing route throws here
				// and the other route is tried.
				ct = hc.getHeaderField("Content-Type");
			} catch (Exception ex) {
				if (hc != null)
					hc.close();
				// switch between the direct (-1) and the gateway (-2) route
				route = route == -2 ? -1 : -2;
				Log.writeLog("Try next Net mode: " + route, false);
				hc = openRoute(file, site, route);
				ct = hc.getHeaderField("Content-Type");
			}
		} else {
			hc = openRoute(file, site, route);
			ct = hc.getHeaderField("Content-Type");
		}
		
		// firstTry is static and is cleared only when a WML reply is seen, so at most one such
		// reopen happens per run.
		if (firstTry) {
			if (ct != null && ct.indexOf("text/vnd.wap.wml") != -1) {
				firstTry = false;
				hc.close();
				hc = openRoute(file, site, route);
				ct = hc.getHeaderField("Content-Type");
			}
		}

		int code = hc.getResponseCode();
		// Only one redirect is followed; the response code of the reopened connection is not
		// checked.
		if (code == 302 || code == 307 || code == 301) {
			String newLocation = hc.getHeaderField("Location");
			if (newLocation != null) {
				hc.close();
				String fn;
				if (newLocation.toLowerCase().startsWith("http://")) {
					// "http://site/file": the new location may be on another site
					fn = newLocation.substring(7);
					int a = fn.indexOf('/');
					site = a >= 0 ? fn.substring(0, a) : fn;
					fn = a >= 0 ? fn.substring(a + 1) : "";
				} else {
					// A relative Location is resolved against the directory of file: "lyr/a.lrc"
					// with "b.lrc" gives "lyr/b.lrc".
					int st = file.lastIndexOf('/');
					if (st >= 0)
						file = file.substring(0, st + 1);
					fn = new StringBuffer().append(file).append(newLocation)
							.toString();
				}
				hc = openRoute(fn, site, route);
			}
		}
		// In automatic mode, the route that finally worked is kept for the next call.
		if (Settings.networkRoute <= 0 && Settings.networkRoute != route)
			Settings.networkRoute = route;
		return hc;
	}
}
