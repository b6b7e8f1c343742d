// Stand-in for the Hail Recon backend (part of backend.BackendServer): the endpoints the app calls,
// each answering from BackendState and from the request.
package backend;

import backend.BackendServer.Access;
import backend.BackendServer.Call;
import backend.BackendServer.Reply;
import backend.BackendState.Alert;
import backend.BackendState.CannedResponse;
import backend.BackendState.Contact;
import backend.BackendState.Email;
import backend.BackendState.Filter;
import backend.BackendState.FollowUp;
import backend.BackendState.HailDate;
import backend.BackendState.Marker;
import backend.BackendState.Note;
import backend.BackendState.Pic;
import backend.BackendState.PicNote;
import backend.BackendState.Report;
import backend.BackendState.Session;
import backend.BackendState.SpotRequest;
import backend.BackendState.Status;
import backend.BackendState.StormReport;
import backend.BackendState.Swath;
import backend.BackendState.Territory;
import backend.BackendState.User;
import backend.BackendState.Warning;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Api
{
	/** Hail size in inches of swath level 0..9 (also MonitorLocationAddUpdate's minLevel). */
	static final double[] LEVEL_SIZES = { 0.50, 1.00, 1.25, 1.50, 1.75, 2.00, 2.25, 2.50, 2.75, 3.00 };
	static final int ALERT_PAGE_SIZE = 10;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter LONG_DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'", Locale.US).withZone(ZoneOffset.UTC);

	private final BackendState state;

	Api(BackendState state) { this.state = state; }

	void register(BackendServer server)
	{
		// Session, sign-in, device.
		server.route("mobile2g/EstablishMobileSession", Access.NONE, this::establishMobileSession);
		server.route("mobile2g/SessionStatus", Access.NONE, this::sessionStatus);
		server.route("mobile2g/SignIn", Access.NONE, this::signIn);
		server.route("mobile2g/ForgotPassword", Access.NONE, this::forgotPassword);
		server.route("mobile2g/Register", Access.NONE, this::register);
		server.route("mobile2g/SignOut", Access.NONE, this::signOut);
		server.route("mobile2g/UserDevice", Access.NONE, this::userDevice);
		server.route("mobile2g/SessionException", Access.NONE, this::sessionException);

		// Map.
		server.route("mobile2g/HailDataOL", Access.NONE, this::hailDataOL);
		server.route("mobile2g/SaveFilterShape", Access.USER, this::saveFilterShape);
		server.route("mobile2g/Annotation", Access.USER, this::annotation);
		server.route("mobile2g/TerritoryInfoPackage", Access.USER, this::territoryInfoPackage);
		server.route("mobile2g/StormReportData", Access.SESSION, this::stormReportData);
		server.route("mobile2g/ImpactDates", Access.NONE, this::impactDates);
		server.route("mobile2g/HailFinder", Access.SESSION, this::hailFinder);
		server.route("mobile2g/SpotAnalysisRequest", Access.USER, this::spotAnalysisRequest);
		server.route("mobile2g/SpotAnalysisContainer", Access.NONE, this::spotAnalysisContainer);

		// Markers.
		server.route("mobile2g/AddUpdateReconMarkerWithSuccess", Access.USER, this::addUpdateReconMarker);
		server.route("mobile2g/DeleteReconMarker", Access.USER, this::deleteReconMarker);
		server.route("mobile2g/ReconMarkerInfo2g", Access.USER, this::reconMarkerInfo);
		server.route("mobile2g/ReconMarkerAddNoteInfo", Access.USER, this::addNoteInfo);
		server.route("mobile2g/ReconMarkerAddNote", Access.USER, this::addNote);
		server.route("mobile2g/ReconMarkerNoteCannedResponses", Access.USER, this::cannedResponses);
		server.route("mobile2g/TerritoryMarkerNoteCannedResponses", Access.USER, this::cannedResponses);
		server.route("mobile2g/ReconMarkerNoteCannedResponseDelete", Access.USER, this::cannedResponseDelete);
		server.route("mobile2g/TerritoryMarkerNoteCannedResponseDelete", Access.USER, this::cannedResponseDelete);
		server.route("mobile2g/TeamMemberList", Access.USER, this::teamMemberList);
		server.route("mobile2g/ReconMarkerAssignTo", Access.USER, this::assignTo);
		server.route("mobile2g/ReconMarkerContactAddUpdate", Access.USER, this::contactAddUpdate);
		server.route("mobile2g/ReconMarkerContactMakePrimary", Access.USER, this::contactMakePrimary);
		server.route("mobile2g/ReconMarkerContactDelete", Access.USER, this::contactDelete);
		server.route("mobile2g/ReconMarkerAddressAddUpdate", Access.USER, this::addressAddUpdate);
		server.route("mobile2g/ReconMarkerUpdateComments", Access.USER, this::updateComments);
		server.route("mobile2g/ReconMarkerMapDateAddUpdate", Access.USER, this::mapDateAddUpdate);
		server.route("mobile2g/MonitorLocationAddUpdate", Access.USER, this::monitorLocationAddUpdate);
		server.route("mobile2g/MonitorLocationRemove", Access.USER, this::monitorLocationRemove);
		server.route("mobile2g/ReconMarkerRetrieveContactData", Access.USER, this::retrieveContactData);
		server.route("mobile2g/ReconMarkerAttachmentDelete", Access.USER, this::attachmentDelete);
		server.route("mobile2g/ReconMarkerImpactDates", Access.USER, this::markerImpactDates);
		server.route("mobile2g/ReconMarkerWindDates", Access.USER, this::markerWindDates);

		// Canvassing.
		server.route("mobile2g/CanvassingModeInfo", Access.USER, this::canvassingModeInfo);
		server.route("mobile2g/ReconMarkerCanvassingQuickAdd", Access.USER, this::canvassingQuickAdd);
		server.route("mobile2g/CanvassingLeaderboard", Access.USER, this::leaderboard);
		server.route("mobile2g/CanvassingLeaderboardDetail", Access.USER, this::leaderboardDetail);

		// Filters and search.
		server.route("mobile2g/CurrentFilterInfo", Access.USER, this::currentFilterInfo);
		server.route("mobile2g/SaveFilter", Access.USER, this::saveFilter);
		server.route("mobile2g/QuickSearch", Access.USER, this::quickSearch);
		server.route("ReconPicsMobile/NearbyProperties", Access.USER, this::nearbyProperties);

		// Alerts.
		server.route("mobile2g/AlertList", Access.USER, this::alertList);
		server.route("mobile2g/AlertPause", Access.USER, this::alertPause);
		server.route("mobile2g/AlertSilence", Access.USER, this::alertSilence);

		// Reports.
		server.route("mobile2g/CreateNewReconMarkerReport", Access.USER, this::createNewReport);
		server.route("mobile2g/GetReconMarkerReportMobileToken", Access.USER, this::reportMobileToken);
		server.route("mobile2g/GetReconMarkerImpactToken", Access.USER, this::impactToken);
		server.route("mobile2g/EmailImpactReport", Access.USER, this::emailImpactReport);
		server.route("mobile2g/EmailImpactReportLegacy", Access.USER, this::emailImpactReportLegacy);
		server.route("HailImpact6g/InternalReportToken", Access.USER, this::reportPage);
		server.route("HailImpact/InternalReportToken", Access.USER, this::legacyReportPage);
		server.route("HailImpact6g/ReportPdfToken", Access.USER, this::reportPdf);

		// Recon Pics.
		server.route("ReconPicsMobile/AddPhoto", Access.USER, this::addPhoto);
		server.route("ReconPicsMobile/PhotoUploaded", Access.USER, this::photoUploaded);
		server.route("ReconPicsMobile/DeletePhoto", Access.USER, this::deletePhoto);
		server.route("ReconPicsMobile/ReconMarkerReconPics", Access.USER, this::reconMarkerReconPics);
		server.route("ReconPicsMobile/ReconPicNotes", Access.USER, this::reconPicNotes);
		server.route("ReconPicsMobile/AddNote", Access.USER, this::addPicNote);
		server.route("ReconPicsMobile/AddNoteInfo", Access.USER, this::addPicNoteInfo);
	}

	// =========================================================================================
	// Session, sign-in, device

	private Object establishMobileSession(Call c) throws Exception
	{
		Session session = state.sessions.get(c.p("Token"));

		if (session == null)
			session = newSession(c.p("VisitorToken"));

		session.phoneType = c.p("PhoneType");
		session.phoneOSVersion = c.p("PhoneOSVersion");

		return new JSONObject()
			.put("VisitorToken", session.visitorToken)
			.put("SessionToken", session.token)
			.put("SessionActive", signedIn(session) ? "1" : "0")
			.put("AwsKey", "STANDIN" + session.visitorToken.substring(0, 12).toUpperCase(Locale.US))
			.put("AwsSecret", session.token);
	}

	private Session newSession(String visitor)
	{
		Session session = new Session();
		session.token = BackendState.newToken();
		session.visitorToken = visitor == null || visitor.isEmpty() ? BackendState.newToken() : visitor;
		state.sessions.put(session.token, session);
		return session;
	}

	private boolean signedIn(Session session)
	{
		User user = session.userId == null ? null : state.users.get(session.userId);

		return user != null && state.accountActive && !user.status.equals("inactive");
	}

	private Object sessionStatus(Call c) throws Exception
	{
		if (c.session == null)
			return new JSONObject().put("active", false);

		if (!c.p("DeviceToken").isEmpty())
			c.session.deviceToken = c.p("DeviceToken");

		return deviceStatus(c.session);
	}

	private JSONObject deviceStatus(Session session) throws Exception
	{
		return new JSONObject()
			.put("active", signedIn(session))
			.put("DeviceStatus", session.deviceToken.isEmpty() ? 0 : session.paused ? 2 : 1)
			.put("AlertsSilenced", session.silenced);
	}

	private Object signIn(Call c) throws Exception
	{
		Session session = c.session;

		// A token the stand-in doesn't know (e.g. it restarted while the app kept its prefs) is taken on.
		if (session == null)
		{
			session = newSession("");

			if (!c.p("Token").isEmpty())
			{
				state.sessions.remove(session.token);
				session.token = c.p("Token");
				state.sessions.put(session.token, session);
			}
		}

		User user = state.user(c.p("Email").trim());

		if (user == null || !user.password.equals(c.p("Password")))
			return "failure";

		if (!state.accountActive || user.status.equals("inactive"))
			return "inactive";

		session.userId = user.id;

		return user.status.equals("active") ? "success" : user.status;
	}

	private Object forgotPassword(Call c) throws Exception
	{
		User user = state.user(c.p("Email").trim());

		if (user == null)
			return new JSONObject().put("Success", false);

		String code = BackendState.newToken().substring(0, 8).toUpperCase(Locale.US);
		state.emails.add(new Email("ForgotPassword", user.email, "Reset your Hail Recon password",
			"Hello " + user.name + ",\n\nUse the code " + code + " to choose a new Hail Recon password.\n"));

		return new JSONObject().put("Success", true);
	}

	private Object register(Call c) throws Exception
	{
		String email = c.p("Email").trim();

		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return new JSONObject().put("Success", false);

		state.emails.add(new Email("Register", email, "Welcome to Hail Recon",
			"Thanks for registering with Hail Recon. Follow the link in this e-mail to finish setting up " + email + ".\n"));

		return new JSONObject().put("Success", true);
	}

	private Object signOut(Call c) throws Exception
	{
		String visitor = c.session != null ? c.session.visitorToken : "";

		if (c.session != null)
			state.sessions.remove(c.session.token);

		return new JSONObject().put("SessionToken", newSession(visitor).token);
	}

	private Object userDevice(Call c) throws Exception
	{
		BackendState.Device device = new BackendState.Device();
		device.visitorToken = c.p("VisitorToken");
		device.token = c.p("Token");
		device.version = c.p("HailReconVersion");
		device.os = c.p("OS");
		device.deviceType = c.p("DeviceType");
		device.osVersion = c.p("OSVersion");
		device.deviceToken = c.p("DeviceToken");
		device.userId = c.session != null ? c.session.userId : null;
		state.devices.add(device);

		if (c.session != null)
			c.session.deviceToken = device.deviceToken;

		return new JSONObject().put("Success", true);
	}

	private Object sessionException(Call c) throws Exception
	{
		state.sessionExceptions.add(c.p("ExceptionData"));

		return new JSONObject().put("Success", true);
	}

	/** A line posted to https://webhook.logentries.com/noformat/logs/... */
	Object logLine(Call c) throws Exception
	{
		synchronized (state)
			{ state.logLines.add(c.body); }

		return new Reply(200, "text/plain", new byte[0]);
	}

	// =========================================================================================
	// Map

	private HailDate hailDate(String day)
	{
		for (HailDate date : state.hailDates)
			if (date.day.equals(day))
				return date;

		return null;
	}

	/** Signed-in users see every date; anonymous sessions the sample dates. */
	private boolean canSeeSwaths(Call c, HailDate date)
		{ return c.user != null || date.sample; }

	private Object hailDataOL(Call c) throws Exception
	{
		boolean active = c.session != null && signedIn(c.session);
		HailDate date = hailDate(c.p("FileDate"));
		JSONArray swaths = new JSONArray(), spotters = new JSONArray(), markers = new JSONArray();
		JSONArray region = new JSONArray(), territories = new JSONArray(), routes = new JSONArray();
		JSONArray filter_perims = new JSONArray(), alert_perims = new JSONArray();
		Set<Integer> storms = new LinkedHashSet<>(), region_storms = new LinkedHashSet<>();

		if (date != null)
		{
			for (Swath swath : date.swaths)
			{
				storms.add(swath.storm);

				if (active && Geo.ringsOverlap(swath.rings.get(0), state.region))
					region_storms.add(swath.storm);
			}

			if (active || date.sample)
				for (int s = 0; s < date.swaths.size(); s++)
					for (List<double[]> ring : date.swaths.get(s).rings)
						swaths.put(new JSONObject().put("s", (long) s).put("l", date.swaths.get(s).level).put("p", Geo.encode(ring)));

			for (StormReport report : date.hailReports)
				spotters.put(spotterReport(report, 1));

			if (!c.p("IncludeWind").equals("false"))
				for (StormReport report : date.windReports)
					spotters.put(spotterReport(report, 2));

			for (Warning warning : date.warnings)
				alert_perims.put(new JSONObject().put("p", Geo.encode(warning.ring)).put("t", warning.type.equals("Tornado")));
		}

		if (active)
		{
			Filter filter = state.filters.get(c.user.id);

			for (Marker marker : visibleMarkers(c.user))
				if (filter == null || matches(marker, filter.team, filter.status, filter.tags, filter.searchText) && inShape(marker, filter))
					markers.put(markerJson(c, marker));

			region.put(new JSONObject().put("EncodedRing", Geo.encode(state.region)));

			for (Territory territory : state.territories)
			{
				int[] line = rgb(territory.lineColor), fill = rgb(territory.fillColor);
				territories.put(new JSONObject().put("p", Geo.encode(territory.ring))
					.put("lo", territory.lineOpacity).put("lcr", line[0]).put("lcg", line[1]).put("lcb", line[2])
					.put("lw", territory.lineWidth)
					.put("fo", territory.fillOpacity).put("fcr", fill[0]).put("fcg", fill[1]).put("fcb", fill[2]));
			}

			for (BackendState.Route route : state.routes)
				if (route.userId == c.user.id && route.fileDate.equals(c.p("FileDate")) && route.points.size() > 1)
					routes.put(new JSONObject().put("p", Geo.encode(route.points))
						.put("lo", 0.9).put("lcr", 0).put("lcg", 121).put("lcb", 107).put("lw", 1.5));

			if (filter != null && filter.shape != null)
				filter_perims.put(new JSONObject().put("EncodedRing", Geo.encode(filter.shape)));
		}

		return new JSONObject()
			.put("StormInfo", new JSONObject().put("active", active).put("StormCount", storms.size()).put("RegionCount", region_storms.size()))
			.put("SwathData", swaths)
			.put("SpotterReports", spotters)
			.put("AddressMarkers", markers)
			.put("UserRegion", region)
			.put("Territories", territories)
			.put("ScoutingRoutes", routes)
			.put("FilterPerims", filter_perims)
			.put("AlertPerims", alert_perims);
	}

	private JSONObject spotterReport(StormReport report, int type) throws Exception
	{
		JSONObject json = new JSONObject()
			.put("Size", report.size != null ? (Object) report.size : JSONObject.NULL)
			.put("Lat", report.lat).put("Long", report.lng)
			.put("FileType", type);

		if (report.size != null)
			json.put("Comments", String.format(Locale.US, "%.2f\"", report.size) + "\r\n" + report.location + ": " + report.comments);
		else
			json.put("Comments", JSONObject.NULL).put("Speed", report.speed);

		return json;
	}

	private Object saveFilterShape(Call c) throws Exception
	{
		filter(c.user).shape = Geo.rectangle(number(c.p("nElat")), number(c.p("nElng")), number(c.p("sWlat")), number(c.p("sWlng")));

		return new JSONObject().put("Success", true);
	}

	private Object annotation(Call c) throws Exception
	{
		BackendState.Route route = new BackendState.Route();
		route.userId = c.user.id;
		route.fileDate = c.p("FileDate");
		List<String> lats = c.all("lat"), lngs = c.all("lng");

		for (int i = 0; i < Math.min(lats.size(), lngs.size()); i++)
			route.points.add(new double[] { number(lats.get(i)), number(lngs.get(i)) });

		state.routes.add(route);

		return new JSONObject().put("Success", true).put("Points", route.points.size());
	}

	private Object territoryInfoPackage(Call c) throws Exception
	{
		for (Territory territory : state.territories)
			if (String.valueOf(territory.id).equals(c.p("Territory_id")))
				return new JSONObject().put("TerritoryInfo", new JSONObject().put("Territory_id", territory.id).put("Name", territory.name));

		return new JSONObject().put("TerritoryInfo", JSONObject.NULL).put("ErrorMessage", "Unknown territory");
	}

	private Object stormReportData(Call c) throws Exception
	{
		double lat = number(c.p("Lat")), lng = number(c.p("Long"));
		long from = dayStart(c.p("From"), Long.MIN_VALUE), thru = dayEnd(c.p("Thru"), Long.MAX_VALUE);
		List<StormReport> found = new ArrayList<>();

		for (HailDate date : state.hailDates)
		{
			if (date.fileDate < from || date.fileDate > thru)
				continue;

			List<StormReport> reports = new ArrayList<>(date.hailReports);

			if (!c.p("IncludeWind").equals("false"))
				reports.addAll(date.windReports);

			for (StormReport report : reports)
				if (Geo.miles(lat, lng, report.lat, report.lng) <= 5)
					found.add(report);
		}

		found.sort(Comparator.comparingLong(r -> r.time));
		JSONArray detail = new JSONArray();

		for (StormReport report : found)
			detail.put(new JSONObject()
				.put("Size", report.size != null ? (Object) report.size : JSONObject.NULL)
				.put("Speed", report.speed != null ? (Object) report.speed : JSONObject.NULL)
				.put("ReportDateTime", date(report.time))
				.put("Comments", report.location + ": " + report.comments
					+ (report.speed != null ? " (" + report.speed + " mph)" : "")));

		JSONObject summary = new JSONObject();

		if (Geo.contains(state.region, lat, lng))
		{
			summary.put("Region", state.regionName);

			for (Iterator<String> keys = state.demographics.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				summary.put(key, state.demographics.getDouble(key));
			}
		}

		return new JSONObject().put("Summary", summary).put("Detail", detail);
	}

	private Object impactDates(Call c) throws Exception
	{
		JSONArray dates = new JSONArray();

		for (HailDate date : newestFirst())
			if (!date.swaths.isEmpty() && canSeeSwaths(c, date))
				dates.put(impactDate(date));

		return dates;
	}

	private JSONObject impactDate(HailDate date) throws Exception
	{
		return new JSONObject().put("FileDate", date(date.fileDate))
			.put("ImpactRating", date.impactRating).put("ImpactedHouseholds", date.impactedHouseholds);
	}

	private List<HailDate> newestFirst()
	{
		List<HailDate> dates = new ArrayList<>(state.hailDates);
		dates.sort(Comparator.comparingLong((HailDate d) -> d.fileDate).reversed());
		return dates;
	}

	private Object hailFinder(Call c) throws Exception
	{
		List<double[]> box = Geo.rectangle(number(c.p("nElat")), number(c.p("nElng")), number(c.p("sWlat")), number(c.p("sWlng")));
		long from = dayStart(c.p("fromDate"), Long.MIN_VALUE), thru = dayEnd(c.p("thruDate"), Long.MAX_VALUE);
		JSONArray dates = new JSONArray();

		for (HailDate date : newestFirst())
		{
			if (date.fileDate < from || date.fileDate > thru || !canSeeSwaths(c, date))
				continue;

			for (Swath swath : date.swaths)
				if (Geo.ringsOverlap(swath.rings.get(0), box))
				{
					dates.put(impactDate(date));
					break;
				}
		}

		return dates;
	}

	/** Largest hail size of the date's swaths at the point, or 0. */
	private double sizeAt(HailDate date, double lat, double lng)
	{
		double size = 0;

		for (Swath swath : date.swaths)
			if (Geo.containsWithHoles(swath.rings, lat, lng))
				size = Math.max(size, LEVEL_SIZES[Math.min(9, Math.max(0, swath.level))]);

		return size;
	}

	/** Largest hail size (swaths and spotter reports) within the miles of the point, or 0. */
	private double sizeWithin(HailDate date, double lat, double lng, double miles)
	{
		double size = 0;

		for (Swath swath : date.swaths)
			if (Geo.milesToRing(swath.rings.get(0), lat, lng) <= miles)
				size = Math.max(size, LEVEL_SIZES[Math.min(9, Math.max(0, swath.level))]);

		for (StormReport report : date.hailReports)
			if (Geo.miles(lat, lng, report.lat, report.lng) <= miles)
				size = Math.max(size, report.size);

		return size;
	}

	private Object spotAnalysisRequest(Call c) throws Exception
	{
		HailDate date = hailDate(c.p("FileDate"));
		double lat = number(c.p("Lat")), lng = number(c.p("Long"));
		double size = date == null ? 0 : sizeAt(date, lat, lng);

		// No hail here that day: nothing to show, and nothing went wrong.
		if (size == 0)
			return new JSONObject().put("Request", JSONObject.NULL).put("ErrorMessage", "");

		SpotRequest request = new SpotRequest();
		request.id = state.nextId();
		request.userId = c.user.id;
		request.fileDate = date.day;
		request.lat = lat;
		request.lng = lng;
		request.size = size;
		state.spotRequests.put(request.id, request);

		return new JSONObject().put("Request", new JSONObject().put("SpotAnalysisRequest_id", request.id).put("SwathSize", size))
			.put("ErrorMessage", "");
	}

	private Object spotAnalysisContainer(Call c) throws Exception
	{
		SpotRequest request = state.spotRequests.get(longValue(c.p("SpotAnalysisRequest_id")));

		if (request == null)
			return html(404, "Spot Analysis", "<p>This spot analysis is not available.</p>");

		HailDate date = hailDate(request.fileDate);
		StringBuilder body = new StringBuilder();
		body.append("<p>").append(esc(LONG_DAY.format(Instant.ofEpochMilli(date.fileDate)))).append("</p>")
			.append(String.format(Locale.US, "<p>Location: %.5f, %.5f</p>", request.lat, request.lng))
			.append(String.format(Locale.US, "<h2>Estimated hail size: %.2f&quot;</h2>", request.size))
			.append("<table><tr><th>Distance</th><th>Largest hail</th></tr>");

		for (double miles : new double[] { 1, 3, 10 })
			body.append(String.format(Locale.US, "<tr><td>Within %.0f mi</td><td>%s</td></tr>", miles,
				inches(sizeWithin(date, request.lat, request.lng, miles))));

		body.append("</table><h3>Spotter reports within 10 miles</h3><ul>");

		for (StormReport report : date.hailReports)
			if (Geo.miles(request.lat, request.lng, report.lat, report.lng) <= 10)
				body.append(String.format(Locale.US, "<li>%.2f&quot; hail, %s: %s (%.1f mi)</li>", report.size,
					esc(report.location), esc(report.comments), Geo.miles(request.lat, request.lng, report.lat, report.lng)));

		body.append("</ul>");

		return html(200, "Spot Analysis", body.toString());
	}

	// =========================================================================================
	// Markers

	private List<Marker> visibleMarkers(User user)
	{
		List<Marker> list = new ArrayList<>();

		for (Marker marker : state.markers.values())
			if (user.seeAllMarkers || marker.createdBy == user.id || marker.assignedTo != null && marker.assignedTo == user.id)
				list.add(marker);

		return list;
	}

	/** The marker named by ReconMarker_id (or another key) if this user may see it. */
	private Marker marker(Call c, String key)
	{
		Marker marker = state.markers.get(longValue(c.p(key)));

		return marker != null && visibleMarkers(c.user).contains(marker) ? marker : null;
	}

	private boolean matches(Marker marker, List<Long> team, List<Long> statuses, List<Long> tags, String text)
	{
		if (!team.isEmpty() && !team.contains(marker.createdBy) && (marker.assignedTo == null || !team.contains(marker.assignedTo)))
			return false;

		if (!statuses.isEmpty() && !statuses.contains(marker.statusId))
			return false;

		if (!tags.isEmpty() && marker.tags.stream().noneMatch(tags::contains))
			return false;

		if (text == null || text.trim().isEmpty())
			return true;

		String haystack = String.join(" ", customerName(marker), marker.street, marker.city, marker.state, marker.zip,
			marker.comments, String.valueOf(marker.id)).toLowerCase(Locale.US);

		for (String word : text.trim().toLowerCase(Locale.US).split("\\s+"))
			if (!haystack.contains(word))
				return false;

		return true;
	}

	private static boolean inShape(Marker marker, Filter filter)
		{ return filter.shape == null || Geo.contains(filter.shape, marker.lat, marker.lng); }

	private Contact primary(Marker marker)
	{
		Contact primary = null;

		for (Contact contact : marker.contacts)
			if (contact.primary)
				primary = contact;

		return primary;
	}

	private String customerName(Marker marker)
	{
		Contact contact = primary(marker);

		if (contact == null && !marker.contacts.isEmpty())
			contact = marker.contacts.get(0);

		return contact != null ? contact.name : "";
	}

	private String address(Marker marker)
	{
		String line = (marker.city + " " + marker.state + " " + marker.zip).trim().replaceAll("\\s+", " ");

		return marker.street.isEmpty() ? line : line.isEmpty() ? marker.street : marker.street + ", " + line;
	}

	private Status status(long id)
	{
		Status status = state.statuses.get(id);

		return status != null ? status : state.statuses.get(state.defaultStatusId);
	}

	private static String statusIcon(Call c, long status_id) { return c.base + "icons/status-" + status_id + ".png"; }

	private int attachmentCount(Marker marker)
	{
		int count = 0;

		for (Pic pic : state.pics.values())
			if (pic.markerId == marker.id && pic.uploaded)
				count++;

		return count;
	}

	/** The marker object of HailDataOL, AddUpdateReconMarkerWithSuccess, QuickAdd and AddNote. */
	private JSONObject markerJson(Call c, Marker marker) throws Exception
	{
		String name = customerName(marker);
		String title = !name.isEmpty() ? name : !marker.street.isEmpty() ? marker.street : "Address Marker #" + marker.id;

		return new JSONObject()
			.put("ReconMarker_id", marker.id)
			.put("Lat", marker.lat).put("Long", marker.lng)
			.put("Title", title)
			.put("Subtitle", address(marker) + (address(marker).isEmpty() ? "" : " - ") + status(marker.statusId).description)
			.put("IconFilePath", statusIcon(c, marker.statusId))
			.put("ReconMarkerStatus_id", marker.statusId)
			.put("CustomerName", name)
			.put("Street", marker.street).put("City", marker.city).put("State", marker.state).put("ZipCode", marker.zip)
			.put("FileDate", marker.fileDate != null ? (Object) date(marker.fileDate) : JSONObject.NULL)
			.put("AttachmentCount", attachmentCount(marker));
	}

	private Object addUpdateReconMarker(Call c) throws Exception
	{
		Marker marker = new Marker();

		if (!c.p("Lat").isEmpty() && !c.p("Long").isEmpty())
		{
			marker.lat = number(c.p("Lat"));
			marker.lng = number(c.p("Long"));
			reverseGeocode(marker);
		}
		else
		{
			marker.street = c.p("address.Street").trim();
			marker.city = c.p("address.City").trim();
			marker.state = c.p("address.State").trim();
			marker.zip = c.p("address.Zip").trim();

			if (!forwardGeocode(marker))
				return new JSONObject().put("Success", "").put("ErrorMessage", "The address could not be found: " + address(marker));
		}

		newMarker(c, marker, state.defaultStatusId);

		return new JSONObject().put("Success", "true").put("ErrorMessage", "").put("Marker", markerJson(c, marker));
	}

	private void newMarker(Call c, Marker marker, long status_id)
	{
		marker.id = state.nextId();
		marker.statusId = status_id;
		marker.createdBy = c.user.id;
		marker.created = BackendState.now();
		marker.source = c.p("Source");
		marker.fileDate = c.p("FileDate").isEmpty() ? null : BackendState.time(c.p("FileDate"));
		state.markers.put(marker.id, marker);
		systemNote(c, marker, "Address marker added (" + marker.source + ").");
	}

	private void systemNote(Call c, Marker marker, String text)
	{
		Note note = new Note();
		note.id = state.nextId();
		note.userId = c.user.id;
		note.created = BackendState.now();
		note.systemNote = true;
		note.note = text;
		marker.notes.add(note);
	}

	/** The address of the nearest known marker's street block (stand-in for a geocoder). */
	private void reverseGeocode(Marker marker)
	{
		Marker nearest = null;

		for (Marker other : state.markers.values())
			if (nearest == null || Geo.miles(marker.lat, marker.lng, other.lat, other.lng) < Geo.miles(marker.lat, marker.lng, nearest.lat, nearest.lng))
				nearest = other;

		if (nearest == null || Geo.miles(marker.lat, marker.lng, nearest.lat, nearest.lng) > 5)
			return;

		String[] parts = nearest.street.split(" ", 2);
		int number = (int) (Math.abs(Math.round(marker.lat * 1e5) + Math.round(marker.lng * 1e5)) % 40) * 10 + 100;
		marker.street = parts.length == 2 ? (parts[0].matches("\\d+") ? (Integer.parseInt(parts[0]) / 100 * 100 + number % 100) + " " + parts[1] : nearest.street) : "";
		marker.city = nearest.city;
		marker.state = nearest.state;
		marker.zip = nearest.zip;
	}

	/** A known street in a known city gives its place; a known city gives a point near its markers. */
	private boolean forwardGeocode(Marker marker)
	{
		String street_name = marker.street.replaceFirst("^\\d+\\s+", "").toLowerCase(Locale.US);
		double lat = 0, lng = 0;
		int in_city = 0;

		for (Marker other : state.markers.values())
		{
			if (marker.city.isEmpty() || !other.city.equalsIgnoreCase(marker.city))
				continue;

			if (!street_name.isEmpty() && other.street.toLowerCase(Locale.US).endsWith(street_name))
			{
				marker.lat = other.lat + 0.0004;
				marker.lng = other.lng + 0.0004;
				fillAddress(marker, other);
				return true;
			}

			lat += other.lat;
			lng += other.lng;
			in_city++;

			if (in_city == 1)
				fillAddress(marker, other);
		}

		if (in_city == 0 || marker.street.isEmpty())
			return false;

		marker.lat = lat / in_city + (Math.abs(marker.street.hashCode()) % 100) * 1e-5;
		marker.lng = lng / in_city - (Math.abs(marker.street.hashCode()) % 100) * 1e-5;
		return true;
	}

	private static void fillAddress(Marker marker, Marker other)
	{
		marker.city = other.city;

		if (marker.state.isEmpty())
			marker.state = other.state;

		if (marker.zip.isEmpty())
			marker.zip = other.zip;
	}

	private Object deleteReconMarker(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		state.markers.remove(marker.id);
		state.pics.values().removeIf(pic -> pic.markerId == marker.id);

		return new JSONObject().put("Success", true);
	}

	private Object reconMarkerInfo(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false).put("ErrorMessage", "Unknown address marker");

		Status status = status(marker.statusId);
		JSONObject info = new JSONObject()
			.put("ReconMarker_id", marker.id)
			.put("ReconMarkerStatus_id", marker.statusId)
			.put("IconFilePath", statusIcon(c, marker.statusId))
			.put("MarkerStatus", status.description)
			.put("FormattedReconMarker_id", "#" + marker.id)
			.put("Lat", marker.lat).put("Long", marker.lng)
			.put("FileDate", marker.fileDate != null ? (Object) date(marker.fileDate) : JSONObject.NULL)
			.put("Street", marker.street).put("City", marker.city).put("State", marker.state).put("ZipCode", marker.zip)
			.put("AttachmentCount", attachmentCount(marker))
			.put("Comments", marker.comments)
			.put("ContactDataAllowed", state.contactDataAllowed)
			.put("Title", !customerName(marker).isEmpty() ? customerName(marker) : marker.street);

		if (marker.assignedTo != null && state.users.containsKey(marker.assignedTo))
			info.put("AssignedTo", state.users.get(marker.assignedTo).name);

		if (marker.monitoredSize != null)
			info.put("MonitoredSize", (double) marker.monitoredSize);

		JSONArray contacts = new JSONArray();

		for (Contact contact : marker.contacts)
			contacts.put(new JSONObject().put("ReconMarkerContact_id", contact.id).put("IsPrimary", contact.primary)
				.put("CustomerName", contact.name).put("PhoneNumber", contact.phone).put("MobileNumber", contact.mobile)
				.put("Email", contact.email).put("Memo", contact.memo));

		JSONArray notes = new JSONArray(), followups = new JSONArray();
		List<Note> newest_first = new ArrayList<>(marker.notes);
		newest_first.sort(Comparator.comparingLong((Note n) -> n.created).thenComparingLong(n -> n.id).reversed());

		for (Note note : newest_first)
		{
			JSONObject json = new JSONObject()
				.put("ReconMarkerNote_id", note.id)
				.put("CreatedBy", userName(note.userId))
				.put("Created", date(note.created))
				.put("ContactAttempt", note.contactAttempt)
				.put("SystemNote", note.systemNote)
				.put("IconFilePath", noteIcon(c, note))
				.put("Note", note.note);

			if (note.followUp != null)
				json.put("FollowupDate", date(note.followUp.date));

			notes.put(json);

			if (note.followUp != null && !note.followUp.answered)
				followups.put(new JSONObject()
					.put("ReconMarkerNote_id", note.id)
					.put("FollowUpDate", date(note.followUp.date))
					.put("FollowUpDateHasNoTime", note.followUp.hasNoTime)
					.put("FollowUpDuration", note.followUp.duration != null ? (Object) note.followUp.duration : JSONObject.NULL)
					.put("CreatedBy", userName(note.userId))
					.put("FollowUpUserAssignee", userName(note.followUp.userId))
					.put("IconFilePath", c.base + "icons/follow-up.png")
					.put("Note", note.note));
		}

		JSONArray fields = new JSONArray();

		for (Integer ord : marker.customFields.keySet())
			fields.put(new JSONObject().put("CustomField_ord", ord)
				.put("FieldName", state.customFields.getOrDefault(ord, "Field " + ord)).put("Value", marker.customFields.get(ord)));

		JSONArray impacts = new JSONArray();

		if (marker.monitoredSize != null)
			for (HailDate date : newestFirst())
				if (sizeAt(date, marker.lat, marker.lng) >= marker.monitoredSize)
					impacts.put(new JSONObject().put("FileDate", date(date.fileDate)).put("Size", sizeAt(date, marker.lat, marker.lng)));

		JSONArray reports = new JSONArray();
		List<Report> newest_reports = new ArrayList<>(marker.reports);
		newest_reports.sort(Comparator.comparingLong((Report r) -> r.created).reversed());

		for (Report report : newest_reports)
			reports.put(new JSONObject()
				.put("ReportToken", report.reportToken)
				.put("DateOfLoss", date(dateOfLoss(marker, report.created)))
				.put("RelativeDate", relative(report.created))
				.put("IsLegacyReport", report.legacy));

		return new JSONObject().put("Info", info).put("Contacts", contacts).put("Notes", notes).put("Followups", followups)
			.put("CustomFields", fields).put("MonitoringImpacts", impacts).put("Reports", reports);
	}

	private String userName(Long id)
	{
		User user = id == null ? null : state.users.get(id);

		return user != null ? user.name : "???";
	}

	private String noteIcon(Call c, Note note)
	{
		if (note.systemNote)
			return c.base + "icons/system-note.png";

		return note.statusId != null ? statusIcon(c, note.statusId) : c.base + "icons/note.png";
	}

	/** The marker's map date, or the latest hail date at the marker before the time, or the time. */
	private long dateOfLoss(Marker marker, long before)
	{
		if (marker.fileDate != null)
			return marker.fileDate;

		for (HailDate date : newestFirst())
			if (date.fileDate <= before && sizeWithin(date, marker.lat, marker.lng, 1) > 0)
				return date.fileDate;

		return before;
	}

	private static String relative(long time)
	{
		long minutes = (BackendState.now() - time) / 60000;

		if (minutes < 2)
			return "Moments ago";
		if (minutes < 60)
			return minutes + " minutes ago";
		if (minutes < 48 * 60)
			return (minutes / 60) + " hours ago";

		return (minutes / 1440) + " days ago";
	}

	private JSONObject statusJson(Call c, Status status) throws Exception
	{
		return new JSONObject()
			.put("ReconMarkerStatus_id", status.id)
			.put("WorkflowType_id", status.workflowId)
			.put("WorkflowTypeDescription", status.workflow)
			.put("StatusDescription", status.description)
			.put("IconFilePath", statusIcon(c, status.id))
			.put("IsContactAttempt", status.contactAttempt)
			.put("NoteRequired", status.noteRequired);
	}

	private Object addNoteInfo(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false).put("ErrorMessage", "Unknown address marker");

		JSONArray workflows = new JSONArray(), statuses = new JSONArray();
		Set<Long> seen = new LinkedHashSet<>();

		for (Status status : state.statuses.values())
		{
			statuses.put(statusJson(c, status));

			if (seen.add(status.workflowId))
				workflows.put(new JSONObject().put("WorkflowType_id", status.workflowId).put("WorkflowTypeDescription", status.workflow));
		}

		return new JSONObject()
			.put("MarkerInfo", new JSONObject().put("ReconMarker_id", marker.id).put("ReconMarkerStatus_id", marker.statusId))
			.put("WorkflowList", workflows)
			.put("StatusList", statuses);
	}

	private Object addNote(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false).put("ErrorMessage", "Unknown address marker");

		Status status = state.statuses.get(longValue(c.p("ReconMarkerStatus_id")));

		if (status != null && status.id != marker.statusId)
		{
			marker.statusId = status.id;
			systemNote(c, marker, "Status changed to " + status.description + ".");
		}

		if (c.p("UpdateContact").equals("true"))
		{
			Contact contact = primary(marker);

			if (contact == null)
			{
				contact = new Contact();
				contact.id = state.nextId();
				contact.primary = true;
				marker.contacts.add(contact);
			}

			contact.name = c.p("CustomerName");

			// The full note form also sends the contact's numbers and e-mail; the canvassing form only the name.
			if (!c.all("PhoneNumber").isEmpty())
				contact.phone = c.p("PhoneNumber");
			if (!c.all("MobileNumber").isEmpty())
				contact.mobile = c.p("MobileNumber");
			if (!c.all("Email").isEmpty())
				contact.email = c.p("Email");
		}

		Note note = new Note();
		note.id = state.nextId();
		note.userId = c.user.id;
		note.created = BackendState.now();
		note.statusId = marker.statusId;
		note.contactAttempt = c.p("ContactAttempt").equals("true");
		note.note = c.p("Note");
		note.userLat = c.p("UserLat").isEmpty() ? null : number(c.p("UserLat"));
		note.userLng = c.p("UserLong").isEmpty() ? null : number(c.p("UserLong"));

		if (c.p("FollowUp").equals("true") && !c.p("FollowUpDate").isEmpty())
		{
			note.followUp = new FollowUp();
			User assignee = state.users.get(longValue(c.p("FollowUpUser_id")));
			note.followUp.userId = assignee != null ? assignee.id : c.user.id;
			note.followUp.hasNoTime = c.p("FollowUpTime").isEmpty();
			note.followUp.date = BackendState.time(c.p("FollowUpDate")) + (note.followUp.hasNoTime ? 0 : longValue(c.p("FollowUpTime")) * 60000);
			note.followUp.duration = c.p("FollowUpDuration").isEmpty() ? null : (int) longValue(c.p("FollowUpDuration"));

			if (note.followUp.userId != c.user.id)
				alert(note.followUp.userId, 0, userName(c.user.id) + " asked you to follow up at " + address(marker) + ".", marker);
		}

		for (Note answered : marker.notes)
			if (answered.followUp != null && String.valueOf(answered.id).equals(c.p("RespondingToFollowUpNote_id")))
				answered.followUp.answered = true;

		if (!note.note.isEmpty() || note.contactAttempt || note.followUp != null || status != null)
			marker.notes.add(note);

		if (c.p("SaveCanned").equals("true") && !note.note.isEmpty())
		{
			CannedResponse canned = new CannedResponse();
			canned.id = state.nextId();
			canned.statusId = marker.statusId;
			canned.contactAttempt = note.contactAttempt;
			canned.note = note.note;
			state.cannedResponses.add(canned);
		}

		return markerJson(c, marker);
	}

	private void alert(long user_id, int type, String message, Marker marker)
	{
		Alert alert = new Alert();
		alert.id = state.nextId();
		alert.userId = user_id;
		// CreatedLocal carries the wall-clock time as if it were UTC; the stand-in's zone is the device's.
		long now = BackendState.now();
		alert.createdLocal = now + java.util.TimeZone.getDefault().getOffset(now);
		alert.type = type;
		alert.message = message;
		alert.lat = marker.lat;
		alert.lng = marker.lng;
		alert.fileDate = marker.fileDate;
		state.alerts.add(alert);
	}

	private Object cannedResponses(Call c) throws Exception
	{
		JSONArray list = new JSONArray();

		for (CannedResponse canned : state.cannedResponses)
			list.put(new JSONObject()
				.put("ReconMarkerNote_id", canned.id)
				.put("ReconMarkerStatus_id", canned.statusId)
				.put("StatusDescription", status(canned.statusId).description)
				.put("Note", canned.note)
				.put("ContactAttempt", canned.contactAttempt)
				.put("IconFilePath", statusIcon(c, canned.statusId)));

		return list;
	}

	private Object cannedResponseDelete(Call c) throws Exception
	{
		boolean removed = state.cannedResponses.removeIf(canned -> String.valueOf(canned.id).equals(c.p("ReconMarkerNote_id")));

		return new JSONObject().put("Success", removed);
	}

	private List<User> team()
	{
		List<User> team = new ArrayList<>();

		for (User user : state.users.values())
			if (!user.status.equals("inactive"))
				team.add(user);

		return team;
	}

	private Object teamMemberList(Call c) throws Exception
	{
		JSONArray list = new JSONArray();

		for (User user : team())
			list.put(new JSONObject().put("User_id", user.id).put("Name", user.name).put("Email", user.email));

		return list;
	}

	private Object assignTo(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");
		User assignee = state.users.get(longValue(c.p("TeamMemberUser_id")));

		if (marker == null || assignee == null || assignee.status.equals("inactive"))
			return new JSONObject().put("Success", false);

		marker.assignedTo = assignee.id;
		systemNote(c, marker, "Assigned to " + assignee.name + ".");

		if (assignee.id != c.user.id)
			alert(assignee.id, 0, "You were assigned " + address(marker) + ".", marker);

		return new JSONObject().put("Success", true);
	}

	private Contact contact(Marker marker, String id)
	{
		for (Contact contact : marker.contacts)
			if (String.valueOf(contact.id).equals(id))
				return contact;

		return null;
	}

	private Object contactAddUpdate(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		Contact contact = contact(marker, c.p("ReconMarkerContact_id"));

		if (contact == null)
		{
			contact = new Contact();
			contact.id = state.nextId();
			contact.primary = marker.contacts.isEmpty();
			marker.contacts.add(contact);
		}

		contact.name = c.p("CustomerName");
		contact.phone = c.p("PhoneNumber");
		contact.mobile = c.p("MobileNumber");
		contact.email = c.p("Email");
		contact.memo = c.p("Memo");

		if (c.p("IsPrimaryContact").equals("true"))
			makePrimary(marker, contact);

		return new JSONObject().put("Success", true).put("ReconMarkerContact_id", contact.id);
	}

	private static void makePrimary(Marker marker, Contact primary)
	{
		for (Contact contact : marker.contacts)
			contact.primary = contact == primary;
	}

	private Object contactMakePrimary(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");
		Contact contact = marker == null ? null : contact(marker, c.p("ReconMarkerContact_id"));

		if (contact == null)
			return new JSONObject().put("Success", false);

		makePrimary(marker, contact);

		return new JSONObject().put("Success", true);
	}

	private Object contactDelete(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");
		Contact contact = marker == null ? null : contact(marker, c.p("ReconMarkerContact_id"));

		if (contact == null)
			return new JSONObject().put("Success", false);

		marker.contacts.remove(contact);

		// The first remaining contact takes over when the primary one goes.
		if (contact.primary && !marker.contacts.isEmpty())
			marker.contacts.get(0).primary = true;

		return new JSONObject().put("Success", true);
	}

	private Object addressAddUpdate(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		marker.street = c.p("Street");
		marker.city = c.p("City");
		marker.state = c.p("State");
		marker.zip = c.p("ZipCode");

		return new JSONObject().put("Success", true);
	}

	private Object updateComments(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		marker.comments = c.p("Comments");

		return new JSONObject().put("Success", true);
	}

	private Object mapDateAddUpdate(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		marker.fileDate = c.p("FileDate").isEmpty() ? null : BackendState.time(c.p("FileDate"));

		return new JSONObject().put("Success", true);
	}

	private Object monitorLocationAddUpdate(Call c) throws Exception
	{
		Marker marker = marker(c, c.p("reconMarker_id").isEmpty() ? "ReconMarker_id" : "reconMarker_id");
		long level = longValue(c.p("minLevel"));

		if (marker == null || level < 0 || level > 9 || c.p("minLevel").isEmpty())
			return new JSONObject().put("Success", false);

		marker.monitoredSize = LEVEL_SIZES[(int) level];

		return new JSONObject().put("Success", true).put("MonitoredSize", marker.monitoredSize);
	}

	private Object monitorLocationRemove(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("Success", false);

		marker.monitoredSize = null;

		return new JSONObject().put("Success", true);
	}

	/** Contact data looked up for the address: fills what the primary contact lacks. */
	private Object retrieveContactData(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null || !state.contactDataAllowed)
			return new JSONObject().put("Success", false);

		Contact contact = primary(marker);

		if (contact == null)
		{
			contact = new Contact();
			contact.id = state.nextId();
			marker.contacts.add(contact);
			makePrimary(marker, contact);
		}

		String[] surnames = { "Alvarez", "Becker", "Chen", "Dawson", "Eriksen", "Foster", "Grant", "Hughes" };
		int pick = (int) (marker.id % surnames.length);

		if (contact.name.isEmpty())
			contact.name = "Resident " + surnames[pick];
		if (contact.phone.isEmpty())
			contact.phone = String.format("785-555-%04d", marker.id % 10000);
		if (contact.email.isEmpty())
			contact.email = surnames[pick].toLowerCase(Locale.US) + marker.id + "@mail.example";

		systemNote(c, marker, "Contact data retrieved.");

		return new JSONObject().put("Success", true);
	}

	private Object attachmentDelete(Call c) throws Exception
	{
		Pic pic = state.pics.get(longValue(c.p("ReconMarkerAttachment_id")));

		if (pic == null || state.markers.get(pic.markerId) != null && !visibleMarkers(c.user).contains(state.markers.get(pic.markerId)))
			return new JSONObject().put("Success", false);

		state.pics.remove(pic.id);

		return new JSONObject().put("Success", true);
	}

	private static String inches(double size) { return size > 0 ? String.format(Locale.US, "%.2f\"", size) : "0"; }

	private Object markerImpactDates(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");
		JSONArray list = new JSONArray();

		if (marker == null)
			return list;

		for (HailDate date : newestFirst())
		{
			double within10 = sizeWithin(date, marker.lat, marker.lng, 10);

			if (within10 > 0)
				list.put(new JSONObject()
					.put("FileDate", date(date.fileDate))
					.put("AtLocation", inches(sizeAt(date, marker.lat, marker.lng)))
					.put("Within1Mile", inches(sizeWithin(date, marker.lat, marker.lng, 1)))
					.put("Within3Mile", inches(sizeWithin(date, marker.lat, marker.lng, 3)))
					.put("Within10Mile", inches(within10)));
		}

		return list;
	}

	private Object markerWindDates(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");
		JSONArray list = new JSONArray();

		if (marker == null)
			return list;

		for (HailDate date : newestFirst())
		{
			int tornado = 0, severe = 0, wind = 0;
			double tornado_miles = Double.MAX_VALUE, severe_miles = Double.MAX_VALUE, wind_miles = Double.MAX_VALUE;

			for (Warning warning : date.warnings)
			{
				double miles = Geo.milesToRing(warning.ring, marker.lat, marker.lng);

				if (miles > 10)
					continue;

				if (warning.type.equals("Tornado"))
				{
					tornado++;
					tornado_miles = Math.min(tornado_miles, miles);
				}
				else
				{
					severe++;
					severe_miles = Math.min(severe_miles, miles);
				}
			}

			for (StormReport report : date.windReports)
			{
				double miles = Geo.miles(marker.lat, marker.lng, report.lat, report.lng);

				if (miles <= 10)
				{
					wind++;
					wind_miles = Math.min(wind_miles, miles);
				}
			}

			if (tornado + severe + wind == 0)
				continue;

			list.put(new JSONObject()
				.put("FileDate", date(date.fileDate))
				.put("TornadoWarningCount", tornado > 0 ? (Object) tornado : JSONObject.NULL)
				.put("TornadoWarningDistance", tornado > 0 ? (Object) round1(tornado_miles) : JSONObject.NULL)
				.put("SevereThunderstormWarningCount", severe > 0 ? (Object) severe : JSONObject.NULL)
				.put("SevereThunderstormWarningDistance", severe > 0 ? (Object) round1(severe_miles) : JSONObject.NULL)
				.put("WindReportCount", wind > 0 ? (Object) wind : JSONObject.NULL)
				.put("WindReportDistance", wind > 0 ? (Object) round1(wind_miles) : JSONObject.NULL));
		}

		return list;
	}

	private static Double round1(double value) { return Math.round(value * 10) / 10.0; }

	// =========================================================================================
	// Canvassing and leaderboard

	private Object canvassingModeInfo(Call c) throws Exception
	{
		JSONArray statuses = new JSONArray();

		for (Status status : state.statuses.values())
			statuses.put(statusJson(c, status));

		return new JSONObject().put("StatusList", statuses);
	}

	private Object canvassingQuickAdd(Call c) throws Exception
	{
		Status status = state.statuses.get(longValue(c.p("ReconMarkerStatus_id")));
		Marker marker = new Marker();
		marker.lat = number(c.p("Lat"));
		marker.lng = number(c.p("Long"));
		marker.street = c.p("Street");
		marker.city = c.p("City");
		marker.state = c.p("State");
		marker.zip = c.p("ZipCode");

		if (c.p("Lat").isEmpty() || c.p("Long").isEmpty())
			return new JSONObject().put("Success", "").put("ErrorMessage", "No location given");

		if (marker.street.isEmpty())
			reverseGeocode(marker);

		newMarker(c, marker, status != null ? status.id : state.defaultStatusId);

		return new JSONObject().put("Success", "true").put("Marker", markerJson(c, marker));
	}

	private static final String[] METRICS = { "Contact Attempts", "Contact Made", "Leads", "Qualified", "Sales" };

	private boolean countsFor(Note note, int metric)
	{
		if (note.systemNote)
			return false;

		if (metric == 0)
			return note.contactAttempt;

		Status status = note.statusId == null ? null : state.statuses.get(note.statusId);

		return status != null && status.metrics.contains(metric);
	}

	private Object leaderboard(Call c) throws Exception
	{
		int metric = (int) longValue(c.p("Metric"));
		long from = dayStart(c.p("From"), Long.MIN_VALUE), thru = dayEnd(c.p("Thru"), Long.MAX_VALUE);
		List<JSONObject> rows = new ArrayList<>();

		for (User user : team())
		{
			int total = 0, count = 0;

			for (Marker marker : state.markers.values())
				for (Note note : marker.notes)
					if (note.userId == user.id && !note.systemNote && note.created >= from && note.created <= thru)
					{
						total++;

						if (countsFor(note, metric))
							count++;
					}

			rows.add(new JSONObject()
				.put("User_id", user.id)
				.put("UserName", user.name)
				.put("Metric", metric >= 0 && metric < METRICS.length ? METRICS[metric] : "")
				.put("MetricPercent", total > 0 ? String.format(Locale.US, "%.1f", 100.0 * count / total) : "")
				.put("MetricCount", String.valueOf(count))
				.put("TotalCount", String.valueOf(total))
				.put("IsMe", user.id == c.user.id)
				.put("CanSeeAllMarkers", c.user.seeAllMarkers)
				.put("IsAccountAdmin", c.user.admin));
		}

		rows.sort(Comparator.comparingInt((JSONObject row) -> Integer.parseInt(row.optString("MetricCount"))).reversed()
			.thenComparing(row -> row.optString("UserName")));

		return new JSONArray(rows);
	}

	private Object leaderboardDetail(Call c) throws Exception
	{
		int metric = (int) longValue(c.p("Metric"));
		long user_id = longValue(c.p("User_id"));
		long from = dayStart(c.p("From"), Long.MIN_VALUE), thru = dayEnd(c.p("Thru"), Long.MAX_VALUE);
		JSONArray list = new JSONArray();

		// Only one's own notes, unless one may see everybody's.
		if (user_id != c.user.id && !c.user.admin && !c.user.seeAllMarkers)
			return list;

		List<Object[]> found = new ArrayList<>();

		for (Marker marker : state.markers.values())
			for (Note note : marker.notes)
				if (note.userId == user_id && note.created >= from && note.created <= thru && countsFor(note, metric))
					found.add(new Object[] { marker, note });

		found.sort(Comparator.comparingLong((Object[] pair) -> ((Note) pair[1]).created).reversed());

		for (Object[] pair : found)
		{
			Marker marker = (Marker) pair[0];
			Note note = (Note) pair[1];
			long status_id = note.statusId != null ? note.statusId : marker.statusId;

			list.put(new JSONObject()
				.put("Created", date(note.created))
				.put("StatusDesc", status(status_id).description)
				.put("IconFilePath", statusIcon(c, status_id))
				.put("Street", marker.street).put("City", marker.city).put("State", marker.state).put("ZipCode", marker.zip)
				.put("Note", note.note));
		}

		return list;
	}

	// =========================================================================================
	// Filters and search

	private Filter filter(User user)
	{
		return state.filters.computeIfAbsent(user.id, id -> new Filter());
	}

	private static List<Long> ids(List<String> values)
	{
		List<Long> ids = new ArrayList<>();

		for (String value : values)
			if (!value.trim().isEmpty())
				ids.add(longValue(value));

		return ids;
	}

	private Object currentFilterInfo(Call c) throws Exception
	{
		Filter filter = filter(c.user);
		JSONArray team = new JSONArray(), statuses = new JSONArray(), tags = new JSONArray();

		for (User user : team())
			team.put(new JSONObject().put("User_id", user.id).put("Name", user.name).put("Selected", filter.team.contains(user.id)));

		for (Status status : state.statuses.values())
			statuses.put(new JSONObject().put("ReconMarkerStatus_id", status.id).put("Description", status.description)
				.put("IconFilePath", statusIcon(c, status.id)).put("Selected", filter.status.contains(status.id)));

		for (Long tag : state.tags.keySet())
			tags.put(new JSONObject().put("Tag_id", tag).put("Name", state.tags.get(tag)).put("Selected", filter.tags.contains(tag)));

		return new JSONObject().put("TeamMembers", team).put("StatusList", statuses).put("TagList", tags)
			.put("SearchText", filter.searchText);
	}

	private Object saveFilter(Call c) throws Exception
	{
		Filter filter = filter(c.user);
		filter.team = ids(c.all("TeamFilter"));
		filter.status = ids(c.all("StatusFilter"));
		filter.tags = ids(c.all("TagFilter"));
		filter.searchText = c.p("SearchText");

		// Clearing the filter also clears the map shape.
		if (filter.team.isEmpty() && filter.status.isEmpty() && filter.tags.isEmpty() && filter.searchText.trim().isEmpty())
			filter.shape = null;

		return new JSONObject().put("Success", true);
	}

	private JSONObject searchItem(Call c, Marker marker) throws Exception
	{
		JSONObject item = new JSONObject()
			.put("ReconMarker_id", marker.id)
			.put("Lat", marker.lat).put("Long", marker.lng)
			.put("FileDate", marker.fileDate != null ? (Object) date(marker.fileDate) : JSONObject.NULL)
			.put("IconFilePath", statusIcon(c, marker.statusId))
			.put("AttachmentCount", attachmentCount(marker))
			.put("CustomerName", !customerName(marker).isEmpty() ? customerName(marker) : "No Contact Info")
			.put("Street", marker.street).put("City", marker.city).put("State", marker.state).put("ZipCode", marker.zip);

		if (!marker.comments.isEmpty())
			item.put("Comments", marker.comments);

		return item;
	}

	private Object quickSearch(Call c) throws Exception
	{
		long from = dayStart(c.p("FromDate"), Long.MIN_VALUE), thru = dayEnd(c.p("ThruDate"), Long.MAX_VALUE);
		long rows = c.p("RowCount").isEmpty() ? 200 : longValue(c.p("RowCount"));
		List<Long> team = ids(c.all("TeamFilter")), statuses = ids(c.all("StatusFilter")), tags = ids(c.all("TagFilter"));
		List<Marker> found = new ArrayList<>();

		for (Marker marker : visibleMarkers(c.user))
			if (marker.created >= from && marker.created <= thru && matches(marker, team, statuses, tags, c.p("SearchText")))
				found.add(marker);

		found.sort(Comparator.comparingLong((Marker m) -> m.created).reversed());
		JSONArray list = new JSONArray();

		for (Marker marker : found)
			if (list.length() < rows)
				list.put(searchItem(c, marker));

		return new JSONObject().put("List", list);
	}

	private Object nearbyProperties(Call c) throws Exception
	{
		boolean located = !c.p("CurrentLat").isEmpty() && !c.p("CurrentLong").isEmpty();
		double lat = located ? number(c.p("CurrentLat")) : 0, lng = located ? number(c.p("CurrentLong")) : 0;
		List<Marker> markers = visibleMarkers(c.user);

		if (located)
			markers.sort(Comparator.comparingDouble(m -> Geo.miles(lat, lng, m.lat, m.lng)));
		else
			markers.sort(Comparator.comparingLong((Marker m) -> m.created).reversed());

		JSONArray list = new JSONArray();

		for (Marker marker : markers.subList(0, Math.min(50, markers.size())))
		{
			JSONObject item = searchItem(c, marker);
			item.put("Comments", marker.comments);

			if (located)
			{
				double miles = Geo.miles(lat, lng, marker.lat, marker.lng);
				item.put("DistanceDesc", miles < 0.1 ? Math.round(miles * 5280) + " ft" : String.format(Locale.US, "%.1f mi", miles));
			}
			else
				item.put("DistanceDesc", "");

			list.put(item);
		}

		return list;
	}

	// =========================================================================================
	// Alerts

	private Object alertList(Call c) throws Exception
	{
		List<Alert> alerts = new ArrayList<>();

		for (Alert alert : state.alerts)
			if (alert.userId == c.user.id)
				alerts.add(alert);

		alerts.sort(Comparator.comparingLong((Alert a) -> a.createdLocal).thenComparingLong(a -> a.id).reversed());

		int start = 0;

		if (!c.p("AfterUserAlert_id").isEmpty())
		{
			start = alerts.size();

			for (int i = 0; i < alerts.size(); i++)
				if (String.valueOf(alerts.get(i).id).equals(c.p("AfterUserAlert_id")))
					start = i + 1;

			// An unknown id: continue from the date cursor instead.
			if (start == alerts.size() && !c.p("AfterCreated").isEmpty())
			{
				long after = java.time.LocalDateTime.parse(c.p("AfterCreated").replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
				start = 0;

				while (start < alerts.size() && alerts.get(start).createdLocal >= after)
					start++;
			}
		}

		JSONArray list = new JSONArray();

		for (Alert alert : alerts.subList(start, Math.min(alerts.size(), start + ALERT_PAGE_SIZE)))
			list.put(new JSONObject()
				.put("UserAlert_id", alert.id)
				.put("CreatedLocal", date(alert.createdLocal))
				.put("AlertType", alert.type)
				.put("Message", alert.message)
				.put("Lat", alert.lat != null ? (Object) alert.lat : JSONObject.NULL)
				.put("Long", alert.lng != null ? (Object) alert.lng : JSONObject.NULL)
				.put("FileDate", alert.fileDate != null ? (Object) date(alert.fileDate) : JSONObject.NULL));

		return new JSONObject().put("List", list);
	}

	private Object alertPause(Call c) throws Exception
	{
		if (!c.p("DeviceToken").isEmpty())
			c.session.deviceToken = c.p("DeviceToken");

		c.session.paused = c.p("PauseDevice").equals("true");

		return deviceStatus(c.session);
	}

	private Object alertSilence(Call c) throws Exception
	{
		if (!c.p("DeviceToken").isEmpty())
			c.session.deviceToken = c.p("DeviceToken");

		c.session.silenced = c.p("SilenceDevice").equals("true");

		return deviceStatus(c.session);
	}

	// =========================================================================================
	// Reports

	private Report report(String report_token)
	{
		for (Marker marker : state.markers.values())
			for (Report report : marker.reports)
				if (report.reportToken.equals(report_token))
					return report;

		return null;
	}

	private String mobileToken(Report report)
	{
		String token = BackendState.newToken();
		state.mobileTokens.put(token, report.reportToken);
		return token;
	}

	private Object createNewReport(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("ErrorMessage", "Unknown address marker");

		Report report = new Report();
		report.reportToken = "R" + BackendState.newToken().substring(0, 10).toUpperCase(Locale.US);
		report.markerId = marker.id;
		report.created = BackendState.now();
		marker.reports.add(report);

		return new JSONObject().put("ReconMarkerReportToken_id", mobileToken(report));
	}

	private Object reportMobileToken(Call c) throws Exception
	{
		Report report = report(c.p("ReportToken"));

		if (report == null || !visibleMarkers(c.user).contains(state.markers.get(report.markerId)))
			return new JSONObject().put("ErrorMessage", "Unknown report");

		return new JSONObject().put("ReconMarkerReportToken_id", mobileToken(report));
	}

	private Object impactToken(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return new JSONObject().put("ErrorMessage", "Unknown address marker");

		String token = BackendState.newToken();
		state.impactTokens.put(token, marker.id);

		return new JSONObject().put("ReconMarkerImpactToken_id", token);
	}

	/** The report behind a mobile token, if its marker is this user's to see. */
	private Report reportFor(Call c, String mobile_token)
	{
		String report_token = state.mobileTokens.get(mobile_token);
		Report report = report_token == null ? null : report(report_token);

		return report != null && visibleMarkers(c.user).contains(state.markers.get(report.markerId)) ? report : null;
	}

	private static boolean validEmail(String email) { return email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

	private Object emailImpactReport(Call c) throws Exception
	{
		Report report = reportFor(c, c.p("MobileToken"));

		if (report == null || !validEmail(c.p("Email")))
			return "failure";

		Marker marker = state.markers.get(report.markerId);
		state.emails.add(new Email("EmailImpactReport", c.p("Email").trim(), "Hail Impact Report: " + address(marker),
			String.join("\n", reportText(marker, dateOfLoss(marker, report.created), "Hail Impact Report")) + "\n\nSent by " + c.user.name + "\n"));

		return "success";
	}

	private Object emailImpactReportLegacy(Call c) throws Exception
	{
		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null || !validEmail(c.p("Email")))
			return "failure";

		state.emails.add(new Email("EmailImpactReportLegacy", c.p("Email").trim(), "Hail Impact Report (legacy): " + address(marker),
			String.join("\n", reportText(marker, dateOfLoss(marker, BackendState.now()), "Hail Impact Report (legacy)"))
				+ "\n\nSent by " + c.user.name + "\n"));

		return "success";
	}

	/** The report's lines: address, date of loss, then the hail dates near the marker. */
	private List<String> reportText(Marker marker, long date_of_loss, String title)
	{
		List<String> lines = new ArrayList<>();
		lines.add(title);
		lines.add("Property: " + address(marker));
		lines.add("Owner: " + (customerName(marker).isEmpty() ? "Unknown" : customerName(marker)));
		lines.add(String.format(Locale.US, "Location: %.5f, %.5f", marker.lat, marker.lng));
		lines.add("Date of loss: " + LONG_DAY.format(Instant.ofEpochMilli(date_of_loss)));
		lines.add("");
		lines.add("Hail history (largest hail at location / within 1, 3 and 10 miles):");

		for (HailDate date : newestFirst())
			if (sizeWithin(date, marker.lat, marker.lng, 10) > 0)
				lines.add(String.format(Locale.US, "%s   %s / %s / %s / %s%s", DAY.format(Instant.ofEpochMilli(date.fileDate)),
					inches(sizeAt(date, marker.lat, marker.lng)), inches(sizeWithin(date, marker.lat, marker.lng, 1)),
					inches(sizeWithin(date, marker.lat, marker.lng, 3)), inches(sizeWithin(date, marker.lat, marker.lng, 10)),
					date.fileDate == date_of_loss ? "   (date of loss)" : ""));

		lines.add("");
		lines.add("Spotter reports within 10 miles on the date of loss:");

		HailDate loss = null;

		for (HailDate date : state.hailDates)
			if (date.fileDate == date_of_loss)
				loss = date;

		if (loss != null)
		{
			List<StormReport> reports = new ArrayList<>(loss.hailReports);
			reports.addAll(loss.windReports);

			for (StormReport report : reports)
			{
				double miles = Geo.miles(marker.lat, marker.lng, report.lat, report.lng);

				if (miles <= 10)
					lines.add(String.format(Locale.US, "%s  %s  %s: %s (%.1f mi %s)", DAY_TIME.format(Instant.ofEpochMilli(report.time)),
						report.size != null ? String.format(Locale.US, "%.2f\" hail", report.size) : report.speed + " mph wind",
						report.location, report.comments, miles, Geo.direction(marker.lat, marker.lng, report.lat, report.lng)));
			}
		}

		lines.add("");
		lines.add("Prepared for " + state.accountName + " on " + DAY_TIME.format(Instant.now()));
		return lines;
	}

	private Object reportPage(Call c) throws Exception
	{
		Report report = reportFor(c, c.p("ImpactToken"));

		if (report == null)
			return html(404, "Hail Impact Report", "<p>This report is not available.</p>");

		Marker marker = state.markers.get(report.markerId);

		return reportHtml(reportText(marker, dateOfLoss(marker, report.created), "Hail Impact Report"));
	}

	private Object legacyReportPage(Call c) throws Exception
	{
		Long marker_id = state.impactTokens.get(c.p("ImpactToken"));
		Marker marker = marker_id == null ? null : state.markers.get(marker_id);

		if (marker == null || !visibleMarkers(c.user).contains(marker))
			return html(404, "Hail Impact Report", "<p>This report is not available.</p>");

		return reportHtml(reportText(marker, dateOfLoss(marker, BackendState.now()), "Hail Impact Report (legacy)"));
	}

	private Reply reportHtml(List<String> lines) throws Exception
	{
		StringBuilder body = new StringBuilder();

		for (String line : lines.subList(1, lines.size()))
			body.append(line.isEmpty() ? "<br>" : "<p>" + esc(line) + "</p>").append('\n');

		return html(200, lines.get(0), body.toString());
	}

	private Object reportPdf(Call c) throws Exception
	{
		Report report = reportFor(c, c.p("MobileToken"));

		if (report == null)
			return new Reply(404, "text/plain", "No such report".getBytes(StandardCharsets.UTF_8));

		Marker marker = state.markers.get(report.markerId);
		List<String> lines = reportText(marker, dateOfLoss(marker, report.created), "Hail Impact Report");

		Reply pdf = new Reply(200, "application/pdf", Pdf.document(lines.get(0), lines.subList(1, lines.size())));
		pdf.filename = "HailImpactReport-" + report.markerId + "-" + c.p("MobileToken") + ".pdf";
		return pdf;
	}

	private static Reply html(int status, String title, String body) throws Exception
	{
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>\n" + body + "</body></html>";

		return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// =========================================================================================
	// Recon Pics

	private Object addPhoto(Call c) throws Exception
	{
		Marker marker = c.p("ReconMarker_id").isEmpty() ? null : marker(c, "ReconMarker_id");

		if (!c.p("ReconMarker_id").isEmpty() && marker == null)
			return new JSONObject().put("ErrorMessage", "Unable to add image");

		Pic pic = new Pic();
		pic.id = state.nextId();
		pic.markerId = marker != null ? marker.id : 0;
		pic.userId = c.user.id;
		pic.lat = c.p("Lat").isEmpty() ? null : number(c.p("Lat"));
		pic.lng = c.p("Long").isEmpty() ? null : number(c.p("Long"));
		pic.width = (int) longValue(c.p("Width"));
		pic.height = (int) longValue(c.p("Height"));
		pic.size = longValue(c.p("Size"));
		pic.orientation = (int) longValue(c.p("Orientation"));
		pic.bearing = c.p("Bearing").isEmpty() ? 0 : number(c.p("Bearing"));
		pic.cameraSessionId = c.p("CameraSessionID");
		long now = BackendState.now();
		pic.taken = c.p("Taken").isEmpty() || c.p("Taken").equals(DAY.format(Instant.ofEpochMilli(now))) ? now : BackendState.time(c.p("Taken"));
		state.pics.put(pic.id, pic);

		return new JSONObject().put("ReconPic_id", String.valueOf(pic.id));
	}

	private Pic pic(Call c)
	{
		Pic pic = state.pics.get(longValue(c.p("ReconPic_id")));
		Marker marker = pic == null ? null : state.markers.get(pic.markerId);

		return pic != null && (marker == null || visibleMarkers(c.user).contains(marker)) ? pic : null;
	}

	private Object photoUploaded(Call c) throws Exception
	{
		Pic pic = pic(c);

		if (pic == null)
			return new JSONObject().put("Success", false);

		pic.uploaded = true;
		pic.uploadedSize = longValue(c.p("UploadedSize"));

		return new JSONObject().put("Success", true);
	}

	private Object deletePhoto(Call c) throws Exception
	{
		Pic pic = pic(c);

		if (pic == null)
			return new JSONObject().put("Success", false);

		state.pics.remove(pic.id);

		return new JSONObject().put("Success", true);
	}

	private JSONObject picJson(Call c, Pic pic) throws Exception
	{
		Marker marker = state.markers.get(pic.markerId);
		double metres = marker != null && pic.lat != null && pic.lng != null ? Geo.miles(marker.lat, marker.lng, pic.lat, pic.lng) * 1609.344 : 0;
		String direction = marker != null && pic.lat != null && pic.lng != null ? Geo.direction(marker.lat, marker.lng, pic.lat, pic.lng) : "";
		JSONObject json = new JSONObject()
			.put("ReconPic_id", String.valueOf(pic.id))
			.put("TimeZone", "UTC")
			.put("Taken", date(pic.taken))
			.put("TakenLocal", date(pic.taken))
			.put("User_id", String.valueOf(pic.userId))
			.put("UserName", userName(pic.userId))
			.put("IsPortrait", pic.height > pic.width);

		if (pic.lng != null)
			json.put("Longitude", (double) pic.lng);
		if (pic.lat != null)
			json.put("Latitude", (double) pic.lat);

		return json.put("PhotoDistance", metres).put("Bearing", pic.bearing).put("Direction", direction)
			.put("ThumbnailUrl", c.base + "s3/thumb/" + pic.id + ".jpg")
			.put("Url", c.base + "s3/" + pic.id + ".jpg")
			.put("ReconMarker_id", pic.markerId);
	}

	private Object reconMarkerReconPics(Call c) throws Exception
	{
		JSONArray list = new JSONArray();

		if (!c.p("ReconPic_id").isEmpty())
		{
			Pic pic = pic(c);

			if (pic != null)
				list.put(picJson(c, pic));

			return list;
		}

		Marker marker = marker(c, "ReconMarker_id");

		if (marker == null)
			return list;

		List<Pic> pics = new ArrayList<>();

		for (Pic pic : state.pics.values())
			if (pic.markerId == marker.id && pic.uploaded)
				pics.add(pic);

		pics.sort(Comparator.comparingLong((Pic p) -> p.taken).thenComparingLong(p -> p.id));

		if (c.p("Ascending").equals("false"))
			java.util.Collections.reverse(pics);

		for (Pic pic : pics)
			list.put(picJson(c, pic));

		return list;
	}

	private JSONArray picNotes(Call c, Pic pic) throws Exception
	{
		JSONArray list = new JSONArray();

		for (PicNote note : pic.notes)
		{
			User user = state.users.get(note.userId);
			list.put(new JSONObject()
				.put("ReconPicNote_id", String.valueOf(note.id))
				.put("TimeZoneAbbrev", "UTC")
				.put("CreatedLocal", date(note.created))
				.put("User_id", String.valueOf(note.userId))
				.put("UserName", userName(note.userId))
				.put("Initials", user != null ? user.initials : "??")
				.put("Note", note.note)
				.put("IsMe", note.userId == c.user.id));
		}

		return list;
	}

	private Object reconPicNotes(Call c) throws Exception
	{
		Pic pic = pic(c);

		return pic == null ? new JSONArray() : picNotes(c, pic);
	}

	private Object addPicNote(Call c) throws Exception
	{
		Pic pic = pic(c);

		if (pic == null)
			return new JSONArray();

		PicNote note = new PicNote();
		note.id = state.nextId();
		note.userId = c.user.id;
		note.created = BackendState.now();
		note.note = c.p("Note");

		for (String[] pair : c.params)
			if (!pair[0].isEmpty() && !pair[0].equals("Token") && !pair[0].equals("ReconPic_id") && !pair[0].equals("Note"))
				note.mentions.add(pair[0] + "=" + pair[1]);

		if (!note.note.trim().isEmpty())
			pic.notes.add(note);

		return picNotes(c, pic);
	}

	private Object addPicNoteInfo(Call c) throws Exception
	{
		JSONArray tags = new JSONArray(), users = new JSONArray();

		for (Long tag : state.tags.keySet())
			tags.put(new JSONObject().put("Tag_id", String.valueOf(tag)).put("Name", state.tags.get(tag)));

		for (User user : team())
			users.put(new JSONObject().put("User_id", String.valueOf(user.id)).put("Name", user.name));

		return new JSONObject().put("Tags", tags).put("Users", users);
	}

	// =========================================================================================
	// Files: icons and the S3 stand-in's folder

	/** icons/status-<id>.png in the status's colour; note, system-note and follow-up icons. */
	Object icon(Call c) throws Exception
	{
		String name = c.path.substring("icons/".length()).replace(".png", "");
		String color = null;

		synchronized (state)
		{
			if (name.startsWith("status-"))
			{
				Status status = state.statuses.get(longValue(name.substring("status-".length())));
				color = status != null ? status.color : null;
			}
			else if (name.equals("note"))
				color = "#26A69A";
			else if (name.equals("system-note"))
				color = "#546E7A";
			else if (name.equals("follow-up"))
				color = "#5E35B1";
		}

		if (color == null)
			return new Reply(404, "text/plain", "No such icon".getBytes(StandardCharsets.UTF_8));

		return new Reply(200, "image/png", Png.disc(color, 64));
	}

	static File s3Folder()
	{
		return new File(System.getProperty("hailrecon.s3dir", new File(System.getProperty("java.io.tmpdir"), "hailrecon-s3").getPath()));
	}

	/** s3/<key> is the file the S3 stand-in stored; s3/thumb/<key> a 200-pixel copy of it. */
	Object s3(Call c) throws Exception
	{
		boolean thumb = c.path.startsWith("s3/thumb/");
		String key = c.path.substring(thumb ? "s3/thumb/".length() : "s3/".length());
		File folder = s3Folder().getCanonicalFile(), file = new File(folder, key).getCanonicalFile();

		if (!file.toPath().startsWith(folder.toPath()) || !file.isFile())
			return new Reply(404, "text/plain", ("No such object: " + key).getBytes(StandardCharsets.UTF_8));

		byte[] bytes = Files.readAllBytes(file.toPath());
		String type = key.endsWith(".png") ? "image/png" : "image/jpeg";

		if (!thumb)
			return new Reply(200, type, bytes);

		BufferedImage image = ImageIO.read(file);

		if (image == null)
			return new Reply(200, type, bytes);

		double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) (image.getWidth() * scale)), height = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = small.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return new Reply(200, "image/jpeg", out.toByteArray());
	}

	// =========================================================================================
	// Values

	static String date(long ms) { return "/Date(" + ms + ")/"; }

	/** A number the app wrote in Java or device-locale form ("39.5", "39,5", "1,234.56"). */
	static double number(String text)
	{
		String value = text.trim();

		if (value.isEmpty())
			return 0;

		if (value.contains(",") && value.contains("."))
			value = value.lastIndexOf(',') > value.lastIndexOf('.') ? value.replace(".", "").replace(',', '.') : value.replace(",", "");
		else if (value.contains(","))
			value = value.replace(',', '.');

		try
			{ return Double.parseDouble(value); }
		catch (NumberFormatException exception)
			{ return 0; }
	}

	static long longValue(String text)
	{
		try
			{ return Long.parseLong(text.trim()); }
		catch (NumberFormatException exception)
			{ return -1; }
	}

	private static long dayStart(String day, long otherwise)
	{
		try
			{ return LocalDate.parse(day.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }
		catch (Exception exception)
			{ return otherwise; }
	}

	private static long dayEnd(String day, long otherwise)
	{
		long start = dayStart(day, Long.MIN_VALUE);

		return start == Long.MIN_VALUE ? otherwise : start + 86400000L - 1;
	}

	private static int[] rgb(String color)
	{
		int value = Integer.parseInt(color.replace("#", ""), 16);

		return new int[] { (value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff };
	}
}
