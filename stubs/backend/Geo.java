// Stand-in for the Hail Recon backend (part of backend.BackendServer): the geometry it needs.
// Rings are lists of {lat, lng}; encoded rings use the Google polyline format at 1e-5, which the
// app's ReconMapFragmentDrawDataModule.decodePolygon decodes.
package backend;

import java.util.ArrayList;
import java.util.List;

final class Geo
{
	private Geo() { }

	static String encode(List<double[]> ring)
	{
		StringBuilder out = new StringBuilder();
		long last_lat = 0, last_lng = 0;

		for (double[] point : ring)
		{
			long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
			encodeValue(lat - last_lat, out);
			encodeValue(lng - last_lng, out);
			last_lat = lat;
			last_lng = lng;
		}

		return out.toString();
	}

	private static void encodeValue(long value, StringBuilder out)
	{
		long bits = value < 0 ? ~(value << 1) : (value << 1);

		while (bits >= 0x20)
		{
			out.append((char) ((0x20 | (bits & 0x1f)) + 63));
			bits >>= 5;
		}

		out.append((char) (bits + 63));
	}

	static boolean contains(List<double[]> ring, double lat, double lng)
	{
		boolean inside = false;

		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++)
		{
			double[] a = ring.get(i), b = ring.get(j);

			if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1])
				inside = !inside;
		}

		return inside;
	}

	/** Inside the outer ring (first) and in none of the holes (the rest). */
	static boolean containsWithHoles(List<List<double[]>> rings, double lat, double lng)
	{
		if (rings.isEmpty() || !contains(rings.get(0), lat, lng))
			return false;

		for (int i = 1; i < rings.size(); i++)
			if (contains(rings.get(i), lat, lng))
				return false;

		return true;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lng1, double lat2, double lng2)
	{
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);

		return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Miles from a point to a ring: 0 inside, else to the nearest edge (flat-earth projection near the point). */
	static double milesToRing(List<double[]> ring, double lat, double lng)
	{
		if (contains(ring, lat, lng))
			return 0;

		double ky = 69.0, kx = 69.0 * Math.cos(Math.toRadians(lat));
		double best = Double.MAX_VALUE;

		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++)
		{
			double ax = (ring.get(j)[1] - lng) * kx, ay = (ring.get(j)[0] - lat) * ky;
			double bx = (ring.get(i)[1] - lng) * kx, by = (ring.get(i)[0] - lat) * ky;
			double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
			double px = ax + t * dx, py = ay + t * dy;

			best = Math.min(best, Math.sqrt(px * px + py * py));
		}

		return best;
	}

	/** {minLat, minLng, maxLat, maxLng} */
	static double[] bounds(List<double[]> ring)
	{
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };

		for (double[] p : ring)
		{
			b[0] = Math.min(b[0], p[0]);
			b[1] = Math.min(b[1], p[1]);
			b[2] = Math.max(b[2], p[0]);
			b[3] = Math.max(b[3], p[1]);
		}

		return b;
	}

	static boolean boundsOverlap(double[] a, double[] b)
		{ return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3]; }

	/** Two simple polygons overlap: a vertex of one inside the other, or two edges cross. */
	static boolean ringsOverlap(List<double[]> a, List<double[]> b)
	{
		if (!boundsOverlap(bounds(a), bounds(b)))
			return false;

		for (double[] p : a)
			if (contains(b, p[0], p[1]))
				return true;

		for (double[] p : b)
			if (contains(a, p[0], p[1]))
				return true;

		for (int i = 0, j = a.size() - 1; i < a.size(); j = i++)
			for (int k = 0, l = b.size() - 1; k < b.size(); l = k++)
				if (segmentsCross(a.get(j), a.get(i), b.get(l), b.get(k)))
					return true;

		return false;
	}

	private static boolean segmentsCross(double[] p1, double[] p2, double[] q1, double[] q2)
	{
		double d1 = cross(q1, q2, p1), d2 = cross(q1, q2, p2), d3 = cross(p1, p2, q1), d4 = cross(p1, p2, q2);

		return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
	}

	private static double cross(double[] o, double[] a, double[] b)
		{ return (a[1] - o[1]) * (b[0] - o[0]) - (a[0] - o[0]) * (b[1] - o[1]); }

	static List<double[]> rectangle(double ne_lat, double ne_lng, double sw_lat, double sw_lng)
	{
		List<double[]> ring = new ArrayList<>();
		ring.add(new double[] { ne_lat, sw_lng });
		ring.add(new double[] { ne_lat, ne_lng });
		ring.add(new double[] { sw_lat, ne_lng });
		ring.add(new double[] { sw_lat, sw_lng });
		ring.add(new double[] { ne_lat, sw_lng });
		return ring;
	}

	/** Compass point ("N", "NE", ...) of the bearing from the first point to the second. */
	static String direction(double lat1, double lng1, double lat2, double lng2)
	{
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
			Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		String[] points = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

		return points[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
	}
}
